/*
 * A horizontal time ruler that zooms with scale and scrolls with startPoint. It draws ticks and
 * time labels, plus a selection marked by two triangular handles. startPoint and the selection are
 * in unscaled units, and a screen x equals (unit − startPoint) × scale. Touches go first to a
 * GestureDetector: onDown decides whether a press grabs a handle or anchors a new selection,
 * onScroll moves the handle or stretches the selection, and onSingleTapUp reports taps. Every
 * touch event requests a redraw, and every draw reports the selection's screen positions to the
 * listener.
 */
package com.velnorel.libaudioelements.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.velnorel.audioelementsdemo.R;

public class TimeLine extends View implements GestureDetector.OnGestureListener
{
    public interface OnTimeLineListener
    {
        void onTap(float xPos, float base);
        void onSelectionChanged(float s, float e);
    }

    private OnTimeLineListener listener;

    Paint backgroundPaint;
    Paint tickPaint;
    Paint textPaint;
    float height = 0;
    float halfHeight = 0;
    float quarterHeight = 0;
    int textSize = 0;

    /**
     * Width in pixels of each triangular handle along the top edge.
     */
    public int handleOffset = 0;

    private float scale = 1;
    private float offset = 0;
    /**
     * Unscaled unit at the left edge of the view.
     */
    private float startPoint = 0;

    boolean initialized = false;

    float tickInterval = 15;
    float drawOffset = 0;

    float minX = 0;
    float maxX = 0;

    /**
     * Anchor in unscaled units for a new selection when a press lands away from the current one.
     */
    int downPosition;

    final float defaultStep = 15.0f;
    final int defaultScale = 1;


    public TimeLine(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initView(context);
    }

    private void initView(Context context)
    {
        backgroundPaint = new Paint();
        tickPaint = new Paint();
        backgroundPaint.setColor(Color.BLACK);
        tickPaint.setColor(getContext().getResources().getColor(R.color.white_dim));

        textPaint = new Paint();
        textPaint.setColor(getContext().getResources().getColor(R.color.white_dim));

        textSize = (int) getResources().getDimension(R.dimen.timeline_textsize);

        textPaint.setTextSize(textSize);

        tickPaint.setStrokeWidth(getResources().getDimension(R.dimen.timeline_stroke));

        // getHeight() is 0 before layout, so these start as placeholders; onSizeChanged recomputes
        // all three.
        height = getHeight() - textSize;
        halfHeight = height / 2;
        quarterHeight = halfHeight / 2;

        handleOffset = (int) getResources().getDimension(R.dimen.marker_head_width);

        selectionPaint = new Paint();
        selectionPaint.setColor(Color.WHITE);
        selectionPaint.setAntiAlias(true);

        leftPath.setFillType(Path.FillType.EVEN_ODD);
        rightPath.setFillType(Path.FillType.EVEN_ODD);

        gestureDetector = new GestureDetector(context, this);
    }

    public float getStartPoint()
    {
        return startPoint;
    }

    GestureDetector gestureDetector;

