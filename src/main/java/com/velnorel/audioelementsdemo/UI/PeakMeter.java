/*
 * Shows a two-channel level meter as two rows of 20 bars, the top row for channel 0 and the bottom
 * row for channel 1. onSizeChanged lays out the 40 bars once. setLevels lights a run of bars from
 * the start of each row and invalidates. onDraw paints lit bars cyan and the rest black, then
 * turns every bar off, so a row stays lit only while fresh levels keep arriving.
 */
package com.velnorel.audioelementsdemo.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.velnorel.audioelementsdemo.R;

import java.util.ArrayList;

public class PeakMeter extends View {

    ArrayList<LevelBar> bars;
    private Paint backgroundPaint;
    private Paint peakPaint;
    private boolean levelsSet = false;
    private boolean initialized = false;

	public PeakMeter(Context context, AttributeSet attr) {
		super(context, attr);
        initialize(context);
	}

    private void initialize(Context context){
        bars = new ArrayList<LevelBar>();
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.BLACK);

        peakPaint = new Paint();
        peakPaint.setColor(Color.CYAN);

        handler = new Handler();
        // tickTask is posted once, 100 ms after construction, on the constructing thread's looper.
        handler.postDelayed(tickTask, 100);
    }

    Handler handler;
    Runnable tickTask = new Runnable() {
		@Override
		public void run() {
			
		}
	};

	/**
	 * Use this to update the state of the peak meter.
	 * @param left level for channel 0
	 * @param right level for channel 1
	 */
	public void setLevels(float left, float right){
        // When both channels are silent only the first such call redraws, which leaves the meter
        // dark once rather than redrawing on every silent update; the next non-silent call clears
        // levelsSet again.
        if(left < .001 && right < .001){
            if(!levelsSet){
                invalidate();
                levelsSet = true;
            }
            return;
        }

        // Level 1.0 maps to 20, and bar i is lit when i <= height, so a level of 0.5 lights bars 0
        // to 10, eleven in all.
        int leftHeight = (int)(left * 20f);
        int rightHeight = (int)(right * 20f);

        // Bars exist only after the first layout, so earlier calls only redraw; index i + 20
        // reaches channel 1 because its row was added after channel 0's.
        if(bars.size() > 0){
            for (int i = 0; i < 20; i++) {
                LevelBar bar = bars.get(i);
                if(i <= leftHeight) bar.setLit(true);
                else bar.setLit(false);

                bar = bars.get(i + 20);
                if(i <= rightHeight) bar.setLit(true);
                else bar.setLit(false);
            }
        }

        invalidate();
        levelsSet = false;
    }

	@Override
	public void onDraw(Canvas canvas) {
		for (LevelBar bar : bars) {
            canvas.drawRect(bar.left, bar.top, bar.right, bar.bottom,
                    bar.lit ? peakPaint : backgroundPaint);
            bar.setLit(false); //We dim the level every cycle
        }
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh){
		//create list of rects here
		if(!initialized){
			initialized  = true;
            // Example: a 400 by 100 view with a 4 px gap gives 16 px bars, bar 1 spanning x 24 to
            // 40; row 0 runs from y 2 to 48 and row 1 from 52 to 98.
            float width = getWidth()/20;
            float gap = getResources().getDimension(R.dimen.peak_gap);
            width = width - gap; //width of bar is barwidth - gap
            float top = getHeight()/2;
            float halfGap = gap/2;
            top -= halfGap;
            float barHeight = top; //height of one bar
			for (int j = 0; j < 2; j++) {
				for (int i = 0; i < 20; i++) {
                    LevelBar bar = new LevelBar(
                            gap + i * (gap + width),
                            halfGap + j * (barHeight + halfGap),
                            gap + i * (gap + width) + width,
                            j * (barHeight + halfGap) + barHeight);

                    bars.add(bar);
				}
			}
		}
	}

    class LevelBar {
        boolean lit = false;

        float top;
        float left;
        float right;
        float bottom;

        public LevelBar(float left, float top, float right, float bottom){
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public void setLit(boolean lit) {
            this.lit = lit;
        }
    }
}
