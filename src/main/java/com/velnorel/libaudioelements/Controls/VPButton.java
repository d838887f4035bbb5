package com.velnorel.libaudioelements.Controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.f_2;

import com.velnorel.libaudioelements.ResourceDrawables;
import com.velnorel.libaudioelements.Styleable;

public class VPButton extends f_2
{
    private boolean checked = false;

    private int mode = VP_MODE_IN;
    private boolean enabled = false;

    /**
     * Only VP_MODE_IN starts checked. VP_MODE_OUT and VP_MODE_FIN both start unchecked with the
     * off background.
     */
    public static final int VP_MODE_IN = 0;
    public static final int VP_MODE_OUT = 1;
    public static final int VP_MODE_FIN = 2;

    public VPButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, Styleable.VPButton);

        int mode = array.getInt(0, Styleable.VPButton_mode);
        array.recycle();
        setMode(mode);
    }

    private void setMode(int mode)
    {
        this.mode = mode;

        // Any other mode value is stored but sets no background and leaves checked false.
        switch (mode)
        {
            case VP_MODE_IN:
                setBackgroundResource(ResourceDrawables.buttonOn);
                checked = true;
            break;

            case VP_MODE_FIN:
            case VP_MODE_OUT:
                setBackgroundResource(ResourceDrawables.buttonOff);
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
        // Every call flips the state. Use getButtonState to read it without changing it.
        int backgroundID;

        if (checked == false)
        {
            checked = true;
            backgroundID = ResourceDrawables.buttonOn;
        }
        else
        {
            checked = false;
            backgroundID = ResourceDrawables.buttonOff;
        }

        setBackgroundResource(backgroundID);

        return checked;
    }

    public void setChecked(boolean checked)
    {
        // No listener is notified of this change.
        this.checked = checked;

        setBackgroundResource(checked == false? ResourceDrawables.buttonOff : ResourceDrawables.buttonOn);
    }
}
