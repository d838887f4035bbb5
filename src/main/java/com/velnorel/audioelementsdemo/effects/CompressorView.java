/*
 * Builds the compressor's control panel: a RelativeLayout with four stacked LinearLayout rows. The
 * first row holds the on/off switch and the title image, and the other three hold eight knobs. The
 * constructor creates the rows, knobs, switch and parameter specs. The knobs are only placed and
 * wired in layoutRows, which the first onSizeChanged posts once the view has a real size. Turning
 * a knob converts the percentage into a parameter value and reports it through the inherited
 * listener. applyParam goes the other way: it moves a knob and the switch from stored state
 * without reporting anything.
 */
package com.velnorel.audioelementsdemo.effects;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velnorel.audioelementsdemo.Controls.CustomImageButton;
import com.velnorel.audioelementsdemo.EffectScrollView;
import com.velnorel.audioelementsdemo.R;
import com.velnorel.audioelementsdemo.UI.Knob;
import com.velnorel.audioelementsdemo.plugin.EffectPlugin.ParamSpec;

import static com.velnorel.audioelementsdemo.plugin.EffectPlugin.interpolate;

public class CompressorView extends EffectView {
    public static String NAME = "COMPRESSOR";

    /**
     * Set on the first size change so that layoutRows, which adds the knobs to rows, is posted
     * only once; adding a knob that already has a parent would throw.
     */
    private Boolean sized = false;

    /**
     * Indexed like parameters: knobs[i] shows and edits parameters[i].
     */
    public Knob[] knobs;
    private int knobSize;

    private CustomImageButton switchButton;

    public CompressorView(Context context) {
        super(context);
        this.context = context;
        knobs = new Knob[8];
        knobSize = (int) this.getResources().getDimension(R.dimen.knob_scale_compressor);

        setBackgroundResource(R.drawable.compressor_bg);
        // Starting alpha only; the first showEnabled call replaces it with 1 or 0.7.
        setAlpha(0.9f);
        switchWidth = (int) (getResources().getDimension(R.dimen.effect_switch_width));
        switchButton = new CustomImageButton(context);
        knobCount = 8;
        // Sent as the effect argument in every onEnabledChanged and onParamChanged callback from
        // this panel.
        effectId = 1237;
        rows = new LinearLayout[4];

        // The rows must exist before buildSwitch and buildTitle run, because both add their views
        // into rows[0].
        for (int i = 0; i < 4; i++) {
            rows[i] = new LinearLayout(context);
            this.addView(rows[i]);
        }
        knobParams = new LinearLayout.LayoutParams[knobCount];
        for (int i = 0; i < knobCount; i++) {
            knobs[i] = new Knob(context, knobSize, knobSize);
            // Routes knob touches to EffectView.onTouch, which keeps the ancestor from taking the
            // gesture while a knob is pressed.
            knobs[i].setOnTouchListener(this);
            // A weight of 1 on every knob lets the knobs in a row split the row's spare width
            // equally.
            knobParams[i] = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        }

        buildSwitch();

        buildTitle();

        parameters = new ParamSpec[knobCount];
        parameters[0] = new ParamSpec("Input Gain", 0, -50.f, 50.f, 0.f);
        parameters[1] = new ParamSpec("Output Gain", 1, -30.f, 30.f, 0.f);
        parameters[2] = new ParamSpec("Wet", 2, 0.1f, 1.f, 1.f);
        parameters[3] = new ParamSpec("Attack", 3, 0.0001f, 0.1f, 0.01f);
        parameters[4] = new ParamSpec("Release", 4, 0.04f, 2.f, 0.24f);
        parameters[5] = new ParamSpec("Ratio", 5, 0.f, 20.f, 12.f);
        parameters[6] = new ParamSpec("Threshold", 6, -100.f, 0.f, -60.f);
        parameters[7] = new ParamSpec("Cut Off", 7, 0.f, 40.f, 30.f);
        // Maps each spec's value from its min..max range onto the 0..100 knob scale and keeps it
        // as position, the percentage that bindKnobs later gives the rotor.
        for (int i = 0; i < knobCount; i++) {
            parameters[i].position = (int) interpolate(parameters[i].value, parameters[i].minValue, parameters[i].maxValue, 0.f, 100);
        }
    }


    /**
     * Fraction of the view height given to each of the three knob rows; layoutRows also uses it to
     * offset the rows' top margins.
     */
    private float rowRatio = 0.3f;
    int switchWidth;
    LinearLayout[] rows;
    LinearLayout.LayoutParams[] knobParams;
    Context context;

    /**
     * Labels each knob with its spec name, sets the rotor to the stored position and installs the
     * change listener. It runs only from layoutRows, so knobs have no listener before the first
     * layout.
     */
    private void bindKnobs() {
        for (int it = 0; it < knobCount; it++) {
            knobs[it].setLabel(parameters[it].name);
            knobs[it].setRotorPercentage(parameters[it].position);
            final int index = it;
            knobs[it].setListener(new Knob.KnobListener() {
                @Override
                public void onValueChanged(int percentage) {
                    parameters[index].position = percentage;
                    parameters[index].savedValue = interpolate(percentage, 0.f, 100, parameters[index].minValue, parameters[index].maxValue);
                    listener.onParamChanged(effectId, index, parameters[index].savedValue, percentage);
                }

                // The knob's active state is not used by this panel.
                public void onActiveChanged(boolean active) {

                }
            });
        }
    }

