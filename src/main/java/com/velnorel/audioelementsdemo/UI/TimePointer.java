/*
 * Fills its whole area with a white rectangle as a vertical bar, and passes every setX move on to
 * a registered listener. From touch down to touch up the parent is asked not to intercept, so this
 * view keeps the whole gesture.
 */
package com.velnorel.audioelementsdemo.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velnorel.audioelementsdemo.R;

public class TimePointer extends View{

	Paint paint;
	private TimePointerListener listener;

	public TimePointer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	private void initialize(Context context) {

		paint = new Paint();
		int stroke = (int)(getResources().getDimension(R.dimen.yellow_line_stroke_width));

		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(stroke);
		// The corner radius matches the stroke width.
		paint.setPathEffect(new CornerPathEffect(stroke));
		paint.setAntiAlias(true);

	}

	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		int h,w;
		w = getWidth();
		h = getHeight();
		canvas.drawRect(0, 0, w, h, paint);
		
	}

	/*
	 * Keeps the parent from intercepting touches while the pointer is held.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		
		if(action == MotionEvent.ACTION_DOWN){
			getParent().requestDisallowInterceptTouchEvent(true);
		}else if(action == MotionEvent.ACTION_UP){
			getParent().requestDisallowInterceptTouchEvent(false);
		}
		
		// Returning true claims the gesture, so this view keeps receiving move and up events.
		return true;
	}

	

	public void setTimePointerListener(TimePointerListener listener){
		this.listener = listener;
	}

	@Override
	public void setX(float x){
		super.setX(x);
		// Runs after the move for every setX call from any caller, so the listener sees the new
		// position.
		listener.onPositionChanged(x);
	}
	public interface TimePointerListener{
		void onPositionChanged(float x);
	}
}
