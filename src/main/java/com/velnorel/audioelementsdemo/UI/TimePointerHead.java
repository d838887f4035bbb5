/*
 * Draws a filled triangle pointing down that spans the view's width and height, to be placed as a
 * head over a time bar. setPosition moves the view so that the triangle's tip lines up with the
 * centre of a bar whose left edge is at x.
 */
package com.velnorel.audioelementsdemo.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.velnorel.audioelementsdemo.R;

public class TimePointerHead extends View {

    Paint paint;

    public TimePointerHead(Context context, AttributeSet attrs){
        super(context,attrs);
        init(context);
    }

    public void init(Context context){
        paint = new Paint();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);

    }

    @Override
    public void onDraw(Canvas canvas){
        super.onDraw(canvas);

        int h,w;
        w = getWidth();
        h = getHeight();

        Point topleft = new Point(0,0);
        // The tip sits at the bottom centre, between the two top corners.
        Point bottommiddle = new Point(topleft.x + w/2,topleft.y + h);
        Point topright = new Point(topleft.x + w,topleft.y);

        Path path = new Path();
        path.setFillType( Path.FillType.EVEN_ODD );
        path.moveTo(topleft.x, topleft.y);
        path.lineTo(bottommiddle.x, bottommiddle.y);
        path.lineTo(topright.x, topright.y);
        path.close();

        canvas.drawPath( path, paint );
    }

    /**
     * Centres the head over the time bar at x. For example, a 20 px head, a 4 px bar and x 100
     * give x = 100 - 10 + 2 = 92.
     */
    public void setPosition(float x) {

        // Before layout getWidth() is 0, so the head would shift only by half the bar width.
        int head_width = getWidth();
        // Integer halving drops an odd pixel; a 21 px head gives 10.
        int head_offset = head_width /2;
        float timeBarWidth = getResources().getDimension(R.dimen.time_bar);
        float time_offset = timeBarWidth / 2;
        setX(x - head_offset + time_offset);
    }
}
