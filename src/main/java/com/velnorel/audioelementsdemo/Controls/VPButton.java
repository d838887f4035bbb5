package com.velnorel.audioelementsdemo.Controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.velnorel.audioelementsdemo.R;

public class VPButton extends AppCompatButton {
    private boolean checked = false;

    public VPButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Reads the style from attribute index 0, defaulting to 0.
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.VPButton);
        applyStyle(attributes.getInt(0, 0));
        attributes.recycle();
    }

    /**
     * Style 0 starts checked with bg_switch_on, and styles 1 or 2 start unchecked with
     * btn_layer_bg. Any other value keeps the default background and leaves the button unchecked.
     */
    private void applyStyle(int i) {
        if (i != 0) {
            if (i == 1 || i == 2) {
                setBackgroundResource(R.drawable.btn_layer_bg);
                checked = false;
            }
            else {
                return;
            }
        }
        else {
            setBackgroundResource(R.drawable.bg_switch_on);
            checked = true;
        }
    }

    /**
     * Flips the checked state, swaps the background and returns the new state.
     */
    public boolean toggle() {
        int i;
        boolean z = !checked;
        checked = z;
        if (z) {
            i = R.drawable.bg_switch_on;
        }
        else {
            i = R.drawable.btn_layer_bg;
        }
        setBackgroundResource(i);
        return checked;
    }

    public boolean getButtonState() {
        return checked;
    }

    public void setChecked(boolean z) {
        checked = z;
        setBackgroundResource(z ? R.drawable.bg_switch_on : R.drawable.btn_layer_bg);
    }
}
