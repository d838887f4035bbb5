/*
 * Draws and handles a SeekBar upright by swapping width and height wherever the base class sees
 * them. Measuring and sizing are passed through swapped, drawing is rotated back onto the view,
 * and touches are mapped from the Y axis to progress here rather than by the base class.
 */
package com.velnorel.audioelementsdemo.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar turned upright: progress 0 at the bottom, max at the top.
 */
public class EqualizerSlider extends SeekBar {

    public EqualizerSlider(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class lays itself out as a horizontal bar whose length is this view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Swaps the result back so the view itself is laid out tall and narrow.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // After the -90 degree turn the drawing would sit above the view; shifting by the height
        // brings it back inside.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Top is max and bottom is 0: with max 100, height 400 and y 100 this gives 100 -
                // 25 = 75; touches outside the view are clamped on the next line.
                int progress = getMax() - (int) (getMax() * event.getY() / getHeight());
                setProgress(Math.max(0, Math.min(getMax(), progress)));
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                return true;
        }
        return false;
    }
}
