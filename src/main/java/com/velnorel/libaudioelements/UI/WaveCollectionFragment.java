/*
 * A pinch-zoomable, scrollable view of a multi-row wave layout that hands drawing, hit-testing and
 * edit operations to a WaveCollectionListener. onTouchEvent routes each event. In editing mode it
 * first goes to handleEditTouch, which feeds the active tool, then to handleSegmentDrag. Otherwise
 * a one-finger drag pans horizontally, and the scale and gesture detectors drive pinch zoom and
 * vertical scroll. Offsets are held twice: xOffset and yOffset in unzoomed units, and cloneXOffset
 * and yScrollTarget in screen pixels, converted by dividing by zoomX or zoomY. Both are clamped at
 * zero and pushed to the listener. The listener must be set before any touch, draw or public
 * action.
 */
package com.velnorel.libaudioelements.UI;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.velnorel.libaudioelements.Controls.SwitchButton;
import com.velnorel.audioelementsdemo.R;

import java.util.ArrayList;

public class WaveCollectionFragment extends View implements ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnGestureListener{
    ScaleGestureDetector scaleDetector;
    GestureDetector gestureDetector;
    WaveCollectionListener listener;
    String tag = "WaveCollectionFragment";
    float lastX = 0;
    /**
     * selectedIndex holds the first value of the last segment hit on ACTION_DOWN. It is set by
     * handleEditTouch and handleSegmentDrag and read by getRangeParam.
     */
    int selectedIndex, pendingIndex = 0;
    float lastY = 0;
    /**
     * Screen x bounds of the range selection, ordered so that start is not greater than end once a
     * move has been seen.
     */
    private int selectionStartX, selectionEndX;
    private int touchDownX;
    private int rowHeight;
    private float zoomX = 1.f;
    private float zoomY = 1.f;
    private float xOffset = 0.f;
    private float yOffset = 0.f;
    /**
     * Horizontal offset in screen pixels, kept equal to xOffset * zoomX. For example, 300 px at
     * zoomX 2 corresponds to an xOffset of 150.
     */
    private float cloneXOffset = 0.f;
    /**
     * Vertical offset in screen pixels. It is clamped so it never stays above 0, and yOffset is
     * derived from it as yScrollTarget / zoomY.
     */
    private float yScrollTarget = 0.f;
    private boolean editingMode = false;
    private boolean splitMode = false;
    private boolean eraseMode = false;
    private boolean moveMode = false;
    private boolean flagW = false;
    private boolean flagX = false;
    private boolean rangeMode = false;
    private boolean automateMode = false;
    private Paint selectionPaint;
    /**
     * Default pinch-span thresholds, replaced from resources in initView. Vertical zoom engages
     * only once the Y span exceeds maxSpanY.
     */
    private float maxSpanY = 500;
    private float maxSpanX = 400;
    private boolean flagD = false;
    private int stateE = 0;
    private int stateF = 0;
    private int stateG = 0;
    /**
     * While set, dragTo is skipped. Pinch begin and end set it, and beginDrag clears it on the
     * next ACTION_DOWN, so the finger left after a pinch does not pan.
     */
    private boolean moveLocked = false;
    float dragBaseOffset = 0f;
    float dragBaseY = 0f;
    private boolean scaling = false;
    /**
     * Once the Y span has crossed maxSpanY, vertical zoom stays engaged for the rest of that
     * pinch.
     */
    private boolean scaleLocked = false;
    int countM = 0;
    float focusStartX = 0f;
    float focusStartY = 0f;
    float scaleBaseSpan = 0f;
    float startSpan = 0f;
    float zoomRatio = 1.f;
    float startYOffset = 0f;
    float scaleStartOffset;

    /**
     * -1 means no row was hit on the last ACTION_DOWN.
     */
    int hoveredIndex = -1;
    int hoveredEndIndex = -1;

    int activeIndex = -1;
    WaveEditListener.WaveSegment activeSegment = null;
    WaveEditListener.SegmentPair copiedPair = null;

