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
        void onProgressChanged(int i, boolean z);

        void onReady();

        void onStopTracking(int i);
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
     * With z true, i is a thumb y in pixels and is converted to progress, and the listener is
     * told. With z false, i is a progress value and is converted to y. For example, with height
     * 500, thumb 100 and max 100, y 100 gives 25 and progress 75, and progress 75 maps back to y
     * 100.
     */
    public void updateThumbPosition(int i, boolean z) {
        if (z) {
            int min = Math.min(Math.max((int) (((i * 1.0f) / (getHeight() - this.thumb.getHeight())) * this.max), 0), this.max);
            this.progress = this.max - min;
            OnSeekBarChangeListener onSeekBarChangeListener = this.listener;
            if (onSeekBarChangeListener != null) {
                onSeekBarChangeListener.onProgressChanged(this.progress, z);
            }
        }
        else {
            i = (int) ((float) ((this.max - i) * (getHeight() - this.thumb.getHeight())) / this.max);
        }
        // Positions that would put the thumb outside the view leave it where it was, even though
        // progress has already been updated.
        if (i < 0 || this.thumb.getHeight() + i > getHeight()) {
            return;
        }
        this.thumb.setY(i);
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
    public void onSizeChanged(int i, int i2, int i3, int i4) {
        // The thumb is taken from the first child on the first size change, and onReady fires only
        // once.
        if (!this.initialized) {
            if (getChildCount() > 0) {
                this.thumb = (ImageView) getChildAt(0);
            }
            this.initialized = true;
            OnSeekBarChangeListener onSeekBarChangeListener = this.listener;
            if (onSeekBarChangeListener != null) {
                onSeekBarChangeListener.onReady();
            }
        }
    }

    @Override  // View
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Action 0 is down, 1 is up and 2 is move.
        int action = motionEvent.getAction();
        if (action != 0) {
            if (action == 1) {
                OnSeekBarChangeListener onSeekBarChangeListener = this.listener;
                if (onSeekBarChangeListener != null) {
                    onSeekBarChangeListener.onStopTracking(this.progress);
                }
                return true;
            }
            if (action != 2) {
                return true;
            }
            // The finger's offset from the down position is added to the thumb's y at down, so the
            // thumb moves with the finger instead of jumping to it.
            int y = ((int) motionEvent.getY()) - this.touchStartY;
            int i = this.thumbStartY + y;
            if (this.thumb != null) {
                updateThumbPosition(i, true);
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

    public void setMax(int i) {
        this.max = i;
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
        this.listener = onSeekBarChangeListener;
    }

    /**
     * Does not notify the listener. Only touch drags report progress changes. Before the first
     * size change there is no thumb yet, and only the progress is kept.
     */
    public void setProgress(int i) {
        this.progress = i;
        if (this.thumb != null) updateThumbPosition(i, false);
        invalidate();
    }
}