    @Override
    public boolean onDown(MotionEvent event)
    {
        // Converts the touch to unscaled units; for example, at scale 2 and startPoint 100 a touch
        // at x=60 maps to 130.
        int x = (int) ((int) event.getX() / scale + startPoint);

        // A press within 40 unscaled units of the selection grabs a handle: the start handle in
        // the left half, the end handle in the right. A press exactly at the midpoint keeps
        // draggingLeft from the previous press.
        if ((x > (selectionStart - 40)) && (x < (selectionEnd + 40)))
        {
            selecting = true;

            if ((x > (selectionStart - 40)) && (x < ((selectionStart + selectionEnd) / 2)))
            {
                draggingLeft = true;
            }
            else if ((x < (selectionEnd + 40)) && (x > ((selectionStart + selectionEnd) / 2)))
            {
                draggingLeft = false;
            }
        }
        else
            downPosition = x;

        // onTouchEvent ignores the detector's result, so this return value has no effect.
        return false;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        float v;

        float guideScale;

        // Same zoom tiers as GridView, except that scales above 1 keep the default step.
        // guideScale records the factor so labels can undo it.
        if (scale < 0.05)
        {
            v = defaultStep * 16;
            guideScale = 16;
        }
        else if (scale < 0.1)
        {
            v = defaultStep * 8;
            guideScale = 8;
        }
        else if (scale < 0.25)
        {
            v = defaultStep * 4;
            guideScale = 4;
        }
        else if (scale < 0.5)
        {
            v = defaultStep * 2;
            guideScale = 2;
        }
        else if (scale <= 1)
        {
            v = defaultStep * defaultScale;
            guideScale = 1;
        }
        else
        {
            v = defaultStep;
            guideScale = 1;
        }

        this.tickInterval = v;

        v = v * scale;

        // The pixel offset of the left edge; startPoint is truncated to an int before scaling.
        float start = (int) ((int) startPoint * scale);

        float x = start;

        // x is the absolute scaled position of each pixel column; a short tick is drawn where x is
        // a multiple of the on-screen step.
        for (int i = 0; i < getWidth(); ++i)
        {
            x += 1.0;

            int mod = (int) (x % v);

            if (mod == 0)
            {
                canvas.drawLine(x - start, 0, x - start, quarterHeight, tickPaint);
            }

            // A tall tick and a label appear every ten steps.
            mod = (int) (x % (v * 10));

            if (mod == 0)
            {
                // Every tenth tick is labelled with its time
                float xt = x / ((v / guideScale) * 10);

                canvas.drawLine(x - start, 0, x - start, halfHeight, tickPaint);

                // xt equals x / (150 × scale), so 150 unscaled units is one second. Example: at
                // scale 1 the label at x=150 reads "00:01"; at scale 0.2 (step 12 px) the label at
                // x=120 reads "00:04".
                int time = (int) xt;

                int hrs =  time / 3600;
                int mins = (time % 3600) / 60;
                int secs = time % 60;

                String tstr;

                // Hours are shown only from 3600 seconds on, giving "01:00:00" rather than
                // "60:00".
                if (hrs > 0)
                    tstr = String.format("%02d:%02d:%02d", hrs, mins, secs);
                else
                    tstr = String.format("%02d:%02d", mins, secs);

                // The text baseline is the bottom edge of the view, with the text starting 20 px
                // left of its tick.
                canvas.drawText(tstr, x - start - 20, getHeight(), textPaint);
            }
        }

        drawOffset = 0;

        drawSelection(canvas);
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event)
    {

    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY)
    {
        int ox = (int) event2.getX();

        // Drags left of the view are ignored.
        if (ox < 0)
            return false;

        int x = (int)(ox / scale + startPoint);

        if (selecting == true)
        {
            // A handle cannot be dragged to or past the other one; such a move is refused and the
            // handle stays put.
            if (draggingLeft == true)
            {
                if (x < selectionEnd)
                    selectionStart = x;
                else
                    return false;
            }
            else
            {
                if (x > selectionStart)
                    selectionEnd = x;
                else
                    return false;
            }
        }
        else
        {
            // Spans from the anchor to the finger with start ≤ end; for example, an anchor of 300
            // and a finger at 250 give 250..300.
            if (x < downPosition)
            {
                selectionStart = x;
                selectionEnd = downPosition;
            }
            else
            {
                selectionStart = downPosition;
                selectionEnd = x;
            }
        }

        return false;
    }

    @Override
    public void onShowPress(MotionEvent event)
    {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event)
    {
        // Passes the raw pixel x with the current startPoint, leaving the unit conversion to the
        // listener.
        if (event.getX() > 0 && listener != null)
            listener.onTap(event.getX(), startPoint);

        return false;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Each height is the previous one divided by 1.5: a 90 px view gives 60, then 40 for tall
        // ticks and about 26.7 for short ticks.
        halfHeight = ((float) (height = getHeight() / 1.5f)) / 1.5f;
        quarterHeight = halfHeight / 1.5f;

        if (initialized == false)
        {
            // The first selection covers units 0..width−1, which fills the view only at scale 1
            // with startPoint 0.
            selectionStart = 0;
            selectionEnd = getWidth() - 1;

            initialized = true;
        }
    }

