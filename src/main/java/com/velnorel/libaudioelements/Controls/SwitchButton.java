/*
 * A text button with an on/off flag, showing bg_switch_on when checked and btn_bg_selector
 * otherwise. Each released touch flips the flag and setChecked sets it; both report to the
 * listener, with userAction true for a touch and false for a call from code. It also declares
 * OnSwitchListener, which ImageSwitchButton uses too.
 */
package com.velnorel.libaudioelements.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;

import com.velnorel.audioelementsdemo.R;

public class SwitchButton extends AppCompatButton
{
    private boolean checked = false;

    public SwitchButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initView(context);
    }

    private void applyBackground(boolean bval)
    {
        setBackgroundResource(bval ? R.drawable.bg_switch_on : R.drawable.btn_bg_selector);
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

    public void setChecked(boolean checked)
    {
        this.checked = checked;

        applyBackground(checked);

        // The listener is called even when the new value equals the old one.
        if (listener != null)
            listener.onSwitchChanged(this.checked, false);
    }

    public boolean getButtonState()
    {
        return checked;
    }

    OnSwitchListener listener;

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction();

        // Only UP changes anything, and all events are consumed, so every completed touch toggles
        // the state once.
        if (action == MotionEvent.ACTION_UP)
        {
            toggle();

            if (listener != null)
                listener.onSwitchChanged(checked, true);
        }

        return true;
    }

    public void setOnSwitchButton(OnSwitchListener listener)
    {
        this.listener = listener;
    }

    public interface OnSwitchListener
    {
        void onSwitchChanged(boolean checked, boolean userAction);
    }
}
