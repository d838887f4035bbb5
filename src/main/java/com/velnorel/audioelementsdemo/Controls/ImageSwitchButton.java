/*
 * Image button that works as a two-state switch, drawing the on or off drawable read from the
 * switch_button styleable attributes. Each finger lift flips the state and reports it through the
 * listener type declared by SwitchButton, with fromUser always true. No public method changes the
 * state, so it changes only by touch.
 */
package com.velnorel.audioelementsdemo.Controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

import com.velnorel.audioelementsdemo.R;

public class ImageSwitchButton extends AppCompatImageButton {
    private Drawable offDrawable;
    private Drawable onDrawable;
    SwitchButton.OnSwitchChangeListener listener;
    private boolean state;

    public ImageSwitchButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.state = false;
        this.onDrawable = null;
        this.offDrawable = null;
        // Index 1 of the styleable array supplies the on drawable and index 0 the off drawable. A
        // missing attribute leaves that drawable null.
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.switch_button);
        this.onDrawable = attributes.getDrawable(1);
        this.offDrawable = attributes.getDrawable(0);
        attributes.recycle();
        init(context);
    }

    private void applyDrawable(boolean on) {
        setBackgroundDrawable(on ? this.onDrawable : this.offDrawable);
    }

    private void init(Context context) {
        // Starts in the off look, matching the initial state of false.
        applyDrawable(false);
    }

    private void toggle() {
        this.state = !this.state;
        applyDrawable(this.state);
    }

    public boolean getButtonState() {
        return this.state;
    }

    @Override  // View
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        // Returning true on down is what lets the up event arrive. Toggling happens on up, with
        // true telling the listener the change came from the user.
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_UP) {
                // Move events are consumed. Any other action, such as cancel, returns false
                // without toggling.
                return action == MotionEvent.ACTION_MOVE;
            }
            toggle();
            if (this.listener != null) {
                this.listener.onSwitchChanged(this.state, true);
            }
            return false;
        }
        return true;
    }

    public void setOnSwitchButton(SwitchButton.OnSwitchChangeListener listener) {
        this.listener = listener;
    }
}
