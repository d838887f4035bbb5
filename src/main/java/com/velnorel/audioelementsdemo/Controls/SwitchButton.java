/*
 * Text button that works as a two-state switch, showing bg_switch_on when on and btn_bg_selector
 * when off. The state changes either on a finger lift or through setState. Both paths call the
 * listener, and its second argument tells them apart: true for touch, false for code.
 */
package com.velnorel.audioelementsdemo.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;

import com.velnorel.audioelementsdemo.R;

public class SwitchButton extends AppCompatButton {
    SwitchButton.OnSwitchChangeListener listener;
    private boolean state;

    /**
     * ImageSwitchButton also uses this interface for its listener.
     */
    public interface OnSwitchChangeListener {
        void onSwitchChanged(boolean state, boolean fromUser);
    }

    public SwitchButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.state = false;
        init(context);
    }

    private void applyBackground(boolean on) {
        setBackgroundResource(on ? R.drawable.bg_switch_on : R.drawable.btn_bg_selector);
    }

    private void init(Context context) {
        applyBackground(false);
    }

    private void toggle() {
        this.state = !this.state;
        applyBackground(this.state);
    }

    /**
     * Notifies the listener even when the new state equals the old one, so setting the state
     * during setup triggers a callback if a listener is already attached.
     */
    public void setState(boolean state) {
        this.state = state;
        applyBackground(state);
        if (this.listener != null) {
            this.listener.onSwitchChanged(this.state, false);
        }
    }

    public boolean getButtonState() {
        return this.state;
    }

    @Override  // View
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Consumes every touch event but toggles only on up.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            toggle();
            if (this.listener != null) {
                this.listener.onSwitchChanged(this.state, true);
            }
        }
        return true;
    }

    public void setOnSwitchButton(SwitchButton.OnSwitchChangeListener listener) {
        this.listener = listener;
    }
}
