/*
 * Draws evenly spaced vertical grid lines across the view. The spacing is chosen from the zoom
 * scale and the lines are shifted by a scroll offset. Each setter stores its value and
 * invalidates, so onDraw rebuilds the whole grid from just scale and offset.
 */
package com.velnorel.audioelementsdemo.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velnorel.audioelementsdemo.R;

public class GridView extends View {
    private Paint paint;
	private float scale = 1;
	private float offset = 0;

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
		initPaint(context);
    }

	private void initPaint(Context context) {
        paint = new Paint();
        paint.setStrokeWidth(getResources().getDimension(R.dimen.grid_line));
        paint.setColor(getResources().getColor(R.color.grid_color));
	}
	float gridSpacing = 15;
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        final int h = getHeight();
        // The offset is held in unscaled units, so it is truncated and multiplied by scale to get
        // the pixel shift; offset 10 at scale 1 gives 10 px, and with 30 px spacing the first line
        // hits curPos 30 and is drawn at x 20.
        float offsetpx = (int)((int)offset * scale);
		float curPos = offsetpx;
		float pxPerLine;
		// Smaller scales get wider unscaled spacing so on-screen gaps stay usable; scale 0.2 picks
		// 120, giving 24 px between lines.
		if(scale < 0.05){
			gridSpacing = 480;
		}else if( scale < 0.1){
			gridSpacing = 240;
		}else if( scale < 0.25){
			gridSpacing = 120;
		}else if(scale < 0.5){
			gridSpacing = 60;
		}else if(scale <= 1){
			gridSpacing = 30;
			
		}else if(scale <= 2){
			gridSpacing = 15;
		}else if(scale  <= 4){
			gridSpacing = 10;
		}else{
			gridSpacing = 30;
		}
		pxPerLine = gridSpacing * scale;
		for (int i = 0; i < this.getWidth(); i++) {
			curPos ++;
			// Lines sit where the absolute position is a multiple of pxPerLine, so they scroll
			// with the offset instead of staying fixed to the view.
			if((int)(curPos % pxPerLine) == 0){
				float x = curPos - offsetpx;
				canvas.drawLine(x, 0, x, h, paint);
			}
		}
	}

	public void setXOffset(float xoffset){
		offset = xoffset;
		invalidate();
	}
	public void setScale(float scale){
		this.scale = scale;
		invalidate();
	}
	/**
	 * Converts a pixel offset to unscaled units, while setXOffset stores its argument as given.
	 */
	public void setOffset(float px) {
		offset = px / scale;
		invalidate();
	}
}
