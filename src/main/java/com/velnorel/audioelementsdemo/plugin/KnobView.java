/*
 * Draws a rotary knob and turns drags into an integer progress from 0 to max. The knob is a
 * 270-degree track starting at the lower left, filled up to the current angle, with a pointer line
 * at that angle. angle stays between 45 and 315, and progress is kept in step with it. A touch
 * sets angle and derives progress, telling the listener only when progress changes. setProgress
 * sets progress, derives angle and always tells the listener. onSizeChanged must run before the
 * first draw, because it creates the arc bounds and gradients.
 */
package com.velnorel.audioelementsdemo.plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.velnorel.audioelementsdemo.R;

public class KnobView extends View {
    private RectF arcBounds;
    private Paint arcPaint;
    private Paint outerCirclePaint;
    private Paint innerCirclePaint;
    private Paint pointerPaint;
    private Paint titlePaint;
    private Paint grayPaint;
    private Context context;
    private boolean gradientsReady = false;
    /**
     * Current value in 0..max, written by both angleToProgress and setProgress.
     */
    private int progress;
    private int max = 100;
    OnValueChangeListener onChangeListener;

    public interface OnValueChangeListener {
        void onValueChanged(int value);
    }

    public void setOnChangeListener(OnValueChangeListener listener) {
        onChangeListener = listener;
    }

    /**
     * Knob position in degrees, measured clockwise from straight down and kept within 45..315; 45
     * is the empty end.
     */
    int angle = 45;

    public KnobView(Context context) {
        super(context);
        this.context = context;
        initPaints();
    }

    /**
     * Converts angle to progress and also stores it. Example: with max 100, angle 100 gives 100 /
     * 270 * 55 = 20.37, truncated to 20.
     */
    private int angleToProgress(int knobAngle) {

        progress = (int) (max / 270f * (knobAngle - 45));
        return progress;
    }

    private void initPaints() {
        titlePaint = new Paint();
        titlePaint.setColor(context.getResources().getColor(R.color.knob_title));
        titlePaint.setTextSize(50);

        grayPaint = new Paint();
        grayPaint.setColor(Color.GRAY);
        grayPaint.setAntiAlias(true);

        innerCirclePaint = new Paint();
        innerCirclePaint.setColor(context.getResources().getColor(R.color.knob_circle_inner));
        innerCirclePaint.setAntiAlias(true);
        innerCirclePaint.setStrokeWidth(2);

        outerCirclePaint = new Paint();
        outerCirclePaint.setColor(context.getResources().getColor(R.color.knob_circle_outer));
        outerCirclePaint.setAntiAlias(true);

        arcPaint = new Paint();
        arcPaint.setColor(context.getResources().getColor(R.color.knob_circle));
        arcPaint.setAntiAlias(true);

        pointerPaint = new Paint();
        pointerPaint.setStyle(Paint.Style.STROKE);
        pointerPaint.setStrokeWidth(15);
        pointerPaint.setColor(context.getResources().getColor(R.color.knob_pointer));
        pointerPaint.setAntiAlias(true);
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int height = getHeight();
        int width = getWidth();
        int circleRadius = (int) ((getWidth() / 2.8f) - 5);

        // Canvas angles start at 3 o'clock and grow clockwise, so 135 is the lower left and the
        // track sweeps 270 degrees to the lower right.
        canvas.drawArc(arcBounds, 135, 270, true, outerCirclePaint);

        // The filled part sweeps angle - 45 degrees, so angle 45 draws nothing and 315 fills the
        // whole track.
        canvas.drawArc(arcBounds, 135, angle - 45, true, arcPaint);

        canvas.drawCircle(width / 2, height / 2, getWidth() / 2.8f + 1, innerCirclePaint);
        canvas.drawCircle(width / 2, height / 2, getWidth() / 2.8f, grayPaint);
        canvas.drawCircle(width / 2, height / 2 + 2, circleRadius, innerCirclePaint);

        // The pointer runs along the radius from circleRadius - 50 to circleRadius - 10. Adding 90
        // turns the knob angle, measured from straight down, into a canvas angle measured from 3
        // o'clock.
        canvas.drawLine(width / 2 + (float) ((circleRadius - 50) * Math.cos(Math.toRadians(angle + 90))), height / 2 + (float) ((circleRadius - 50) * Math.sin(Math.toRadians(angle + 90))),
                width / 2 + (float) ((circleRadius - 10) * Math.cos(Math.toRadians(angle + 90))), height / 2 + (float) ((circleRadius - 10) * Math.sin(Math.toRadians(angle + 90))),
                pointerPaint);
    }

