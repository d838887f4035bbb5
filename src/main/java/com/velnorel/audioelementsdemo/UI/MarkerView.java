/*
 * Shades a horizontal range with a translucent cyan band edged by two white lines, drawn only
 * while the marker is visible. The range is given in view pixels through setRange, and on first
 * layout it covers the full width.
 */
package com.velnorel.audioelementsdemo.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velnorel.audioelementsdemo.R;

public class MarkerView extends View {
    private Paint borderPaint;
    private Paint rangePaint;
    boolean initialized = false;
    /**
     * Starts left of the view until onSizeChanged or setRange sets real edges.
     */
    float rangeStart = -100;
    float rangeEnd = -100;
    boolean markerVisible = false;
	public MarkerView(Context context, AttributeSet attr){
		super(context,attr);
		initPaints(context);
	}
	
	private void initPaints(Context context) {
        borderPaint = new Paint();
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(
                getResources().getInteger(R.integer.marker_border));

        rangePaint = new Paint();
        rangePaint.setColor(Color.CYAN);
        // Must come after setColor, because setting an opaque colour would replace this alpha.
        rangePaint.setAlpha(30);
    }
	public void setMarkerVisible(boolean visible){
		markerVisible = visible;
		invalidate();
	}
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int h = getHeight();
        if(markerVisible){
            canvas.drawLine(rangeStart, 0, rangeStart, h, borderPaint);
            canvas.drawRect(rangeStart, 0, rangeEnd, h, rangePaint);
            canvas.drawLine(rangeEnd, 0, rangeEnd, h, borderPaint);
        }
	}

    public void setRange(float start, float end){
        rangeStart = start;
        rangeEnd = end;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false passes touches on to other views instead of consuming them here.
        return false;
    }

    @Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only the first size change sets the full-width range, so later resizes keep whatever
        // range was set since.
        if(!initialized){
            rangeStart = 0;
            rangeEnd = getWidth();
            initialized = true;
        }
    }
}