    /**
     * switchButton was already created in the constructor; this sizes it from the switch
     * dimensions and puts it in rows[0].
     */
    private void buildSwitch() {
        RelativeLayout.LayoutParams switchParams = new RelativeLayout.LayoutParams((int) (getResources().getDimension(R.dimen.effect_switch_width)), (int) (getResources().getDimension(R.dimen.effect_switch_height)));
        switchParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        switchButton.setLayoutParams(switchParams);
        rows[0].addView(switchButton);
        switchButton.bringToFront();
        switchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle's return value is taken as the new state; it dims or brightens the panel
                // and is sent to the listener.
                notifyEnabled(switchButton.toggle());
            }
        });
    }


    /**
     * Adds the title image to rows[0]; clicking it toggles the effect exactly like the switch
     * does.
     */
    private void buildTitle() {
        ImageView button = new CustomImageButton(context);
        RelativeLayout.LayoutParams buttonParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        button.setBackgroundResource(R.drawable.compressor_title);
        buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        button.setLayoutParams(buttonParams);
        rows[0].addView(button);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyEnabled(switchButton.toggle());

            }
        });
    }

    /**
     * Needs the final getWidth and getHeight. Example: with height 1000 and switchWidth 100, the
     * knob rows are 300 high and their top margins are 66, 350 and 625.
     */
    private void layoutRows() {
        rows[0].setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, switchWidth));
        rows[1].setLayoutParams(new RelativeLayout.LayoutParams(this.getWidth(), (int) (rowRatio * this.getHeight())));
        rows[2].setLayoutParams(new RelativeLayout.LayoutParams(this.getWidth(), (int) (rowRatio * this.getHeight())));
        rows[3].setLayoutParams(new RelativeLayout.LayoutParams(this.getWidth(), (int) (rowRatio * this.getHeight())));

        RelativeLayout.LayoutParams row1Params = (RelativeLayout.LayoutParams) rows[1].getLayoutParams();
        row1Params.topMargin = (int) (switchWidth / 1.5f);
        rows[1].setLayoutParams(row1Params);

        RelativeLayout.LayoutParams row2Params = (RelativeLayout.LayoutParams) rows[2].getLayoutParams();
        row2Params.topMargin = (int) (switchWidth / 2.f + rowRatio * this.getHeight());
        rows[2].setLayoutParams(row2Params);

        RelativeLayout.LayoutParams row3Params = (RelativeLayout.LayoutParams) rows[3].getLayoutParams();
        row3Params.topMargin = (int) (switchWidth / 4.f + rowRatio * 2.f * this.getHeight());
        rows[3].setLayoutParams(row3Params);

        // Places two knobs in the first knob row and three in each of the other two, in parameter
        // order.
        rows[1].addView(knobs[0], knobParams[0]);
        rows[1].addView(knobs[1], knobParams[1]);
        rows[2].addView(knobs[2], knobParams[2]);
        rows[2].addView(knobs[3], knobParams[3]);
        rows[2].addView(knobs[4], knobParams[4]);
        rows[3].addView(knobs[5], knobParams[5]);
        rows[3].addView(knobs[6], knobParams[6]);
        rows[3].addView(knobs[7], knobParams[7]);

        rows[0].setGravity(Gravity.CENTER);
        rows[1].setGravity(Gravity.CENTER);
        rows[2].setGravity(Gravity.CENTER);
        rows[3].setGravity(Gravity.CENTER);


        // Wiring happens here, after the knobs are in their rows, and only as often as layoutRows
        // runs.
        bindKnobs();
    }

    @Override
    public void applyParam(EffectScrollView.ParamState param, boolean enabled) {
        // param.index must be below knobCount. The switch and the dimming follow enabled on every
        // call, whichever knob is updated.
        int index = param.index;
        int position = parameters[index].position = (int) interpolate(param.value, parameters[index].minValue, parameters[index].maxValue, 0.f, 100);
        knobs[index].setRotorPercentage(position);
        switchButton.setState(enabled);
        showEnabled(enabled);
    }

    /**
     * Called by both the switch and the title. The panel is dimmed or brightened first, then the
     * listener is told.
     */
    public void notifyEnabled(boolean enabled) {
        showEnabled(enabled);
        listener.onEnabledChanged(effectId, enabled);
    }


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Rows depend on the final size, so lay them out once after the first size change
        if (!sized) {
            // Posting defers layoutRows until after the current layout pass, so getWidth and
            // getHeight return the new size.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    CompressorView.this.layoutRows();
                }
            });
        }
        sized = true;

    }
}
