/*
 * A view that fills its whole bounds with white, drawn with a stroke width read from a dimension
 * resource. Between a touch down and up it stops its parent from intercepting touches, and it
 * reports every horizontal move made through setX to the registered TimePointerListener.
 */
package com.velnorel.libaudioelements.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velnorel.audioelementsdemo.R;

public class TimePointer extends View {

    int position = 0;
    int cachedWidth = this.getWidth();
    int minSize = 10;
    int cachedHeight = this.getHeight();
    Paint paint;
    int padding = 10;

    private TimePointerListener listener;

    public TimePointer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    private void initPaint(Context context) {
        paint = new Paint();
        int strokeSize = (int) getResources().getDimension(R.dimen.yellow_line_stroke_width);
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.paint.setColor(Color.WHITE);
        this.paint.setStrokeWidth(strokeSize);
        // The corner rounding radius equals the stroke width, so the stroke's corners are rounded
        // by its own thickness.
        this.paint.setPathEffect(new CornerPathEffect(strokeSize));
        this.paint.setAntiAlias(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), paint);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Blocks a scrolling parent from taking over the gesture while the finger is down.
                // ACTION_UP releases the block again.
                this.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_UP:
                this.getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        // Every action is consumed, so the view keeps getting MOVE events after DOWN.
        return true;
    }

    public interface TimePointerListener {
        void onPositionChanged(float x);
    }

    public void setTimePointerListener(TimePointerListener listener) {
        this.listener = listener;
    }

    /**
     * A listener must be registered before the first setX call. The new x is forwarded after the
     * view has moved.
     */
    @Override
    public void setX(float x) {
        super.setX(x);
        listener.onPositionChanged(x);
    }
}
