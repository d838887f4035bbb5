/*
 * An overlay that, when visible, shades the band between two x positions in translucent cyan with
 * a white line at each edge. setRange and setVisible store their value and redraw. The first size
 * change resets the range to the full width, and touches are never consumed.
 */
package com.velnorel.libaudioelements.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velnorel.audioelementsdemo.R;

public class MarkerView extends View
{
    private Context context;
    private Paint linePaint;
    private Paint rangePaint;

    boolean initialized = false;

    /**
     * -100 keeps both edges off-screen until the first size change sets real values.
     */
    float startX = -100;
    float endX = -100;

    boolean visible = false;

    public MarkerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initPaints(context);
    }

    private void initPaints(Context context)
    {
        this.context = context;

        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(getResources().getInteger(R.integer.marker_border));

        rangePaint = new Paint();
        rangePaint.setColor(Color.CYAN);
        // The alpha is set after setColor, because setColor also replaces the alpha with CYAN's
        // opaque one.
        rangePaint.setAlpha(30);
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;

        invalidate();
    }

    public void setRange(float startX, float endX)
    {
        this.startX = startX;
        this.endX = endX;

        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int height = getHeight();

        if (visible == true)
        {
            canvas.drawLine(startX, 0, startX, height, linePaint);

            canvas.drawRect(startX, 0, endX, height, rangePaint);

            canvas.drawLine(endX, 0, endX, height, linePaint);
        }
    }

    @Override
    public void onSizeChanged (int w, int h, int oldw, int oldh)
    {
        // A range set before the first size change is overwritten here with 0..width.
        if (initialized == false)
        {
            startX = 0;
            endX = getWidth();

            initialized = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning false leaves every touch to other views.
        return false;
    }
}
