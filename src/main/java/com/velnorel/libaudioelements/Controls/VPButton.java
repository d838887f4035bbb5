/*
 * A button whose starting state comes from the vpStyle attribute: mode IN starts checked on
 * bg_switch_on, while OUT and FIN start unchecked on btn_layer_bg. After construction, isChecked
 * flips the state and setChecked sets it; each keeps the background matching the flag.
 */
package com.velnorel.libaudioelements.Controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.velnorel.audioelementsdemo.R;

public class VPButton extends AppCompatButton
{
    private boolean checked = false;

    private int mode = VP_MODE_IN;
    private boolean enabled = false;

    public static final int VP_MODE_IN = 0;
    public static final int VP_MODE_OUT = 1;
    public static final int VP_MODE_FIN = 2;

    public VPButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.VPButton);

        int mode = array.getInt(0, R.styleable.VPButton_vpStyle);
        array.recycle();
        setMode(mode);
    }

    private void setMode(int mode)
    {
        this.mode = mode;

        // A value other than the three constants leaves checked false and keeps the default
        // background.
        switch (mode)
        {
            case VP_MODE_IN:
                setBackgroundResource(R.drawable.bg_switch_on);
                checked = true;
            break;

            case VP_MODE_FIN:
            case VP_MODE_OUT:
                setBackgroundResource(R.drawable.btn_layer_bg);
                checked = false;
            break;
        }
    }

    public boolean getButtonState()
    {
        return checked;
    }

    // Toggles the state and returns the new one
    public boolean isChecked()
    {
        int backgroundID;

        if (checked == false)
        {
            checked = true;
            backgroundID = R.drawable.bg_switch_on;
        }
        else
        {
            checked = false;
            backgroundID = R.drawable.btn_layer_bg;
        }

        setBackgroundResource(backgroundID);

        return checked;
    }

    public void setChecked(boolean checked)
    {
        this.checked = checked;

        // Applies the same background pairing as isChecked, but sets the state rather than
        // toggling it.
        setBackgroundResource(checked == false? R.drawable.btn_layer_bg : R.drawable.bg_switch_on);
    }
}