    public WaveCollectionFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Draws the current range selection on the touched row.
     */
    private void drawRangeSelection(Canvas canvas) {


        // The second value returned by findSegmentAt serves as the row whose band is shaded.
        int top = hoveredEndIndex;
        if (top < 0) return;   // no range selection active

        // Row top on screen is (yOffset + row * rowHeight) * zoomY. For example, yOffset -50, row
        // 2, rowHeight 100 and zoomY 1.5 give (-50 + 200) * 1.5 = 225.
        float top1 = (int) (((yOffset + (top * rowHeight)) * zoomY));
        canvas.drawRect(selectionStartX, (int) top1, selectionEndX, top1 + (rowHeight * zoomY), selectionPaint);
    }


    private void updateRangeSelection(MotionEvent currentTouchEvent) {

        // currentY is taken from the touch's x coordinate.
        int currentY = (int) currentTouchEvent.getX();

        switch (currentTouchEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // DOWN empties the selection, so a tap without movement leaves a zero-width range.
                selectionStartX = selectionEndX = 0;
                touchDownX = currentY;
                break;
            case MotionEvent.ACTION_MOVE:
                // Orders the bounds whichever way the finger goes. A down at 300 followed by a
                // move to 120 gives start 120 and end 300.
                if (currentY < touchDownX) {
                    selectionStartX = currentY;
                    selectionEndX = touchDownX;
                } else {
                    selectionStartX = touchDownX;
                    selectionEndX = currentY;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A negative start is raised to 0. The end is checked only when the start was not
                // negative.
                if (selectionStartX < 0) {
                    selectionStartX = 0;
                } else if (selectionEndX < 0) selectionEndX = 0;

                touchDownX = 0;
                break;
        }
    }

    private boolean hasActiveTool() {
        return rangeMode || moveMode || eraseMode || splitMode || automateMode;
    }

    // ── shared drag ───────────────────────────────────────────────────────

    private void beginDrag(float touchX, float touchY) {
        // Adding the touch x lets dragTo get the new pixel offset by subtracting the current x.
        // With cloneXOffset 100 and a down at 500, the base is 600, and a move to 460 gives
        // cloneXOffset 140.
        dragBaseOffset = cloneXOffset + touchX;
        moveLocked = false;
    }

    private void dragTo(float touchX) {
        xOffset = (dragBaseOffset - touchX) / zoomX;
        cloneXOffset = dragBaseOffset - touchX;
        // Panning stops at the left edge; both offset forms are pinned to 0 together.
        if (xOffset < 0) { xOffset = 0; cloneXOffset = 0; }
        listener.setHorizontalOffset(xOffset, true);
    }

    private void endDrag(float touchX) {
        moveLocked = false;
    }

    // ── segment drag (edit-mode only) ─────────────────────────────────────

    /**
     * Streams EDGE_SHRINK events to the listener for the segment touched on
     * ACTION_DOWN. Returns true to consume the event.
     */
    private boolean handleSegmentDrag(MotionEvent e) {
        // Hit-testing happens only on DOWN. Later events reuse activeIndex and activeSegment until
        // UP clears them.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            Pair<Integer, Integer> hit = listener.findSegmentAt(yOffset, e.getY());
            // Returning false lets onTouchEvent fall through to panning and the gesture detectors.
            if (hit == null) { activeIndex = -1; return false; }
            selectedIndex = hit.first;
            activeSegment = listener.beginSegmentEdit(e, hit.first);
            if (activeSegment == null) return false;
            activeIndex   = hit.first;
        }
        if (activeIndex < 0) return false;

        // Every event of the gesture, DOWN and UP included, is forwarded as EDGE_SHRINK for the
        // row hit on DOWN.
        if (activeSegment != null)
            listener.dispatchEdit(EditAction.EditActionType.EDGE_SHRINK, e, activeIndex, activeSegment);

        if (e.getAction() == MotionEvent.ACTION_UP) {
            activeIndex   = -1;
            activeSegment = null;
        }
        return true;
    }

    // ── edit touch handler ─────────────────────────────────────────────────

