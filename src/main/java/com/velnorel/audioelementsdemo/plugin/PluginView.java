/*
 * Builds an effect editor panel: a top strip with an on/off image button, the title and a close
 * button, and a bottom area with one control per ParamSpec, knobs for style 1 and sliders for
 * style 2. Sizes come from the w and h given to the constructor. buildLayout creates and sizes
 * every view, and the first onSizeChanged sets margins, gravities and control positions. Controls
 * work in positions 0 to 100, write the converted value back into their ParamSpec's savedValue and
 * report to PluginView. PluginView passes title, param index and value to the PluginViewListener,
 * which also receives close and toggle clicks.
 */
package com.velnorel.audioelementsdemo.plugin;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnorel.audioelementsdemo.R;
import com.velnorel.audioelementsdemo.UI.EqualizerSlider;
import com.velnorel.audioelementsdemo.plugin.EffectPlugin.ParamSpec;

import static com.velnorel.audioelementsdemo.plugin.EffectPlugin.interpolate;

public class PluginView extends FrameLayout {
    private Context context;
    private FrameLayout topBar;
    private FrameLayout bottomBar;
    private Paint paint;
    private boolean sizeInitialized = false;

    ImageButton effectButton;
    ImageButton closeButton;
    TextView    titleView;
    ControlBase[] controls;
    int      topHeight;
    /**
     * Rectangle of the top strip in view coordinates, filled once in onSizeChanged.
     */
    RectF    bounds;

    int      style; // 1: knob,  2: slider
    private int      width;
    private int      height;
    String   title;
    int      count;
    /**
     * One control is built per spec. Controls write savedValue into these same objects, so the
     * caller's array follows the current settings.
     */
    ParamSpec[] bands;

    PluginViewListener listener;

    /**
     * script supplies the params and on sets the first image of the effect button; every view is
     * built here, before any listener exists.
     */
    public PluginView(Context context, boolean on, int w, int h, String title, int style, ParamSpec[] script) {
        super(context);
        paint = new Paint();
        bounds = new RectF();

        this.context = context;
        this.height  = h;
        this.width   = w;
        this.title = title;
        this.count = script.length;
        this.bands = script;
        this.style = style;
        buildLayout();
        setEffectSwitch(on);
    }

    private void buildLayout() {
        paint.setColor(context.getResources().getColor(R.color.plugin_top_bg_color));
        // The top strip takes 15% of the height, e.g. 60 of 400. The bottom bar gets the rest
        // minus 2 pixels, which onSizeChanged turns into a gap through its top margin.
        topHeight = (int)(height * 0.15f);
        topBar = new FrameLayout(context);
        topBar.setBackground(context.getResources().getDrawable(R.drawable.plugin_topbg_drawable));
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(width, topHeight);
        // FrameLayout converts these RelativeLayout params when the bar is added, which is why
        // onSizeChanged can cast them to FrameLayout params.
        topBar.setLayoutParams(lps);
        addView(topBar);

        bottomBar = new FrameLayout(context);
        bottomBar.setBackground(context.getResources().getDrawable(R.drawable.plugin_bottombg_drawable));
        lps = new RelativeLayout.LayoutParams(width, height - topHeight - 2);
        bottomBar.setLayoutParams(lps);
        addView(bottomBar);

        // top bar layout
        effectButton = new ImageButton(context);
        LayoutParams lp = new LayoutParams(topHeight, topHeight);
        effectButton.setLayoutParams(lp);
        effectButton.setBackgroundColor(0);
        effectButton.setImageResource(R.drawable.effect_on);
        effectButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        topBar.addView(effectButton);

        titleView = new TextView(context);
        lp = new LayoutParams(width / 2, topHeight);
        titleView.setLayoutParams(lp);
        titleView.setText(title);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(16f);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        topBar.addView(titleView);

        closeButton = new ImageButton(context);
        lp = new LayoutParams(topHeight, topHeight);
        closeButton.setLayoutParams(lp);
        closeButton.setImageResource(R.drawable.plugin_close);
        closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        closeButton.setBackgroundColor(0);
        topBar.addView(closeButton);

        // build up sliders
        controls = new ControlBase[count];
        // calculate knob size
        int sz = computeKnobSize(width, height - topHeight, count);
        for (int i = 0; i < count; i++) {
            // Styles other than 1 and 2 leave the entry null, and it is skipped when views are
            // attached.
            if (style == 1) {
                // knob style EQ
                controls[i] = new KnobControl(context, bands[i]);
            } else if(style == 2){
                controls[i] = new SliderControl(context, bands[i]);
            }
            if(controls[i] != null) {
                // Every control gets the same size from computeKnobSize, and parentHeight is the
                // bottom area's height, not the whole view's.
                controls[i].attachViews(bottomBar, sz, (height - topHeight));
                controls[i].setListener(new ValueListener() {
                    @Override
                    public void onBandChanged(int position, ParamSpec param) {
                        if(listener != null) {
                            // convert position[0-100] to real value
                            float value = interpolate(position, 0, 100, param.minValue, param.maxValue);
                            listener.onEffectValueChanged(title, param.index, value);
                        }
                    }
                });
            }
        }
        bindListeners();
    }

