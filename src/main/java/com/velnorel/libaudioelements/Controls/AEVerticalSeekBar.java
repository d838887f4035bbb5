/*
 * A vertical slider built on a FrameLayout, whose first child, an ImageView, is the thumb that can
 * be dragged; the thumb's Y position maps to a progress from 0 to max, with max at the top. The
 * thumb view is picked up on the first size change, or on a later touch if it is still missing.
 * The listener's onSizeReady marks the point from which setProgress can place the thumb. moveThumb
 * converts in both directions: from a dragged Y to progress, which it reports, and from a progress
 * value to a Y, which it does not report.
 */
package com.velnorel.libaudioelements.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class AEVerticalSeekBar extends FrameLayout
{
    private int progress = 0;
    private int max = 100;
    private ImageView thumbView;
    private int touchStartY = 0;
    /**
     * Set on ACTION_DOWN; each ACTION_MOVE measures the drag from these two values.
     */
    private int thumbStartY = 0;

    boolean initialized = false;

    OnProgressChangeListener listener;

    public interface OnProgressChangeListener
    {
        void onProgressChanged(int progress, boolean fromUser);
        void onSizeReady();
        void onStopTracking(int progress);
    }

    public AEVerticalSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initView(context);
    }

    /**
     * yPos means a pixel Y for the thumb when fromUser is true, and a progress value when it is
     * false.
     */
    public void moveThumb(int yPos, boolean fromUser)
    {
        int pos;

        if (fromUser)
        {
            // Calculate progress from current Y position
            float p = (float) yPos / (float) (getHeight() - thumbView.getHeight());

            // Example: height 200 and thumb 20 give a travel of 180; a drag to y=90 gives p=0.5
            // and value 50 (max 100), so progress is 50. Out-of-range drags are clamped to 0..max.
            int value = (int) (p * max);

            if (value < 0)
                value = 0;

            else if (value > max)
                value = max;


            // In a vertical slider moving it up makes the progress go up so we have to invert progress
            progress = max - value;

            if (listener != null)
                listener.onProgressChanged(progress, fromUser);

            // The thumb follows the finger directly
            pos = yPos;
        }
        else
        {
            // Calculate thumb position from progress

            float p = (float) getHeight() - (float) thumbView.getHeight();

            // Example: height 200, thumb 20, max 100 and progress 25 give 180*75/100 = 135 px from
            // the top. A max of 0 divides by zero here.
            p = p * ((float) (max - yPos)) / (float) max;

            pos = (int) p;
        }

        // A Y that would put any part of the thumb outside the view leaves the thumb where it was,
        // even though progress has already been clamped and reported.
        if (pos >= 0 && pos + thumbView.getHeight() <= getHeight())
            thumbView.setY(pos);
    }

    void initView(Context context)
    {
        this.post(new Runnable()
        {
            @Override
            public void run()
            {
            }
        });
    }

    public int getProgress()
    {
        return progress;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Only the first size change captures the thumb and fires onSizeReady; later resizes do
        // not move the thumb to match progress.
        if (!initialized)
        {
            if (getChildCount() > 0)
                thumbView = (ImageView) getChildAt(0);

            initialized = true;

            if (listener != null)
                listener.onSizeReady();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction();

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                touchStartY = (int) event.getY();

                if (thumbView != null)
                {
                    thumbStartY = (int) thumbView.getY();
                }
                else if (getChildCount() > 0)
                {
                    thumbView = (ImageView) getChildAt(0);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // The thumb moves by the finger's offset from where the press began, so it keeps
                // its distance from the finger instead of jumping under it.
                int dy = (int) event.getY() - touchStartY;

                int newY = thumbStartY + dy;

                if (thumbView != null)
                {
                    moveThumb(newY, true);
                }
                else if (getChildCount() > 0)
                {
                    thumbView = (ImageView) getChildAt(0);
                }
                break;

            case MotionEvent.ACTION_UP:
                if (listener != null)
                {
                    listener.onStopTracking(progress);
                }
                break;
        }

        // Consuming every event keeps MOVE and UP events of the gesture coming to this view.
        return true;
    }

    public void setMax(int max)
    {
        this.max = max;
    }

    public void setOnSeekBarChangeListener(OnProgressChangeListener listener)
    {
        this.listener = listener;
    }

    public void setProgress(int progress)
    {
        // The value is stored as given, with no clamping to 0..max. The thumb moves without
        // notifying the listener, once there is a thumb after the first size change.
        this.progress = progress;

        if (thumbView != null)
            moveThumb(progress, false);

        invalidate();
    }
}
