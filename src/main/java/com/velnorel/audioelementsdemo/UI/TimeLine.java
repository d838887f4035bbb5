/*
 * Draws a time ruler with tick marks and time labels, plus two triangular handles bounding a
 * selected range, and turns touches into range edits or seeks. Positions are kept in unscaled
 * timeline units, and screen x is (value - startPoint) * scale. Touches go through onTouchEvent
 * into the GestureDetector, whose onDown chooses between grabbing a handle and starting a new
 * range, and whose onScroll then moves the markers. Every draw reports the markers' screen
 * positions to the listener.
 */
package com.velnorel.audioelementsdemo.UI;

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

public class TimeLine extends View implements 
GestureDetector.OnGestureListener {
	Paint tickPaint;
	float rulerHeight = 0;
	float mediumTickHeight = 0;
	float shortTickHeight = 0;
	int textSize = 0;
	private TimeLineListener listener;
	private int downX;
	public int headWidth = 0;
	Paint markerPaint;
	GestureDetector gestureDetector;
	private float scale = 1;
	private float startPoint = 0;
	Paint handlePaint;
	Paint textPaint;
	boolean initialized = false;
	float majorSpacing = 15;

	Point leftTopPoint = new Point(0,0);
	Point leftHeadPoint = new Point(0,0);
	Point leftBottomPoint = new Point(0,0);
	Point rightTopPoint = new Point(0,0);
	Point rightHeadPoint = new Point(0,0);
	Point rightBottomPoint = new Point(0,0);

	Path leftHandle = new Path();
	Path rightHandle = new Path();
	boolean dragging = false;
	boolean handleGrabbed = false;
	boolean leftGrabbed = false;
	/**
	 * Marker positions in timeline units; they stay at -100 until the first layout sets them.
	 */
	public int leftMarker = -100;
	public int rightMarker = -100;

	public TimeLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	private void drawMarkers(Canvas canvas) {
		final int h = getHeight();
		int left = leftMarker;
		int right = rightMarker;
		
		// Each handle is a triangle whose vertical edge lies on the marker line; the left one
		// points right by headWidth and the right one points left.
		leftTopPoint.x = (int)((left - startPoint)* scale);
		leftTopPoint.y = 0;
		
		leftHeadPoint.x = (int)((left - startPoint)* scale + headWidth);
		leftHeadPoint.y = 0;
		
		leftBottomPoint.x = (int)((left - startPoint)* scale);
		leftBottomPoint.y = h;
		
		leftHandle.reset();
		leftHandle.moveTo(leftTopPoint.x, leftTopPoint.y);
		leftHandle.lineTo(leftHeadPoint.x, leftHeadPoint.y);
		leftHandle.lineTo(leftBottomPoint.x, leftBottomPoint.y);
		leftHandle.close();
		canvas.drawPath(leftHandle, handlePaint);
		

		rightTopPoint.x = (int)((right - startPoint)* scale - headWidth);
		rightTopPoint.y = 0;
		
		rightHeadPoint.x = (int)((right - startPoint)* scale);
		rightHeadPoint.y = 0;
		
		rightBottomPoint.x = (int)((right - startPoint)* scale);
		rightBottomPoint.y = h;
		
		rightHandle.reset();
		rightHandle.moveTo(rightTopPoint.x, rightTopPoint.y);
		rightHandle.lineTo(rightHeadPoint.x, rightHeadPoint.y);
		rightHandle.lineTo(rightBottomPoint.x, rightBottomPoint.y);
		rightHandle.close();
		canvas.drawPath(rightHandle, handlePaint);

		// Runs on every redraw, so the listener also gets marker positions after scrolls and
		// zooms, not only after drags.
		if(listener != null) listener.onMarkersMoved((leftMarker-startPoint)*scale,
                (rightMarker-startPoint)*scale);
	}


	private void initialize(Context context) {
		tickPaint = new Paint();
		markerPaint = new Paint();
		tickPaint.setColor(Color.BLACK);
		markerPaint.setColor(getContext().getResources().getColor(R.color.white_dim));

		textPaint = new Paint();
		textPaint.setColor(getContext().getResources().getColor(R.color.white_dim));
		textSize = (int)getResources().getDimension(R.dimen.timeline_textsize);
		textPaint.setTextSize(textSize);

		markerPaint.setStrokeWidth(getResources().getDimension(R.dimen.timeline_stroke));
		// Before layout getHeight() returns 0, so onSizeChanged replaces these tick heights.
		rulerHeight = getHeight() - textSize;
		mediumTickHeight = rulerHeight/2f;
		shortTickHeight = mediumTickHeight/2;

		headWidth = (int)getResources().getDimension(R.dimen.marker_head_width);

		handlePaint = new Paint();
		handlePaint.setColor(Color.WHITE);
		handlePaint.setAntiAlias(true);

		leftHandle.setFillType(Path.FillType.EVEN_ODD);
		rightHandle.setFillType(Path.FillType.EVEN_ODD);
		
		gestureDetector = new GestureDetector(context, this);
	}

	public float getStartPoint(){
		return startPoint;
	}
	/*
	 * Whenever the user touches the view this is executed
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		int action = event.getAction();
		// The detector sees each event first, so onDown has set the grab state before the drag
		// flags below change; returning true keeps move and up events coming.
		gestureDetector.onTouchEvent(event);

		if(action == MotionEvent.ACTION_DOWN){
			dragging = false;
		}else if(action == MotionEvent.ACTION_MOVE){
			if(dragging == false) dragging = true;
		}else if(action == MotionEvent.ACTION_UP){
			dragging = false;
			// Clearing the grab makes the next touch decide afresh between a handle and a new
			// range.
			handleGrabbed = false;
		}
		invalidate();

		return true;
	}

	@Override
	public boolean onDown(MotionEvent event) {
		// Example: with markers at 0 and 400 at scale 1, a touch at x 100 falls inside the 40-unit
		// margin and below the midpoint 200, so the left handle is grabbed; a touch exactly on the
		// midpoint keeps the previous leftGrabbed. The margin is in timeline units, so it grows on
		// screen as scale grows.
		int pos = (int)((int)event.getX()/scale + startPoint);

		if(pos > leftMarker-40 && pos < rightMarker+40){
			handleGrabbed = true;
			if(pos > leftMarker-40 && pos < (leftMarker + rightMarker)/2){
				leftGrabbed = true;
			}else if(pos < rightMarker + 40 && pos > (leftMarker+rightMarker)/2){
				leftGrabbed = false;
			}
		}
		else downX = pos;
		return false;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Zooming out widens the unscaled spacing so short ticks stay apart on screen.
		if(scale < 0.05){
			majorSpacing = 240;
		}else if(scale < 0.1){
			majorSpacing = 120;
		}else if(scale < 0.25){
			majorSpacing = 60;
		}else if(scale < 0.5){
			majorSpacing = 30;
		}else{
			majorSpacing = 15;
		}

		float minorPerMajor = 1;
		if(scale < 0.05){
			minorPerMajor = 16;
		}else if(scale < 0.1){
			minorPerMajor = 8;

		}else if(scale < 0.25){
			minorPerMajor = 4;
		}else if(scale < 0.5){
			minorPerMajor = 2;
		}

		// major is the pixel gap between short ticks, tenths the gap between labelled medium
		// ticks, and a label shows curPos / (minor * 10) seconds; at scale 1 labels fall every 150
		// px, and curPos 150 reads 00:01.
		float major = majorSpacing * scale;
		float minor = major / minorPerMajor;
		float tenths = major * 10;
		float offsetpx = (int)((int)startPoint * scale);
		float curPos = offsetpx ;

		for (int i = 0; i < this.getWidth(); i ++) {
			curPos ++;

			if ((int) (curPos % major) == 0) {
				canvas.drawLine(curPos - offsetpx, 0, curPos - offsetpx, shortTickHeight, markerPaint);
			}

			if ((int) (curPos % tenths) == 0)// every tenth
			{
				float seconds = curPos / (minor * 10);

				canvas.drawLine(curPos - offsetpx, 0, curPos - offsetpx, mediumTickHeight, markerPaint);

				int hours = (int) (seconds / 3600);
				int minutes = (int) ((seconds % 3600) / 60);
				int secs = (int) (seconds % 60);
				String displayString;

				// The hours field appears only from one hour on; shorter times show minutes and
				// seconds.
				if(hours > 0) displayString = String.format("%02d:%02d:%02d", hours, minutes, secs);
				else displayString = String.format("%02d:%02d", minutes, secs);
				canvas.drawText(displayString, curPos-offsetpx-20, getHeight(), textPaint);

			}
		}

		// Drawn last so the handles sit over the ticks.
		drawMarkers(canvas);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		//check to see if next marker crosses previous

		int x = (int)e2.getX();
		// Positions left of the view are ignored.
		if(x < 0) return false;

		int next = (int)(x/scale + startPoint);

		// A grabbed handle moves only while it stays strictly on its own side of the other marker,
		// so leftMarker stays below rightMarker.
		if(handleGrabbed){
			if(leftGrabbed){
				if(next < rightMarker){
					leftMarker = next;
				}
				else return false;
			}
			else{
				if(next > leftMarker){
					rightMarker = next;
				}
				else return false;
			}
		}else{
			// With no handle grabbed, the range runs from the touch-down point to the finger in
			// either direction: down at 300 and dragged to 100 gives 100 to 300.
			if(next < downX){
				leftMarker = next;
				rightMarker = downX;
			}else{
				rightMarker  = next;
				leftMarker = downX;
			}
		}

		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		// Passes the raw screen x along with the current start point and leaves the conversion to
		// the listener.
		if(event.getX() > 0) listener.onSeek(event.getX(), startPoint);
		return false;
	}
	public void setCloneXoffset(float xoffset){

	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh){
		// Example: a 60 px tall view gives a 40 px ruler, 26.7 px medium ticks and 17.8 px short
		// ticks.
		rulerHeight = getHeight() / 1.5f;
		mediumTickHeight = rulerHeight/1.5f;
		shortTickHeight = mediumTickHeight/1.5f;
		if(!initialized){
			// Set only once so later resizes keep the selection; at scale 1 with start 0 this
			// covers the visible width.
			leftMarker = 0;
			rightMarker = getWidth() - 1;
			initialized  = true;
		}
	}

	public void setOffset(float px) {
		// Converts a pixel scroll to timeline units, while setXOffset takes timeline units
		// directly.
		startPoint = px / scale;
		invalidate();
	}

	public void setScale(float scale) {
		this.scale = scale;
		invalidate();
	}

	public void setTimeLineListener(TimeLineListener listener){
		this.listener = listener;
	}

	public void setXOffset(float startPoint) {
		this.startPoint = startPoint;
		invalidate();
	}

	public interface TimeLineListener{
		void onMarkersMoved(float left, float right);
		void onSeek(float x, float startPoint);
	}
}
