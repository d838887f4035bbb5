/*
 * An image button that swaps between two drawables, set by the switch_button styleable attributes,
 * each time a touch is released, and reports the new state to a SwitchButton.OnSwitchListener with
 * userAction set to true. It starts unchecked with the off drawable, and the state can only be
 * changed by touch.
 */
package com.velnorel.libaudioelements.Controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

import com.velnorel.audioelementsdemo.R;

public class ImageSwitchButton extends AppCompatImageButton
{
    private Drawable onDrawable;
    private Drawable offDrawable;
    private boolean checked = false;

    public ImageSwitchButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        onDrawable = null;
        offDrawable = null;

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.switch_button);

        // A missing attribute yields null here, so that state shows no background at all.
        onDrawable = array.getDrawable(R.styleable.switch_button_onDrawable);
        offDrawable = array.getDrawable(R.styleable.switch_button_offDrawable);
        // The TypedArray is recycled only after both drawables have been read from it.
        array.recycle();

        initView(context);
    }


    private void applyBackground(boolean bval)
    {
        Drawable background = null;

        if (bval == true)
            background = onDrawable;
        else
            background = offDrawable;

        setBackgroundDrawable(background);
    }

    private void initView(Context context)
    {
        applyBackground(false);
    }

    private void toggle()
    {
        checked = !checked;

        applyBackground(checked);
    }

    public boolean getButtonState()
    {
        return checked;
    }

    SwitchButton.OnSwitchListener switchListener;

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction();

        switch (action)
        {
            // Returning true for DOWN and MOVE keeps the gesture delivered, so the UP event that
            // toggles arrives.
            case MotionEvent.ACTION_DOWN:
                return true;

            case MotionEvent.ACTION_MOVE:
                return true;

            // Every release toggles, wherever the finger ends up; a cancelled gesture reaches the
            // default return and leaves the state unchanged.
            case MotionEvent.ACTION_UP:
                toggle();

                if (switchListener != null)
                    switchListener.onSwitchChanged(checked, true);

                return false;
        }

        return false;
    }

    public void setOnSwitchButton(SwitchButton.OnSwitchListener listener)
    {
        switchListener = listener;
    }
}
