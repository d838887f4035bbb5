package com.velnorel.audioelementsdemo.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Vertical seek bar whose first child is the thumb ImageView. Progress runs from 0 to max, with
 * max at the top (y = 0).
 */
public class AEVerticalSeekBar extends FrameLayout {
    private ImageView thumb;
    boolean initialized;
    OnSeekBarChangeListener listener;
    private int max;
    private int progress;
    private int thumbStartY;
    private int touchStartY;

    public interface OnSeekBarChangeListener {
        void onProgressChanged(int progress, boolean byUser);

        void onReady();

        void onStopTracking(int progress);
    }

    public AEVerticalSeekBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.progress = 0;
        this.max = 100;
        this.touchStartY = 0;
        this.thumbStartY = 0;
        this.initialized = false;
        init(context);
    }

    /**
     * With byUser true, value is a thumb y in pixels and is converted to progress, and the
     * listener is told. With byUser false, value is a progress value and is converted to y. For
     * example, with height 500, thumb 100 and max 100, y 100 gives 25 and progress 75, and progress
     * 75 maps back to y 100.
     */
    public void updateThumbPosition(int value, boolean byUser) {
        if (byUser) {
            int fromTop = Math.min(Math.max((int) (((value * 1.0f) / (getHeight() - this.thumb.getHeight())) * this.max), 0), this.max);
            this.progress = this.max - fromTop;
            if (this.listener != null) {
                this.listener.onProgressChanged(this.progress, byUser);
            }
        }
        else {
            value = (int) ((float) ((this.max - value) * (getHeight() - this.thumb.getHeight())) / this.max);
        }
        // Positions that would put the thumb outside the view leave it where it was, even though
        // progress has already been updated.
        if (value < 0 || this.thumb.getHeight() + value > getHeight()) {
            return;
        }
        this.thumb.setY(value);
    }

    void init(Context context) {
        post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public int getProgress() {
        return this.progress;
    }

    @Override // android.view.View
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The thumb is taken from the first child on the first size change, and onReady fires only
        // once.
        if (!this.initialized) {
            if (getChildCount() > 0) {
                this.thumb = (ImageView) getChildAt(0);
            }
            this.initialized = true;
            if (this.listener != null) {
                this.listener.onReady();
            }
        }
    }

    @Override  // View
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_UP) {
                if (this.listener != null) {
                    this.listener.onStopTracking(this.progress);
                }
                return true;
            }
            if (action != MotionEvent.ACTION_MOVE) {
                return true;
            }
            // The finger's offset from the down position is added to the thumb's y at down, so the
            // thumb moves with the finger instead of jumping to it.
            int y = ((int) motionEvent.getY()) - this.touchStartY;
            int thumbY = this.thumbStartY + y;
            if (this.thumb != null) {
                updateThumbPosition(thumbY, true);
                return true;
            }
            if (getChildCount() <= 0) {
                return true;
            }
        }
        else {
            this.touchStartY = (int) motionEvent.getY();
            if (this.thumb != null) {
                this.thumbStartY = (int) this.thumb.getY();
                return true;
            }
            if (getChildCount() <= 0) {
                return true;
            }
        }
        // Picks up the thumb lazily if a touch arrives before onSizeChanged has run.
        this.thumb = (ImageView) getChildAt(0);
        return true;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Does not notify the listener. Only touch drags report progress changes. Before the first
     * size change there is no thumb yet, and only the progress is kept.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        if (this.thumb != null) updateThumbPosition(progress, false);
        invalidate();
    }
}
