/*
 * A custom view that turns touch input into horizontal drag, pinch zoom on two axes, vertical
 * scroll and track editing, and leaves drawing, hit-testing and every edit to a
 * WaveCollectionListener. onTouchEvent sends each event first to edit handling when editing mode
 * is on. Events that editing does not consume go to a drag that moves the horizontal offset, then
 * to the scale and gesture detectors, whose callbacks change zoom and the vertical offset. Two
 * horizontal offsets are kept in step: cloneXOffset in screen pixels, and xOffset equal to
 * cloneXOffset divided by zoom, with both clamped to zero together. The listener must be set
 * before any touch, draw or forwarding call, since none of these check it for null.
 */
package com.velnorel.audioelementsdemo.UI;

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

import com.velnorel.audioelementsdemo.Controls.SwitchButton;
import com.velnorel.audioelementsdemo.R;
import com.velnorel.audioelementsdemo.UI.WaveEditorControls.EditorAction;
import com.velnorel.audioelementsdemo.UI.TrackWaveView.Piece;
import com.velnorel.audioelementsdemo.UI.TrackWaveView.PieceHit;

import java.util.ArrayList;

import static com.velnorel.audioelementsdemo.UI.WaveEditorControls.EditorAction.AUTOMATE;
import static com.velnorel.audioelementsdemo.UI.WaveEditorControls.EditorAction.EDGE_SHRINK;
import static com.velnorel.audioelementsdemo.UI.WaveEditorControls.EditorAction.ERASE;
import static com.velnorel.audioelementsdemo.UI.WaveEditorControls.EditorAction.MOVE;
import static com.velnorel.audioelementsdemo.UI.WaveEditorControls.EditorAction.RANGE;
import static com.velnorel.audioelementsdemo.UI.WaveEditorControls.EditorAction.SPLIT;

