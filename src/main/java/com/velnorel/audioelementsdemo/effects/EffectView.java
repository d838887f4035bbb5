/*
 * Base class for the effect panels. It holds the effect id, the knob count, the parameter specs
 * and the listener that receives enable and parameter changes. It also gives every panel the same
 * dimming rule and the same knob touch handling. Subclasses fill parameters and call the listener,
 * while the host calls setListener before the panel is used and applyParam to push stored state
 * in.
 */
package com.velnorel.audioelementsdemo.effects;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.velnorel.audioelementsdemo.EffectScrollView;
import com.velnorel.audioelementsdemo.plugin.EffectPlugin.ParamSpec;

public abstract class EffectView extends RelativeLayout implements View.OnTouchListener {
    public interface EffectListener {
        public void onEnabledChanged(int effect, boolean enabled);

        public void onParamChanged(int effect, int parameter, float value, int position);

    }

    public int effectId = 0;
    public int knobCount;
    protected EffectListener listener;
    protected ParamSpec [] parameters;

    public EffectView(Context context) {
        super(context);

    }


    public abstract void applyParam(EffectScrollView.ParamState param, boolean enabled);

    public void showEnabled(boolean enabled) {
        // Disabled panels draw at 0.7 opacity and enabled ones at full opacity.
        float alpha = 0.7f;
        if (enabled)
            alpha = 1.f;
        this.setAlpha(alpha);
    }


    public ParamSpec [] getParameters() {
        return parameters;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Keep the ancestor three levels up from intercepting the touch while it is pressed
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // For a knob, the third parent is this panel's own parent: knob, then row, then
                // panel, then that container.
                v.getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_UP:
                v.getParent().getParent().getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // Returning false leaves the event unconsumed, so the knob still handles its own touch.
        return false;
    }

    public void setListener(EffectListener listener) {
        this.listener = listener;
    }

}