    @Override
    public void onSizeChanged(int w, int h, int ow, int oh) {
        // Gradients and arcBounds are built once, from the first size; later size changes keep
        // them.
        if (!gradientsReady) {
            Shader grayCircleShader;
            grayCircleShader = new LinearGradient(0, 0, 0, getHeight(), Color.GRAY,
                    context.getResources().getColor(R.color.knob_circle_inner), Shader.TileMode.MIRROR);
            grayPaint.setShader(grayCircleShader);

            //Gradients
            //inner circle
            Shader innerCircleshader = new LinearGradient(0, 0, 0, getHeight(),
                    context.getResources().getColor(R.color.knob_circle_inner_top), Color.BLACK, Shader.TileMode.MIRROR);
            innerCirclePaint.setShader(innerCircleshader);

            arcBounds = new RectF(0, 0, getWidth(), getHeight());

            gradientsReady = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        int action = event.getAction();
        if (action == MotionEvent.ACTION_MOVE) {
            float x = event.getX();
            float y = event.getY();

            // The negated atan2 measures the touch clockwise from straight down: left of centre
            // gives 90, above gives 180 and right gives -90, which becomes 270.
            int touchAngle = -(int) Math.toDegrees(Math.atan2(x - (getWidth() / 2), y - (getHeight() / 2)));

            if (touchAngle < 0) {
                touchAngle += 360;
            }

            // The bottom gap clamps to the nearest end, except within 5 degrees of straight down:
            // touchAngle 5 gives 45, 0 gives 180.
            if (touchAngle < 45) {
                angle = 45;

                if (touchAngle <= 5)
                    angle = 27 * (5 - touchAngle) + 45;
            } else if (touchAngle > 315) {
                angle = 315;

                // On this side touchAngle 355 gives 270 and 359 gives 198.
                if (touchAngle >= 355)
                    angle = -18 * (touchAngle - 360) + 180;

            } else
                angle = touchAngle;



            // Progress is compared as an integer, so small moves may redraw without notifying the
            // listener.
            int oldProgress = progress;
            int newProgress = angleToProgress(angle);

            if (onChangeListener != null && oldProgress != newProgress) {
                onChangeListener.onValueChanged(newProgress);
            }
            invalidate();
        }

        // Returning true consumes every event, including the down event needed to keep receiving
        // moves.
        return true;
    }

    /**
     * Changing max does not rescale progress or angle; a following setProgress realigns them.
     */
    public void setMax(int max) {
        this.max = max;
    }

    public void setProgress(int progress) {
        this.progress = progress;

        if (this.progress < 0)
            this.progress = 0;
        if (this.progress > max)
            this.progress = max;

        // Inverse of angleToProgress. Example: with max 100, progress 50 gives 270 / 100 * 50 + 45
        // = 180.
        angle = (int) (270f / max * this.progress + 45);

        // These clamps keep angle on the drawn track even if the float result overshoots.
        if (angle > 315)
            angle = 315;

        if (angle < 45)
            angle = 45;
        invalidate();

        // Notifies even when the value did not change, unlike the touch path.
        if (onChangeListener != null) {
            onChangeListener.onValueChanged(this.progress);
        }
    }
}
