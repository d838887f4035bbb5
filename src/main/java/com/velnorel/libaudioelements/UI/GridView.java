/*
 * Draws vertical grid lines across the view at a spacing that widens in coarse steps as the zoom
 * scale shrinks, so the lines on screen stay apart. The horizontal offset shifts the lines. Both
 * setters redraw, and each draw recomputes the spacing from the current scale.
 */
package com.velnorel.libaudioelements.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velnorel.audioelementsdemo.R;

public class GridView extends View
{
    private Paint gridPaint;
    private float scale = 1;
    private float xOffset = 0;
    private float offset = 0;

    final float baseSpacing = 30.0f;
    final int minStep = 1;
    /**
     * Overwritten on every draw with the unscaled spacing that was used.
     */
    float spacing = 15.0f;

    public GridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);


        initPaint(context);
    }

    private void initPaint(Context context)
    {
        gridPaint = new Paint();
        gridPaint.setStrokeWidth(getResources().getDimension(R.dimen.grid_line));
        gridPaint.setColor(getResources().getColor(R.color.grid_color));
    }

    float lastX = 0;
    float lastY = 0;
    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int height = getHeight();

        float v;

        // Example: scale 0.3 falls in the "< 0.5" tier, giving 60 units, which is 18 px on screen
        // after scaling. A scale above 4 falls back to the base spacing of 30.
        if (scale < 0.05)
        {
            v = baseSpacing * 16;
        }
        else if (scale < 0.1)
        {
            v = baseSpacing * 8;
        }
        else if (scale < 0.25)
        {
            v = baseSpacing * 4;
        }
        else if (scale < 0.5)
        {
            v = baseSpacing * 2;
        }
        else if (scale <= 1)
        {
            v = baseSpacing;
        }
        else if (scale <= 2)
        {
            v = baseSpacing / 2;
        }
        else if (scale <= 4)
        {
            v = baseSpacing / 3;
        }
        else
        {
            v = baseSpacing;
        }

        this.spacing = v;

        v = v * scale;

        // The offset in screen pixels; xOffset is truncated to an int before scaling.
        float start = (int) ((int)xOffset * scale);

        float x = start;

        // Walks each pixel column, with x as the absolute scaled position. A line is drawn where x
        // is a multiple of the spacing after truncation; with 18 px spacing and a start of 100,
        // the first line is at x=108, drawn 8 px from the left.
        for (int i = 0; i < getWidth(); ++i)
        {
            x += 1.0;

            // With a scale of 0 the spacing is 0, x % 0 is NaN and casts to 0, so every column
            // gets a line.
            int mod = (int)(x % v);

            if (mod == 0)
            {
                canvas.drawLine(x - start, 0, x - start, height, gridPaint);
            }
        }
    }

    public void setOffset(float offset)
    {
        // The pixel offset is stored in unscaled units, so the same offset maps back to these
        // pixels at this scale and shifts proportionally after setScale.
        this.xOffset = offset / scale;
        this.offset = offset;
        invalidate();
    }

    public void setScale(float scale)
    {
        this.scale = scale;
        invalidate();
    }

    public void setXOffset(float x)
    {
        this.xOffset = x;
        invalidate();
    }
}