    private void handleEditTouch(MotionEvent touchEvent) {

        // The row hit on DOWN stays the target for the whole gesture. A miss clears both hover
        // indexes, which also hides the range drawing.
        if (touchEvent.getAction() == MotionEvent.ACTION_DOWN) {
            Pair<Integer, Integer> hit = listener.findSegmentAt(yOffset, touchEvent.getY());
            if (hit == null) { hoveredIndex = -1; hoveredEndIndex = -1; return; }
            hoveredIndex  = hit.first;
            hoveredEndIndex = hit.second;
            selectedIndex = hit.first;
        }

        if (hoveredIndex < 0) return;

        // Only the first enabled tool in this order acts. Split and erase fire once on UP, while
        // move and automate receive every event.
        if (rangeMode) {
            updateRangeSelection(touchEvent);
        } else if (moveMode) {
            listener.dispatchEdit(EditAction.EditActionType.MOVE, touchEvent, hoveredIndex, null);
        } else if (splitMode && touchEvent.getAction() == MotionEvent.ACTION_UP) {
            listener.dispatchEdit(EditAction.EditActionType.SPLIT, touchEvent, hoveredIndex, null);
        } else if (eraseMode && touchEvent.getAction() == MotionEvent.ACTION_UP) {
            listener.dispatchEdit(EditAction.EditActionType.ERASE, touchEvent, hoveredIndex, null);
        } else if (automateMode) {
            listener.dispatchEdit(EditAction.EditActionType.AUTOMATE, touchEvent, hoveredIndex, null);
        }

        if (touchEvent.getAction() == MotionEvent.ACTION_UP)
            hoveredIndex = -1;
    }

    // --- Public actions ---

    public void initView(Context context){
        scaleDetector = new ScaleGestureDetector(context, this);
        gestureDetector = new GestureDetector(context, this);
        selectionPaint = new Paint();
        selectionPaint.setColor(Color.GRAY);
        selectionPaint.setAlpha(150);
        rowHeight = (int) context.getResources().getDimension(R.dimen.wave_height);
        maxSpanY = context.getResources().getDimension(R.dimen.span_y_zoom);
        maxSpanX = context.getResources().getDimension(R.dimen.span_y_x_zoom);
    }

    public void setRowEnabled(int index, boolean state) {
        listener.setRowEnabled(index, state);
    }

    public float getCloneXOffset() {
        return cloneXOffset;
    }

    public WaveEditListener.SegmentPair getCopiedPair() {
        return copiedPair;
    }

    public void setCopiedPair(WaveEditListener.SegmentPair copiedPair) {
        this.copiedPair = copiedPair;
    }

    public void setEditingMode(boolean value) {
        editingMode = value;
    }

    public RangeParam getRangeParam() {
        // Row index 0 yields null, the same as no selection.
        if (selectedIndex > 0) return new RangeParam(selectedIndex, selectionStartX, selectionEndX);
        return null;
    }

    public boolean getScalingState() {
        return scaling;
    }

    public float getXOffset() {
        return xOffset;
    }

    public float getYOffset() {
        return yOffset;
    }

    public void pasteAt(int index) {
        listener.pasteSegment(index, copiedPair);
    }

    public void zoom(boolean in) {
        // Each step changes zoom by 10%, so 1.0 becomes 1.1 and then 1.21; either clamp pins it
        // there, and the listener is told the pinned zoom.
        zoomX   = in ? zoomX * 1.1f : zoomX / 1.1f;
        if (zoomX > 20) zoomX = 20;
        if (zoomX < .025f) zoomX = .025f;
        listener.setZoom(zoomX, zoomY);
        // Keeps the pixel offset fixed and rescales the unzoomed one. For example, cloneXOffset
        // 220 at zoomX 1.1 gives an xOffset of 200.
        xOffset = cloneXOffset / zoomX;
        if (xOffset < 0) xOffset = 0;
        listener.setHorizontalOffset(xOffset, true);
        listener.setZoomLevel(zoomX, true);
        invalidate();
    }

    public void setEditorFlags(ArrayList<SwitchButton> editorButtons){
        // Clearing the selection first keeps a range from a previous tool setting from surviving
        // the change.
        resetSelection();
        // List positions 0 to 4 map to range, move, split, erase and automate. Extra buttons are
        // ignored, and a shorter list leaves the remaining tools as they were.
        for(int i = 0; i < editorButtons.size();i++){
            boolean state = editorButtons.get(i).getButtonState();
            switch (i){
                case 0:
                    rangeMode = state;
                    listener.setToolEnabled(EditAction.EditActionType.RANGE, state);
                    break;
                case 1:
                    moveMode = state;
                    listener.setToolEnabled(EditAction.EditActionType.MOVE, state);
                    break;
                case 2:
                    splitMode = state;
                    listener.setToolEnabled(EditAction.EditActionType.SPLIT, state);
                    break;
                case 3:
                    eraseMode = state;
                    listener.setToolEnabled(EditAction.EditActionType.ERASE, state);
                    break;
                case 4:
                    automateMode = state;
                    listener.setToolEnabled(EditAction.EditActionType.AUTOMATE, state);
                    break;
            }
        }
    }

