/*
 * Image button that holds an on/off flag and shows it as the effect_on or effect_off background.
 * It starts off. setState sets the flag directly and toggle flips it, and both keep the background
 * in step with the flag.
 */
package com.velnorel.audioelementsdemo.Controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.velnorel.audioelementsdemo.R;

public class CustomImageButton extends AppCompatImageButton {
    private boolean state = false;

    public CustomImageButton(Context context) {
        super(context);
        setup();
    }

    public CustomImageButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setup();
    }

    private void setup() {
        setBackgroundResource(R.drawable.effect_off);
    }

    public void setState(boolean on) {
        setBackgroundResource(on ? R.drawable.effect_on : R.drawable.effect_off);
        state = on;
    }

    /**
     * Flips the flag, swaps the background and returns the new state, so the first call on a fresh
     * button returns true.
     */
    public boolean toggle() {
        int resId;
        if (state) {
            state = false;
            resId = R.drawable.effect_off;
        } else {
            state = true;
            resId = R.drawable.effect_on;
        }
        setBackgroundResource(resId);
        return state;
    }

    public boolean getButtonState() {
        return state;
    }

    public boolean getState() {
        return state;
    }
}
