/*
 * Sizes itself to the width and height given at construction, ignoring the parent's measure specs.
 * It draws a centred label under the KnobView drawing and forwards value changes to a
 * KnobListener. The silent flag separates programmatic moves from user input.
 */
package com.velnorel.audioelementsdemo.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.velnorel.audioelementsdemo.R;
import com.velnorel.audioelementsdemo.plugin.KnobView;

/**
 * Fixed-size KnobView with a label, used by the effect panels. Its rotor runs 0..100; only a
 * user's drag reaches the listener.
 */
public class Knob extends KnobView {
    private final int width, height;
    private String label = "";
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private KnobListener listener;
    /**
     * True only while setRotorPercentage is inside setProgress; the forwarding listener drops any
     * change reported in that window.
     */
    private boolean silent;

    public interface KnobListener {
        void onValueChanged(int percentage);

        /**
         * Empty by default, so implementers may provide only onValueChanged.
         */
        default void onToggled(boolean on) {
        }
    }

    public Knob(Context context, int width, int height) {
        super(context);
        this.width = width;
        this.height = height;
        labelPaint.setColor(context.getResources().getColor(R.color.knob_title));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        // Text height is a seventh of the knob height, for example 20 px for a 140 px knob.
        labelPaint.setTextSize(height / 7f);
        setOnChangeListener(new OnValueChangeListener() {
            @Override
            public void onValueChanged(int value) {
                // With no listener set, changes are dropped.
                if (!silent && listener != null) listener.onValueChanged(value);
            }
        });
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    /**
     * Moves the rotor to pct (0..100, clamped) without telling the listener.
     */
    public void setRotorPercentage(int pct) {
        silent = true;
        setProgress(pct);
        silent = false;
        invalidate();
    }

    public void setListener(KnobListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(width, height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The baseline is raised by the descent so letters with tails stay inside the bottom edge.
        canvas.drawText(label, getWidth() / 2f, getHeight() - labelPaint.descent(), labelPaint);
    }
}
