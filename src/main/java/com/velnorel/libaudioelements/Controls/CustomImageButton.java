package com.velnorel.libaudioelements.Controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.p_2;

import com.velnorel.libaudioelements.ResourceDrawables;

/**
 * Two-state button that shows its state only through its background drawable.
 */
public class CustomImageButton extends p_2
{
    private boolean checked = false;


    public CustomImageButton(Context context, AttributeSet attrs)
    {
        super(context,attrs);

        initBackground();
    }

    public CustomImageButton(Context context)
    {
        super(context);

        initBackground();
    }

    private void initBackground()
    {
        setBackgroundResource(ResourceDrawables.imageButtonOff);
    }

    public void setChecked(boolean checked)
    {
        // No listener is notified of this change.
        setBackgroundResource(checked == false? ResourceDrawables.imageButtonOff : ResourceDrawables.imageButtonOn);

        this.checked = checked;
    }

    public boolean getButtonState()
    {
        return checked;
    }

    public boolean getState()
    {
        return checked;
    }

    // Toggles the state and returns the new one
    public boolean isChecked()
    {
        // Every call flips the state and the background. Use getState or getButtonState to read it
        // without changing it.
        int backgroundID;

        if (checked == false)
        {
            checked = true;
            backgroundID = ResourceDrawables.imageButtonOn;
        }
        else
        {
            checked = false;
            backgroundID = ResourceDrawables.imageButtonOff;
        }

        setBackgroundResource(backgroundID);

        return checked;
    }
}