public class WaveCollectionFragment extends View
        implements ScaleGestureDetector.OnScaleGestureListener,
        GestureDetector.OnGestureListener {
    /**
     * Horizontal zoom factor, and also the divisor that turns the pixel offset cloneXOffset into
     * xOffset.
     */
    private float zoom = 1f; // Range of 0.025 to 20
    /**
     * Kept between 0.53 and 2.5 by onScale; it divides yScrollBase into yOffset and scales the
     * height of the drawn selection.
     */
    private float verticalZoom = 1f;

    /**
     * Equals cloneXOffset / zoom and is never left negative; this is the value handed to
     * listener.applyXOffset.
     */
    private float xOffset = 0f;
    private float yOffset = 0f;

    /**
     * Offset in screen pixels, which is what drags work in; keeping it lets a zoom change
     * recompute xOffset without moving the view, e.g. 300 px at zoom 2 gives xOffset 150.
     */
    private float cloneXOffset = 0f;

    // While scrolling, any value greater than 0 is reset to 0
    private float yScrollBase = 0f;


    /**
     * Screen x bounds of the range selection; during a move selStart is always the smaller of the
     * two.
     */
    private int selStart, selEnd;
    private int downX;

    GestureDetector gestureDetector;
    ScaleGestureDetector scaleDetector;
    WaveCollectionListener listener;
    private boolean editingMode = false;

    private boolean splitMode = false;
    private boolean eraseMode = false;
    private boolean moveMode = false;
    private boolean rangeMode = false;
    private boolean automateMode = false;

    /**
     * Defaults only; initGestures replaces both thresholds with dimension resources.
     */
    private float spanYThreshold = 500f;
    private float spanXThreshold = 400f;
    /**
     * Set true when a pinch begins or ends and cleared only by beginDrag on ACTION_DOWN, so moves
     * of the finger left after a pinch do not drag the view.
     */
    private boolean pendingSync = false;

    /**
     * Sum of cloneXOffset and the down x; dragTo subtracts the current x, so with cloneXOffset
     * 100, down at 50 and a move to 20, cloneXOffset becomes 130.
     */
    float touchStartOffset = 0.0f;
    private boolean scaling = false;
    /**
     * Latches once the vertical span passes spanYThreshold, so vertical zoom goes on even if the
     * span later shrinks; reset when each pinch begins and ends.
     */
    private boolean zoomStarted = false;
    /**
     * This field and the start values that follow are snapshots of the pinch anchor, taken in
     * onScaleBegin and partly rebased in onScale.
     */
    float focusStartX = 0;
    float focusStartY = 0;
    float startSpan = 0;
    float startSpanY = 0;
    float startYOffset = 0;
    float startCloneOffset;

    // hit is a consequence of the hints we set on the MotionEvent.ACTION_DOWN
    int hitWave = -1;
    /**
     * Row index of the touched track; ACTION_UP does not clear it, so the selection stays drawn on
     * that row.
     */
    int hitSegment = -1;


    /**
     * Set on ACTION_DOWN by both edit and edge handling; getRangeParam reads it.
     */
    int selectedTrackId;
    private int waveHeight;

    /**
     * Edge-drag state: set on ACTION_DOWN only when findEdge returns an edge, and cleared after
     * ACTION_UP has been dispatched.
     */
    int activeWave           = -1;
    TrackWaveView.PieceHit activeEdge = null;
    private Paint selectionPaint;
    TrackWaveView.Piece copiedPiece = null;

    public WaveCollectionFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestures(context);
    }

    /**
     * Truncates the top to whole pixels; with yOffset -50, row 2, waveHeight 100 and verticalZoom
     * 1.5, top is 225 and the height is 150.
     */
    private void drawSelection(Canvas c) {
        if(hitSegment >= 0) {
            float top = (int)((yOffset + hitSegment * waveHeight) * verticalZoom);
            c.drawRect( selStart,
                    top,
                    selEnd,
                    top + waveHeight * verticalZoom,
                    selectionPaint);
        }
    }

    /**
     * ACTION_DOWN anchors and collapses the selection, and ACTION_MOVE orders the endpoints: a
     * down at 300 and a move to 120 give 120 to 300.
     */
    private void updateSelection(MotionEvent e) {
        int x = (int) e.getX();

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                selStart = selEnd = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (x < downX) {
                    selStart  = x;
                    selEnd    = downX;
                } else {
                    selStart  = downX;
                    selEnd    = x;
                }
                break;
            case MotionEvent.ACTION_UP:
                if(selStart < 0)
                    selStart = 0;
                else if(selEnd < 0)
                    selEnd = 0;
                downX = 0;
                break;
        }
    }

    /**
     * True when any editing tool switch is on; onTouchEvent then keeps events away from drag and
     * zoom.
     */
    private boolean hasActiveMode() {
        return rangeMode || moveMode || eraseMode || splitMode || automateMode;
    }

    private void beginDrag(float x, float y) {
        touchStartOffset = cloneXOffset + x;
        pendingSync = false;
    }

    /**
     * Clamping both offsets at zero stops a drag past the start of the timeline.
     */
    private void dragTo(float x) {
        xOffset = (touchStartOffset - x)/zoom;
        cloneXOffset = (touchStartOffset - x);

        if(xOffset < 0) {
            xOffset = 0;
            cloneXOffset = 0;
        }
        listener.applyXOffset(xOffset, true);
    }

    /**
     * Only clears the sync flag, so the next ACTION_MOVE can drag again.
     */
    private void endDrag(float x) {
        pendingSync = false;
    }

    /**
     * Returns true while an edge drag owns the gesture. Each event of that gesture, down and up
     * included, is sent to the listener as EDGE_SHRINK.
     */
    private boolean handleEdgeTouch(MotionEvent e) {
        if( e.getAction() == MotionEvent.ACTION_DOWN ) {
            Pair<Integer, Integer> hit = listener.findSegment(yOffset,
                    e.getY());
            if( hit == null) {
                activeWave = -1;
                return false;
            }
            int hitTrackId = hit.first;
            // Records the track even when no edge is found, so a later range query still refers to
            // this track.
            selectedTrackId = hit.first;
            activeEdge = listener.findEdge(e, hitTrackId);

            if(activeEdge == null) return false;
            activeWave = hitTrackId;
        }

        if(activeWave < 0) {
            return false;
        }

        if(activeEdge != null)
            listener.dispatchEdit(EDGE_SHRINK, e, activeWave,
                                   activeEdge);



        // Cleared only after the listener has received ACTION_UP, so the edit sees its final
        // event.
        if( e.getAction() == MotionEvent.ACTION_UP) {
            activeWave = -1;
            activeEdge = null;
        }
        return true;
    }


    /**
     * ACTION_DOWN resolves the track and row, and the later events of the gesture reuse them.
     * Tools are checked in the order range, move, split, erase, automate, so only the first
     * enabled one acts. Move and automate receive every event; split and erase act only on
     * ACTION_UP.
     */
    private void handleEditTouch(MotionEvent e) {
        if(e.getAction() == MotionEvent.ACTION_DOWN) {
            Pair <Integer, Integer> hit = listener.findSegment(yOffset,
                    e.getY());
            if( hit == null) {
                hitWave = -1;
                hitSegment = -1;
                return;
            }
            hitWave = hit.first;
            hitSegment = hit.second;
            selectedTrackId = hit.first;
        }

        if(hitWave < 0) {
            return;
        }

        if( rangeMode) {
            updateSelection(e);
        }
        else if (moveMode) {
            listener.dispatchEdit(MOVE, e, hitWave, null);
        }
        else if(splitMode && e.getAction() == MotionEvent.ACTION_UP)
            listener.dispatchEdit(SPLIT, e, hitWave, null);
        else if( eraseMode && e.getAction() == MotionEvent.ACTION_UP)
            listener.dispatchEdit(ERASE, e, hitWave, null);
        else if(automateMode)
            listener.dispatchEdit(AUTOMATE, e, hitWave, null);

        if(e.getAction() == MotionEvent.ACTION_UP)
            hitWave = -1;

    }

    /**
     * Called from the constructor; getDimension returns pixel values, so waveHeight and both span
     * thresholds are in screen pixels.
     */
    public void initGestures(Context context) {
        scaleDetector = new ScaleGestureDetector(context, this);
        gestureDetector = new GestureDetector(context, this);
        selectionPaint = new Paint();
        selectionPaint.setColor(Color.GRAY);
        selectionPaint.setAlpha(150);
        waveHeight = (int) context.getResources().getDimension(R.dimen
                .wave_height);
        spanYThreshold = context.getResources().getDimension(R.dimen
                .span_y_zoom);
        spanXThreshold = context.getResources().getDimension(R.dimen
                .span_y_x_zoom);
    }

    public void moveTrack(int trackId, boolean up){
        listener.moveTrack(trackId, up);
    }

    public float getCloneXOffset() { return cloneXOffset; }
    public Piece getCopiedPiece() { return copiedPiece; }

    /**
     * Returns null unless selectedTrackId is greater than 0; start and end are raw screen x
     * values.
     */
    public RangeParam getRangeParam() {
        if(selectedTrackId > 0)
            return new RangeParam(selectedTrackId, selStart, selEnd);
        return null;
    }

    public boolean getScalingState() {
        return scaling;
    }
    public float getXOffset() {return xOffset;}
    public float getYOffset() {return yOffset;}

    public void pasteCopiedPiece(int trackId) {
        listener.pasteClip(trackId, copiedPiece);
    }

    public void zoomBy(boolean zoomIn) {
        // Each step scales by 1.1, for example 1 to 1.1 to 1.21. A step that crosses either limit
        // pins zoom there, and the listener is told the pinned zoom.
        zoom = zoomIn ? zoom*1.1f : zoom/1.1f;
        if(zoom > 20.0f) zoom = 20f;
        else if(zoom < 0.025f) zoom = 0.025f;
        listener.setZoom(zoom, verticalZoom);
        // Recomputes xOffset from the pixel offset so the screen position holds: 300 px at zoom
        // 2.2 gives about 136.4.
        xOffset = cloneXOffset/zoom;
        if(xOffset < 0) xOffset = 0;
        listener.applyXOffset(xOffset, true);
        listener.notifyZoom(zoom, true);
        invalidate();
    }

    public void removeTrack(int trackId) {
        listener.removeTrack(trackId);
    }

    public void clearSelection(){
        selStart = selEnd = 0;
        invalidate();
    }
    public int movePieceToNeighbour(boolean prev, int trackId, Piece piece) {
        return listener.movePieceToNeighbour(prev, trackId, piece);
    }

    /**
     * Returning true lets GestureDetector go on to report scrolls and long presses for this
     * gesture.
     */
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return true;
    }

    /**
     * The listener draws the waves first, and in range mode the translucent selection is painted
     * over them.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        listener.drawWaves(canvas);
        if(rangeMode)
            drawSelection(canvas);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * On a touch outside any track this only clears the hit state and sends nothing to the
     * listener.
     */
    @Override
    public void onLongPress(MotionEvent motionEvent) {
        Pair<Integer, Integer> hit = listener.findSegment(yOffset,
                motionEvent.getY());
        if( hit == null) {
            hitWave = -1;
            hitSegment = -1;
            return;
        }
        listener.handleLongPress(hit.first, motionEvent);
    }

    /**
     * Vertical zoom runs once the vertical span has passed its threshold. Horizontal zoom follows
     * unless the horizontal span is under its own threshold.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if(detector.getCurrentSpanY() > spanYThreshold || zoomStarted) {
            zoomStarted = true;

            verticalZoom = Math.max(0.53f,
                    Math.min(verticalZoom * detector.getScaleFactor(), 2.5f));

            // Stop extreme zooming
            if(verticalZoom >= 2.5f) return true;

            float currentSpan = detector.getCurrentSpan();

            // Scales the start offset's distance from the focus by the span ratio, so content
            // under the fingers stays put: start -200, focus 400, spans 600 to 900 give -500.
            yScrollBase = detector.getFocusY() +
                    ((startYOffset - focusStartY) / (startSpanY / currentSpan));
            yOffset = yScrollBase/verticalZoom;

            // Content may not scroll below its top edge, so positive values snap back to 0.
            if(yScrollBase > 0) {
                yOffset = 0;
                yScrollBase = 0;
            }

            listener.scrollOffset(yOffset);
            // Without significant horizontal movement only zoom vertically,
            // rebasing the horizontal start span on the current offset
            if(detector.getCurrentSpanX() < spanXThreshold) {
                // Solves the horizontal formula below for startSpan, so that horizontal zoom
                // resumes from zoom * xOffset at the current focus instead of jumping.
                startSpan = (startCloneOffset + focusStartX) * detector.getCurrentSpan() /
                        (zoom * xOffset + detector.getFocusX());
                listener.applyXOffset(xOffset, true);
                listener.setZoom(zoom, verticalZoom);
                return true;
            }
        } else {
            // Until vertical zoom starts, the vertical anchors follow the fingers, so it begins
            // from wherever the span first crosses the threshold.
            focusStartY = detector.getFocusY();
            startSpanY = detector.getCurrentSpan();
            startYOffset = yScrollBase;
        }

        // do not scale beyond this limit
        zoom = Math.max(0.025f,
                        Math.min(zoom * detector.getScaleFactor(), 20.0f));
        if(zoom >= 20.0f) return true;// Stop extreme zooming in

        // The horizontal zoom step runs only when it was not returned early above.
        float currentSpan = detector.getCurrentSpan();
        float focusX = detector.getFocusX();

        // Keeps the start point under the fingers: focus 200, start offset 800, spans 400 to 600
        // and focus 200 give 1300 px.
        cloneXOffset = (focusStartX + startCloneOffset)/
            (startSpan / currentSpan) - focusX;

        xOffset = cloneXOffset /
                zoom;
        // Storing the offset in touchStartOffset as well makes a drag that follows start from the
        // zoomed position.
        touchStartOffset = cloneXOffset = zoom * xOffset;

        if (xOffset < 0) {
            xOffset = 0;
            cloneXOffset = 0;
        }

        listener.applyXOffset(xOffset, true);
        listener.setZoom(zoom, verticalZoom);
        return true;
    }

    /**
     * Snapshots the anchors for both axes. Setting pendingSync stops the raw drag in onTouchEvent
     * from fighting the pinch.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        scaling = true;
        pendingSync = true;
        zoomStarted = false;
        focusStartX = detector.getFocusX();
        startSpan = detector.getCurrentSpan();
        startCloneOffset = cloneXOffset;
        focusStartY = detector.getFocusY();
        startSpanY = detector.getCurrentSpan();
        startYOffset = yScrollBase;

        listener.beginZoom(zoom, detector.getCurrentSpanX());
        return true;
    }

    /**
     * Only this callback reports a zoom as complete; pendingSync stays set until the next
     * ACTION_DOWN.
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        scaling = false;
        pendingSync = true;
        zoomStarted = false;
        listener.notifyZoom(zoom, true);
    }

    /**
     * Scrolls vertically only, once the finger has moved more than 10 px from the down point and
     * the step is more than 1 px. The offset is reported even when it did not change.
     */
    @Override
    public boolean onScroll(MotionEvent e, MotionEvent e2, float distanceX,
                            float distanceY) {
        if (scaling) return false;
        if(Math.abs(e.getY() - e2.getY()) > 10 &&
                Math.abs(distanceY) > 1) {
            yScrollBase -= distanceY;
            yOffset = yScrollBase/verticalZoom;
            if(yScrollBase > 0) {
                yOffset = 0;
                yScrollBase = 0;
            }
        }

        listener.scrollOffset(yOffset);
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    /**
     * Events consumed by editing never reach drag or the detectors, so pinch and scroll are off
     * while a tool is on.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        if(editingMode) {
            handleEditTouch(event);
            invalidate();
            if(hasActiveMode()) return true;

            if(handleEdgeTouch(event)) return true;

        }

        /* Move the view co-ordinates if not scaling */
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                beginDrag(event.getX(), event.getY());
            break;
            case MotionEvent.ACTION_MOVE:
                if(!pendingSync) dragTo(event.getX());
            break;
            case MotionEvent.ACTION_UP:
                endDrag(event.getX());
            break;
        }

        // The detectors see each event after the drag code, so onScaleBegin's pendingSync takes
        // effect from the next move.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        invalidate();
        return true;

    }

    public void setCopiedPiece(Piece copied) {
        this.copiedPiece = copied;
    }

    public void setEditingMode(boolean editing) {
        editingMode = editing;
    }
    /**
     * The index order must match the order in which WaveEditorControls adds its switches: range, move,
     * split, erase, automate. Any entry beyond index 4 is ignored.
     */
    public void setEditorFlags(ArrayList<SwitchButton> switchButtons) {
        // Any change to the tool switches drops the current range selection.
        clearSelection();
        for( int i = 0; i < switchButtons.size(); i++) {
            boolean state = switchButtons.get(i).getButtonState();
            switch(i) {
                case 0:
                    rangeMode = state;
                    listener.setModeEnabled(RANGE, state);
                    break;
                case 1:
                    moveMode = state;
                    listener.setModeEnabled(MOVE, state);
                    break;
                case 2:
                    splitMode = state;
                    listener.setModeEnabled(SPLIT, state);
                    break;
                case 3:
                    eraseMode = state;
                    listener.setModeEnabled(ERASE, state);
                    break;
                case 4:
                    automateMode = state;
                    listener.setModeEnabled(AUTOMATE, state);
                    break;
            }
        }
    }
    public void setWaveCollectionListener(WaveCollectionListener listener) {
        this.listener = listener;
    }
    /**
     * Takes a pixel offset and derives xOffset from it, with the same clamp at zero as a drag.
     */
    public void setXOffset(float xOffset) {
        cloneXOffset = xOffset;
        this.xOffset = cloneXOffset / zoom;
        if(this.xOffset < 0) {
            this.xOffset = 0;
            cloneXOffset = 0;
        }
        listener.applyXOffset(this.xOffset, true);
        invalidate();
    }
    public interface WaveCollectionListener {
        int movePieceToNeighbour(boolean prev, int trackId, Piece piece);
        /**
         * Each call in this view passes true for partial.
         */
        void applyXOffset(float xOffset, boolean partial);
        void beginZoom(float zoom, float spanX);
        void setZoom(float hZoom, float vZoom);
        void notifyZoom(float zoom, boolean complete);
        void handleLongPress(int trackId, MotionEvent e);
        void dispatchEdit(EditorAction toolType, MotionEvent event,
                          int trackId, Object payload);
        void scrollOffset(float yOffset);
        void removeTrack(int trackId);
        void drawWaves(Canvas c);
        /**
         * Returns (track id, row index), or null when y hits no track; drawSelection uses the row
         * index.
         */
        Pair<Integer, Integer> findSegment(float yOffset, float y);
        PieceHit findEdge(MotionEvent e, int trackId);
        void pasteClip(int trackId, Piece toCopy);
        void moveTrack(int trackId, boolean up);
        void setModeEnabled(EditorAction action, boolean state);
    }

    /**
     * Holds raw screen x bounds from the selection, with no conversion for offset or zoom.
     */
    public class RangeParam {
        public int trackId;
        public int start;
        public int end;
        public RangeParam(int trackId, int start, int end) {
            this.trackId = trackId;
            this.start = start;
            this.end = end;
        }
    }
}
