/*
 * A two-channel level meter: the top row of 20 segments shows the left channel and the bottom row
 * the right. Segment rectangles are laid out once, on the first size change. setLevels marks the
 * segments to light and requests a draw; onDraw paints each segment and then clears its lit flag,
 * so segments stay lit only until the next draw unless setLevels is called again. One redraw is
 * posted 100 ms after construction.
 */
package com.velnorel.libaudioelements.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.velnorel.audioelementsdemo.R;

import java.util.ArrayList;

public class PeakMeter extends View
{
    Context context;
    private boolean silent = false;

    class Segment
    {
        boolean lit;

        float left;
        float right;
        float top;
        float bottom;

        public Segment(float left, float top, float right, float bottom)
        {
            this.lit = false;
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }

        public void setLit(boolean lit)
        {
            this.lit = lit;
        }
    }

    /**
     * Holds 2 × segmentCount entries once laid out: the left channel at 0..19 and the right at
     * 20..39; it is empty before that.
     */
    ArrayList<Segment> segments;
    private Paint peakPaint;
    private Paint offPaint;

    final int segmentCount = 20;
    private boolean initialized = false;
    Handler handler;

    /**
     * Runs once from initView; it does not post itself again.
     */
    Runnable updateTask = new Runnable()
    {
        @Override
        public void run()
        {
            invalidate();

        }
    };

    public PeakMeter(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initView(context);
    }

    private void initView(Context context)
    {
        this.context = context;

        segments = new ArrayList<Segment>();

        offPaint = new Paint();
        offPaint.setColor(Color.BLACK);

        peakPaint = new Paint();
        peakPaint.setColor(Color.CYAN);

        // Handler() is bound to the looper of the thread that runs the constructor.
        handler = new Handler();

        handler.postDelayed(updateTask, 100);
    }

    public void setLevels(float leftPeak, float rightPeak)
    {
        // When both levels are below 0.001, only the first such call redraws, which draws every
        // segment dark because the last draw cleared the flags; later silent calls return without
        // redrawing.
        if ((leftPeak < 0.001) && (rightPeak < 0.001))
        {
            if (silent == false)
            {
                invalidate();

                silent = true;
            }

            return;
        }

        // Example: a level of 0.5 gives index 10, and "i <= left" lights segments 0..10 (11 in
        // all). Any level of 1.0 or more lights all 20, and any positive level lights at least
        // segment 0.
        int left = (int) (leftPeak * segmentCount);
        int right = (int) (rightPeak * segmentCount);

        // Before layout the list is empty, so levels are dropped but a redraw is still requested.
        if (segments.size() > 0)
        {
            for (int i = 0; i < segmentCount; ++i)
            {
                Segment leftSegment = segments.get(i);

                if (i <= left)
                    leftSegment.setLit(true);
                else
                    leftSegment.setLit(false);

                Segment segment = segments.get(i + segmentCount);

                if (i <= right)
                    segment.setLit(true);
                else
                    segment.setLit(false);
            }
        }

        invalidate();

        silent = false;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        for (Segment segment : segments)
        {
            canvas.drawRect(segment.left, segment.top, segment.right, segment.bottom, (segment.lit == true)? peakPaint : offPaint);

            // Clearing here means each setLevels call shows for one frame only.
            segment.lit = false;
        }
    }

    @Override
    public void onSizeChanged (int w, int h, int oldw, int oldh)
    {
        if (initialized == false)
        {
            initialized = true;

            // Both divisions here are integer divisions, so a width of 205 gives a column of 10
            // px.
            float width = getWidth() / segmentCount;
            float space = getResources().getDimension(R.dimen.peak_gap);

            // Example: width 200, gap 2 and height 40 give segments 8 px wide at 10i+2..10i+10;
            // rows span y 1..19 and 21..39.
            float segWidth = width - space;
            float segHeight = (getHeight() / 2) - (space / 2);

            // Two rows (left and right channel) of segments
            for (int n = 0; n < 2; ++n)
            {
                float y = n * (segHeight + (space / 2));

                for (int i = 0; i < segmentCount; ++i)
                {
                    float x = i * (space + segWidth);

                    segments.add(new Segment(space + x, (space / 2) + y, x + segWidth + space, y + segHeight));
                }
            }
        }
    }
}
