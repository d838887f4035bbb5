/*
 * Builds the echo's control panel: three stacked rows in a RelativeLayout. The first row holds the
 * on/off switch and the title image, and the other two hold two knobs each. Construction creates
 * the rows, knobs, switch and four parameter specs. The knobs are placed and wired only when the
 * first size change posts layoutRows. Turning a knob maps its percentage into a parameter value
 * and sends it to the listener with this effect's id. applyParam moves a knob and the switch from
 * stored state without reporting back. The panel starts dimmed.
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

public class EchoView extends EffectView {
    public static String NAME = "ECHO";

    /**
     * Set on the first size change so that layoutRows, which adds the knobs to the rows, is posted
     * only once; re-adding a knob that already has a parent would throw.
     */
    private Boolean sized = false;
    private CustomImageButton switchButton;
    private int switchWidth;
    private int knobSize;
    /**
     * Indexed like parameters: knobs[i] shows and edits parameters[i].
     */
    public Knob[] knobs;

    public EchoView(Context context) {
        super(context);


        this.context = context;
        // Sent as the effect argument in every listener callback from this panel.
        effectId = 1238;
        setBackgroundResource(R.drawable.compressor_bg);
        knobSize = (int) (this.getResources().getDimension(R.dimen.knob_scale_echo));
        switchWidth = (int) (getResources().getDimension(R.dimen.effect_switch_width));
        // Starts at the disabled alpha of 0.7 until applyParam or a switch click sets the state.
        showEnabled(false);
        knobCount = 4;
        rows = new LinearLayout[3];
        knobParams = new LinearLayout.LayoutParams[4];
        knobs = new Knob[4];

        // The rows must exist before buildSwitch and buildTitle, which add into rows[0].
        for (int i = 0; i < 3; i++) {
            rows[i] = new LinearLayout(context);
            this.addView(rows[i]);
        }
        for (int i = 0; i < knobCount; i++) {
            knobs[i] = new Knob(context, knobSize, knobSize);
            // Routes knob touches to EffectView.onTouch so the ancestor does not take the gesture
            // while a knob is held.
            knobs[i].setOnTouchListener(this);
            // A weight of 1 on each knob lets the two knobs in a row share its spare width
            // equally.
            knobParams[i] = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        }

        buildSwitch();

        buildTitle();

        parameters = new ParamSpec[knobCount];
        parameters[0] = new ParamSpec("Dry/Wet", 0, 0.f, 1.f, 0.f);
        parameters[1] = new ParamSpec("Bpm", 1, 60.f, 240.f, 60.f);
        parameters[2] = new ParamSpec("Beats", 2, 0.125f, 2.f, 0.125f);
        parameters[3] = new ParamSpec("Decay", 3, 0.f, 1.f, 0.f);
        // Maps each spec's value from its min..max range onto the 0..100 knob scale and stores it
        // as position, which bindKnobs gives the rotor.
        for (int i = 0; i < knobCount; i++) {
            parameters[i].position = (int) interpolate(parameters[i].value, parameters[i].minValue, parameters[i].maxValue, 0.f, 100);
        }


    }

    Context context;
    LinearLayout[] rows;
    LinearLayout.LayoutParams[] knobParams;

    /**
     * The loop bound of 4 and the labels written out below match the four specs built in the
     * constructor, so changing the parameter list means changing both places.
     */
    private void bindKnobs() {
        for (int it = 0; it < 4; it++) {
            switch (it) {
                case 0:
                    knobs[it].setLabel("Dry/Wet");
                    break;
                case 1:
                    knobs[it].setLabel("Bpm");
                    break;
                case 2:
                    knobs[it].setLabel("Beats");
                    break;
                case 3:
                    knobs[it].setLabel("Decay");
                    break;
            }
            knobs[it].setRotorPercentage(parameters[it].position);
            final int index = it;
            knobs[it].setListener(new Knob.KnobListener() {
                @Override
                public void onValueChanged(int percentage) {
                    parameters[index].position = percentage;
                    parameters[index].savedValue = interpolate(percentage, 0.f, 100, parameters[index].minValue, parameters[index].maxValue);
                    listener.onParamChanged(effectId, index, parameters[index].savedValue, percentage);
                }

                // The knob's active state is ignored here.
                public void onActiveChanged(boolean active) {

                }
            });
        }
    }

    /**
     * Example: with height 1000 and switchWidth 100, the switch row is 100 high and the knob rows
     * are 350 high, starting at 100 and 450 and ending at 800.
     */
    private void layoutRows() {
        rows[0].setLayoutParams(new RelativeLayout.LayoutParams(this.getWidth(), switchWidth));
        rows[1].setLayoutParams(new RelativeLayout.LayoutParams(this.getWidth(), (int) (0.35f * this.getHeight())));
        rows[2].setLayoutParams(new RelativeLayout.LayoutParams(this.getWidth(), (int) (0.35f * this.getHeight())));

        RelativeLayout.LayoutParams row1Params = (RelativeLayout.LayoutParams) rows[1].getLayoutParams();
        row1Params.topMargin = switchWidth;
        rows[1].setLayoutParams(row1Params);

        RelativeLayout.LayoutParams row2Params = (RelativeLayout.LayoutParams) rows[2].getLayoutParams();
        row2Params.topMargin = (int) (switchWidth + 0.35f * this.getHeight());
        rows[2].setLayoutParams(row2Params);

        // Knobs 0 and 1 go in the first knob row and knobs 2 and 3 in the second, in parameter
        // order.
        rows[1].addView(knobs[0], knobParams[0]);
        rows[1].addView(knobs[1], knobParams[1]);
        rows[2].addView(knobs[2], knobParams[2]);
        rows[2].addView(knobs[3], knobParams[3]);


        rows[0].setGravity(Gravity.CENTER);
        rows[1].setGravity(Gravity.CENTER);
        rows[2].setGravity(Gravity.CENTER);

        // Listeners attach only now, after the knobs are placed.
        bindKnobs();
    }

    private void buildSwitch() {
        // switchButton is created here rather than in the field or the constructor, so it exists
        // only once the constructor has called buildSwitch.
        switchButton = new CustomImageButton(context);
        RelativeLayout.LayoutParams switchParams = new RelativeLayout.LayoutParams((int) (getResources().getDimension(R.dimen.effect_switch_width)), (int) (getResources().getDimension(R.dimen.effect_switch_height)));
        switchParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        switchButton.setLayoutParams(switchParams);
        rows[0].addView(switchButton);
        switchButton.bringToFront();
        switchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyEnabled(switchButton.toggle());
            }
        });
    }


    private void buildTitle() {
        ImageView button = new CustomImageButton(context);
        RelativeLayout.LayoutParams buttonParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        button.setBackgroundResource(R.drawable.echo_title);
        buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rows[0].addView(button, buttonParams);

        // Clicking the title toggles the effect the same way as clicking the switch.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyEnabled(switchButton.toggle());
            }
        });
    }


    @Override
    public void applyParam(EffectScrollView.ParamState param, boolean enabled) {
        int index = param.index;
        // param.index must be below knobCount. The switch and the dimming follow enabled on every
        // call, whichever knob is updated.
        int position = parameters[index].position = (int) interpolate(param.value, parameters[index].minValue, parameters[index].maxValue, 0.f, 100);
        knobs[index].setRotorPercentage(position);
        switchButton.setState(enabled);
        showEnabled(enabled);
    }

    /**
     * Shared by the switch and the title: the panel is dimmed or brightened first, then the
     * listener receives the new state.
     */
    public void notifyEnabled(boolean enabled) {
        showEnabled(enabled);
        listener.onEnabledChanged(effectId, enabled);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Rows depend on the final size, so lay them out once after the first size change
        if (!sized) {
            // Posting defers layoutRows until after the current layout pass, when getWidth and
            // getHeight return the new size.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    EchoView.this.layoutRows();
                }
            });
        }
        sized = true;

    }
}
