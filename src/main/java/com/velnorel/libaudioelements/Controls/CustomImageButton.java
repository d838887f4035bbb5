/*
 * An image button that keeps a checked flag and shows the effect_on or effect_off background to
 * match it. setChecked sets the flag and background, isChecked flips them, and getButtonState and
 * getState only read the flag.
 */
package com.velnorel.libaudioelements.Controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.velnorel.audioelementsdemo.R;

public class CustomImageButton extends AppCompatImageButton
{
    /**
     * Starts false to match the effect_off background that both constructors apply.
     */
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
        setBackgroundResource(R.drawable.effect_off);
    }

    public void setChecked(boolean checked)
    {
        // Updates only the flag and the background; nothing is notified.
        setBackgroundResource(checked == false? R.drawable.effect_off : R.drawable.effect_on);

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
        int backgroundID;

        if (checked == false)
        {
            checked = true;
            backgroundID = R.drawable.effect_on;
        }
        else
        {
            checked = false;
            backgroundID = R.drawable.effect_off;
        }

        setBackgroundResource(backgroundID);

        return checked;
    }
}
