/*
 * Button with a checked flag, shown as bg_switch_on when checked and btn_layer_bg when not. An
 * integer style attribute sets the initial state. After that, toggle and setChecked change the
 * flag and the background together.
 */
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
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.VPButton);
        applyStyle(attributes.getInt(0, 0));
        attributes.recycle();
    }

    /**
     * Style 0, which is also the default when the attribute is absent, starts checked. Styles 1
     * and 2 start unchecked. Any other value keeps the inherited background and leaves checked
     * false.
     */
    private void applyStyle(int style) {
        if (style != 0) {
            if (style == 1 || style == 2) {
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
     * Returns the new flag. For example, it returns true after one call on a button created with
     * style 1.
     */
    public boolean toggle() {
        int resId;
        checked = !checked;
        if (checked) {
            resId = R.drawable.bg_switch_on;
        }
        else {
            resId = R.drawable.btn_layer_bg;
        }
        setBackgroundResource(resId);
        return checked;
    }

    public boolean getButtonState() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        setBackgroundResource(checked ? R.drawable.bg_switch_on : R.drawable.btn_layer_bg);
    }
}