    Paint selectionPaint;

    /**
     * Kept as fields and reset on each draw, so drawing allocates no new points or paths.
     */
    Point leftTop= new Point(0, 0);
    Point leftTopEnd= new Point(0, 0);
    Point leftBottom= new Point(0, 0);

    Point rightStart= new Point(0, 0);
    Point rightTop= new Point(0, 0);
    Point rightBottom= new Point(0, 0);

    Path leftPath = new Path();
    Path rightPath = new Path();

    private void drawSelection(Canvas canvas)
    {
        int width = getWidth();
        int height = getHeight();

        // Left handle: a triangle from the start edge along the top, handleOffset pixels to the
        // right, then down the start edge to the bottom. The right handle mirrors it leftward from
        // the end edge.
        leftTop.x = (int) ((selectionStart - startPoint) * scale);
        leftTop.y = 0;

        leftTopEnd.x = (int) ((selectionStart - startPoint) * scale + handleOffset);
        leftTopEnd.y = 0;

        leftBottom.x = (int) ((selectionStart - startPoint) * scale);
        leftBottom.y = height;

        leftPath.reset();
        leftPath.moveTo(leftTop.x, leftTop.y);
        leftPath.lineTo(leftTopEnd.x, leftTopEnd.y);
        leftPath.lineTo(leftBottom.x, leftBottom.y);
        leftPath.close();

        canvas.drawPath(leftPath, selectionPaint);


        rightStart.x = (int) ((selectionEnd - startPoint) * scale - handleOffset);
        rightStart.y = 0;

        rightTop.x = (int) ((selectionEnd - startPoint) * scale);
        rightTop.y = 0;

        rightBottom.x = (int) ((selectionEnd - startPoint) * scale);
        rightBottom.y = height;

        rightPath.reset();
        rightPath.moveTo(rightStart.x, rightStart.y);
        rightPath.lineTo(rightTop.x, rightTop.y);
        rightPath.lineTo(rightBottom.x, rightBottom.y);
        rightPath.close();

        canvas.drawPath(rightPath, selectionPaint);


        // Called on every draw, even when the selection has not changed, with both edges in screen
        // pixels.
        if (listener != null)
            listener.onSelectionChanged((selectionStart - startPoint) * scale, (selectionEnd - startPoint) * scale);
    }

    /**
     * Stay at -100 until the first size change sets them.
     */
    public int selectionStart = -100;
    public int selectionEnd = -100;
    boolean selecting = false;
    boolean dragging = false;
    boolean draggingLeft = false;

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction();

        // Fed first, so onDown and onScroll update the selection before the redraw below.
        gestureDetector.onTouchEvent(event);

        float xPos = event.getX();

        switch (action)
        {
            case MotionEvent.ACTION_MOVE:
                if (dragging == false)
                    dragging = true;
                break;

            case MotionEvent.ACTION_DOWN:
                dragging = false;
                break;

            case MotionEvent.ACTION_UP:
                dragging = false;
                // Clearing this makes the next press test again for handle proximity.
                selecting = false;
                break;
        }

        invalidate();

        return true;
    }

    public void setCloneXoffset(float x)
    {
        offset = startPoint * scale;
    }

    public void setOffset(float x)
    {
        // Takes a pixel offset at the current scale; for example, scale 2 and 200 px give
        // startPoint 100. setXOffset takes units directly.
        this.startPoint = x / scale;
        this.offset = x;
        invalidate();
    }

    public void setScale(float scale)
    {
        this.scale = scale;
        invalidate();
    }

    public void setTimeLineListener(OnTimeLineListener listener)
    {
        this.listener = listener;
    }

    public void setXOffset(float x)
    {
        this.startPoint = x;
        invalidate();
    }
}