    /**
     * Only width and count matter: 20% of the width for up to four controls, otherwise 17%, e.g.
     * 200 or 170 for width 1000. KnobControl may shrink this later in layoutViews.
     */
    private int computeKnobSize(int w, int h, int count) {
        int sz;

        sz = (int)((count <= 4) ? (w * 0.2f) : (w * 0.17f));
        return sz;
    }

    private void bindListeners() {
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onCloseClicked();
                }
            }
        });

        effectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The button keeps no state of its own. Its image shows whatever toggleEffect
                    // returns at click time, so the listener decides whether a click flips the
                    // effect.
                    setEffectSwitch(listener.toggleEffect());
                }
            }
        });
    }

    /**
     * Only swaps the image; the real on/off state belongs to whatever the listener controls.
     */
    private void setEffectSwitch(boolean on) {
        if (on) {
            effectButton.setImageResource(R.drawable.effect_on);
        } else {
            effectButton.setImageResource(R.drawable.effect_off);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Layout runs only on the first size change. It uses the constructor's width and height,
        // not w and h, so later size changes move nothing.
        if (!sizeInitialized) {
            bounds.left = 0;
            bounds.top  = 0;
            bounds.right = w;
            bounds.bottom = h * 0.15f;
            sizeInitialized = true;
            // adjust bottom bar layout
            LayoutParams lp = (LayoutParams) bottomBar.getLayoutParams();
            // Pushes the bottom bar below the top strip, using the same 15% plus the 2 pixel gap.
            lp.topMargin = (int)(height * 0.15f) + 2;
            // top bar
            lp = (LayoutParams) titleView.getLayoutParams();
            lp.gravity = Gravity.CENTER;
            lp = (LayoutParams) closeButton.getLayoutParams();
            lp.gravity = Gravity.RIGHT;

            for (int i = 0; i < count; i++) {
                // Controls are placed inside the bottom area, so they get its height, not the full
                // height.
                controls[i].layoutViews(width, (height - topHeight), i, count);
            }
        }
    }

    // listener interface
    public interface PluginViewListener {
        /**
         * Returns the new on state, which becomes the effect button's image.
         */
        boolean toggleEffect();
        void onEffectValueChanged(String title, int index, float v);
        void  onCloseClicked();
    }

    /**
     * Controls forward changes only while a listener is set; moves made before that still update
     * savedValue.
     */
    public void setAEPluginViewListener(PluginViewListener listener) {
        this.listener = listener;
    }

    // internal valuelistener interface
    public interface ValueListener {
        /**
         * position is the control's 0 to 100 value and param is its ParamSpec.
         */
        void    onBandChanged(int position, ParamSpec param);
    }

    /**
     * Each control is attachViews first, which adds and sizes its views, then layoutViews, which
     * places them once the parent size is known.
     */
    abstract public class ControlBase {
        protected ParamSpec    effect;
        protected ValueListener listener;

        abstract public void attachViews(FrameLayout parent, int knobSize, int parentHeight);

        public void setListener(ValueListener l) {
            listener = l;
        }

        // position the views once the parent size is known
        abstract public void layoutViews(int parentW, int parentH, int index, int totalKnobs);
    }

    public class SliderControl extends ControlBase {
        private EqualizerSlider slider;
        TextView label;

        /**
         * Set in attachViews: 70% of the shared knob size wide and 75% of the bottom area high.
         */
        int knobWidth, knobHeight;

        public SliderControl(Context context, ParamSpec eff) {
            effect = eff;
            slider = new EqualizerSlider(context);
            slider.setMax(100);
            // Starts from savedValue, which interpolate takes from min/max into 0 to 100,
            // truncated to int.
            int progress = (int)interpolate(eff.savedValue, eff.minValue, eff.maxValue, 0, 100);
            slider.setProgress(progress);
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // scale progress to real value
                    float rv = interpolate(progress, 0, 100, effect.minValue, effect.maxValue);
                    // fromUser is not checked, so any progress change after this listener is set
                    // also rewrites savedValue and notifies.
                    effect.savedValue = rv;
                    if (listener != null)
                        listener.onBandChanged(progress, effect);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            slider.setBackgroundResource(R.drawable.equalizer_slider_bg);
            slider.setThumb(getResources().getDrawable(R.drawable.equalizer_slider_thumb));
            slider.setProgressDrawable(getResources().getDrawable(R.drawable.none));
            slider.setMinimumHeight(30);
            slider.setMinimumWidth(30);

            label = new TextView(context);
            label.setText(eff.name);
            label.setTextColor(getResources().getColor(R.color.plugin_progress_color));
            label.setGravity(Gravity.CENTER);
            label.setTextSize(12f);
            label.setPadding(0, 0, 0, 0);
        }

        @Override
        public void attachViews(FrameLayout parentView, int width, int height) {
            knobWidth = (int)(width * 0.7f);
            knobHeight = (int)(height * 0.75f);
            LayoutParams lp = new LayoutParams(knobWidth, knobHeight);
            parentView.addView(slider);
            slider.setLayoutParams(lp);

            lp = new LayoutParams(knobWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            parentView.addView(label);
            label.setLayoutParams(lp);
        }

        @Override
        public void layoutViews(int w, int h, int index, int totalKnobs) {
            // Spacing assumes eight slider columns whatever the count, and the row is then
            // centered. E.g. width 1000 and knobWidth 119 give gap 5, and eight sliders start at x
            // 6 and step by 124.
            int gap = (w - knobWidth * 8) / 9;
            // set paddings
            int startx = (w - totalKnobs * (knobWidth + gap)) / 2 + gap / 2;
            int x = startx + index * (knobWidth + gap);
            int y = (h - knobHeight) / 2;

            slider.setX(x);
            slider.setY(y);

            int centerx = x + knobWidth / 2;
            // The label's layout width equals knobWidth, so it lands at x, directly under its
            // slider.
            label.setX(centerx - label.getLayoutParams().width / 2);
            label.setY(y + knobHeight);
        }
    }

    public class KnobControl extends ControlBase {
         public KnobView knob;
         public TextView titleView;
         public TextView valueView;
         /**
          * Side of this knob: it starts as the shared size and layoutViews may shrink it, for this
          * control only.
          */
         int knobSize;

        public KnobControl(Context context, ParamSpec eff) {
            effect = eff;
            knob = new KnobView(context);
            knob.setMax(100);
            // Kept as a float so the value text is built from the same position the knob starts
            // at.
            float progress = interpolate(eff.savedValue, eff.minValue, eff.maxValue, 0, 100);
            knob.setProgress((int) progress);
            knob.setOnChangeListener(new KnobView.OnValueChangeListener() {
                @Override
                public void onValueChanged(int val) {
                    // scale progress to real value
                    float rv = interpolate(val, 0, 100, effect.minValue, effect.maxValue);
                    effect.savedValue = rv;
                    if (listener != null)
                        listener.onBandChanged(val, effect);
                    // The value label follows each knob move, through updateValueText.
                    updateValueText(val);
                }
            });
            titleView = new TextView(context);
            titleView.setText(eff.name);
            titleView.setTextColor(getResources().getColor(R.color.plugin_progress_color));
            titleView.setPadding(0, 0, 0, 0);
            titleView.setTextSize(12f);

            valueView = new TextView(context);
            valueView.setTextColor(getResources().getColor(R.color.plugin_progress_color));
            valueView.setTextSize(12f);
            updateValueText(progress);
        }

        private void resizeKnob(int sz) {
            LayoutParams lp;

            lp = new LayoutParams(sz, sz);
            knob.setLayoutParams(lp);
        }

        /**
         * The title view is WRAP_CONTENT and has no measured width yet, so it is centered over the
         * knob by its text bounds and placed one title height above. The value view is as wide as
         * the knob with centered text and starts at 90% of the knob's height.
         */
        private void positionViews(int x0, int y0) {
            knob.setX(x0);
            knob.setY(y0);
            Rect rc = new Rect();

            titleView.getPaint().getTextBounds(titleView.getText().toString(), 0, titleView.getText().length(), rc);
            int h = rc.height();
            int w = rc.width();
            int centerx = x0 + knobSize / 2;
            titleView.setX(centerx - w / 2);
            titleView.setY(y0 - titleView.getLayoutParams().height);
            valueView.setX(centerx - valueView.getLayoutParams().width / 2);
            valueView.setY(y0 + knobSize * 0.9f);
        }

        private void updateValueText(float pos) {
            // The shown value uses lowerBound/upperBound rather than minValue/maxValue. logScale
            // params show two decimals and others are truncated to an int, then the unit is
            // appended.
            float rv = interpolate(pos, 0, 100, effect.lowerBound, effect.upperBound);
            String text;
            if (effect.logScale) {
                text = String.format("%.2f", rv);
            } else {
                text = String.valueOf((int)rv);
            }
            if (valueView != null)
                valueView.setText(text + " " + effect.unit);
        }

        @Override
        public void attachViews(FrameLayout parentView, int knobSz, int parentHeight) {
            knobSize = knobSz;
            parentView.addView(knob);
            parentView.addView(titleView);
            parentView.addView(valueView);

            LayoutParams lp = new LayoutParams(knobSz, knobSz);
            knob.setLayoutParams(lp);

            lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    (int)context.getResources().getDimension(R.dimen.plugin_knob_title_height));
            titleView.setLayoutParams(lp);

            lp = new LayoutParams(knobSz, ViewGroup.LayoutParams.WRAP_CONTENT);
            valueView.setLayoutParams(lp);
            valueView.setGravity(Gravity.CENTER);
        }

        public void layoutViews(int w, int h, int index, int totalKnobs) {
            // The gap assumes four columns, e.g. width 1000 and knob 200 give 40.
            int gap = (w - knobSize * 4) / 5;
            int x0, y0;

            // One row: three knobs of 200 with gap 40 make a 720 row, so x0 is 140 + 20 = 160, the
            // knobs sit at 160, 400 and 640, and they are centered vertically.
            if (totalKnobs <= 4) {
                int rowWidth = (knobSize + gap) * totalKnobs;
                // if knob is too big, just make it smaller
                if (rowWidth > w) {
                    // resize the knob
                    knobSize = w / totalKnobs - gap;
                    resizeKnob(knobSize);
                    rowWidth = (knobSize + gap) * totalKnobs;
                }
                // set paddings
                x0 = (w - rowWidth) / 2 + gap / 2;
                x0 = x0 + index * (knobSize + gap);
                y0 = (h - knobSize) / 2;
            } else {
                // draw nx2 knobs
                int ncol = (totalKnobs % 2 == 0) ? totalKnobs / 2 : totalKnobs / 2 + 1;
                // The top row takes the larger half of the knobs and this bottom row the smaller
                // half.
                int nrow = totalKnobs / 2;
                // The height left after two knob rows is split into three equal gaps.
                int gapy = (h - 2 * knobSize) / 3;
                int rowWidth;
                // E.g. five knobs, width 1000, size 170, gap 64: indices 0 to 2 start at x 181,
                // 415 and 649; indices 3 and 4 are renumbered 0 and 1 and start at 298 and 532.
                if (index < ncol) {
                    y0 = gapy;
                    rowWidth = (knobSize + gap) * ncol;
                } else {
                    y0 = 2 * gapy + knobSize;
                    index = index - ncol;
                    rowWidth = nrow * (knobSize + gap);
                }
                // if knob is too big, just make it smaller
                if (rowWidth > w) {
                    // resize the knob, and the row with it
                    int cols = rowWidth / (knobSize + gap);
                    // cols keeps this row's own column count from before the resize, while the new
                    // size divides the width by the top row's count.
                    knobSize = w / ncol - gap;
                    resizeKnob(knobSize);
                    rowWidth = cols * (knobSize + gap);
                }

                x0 = (w - rowWidth) / 2 + gap / 2;
                x0 = x0 + index * (knobSize + gap);
            }
            positionViews(x0, y0);
        }
    }
}