    public void setTrackHeight(int index) {
        listener.setTrackHeight(index);
    }

    public void setWaveCollectionListener(WaveCollectionListener listener){
        this.listener = listener;
    }

    public void resetSelection() {
        selectionStartX = selectionEndX = 0;
        invalidate();
    }

    /**
     * Sets the canvas fragment offset from outside.
     */
    public void setXOffset(float offset) {
        // offset is in screen pixels, the same unit as cloneXOffset.
        xOffset = offset / zoomX;
        cloneXOffset = offset;
        if (xOffset < 0) { xOffset = 0; cloneXOffset = 0;}
        listener.setHorizontalOffset(xOffset, true);
        invalidate();
    }

    public int findSegmentIndex(boolean fromPool, int position, WaveEditListener.SegmentPair segmentPair) {
        return listener.findSegmentIndex(fromPool, position, segmentPair);
    }

    // --- Callbacks ---

    @Override public boolean onDown(MotionEvent e) { return true; }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        listener.drawSegments(canvas);
        // The range shading is drawn over the segments.
        if (rangeMode) drawRangeSelection(canvas);
    }

    @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override public void onLongPress(MotionEvent e) {
        Pair<Integer, Integer> hit = listener.findSegmentAt(yOffset, e.getY());
        if (hit == null) { hoveredIndex = -1; hoveredEndIndex = -1; return; }
        listener.onSegmentLongPress(hit.first, e);
    }

    @Override public boolean onScale(ScaleGestureDetector detector) {
        // The vertical branch runs once the Y span exceeds maxSpanY, or when scaleLocked already
        // holds from earlier in this pinch.
        if (detector.getCurrentSpanY() > maxSpanY || scaleLocked) {
            scaleLocked = true;
            zoomY *= detector.getScaleFactor();
            // zoomY is clamped to between 0.53 and 2.5. At exactly 2.5 the event is consumed
            // without changing either offset.
            zoomY = Math.max(0.53f, Math.min(zoomY, 2.5f));
            if (zoomY < 2.5f) {
                float y = detector.getCurrentSpan();
                float y2 = detector.getFocusY();
                // Scales the start offset about the focus. With startYOffset -200, focusStartY
                // 400, startSpan 300, a current span of 600 and focus 400, the result is 400 +
                // (-600) * 2 = -800 px.
                yScrollTarget = y2 + (startYOffset - focusStartY) / (startSpan / y);
                yOffset = yScrollTarget / zoomY;
                if (yScrollTarget > 0) { yOffset = 0; yScrollTarget = 0; }
                listener.setVerticalOffset(yOffset);
                if (detector.getCurrentSpanX() < maxSpanX) {
                    // vertical-only pinch: re-anchor the horizontal span so a later horizontal zoom does not jump
                    float x = detector.getCurrentSpan();
                    float x2 = detector.getFocusX();
                    scaleBaseSpan = (scaleStartOffset + focusStartX) * x / (zoomX * xOffset + x2);
                    listener.setHorizontalOffset(xOffset, true);
                    listener.setZoom(zoomX, zoomY);
                    return true;
                }
            } else return true;
        } else {
            // vertical zoom not engaged yet: keep its anchor in step with the gesture
            focusStartY = detector.getFocusY();
            startSpan = detector.getCurrentSpan();
            startYOffset = yScrollTarget;
        }

        // Horizontal zoom is reached when vertical zoom is not engaged, or when it is engaged but
        // the X span is at least maxSpanX.
        zoomX *= detector.getScaleFactor();
        zoomX = Math.max(0.025f, Math.min(zoomX, 20.0f));
        if (zoomX < 20) {
            float x = detector.getCurrentSpan();
            float x2 = detector.getFocusX();
            // Keeps the content under the starting focus under the current focus. With start
            // offset 100, focus 200, base span 300 and span 600, the result is 300 * 2 - 200 = 400
            // px before dividing by zoomX.
            xOffset = ((scaleStartOffset + focusStartX) / (scaleBaseSpan / x)) - x2;
            xOffset /= zoomX;
            cloneXOffset = xOffset * zoomX;
            // Re-bases the drag anchor on the zoomed offset.
            dragBaseOffset = cloneXOffset;
            if (xOffset < 0) { xOffset = 0; cloneXOffset = 0; }
            listener.setHorizontalOffset(xOffset, true);
            listener.setZoom(zoomX, zoomY);
        } else return true;
        return true;
    }

    @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
        scaling = true;
        // Locks panning so the second finger of a pinch does not also drag.
        moveLocked = true;
        scaleLocked = false;
        focusStartX = detector.getFocusX();
        scaleBaseSpan = detector.getCurrentSpan();
        scaleStartOffset = cloneXOffset;
        focusStartY = detector.getFocusY();
        startSpan = detector.getCurrentSpan();
        startYOffset = yScrollTarget;
        listener.beginZoom(zoomX, detector.getCurrentSpanX());
        return true;
    }

    @Override public void onScaleEnd(ScaleGestureDetector detector) {
        scaling = scaleLocked = false;
        // Panning stays locked after the pinch until beginDrag runs on the next ACTION_DOWN.
        moveLocked = true;
        listener.setZoomLevel(zoomX, true);
    }

    @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (scaling) return false;
        // Vertical scrolling needs more than 10 px of total vertical travel since the down event
        // and a step of more than 1 px. Smaller movements leave the offset unchanged.
        if (Math.abs(e1.getY() - e2.getY()) > 10 && Math.abs(distanceY) > 1) {
            // distanceY is positive when the finger moves up, so the target becomes more negative
            // and the content scrolls up.
            yScrollTarget -= distanceY;
            yOffset = yScrollTarget / zoomY;
            if (yScrollTarget > 0) { yOffset = 0; yScrollTarget = 0; }
        }
        listener.setVerticalOffset(yOffset);
        return false;
    }

    @Override public void onShowPress(MotionEvent e) {}
    @Override public boolean onSingleTapUp(MotionEvent e) { return false; }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (editingMode) {
            handleEditTouch(event);
            invalidate();
            // With a tool enabled, the event never reaches panning or the zoom and scroll
            // detectors.
            if (hasActiveTool()) return true;   // an active tool consumes the event
            if (handleSegmentDrag(event)) return true;
        }
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                beginDrag(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if(!moveLocked) dragTo(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                endDrag(event.getX());
        }
        // The detectors always see the event after manual panning. During a pinch, moveLocked
        // keeps dragTo from panning as well.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        invalidate();
        return true;
    }

    // --- Inner types ---

    public class RangeParam {
        /**
         * A range selection: the row index and its screen x bounds.
         */
        public int index, startX, endX;
        public RangeParam(int index, int startX, int endX) {
            this.index  = index;
            this.startX = startX;
            this.endX   = endX;
        }
    }

    /**
     * Callbacks that own the segment data: drawing, hit-testing, edits and receiving the zoom and
     * offsets.
     */
    public interface WaveCollectionListener {
        void setToolEnabled(EditAction.EditActionType editActionType, boolean enabled);

        void pasteSegment(int trackIndex, WaveEditListener.SegmentPair pair);

        WaveEditListener.WaveSegment beginSegmentEdit(MotionEvent event, int trackIndex);

        void dispatchEdit(EditAction.EditActionType type, MotionEvent event, int trackIndex, Object extra);

        void setZoom(float zoomX, float zoomY);

        int findSegmentIndex(boolean fromPool, int position, WaveEditListener.SegmentPair segmentPair);

        Pair<Integer, Integer> findSegmentAt(float yOffset, float y);

        void beginZoom(float zoomX, float currentSpan);

        void setTrackHeight(int trackHeight);

        void drawSegments(Canvas canvas);

        void onSegmentLongPress(int trackIndex, MotionEvent event);

        void setRowEnabled(int pos, boolean state);

        void setZoomLevel(float zoomX, boolean updateUI);

        void setVerticalOffset(float verticalOffset);

        void setHorizontalOffset(float horizontalOffset, boolean updateUI);
    }
}
