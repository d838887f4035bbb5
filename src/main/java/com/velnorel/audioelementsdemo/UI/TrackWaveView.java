/*
 * Models and draws one row of a multi-track audio editor. The row holds subtracks, each with a
 * list of pieces that window that subtrack's level arrays, plus a list of automation segments.
 * Touches arrive through handleTouchAction with the current editor action. They are turned from
 * screen pixels into ticks as x / zoomX + scrollX, and then move, split, erase, trim or draw those
 * objects. Edits are mirrored to native code through JNIHelper, with tick values divided by
 * getSampleScale, and reported through EditCallback.notifyChanged. draw rebuilds everything from
 * the shared zoom, scroll and trackTop state, so setTrackLayout, setZoom and the scroll setters
 * decide where the row lands.
 */
package com.velnorel.audioelementsdemo.UI;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnorel.audioelementsdemo.JNIHelper;
import com.velnorel.audioelementsdemo.R;
import com.velnorel.audioelementsdemo.SingleTrack;
import com.velnorel.audioelementsdemo.SingleTrack.SubTrack;
import com.velnorel.audioelementsdemo.LevelData;
import com.velnorel.audioelementsdemo.PieceData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds no Android View of its own: the owner calls draw with a Canvas, and invalidateView asks
 * waveFragment to redraw. clone gives a copy with its own automation list and its own tracks list.
 */
public class TrackWaveView implements Cloneable {

    /**
     * Automation segments in tick x and row-local, unzoomed y that grows downward; native code
     * receives trackHeight minus y. restoreAutomation replaces this with a new list, so holders of
     * the old reference from getAutomationPoints stop seeing changes.
     */
    public ArrayList<AutomationPoint> automationPoints;
    private Context context;
    private int viewWidth;
    private int trackHeight = 0;
    private int viewHeight = 0;
    private boolean initialized = false;
    /**
     * Screen pixels per tick horizontally; a tick t is drawn at (t - scrollX) * zoomX. zoomY
     * scales the row's vertical units the same way.
     */
    private float zoomX = 1f;
    private float zoomY = 1f;
    /**
     * Left edge of the visible area in ticks, not pixels; setScrollFromPixels divides by zoomX to
     * get here.
     */
    private float scrollX = 0f;
    private Paint wavePaint;
    private Paint levelPaint;
    private Paint highlightPaint;
    private Paint shadowPaint;
    private Paint ghostPaint;
    private Paint borderWhitePaint;
    private Paint borderBlackPaint;
    private Paint backgroundPaint;
    private Paint edgePaint;
    /**
     * Read from integer resources in initPaints. borderOuter is the black stroke width and the
     * inset of the white outline; borderInner is the white stroke width and the vertical inset of
     * the black outline.
     */
    int borderInner;
    int borderOuter;
    /**
     * When true, draw adds the trim handles from drawEdgeShrink over the pieces wide enough to
     * carry them.
     */
    public boolean showEdges = false;
    private boolean showAutomation = false;
    /**
     * Drag state for movePiece. moveStarted marks that an ACTION_MOVE ran. moveDelta is the
     * vertical travel in pixels. moveFirst lets the hand-off to a neighbour row happen once per
     * touch. moveStartY is the y of ACTION_DOWN.
     */
    private boolean moveStarted = false;
    private int moveDelta = 0;
    private boolean moveFirst = true;
    private float moveStartY = 0f;
    /**
     * Handle height and inset in pixels; initPaints replaces these defaults with dimension
     * resources.
     */
    private int edgeShrinkHeight = 10;
    private int edgeShrinkOffset = 10;
    /**
     * Each Piece and AutomationPoint takes its id from these counters. Ids stay unique within this
     * object, and clones share the counters because clone copies the references.
     */
    AtomicInteger pieceIdCounter = new AtomicInteger();
    AtomicInteger pointIdCounter = new AtomicInteger();
    /**
     * Subtracks of this row; the pieces of all of them are drawn and hit-tested together, in list
     * order.
     */
    public ArrayList<SubTrack> tracks = new ArrayList<SubTrack>();
    /**
     * Row index in the editor, -1 until setTrackLayout; used with scrollY to place the row
     * vertically.
     */
    private int trackIndex = -1;
    private int trackId;  //The id of this object in the context of a multi-track editor (differs from subtracks id)
    float scrollY = 0f;
    /**
     * Top of the row in unzoomed units. It is recomputed at the start of draw, and the draw
     * helpers read the value left by the last draw.
     */
    float trackTop = -1;
    /**
     * While an existing segment is grabbed, these two segments preview its replacement: one from
     * its left end to the touch and one from the touch to its right end.
     */
    AutomationPoint pendingStart;
    AutomationPoint pendingEnd;
    /**
     * The segment picked on ACTION_DOWN; pointGrabbed tells ACTION_MOVE, ACTION_UP and
     * drawAutomation which path to take.
     */
    AutomationPoint grabbedPoint = null;
    boolean pointGrabbed = false;
    /**
     * Ends of the grabbed segment, taken on ACTION_DOWN, so ACTION_MOVE can keep the touch inside
     * its original x range after the segment has left the list.
     */
    int grabLeft = 0;
    int grabRight = 0;
    int grabTop = 0;
    int grabBottom = 0;
    /**
     * Rightmost segment end seen so far; a free segment's end can only be dragged to an x at or
     * right of it. dragAutomation only ever raises it; setAutomationPoints and restoreAutomation
     * set it outright.
     */
    int lastPointX = 0;
    /**
     * The in-progress free segment: startPoint sits at the rightmost existing end and endPoint
     * follows the finger.
     */
    Point startPoint;
    Point endPoint;
    /**
     * Radius in pixels of the dots drawn at segment ends; zoom does not scale it.
     */
    int pointRadius = 14;
    /**
     * Clipboard filled by cutSelection and read by pastePiece: the cut piece's offset, the cut
     * range in ticks and the subtrack it came from. pastePiece treats a zero selStart or selEnd as
     * an empty clipboard.
     */
    int clipOffset = 0;
    int selStart = 0;  // Left Tick
    int selEnd = 0;  // Right Tick
    int selTrackId = 0;

    /**
     * Piece being dragged by movePiece, or null when ACTION_DOWN found none; draggedIndex is its
     * place in the candidate list built on ACTION_DOWN.
     */
    private Piece draggedPiece;
    /**
     * Tick of the last touch. movePiece keeps the ACTION_DOWN value so each move is measured from
     * dragOrigin; handleEdgeShrink updates it on every event so each edge adjustment is one step.
     */
    private int dragStartX = 0;
    /**
     * Set once the piece has been handed to a neighbour row, so ACTION_UP does not report the
     * change a second time.
     */
    private boolean moveDone = false;
    private int draggedIndex;

    private WaveCollectionFragment waveFragment;
    EditCallback callback;

    /**
     * Sizes are stored before initPaints because it builds the initial automation points at the
     * row bottom from trackHeight. heightOfTrack is in unzoomed units. maxScreenWidth bounds the
     * waveform walk in drawWaveforms, and maxScreenHeight bounds the culling in draw.
     */
    public TrackWaveView(Context context, WaveCollectionFragment fragment, EditCallback callback, int assignedId, int maxScreenWidth, int maxScreenHeight, int heightOfTrack) {
        this.trackId = assignedId;
        viewWidth = maxScreenWidth;
        trackHeight = heightOfTrack;
        viewHeight = maxScreenHeight;
        this.waveFragment = fragment;
        this.callback = callback;
        initPaints(context);
    }

    private int getTrackHeight() {
        return trackHeight;
    }

    private int getViewWidth() {
        return viewWidth;
    }

    /**
     * Edits automation from one touch stream. On ACTION_DOWN a touch inside a segment's x range
     * grabs the first such segment, removes it here and natively (2), and splits it at the touch
     * into pendingStart and pendingEnd. Otherwise the free segment's end jumps to the touch.
     * ACTION_MOVE moves the split point or the free end. ACTION_UP stores the result as new
     * segments with native adds (0).
     */
    private void dragAutomation(float x, float y, int move) {
        // Turns the touch into ticks and row-local y, where y is y / zoomY minus the row's top.
        // Example: zoomY 1, scrollY 0, trackIndex 1, trackHeight 200 and touch y 250 give yTar 50.
        int xTar = (int) ((x / zoomX) + scrollX);
        int yTar = (int) ((y / (zoomY)) - (scrollY + (trackIndex * getTrackHeight())));
        if (move == MotionEvent.ACTION_DOWN) {
            for (AutomationPoint point : automationPoints) {
                if (point.rightX >= xTar && point.leftX <= xTar) {
                    grabbedPoint = point;
                    pointGrabbed = true;
                    grabLeft = point.leftX;
                    grabRight = point.rightX;
                    grabTop = point.topY;
                    grabBottom = point.bottomY;
                    // Both previews meet at the touch, so the grabbed segment bends there instead
                    // of sliding.
                    pendingStart.setPoints(grabLeft, grabTop, xTar, yTar);
                    pendingEnd.setPoints(xTar, yTar, grabRight, grabBottom);
                    break;
                }
            }
            if (pointGrabbed) { //if grabbed, delete the old one
                automationPoints.remove(grabbedPoint);
                JNIHelper.levelPointHandler(trackId, grabbedPoint.pointId, 2, new float[]{0}); // 2: delete
            } else {
                // Only a y inside 0..trackHeight is taken. Here an x left of lastPointX is
                // accepted, unlike in ACTION_MOVE.
                if (yTar <= getTrackHeight() && yTar >= 0) {  //not grabbed then move the pending end point
                    endPoint.set(xTar, yTar);
                }
            }
        } else if (move == MotionEvent.ACTION_MOVE) {//depending if grabbed point or not move starting or ending point
            if (pointGrabbed) {
                // The split point must stay within the grabbed segment's own x range and inside
                // the row, so both halves keep their ends in left-to-right order.
                if (xTar >= grabLeft && xTar <= grabRight && yTar <= getTrackHeight() && yTar >= 0) {
                    pendingStart.setPoints(grabLeft, grabTop, xTar, yTar);
                    pendingEnd.setPoints(xTar, yTar, grabRight, grabBottom);
                }
            } else {
                // The free end can't move left of the last stored end, so free segments extend the
                // line to the right.
                if (xTar >= lastPointX && yTar <= getTrackHeight() && yTar >= 0) {
                    endPoint.set(xTar, yTar);
                }
            }
        } else if (move == MotionEvent.ACTION_UP) { // add the new point(s)
            // When the list is empty before the add, a notice with owner -1 goes out ahead of the
            // usual notice with owner 0 at the end.
            if (automationPoints.size() <= 0) {
                callback.notifyChanged(-1, WaveEditorControls.ChangeType.AUTOMATION);
            }
            // Native values are x / getSampleScale and trackHeight - y, so y is measured up from
            // the row bottom; the height itself is sent last. Example: trackHeight 200, x 300 and
            // y 50 are sent as 2.0 and 150.
            int drawingHeight = getTrackHeight();
            if (pointGrabbed) {
                AutomationPoint point1 = new AutomationPoint(pendingStart.leftX, pendingStart.topY, pendingStart.rightX, pendingStart.bottomY);
                automationPoints.add(point1);
                JNIHelper.levelPointHandler(trackId, point1.pointId, 0, new float[]{pendingStart.leftX / getSampleScale(), drawingHeight - pendingStart.topY, pendingStart.rightX / getSampleScale(), drawingHeight - pendingStart.bottomY, drawingHeight}); // 0: add

                AutomationPoint point2 = new AutomationPoint(pendingEnd.leftX, pendingEnd.topY, pendingEnd.rightX, pendingEnd.bottomY);
                automationPoints.add(point2);
                JNIHelper.levelPointHandler(trackId, point2.pointId, 0, new float[]{pendingEnd.leftX / getSampleScale(), drawingHeight - pendingEnd.topY, pendingEnd.rightX / getSampleScale(), drawingHeight - pendingEnd.bottomY, drawingHeight});
            } else {  //just add one point
                // A free segment runs from the last end to the released end. startPoint then moves
                // to the release point, though the loop below may move it again.
                AutomationPoint point = new AutomationPoint(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
                automationPoints.add(point);
                JNIHelper.levelPointHandler(trackId, point.pointId, 0, new float[]{startPoint.x / getSampleScale(), drawingHeight - startPoint.y, endPoint.x / getSampleScale(), drawingHeight - endPoint.y, drawingHeight});

                startPoint.set(xTar, yTar);//set the next temp start point to last point;
            }

            // Moves startPoint to the end of any segment lying right of lastPointX, so the next
            // free segment starts where the line ends. Ends at or left of lastPointX never move
            // it.
            for (AutomationPoint point : automationPoints) {  //find the last point to set last move
                if (point.rightX > lastPointX) {
                    startPoint.set(point.rightX, point.bottomY);
                    lastPointX = point.rightX;
                }
            }
            // Clears the grab state so the next ACTION_DOWN starts fresh and drawAutomation goes
            // back to drawing the free segment.
            pointGrabbed = false;
            grabLeft = 0;
            grabRight = 0;
            grabTop = 0;
            grabBottom = 0;
            callback.notifyChanged(0, WaveEditorControls.ChangeType.AUTOMATION);
        }
    }

    /**
     * Finds a piece with the nearest-edge rule shared with erasePieceAt, splitPieceAt and
     * findNearestPiece, and hands it to waveFragment as the copied piece. Nothing changes here or
     * natively.
     */
    private void copyPieceAt(float x) {

        int xTap = (int) ((x / zoomX) + scrollX);
        // Large starting distances, so the first qualifying edge is always taken.
        int bestRight = 1234567;
        int best = 1234567;
        Piece subPiece = null;
        int leftEdge = 0;
        int rightEdge = 0;
        for (SubTrack subTrack : tracks) {
            for (Piece piece : subTrack.pieces) {
                // Walking all pieces in order, leftEdge keeps the nearest start at or before the
                // tap and rightEdge keeps the nearest end at or after it. A piece is chosen when
                // both match its own edges as it is visited, and a later match replaces an earlier
                // one. Example: with pieces 0..100 and 150..300 and a tap at 200, the first piece
                // sets leftEdge 0 but no right edge; the second sets 150 and 300 and is chosen.
                if (xTap >= piece.viewStart && Math.abs(xTap - piece.viewStart) < best) {
                    best = Math.abs(xTap - piece.viewStart);
                    leftEdge = piece.viewStart;
                }
                if (xTap <= piece.viewEnd && Math.abs(xTap - piece.viewEnd) < bestRight) {
                    bestRight = Math.abs(xTap - piece.viewEnd);
                    rightEdge = piece.viewEnd;
                }
                if (leftEdge == piece.viewStart && rightEdge == piece.viewEnd) {
                    subPiece = piece;
                }
            }
        }
        if (subPiece != null) {
            // The piece is copied only when its trackId names a subtrack of this row.
            for (SubTrack track : tracks) {
                if (track.id == subPiece.trackId) {
                    waveFragment.setCopiedPiece(subPiece);
                    break;
                }
            }
        }
    }

    /**
     * Removes the piece picked by the nearest-edge rule at the tap, both from its subtrack and
     * natively (2). When no piece matches, nothing happens and no notice is sent.
     */
    private void erasePieceAt(float x) {

        int xTar = (int) ((x / zoomX) + scrollX);
        int bestRight = 1234567;
        int best = 1234567;
        Piece subPiece = null;
        int leftEdge = 0;
        int rightEdge = 0;
        for (SubTrack subTrack : tracks) {
            for (Piece piece : subTrack.pieces) {
                if (xTar >= piece.viewStart && Math.abs(xTar - piece.viewStart) < best) {
                    best = Math.abs(xTar - piece.viewStart);
                    leftEdge = piece.viewStart;
                }
                if (xTar <= piece.viewEnd && Math.abs(xTar - piece.viewEnd) < bestRight) {
                    bestRight = Math.abs(xTar - piece.viewEnd);
                    rightEdge = piece.viewEnd;
                }
                if (leftEdge == piece.viewStart && rightEdge == piece.viewEnd) {
                    subPiece = piece;
                }
            }
        }
        if (subPiece != null) {
            for (SubTrack track : tracks) {
                if (track.id == subPiece.trackId) {
                    // The pre-change notice goes out only when the callback reports the row
                    // editable; the notice after the removal is sent either way.
                    if (callback.isEditable()) {
                        callback.notifyChanged(subPiece.trackId, WaveEditorControls.ChangeType.PIECES);
                    }
                    JNIHelper.pieceHandler(this.trackId, track.id, subPiece.pieceId, 2, 0, 0, 0); // 2: delete
                    track.pieces.remove(subPiece);
                    break;
                }
            }
            callback.notifyChanged(subPiece.trackId, WaveEditorControls.ChangeType.PIECES);
        }
    }

    /**
     * Drags a piece sideways by changing its offset, and hands it to the row above or below once
     * the finger has moved half a row height vertically. ACTION_DOWN picks the piece and brings it
     * to the top of its list. ACTION_MOVE moves it. ACTION_UP reports the change and pushes the
     * state of every piece to native code.
     */
    private void movePiece(float x, float y, int move) {

        if (move == MotionEvent.ACTION_DOWN) {
            int xTar = (int) ((x / zoomX) + scrollX);

            ArrayList<Piece> subPieces = new ArrayList<Piece>();
            int leftEdge = 0;
            int rightEdge = 0;
            // Candidates are pieces whose edges match the running leftEdge and rightEdge. Unlike
            // the other searches, these track the last start at or before the touch and the last
            // end at or after it, whatever the distance.
            for (SubTrack subTrack : tracks) {  //get x and y for nearest cut
                for (Piece piece : subTrack.pieces) {
                    if (xTar >= piece.viewStart) {
                        leftEdge = piece.viewStart;
                    }
                    if (xTar <= piece.viewEnd) {
                        rightEdge = piece.viewEnd;
                    }
                    if (leftEdge == piece.viewStart && rightEdge == piece.viewEnd) {
                        subPieces.add(piece);
                    }
                }
            }

            // From the candidates, keep the smallest distance to a start and the smallest to an
            // end; the first candidate having both minima is dragged. If no candidate has both,
            // nothing is dragged.
            int bestLeftDif = 1234567;
            int bestRightDif = 1234567;

            for (Piece subPiece : subPieces) {  //get the smallest distances to a left and a right edge
                int leftDif = Math.abs(xTar - subPiece.viewStart);
                int rightDif = Math.abs(xTar - subPiece.viewEnd);
                if (leftDif < bestLeftDif) {
                    bestLeftDif = leftDif;
                }
                if (rightDif < bestRightDif) {
                    bestRightDif = rightDif;
                }
            }
            Piece subPiece = null;
            int index = -1;
            for (Piece candidate : subPieces) {
                index++;
                if (Math.abs(xTar - candidate.viewStart) == bestLeftDif && Math.abs(xTar - candidate.viewEnd) == bestRightDif) {
                    subPiece = candidate;
                    // Index within subPieces, not within the subtrack's list.
                    draggedIndex = index;
                    break;
                }
            }
            if (subPiece != null) {
                draggedPiece = subPiece;

                //move the dragged piece to the end of its list so that it is drawn on top
                for (SubTrack track : tracks) {
                    if (track.id == draggedPiece.trackId) {
                        // Swapping with the last element puts the piece last in draw order, and
                        // the piece that was last takes its old place. Native code is then told a
                        // drag started (3).
                        Collections.swap(track.pieces, track.pieces.indexOf(draggedPiece), track.pieces.size() - 1);
                        JNIHelper.pieceHandler(this.trackId, draggedPiece.trackId, draggedPiece.pieceId, 3, 0, 0, 0); // 3: drag start
                        break;
                    }
                }

                dragStartX = xTar;
                // Each move sets the offset to this value plus the tick distance from dragStartX,
                // so truncation does not build up across events.
                draggedPiece.dragOrigin = draggedPiece.offset;
                moveStarted = false;
                moveDone = false;
            } else {
                draggedPiece = null;
                dragStartX = 0;
            }
            moveDelta = 0;
            moveStartY = y;
            moveFirst = true;
        } else if (move == MotionEvent.ACTION_MOVE) {
            if (draggedPiece != null) {
                int xTar = (int) ((x / zoomX) + scrollX);
                int deltaX = xTar - dragStartX;
                draggedPiece.moveTo(draggedPiece.dragOrigin + deltaX);
                // Positive when the finger has moved up. It is compared with half of trackHeight;
                // for example, trackHeight 200 needs 100 pixels.
                moveDelta = (int) (moveStartY - y);

                if (Math.abs(moveDelta) >= (trackHeight * 0.5f) && moveFirst) { //only do that one time at the exit
                    // When the fragment returns a positive result and a piece is still picked, the
                    // piece is removed from this row and natively (2), and the result is passed to
                    // onPieceCut.
                    int results = waveFragment.movePieceToNeighbour(moveDelta > 0, trackId, draggedPiece);
                    moveDone = true;
                    outer:
                    if (results > 0 && draggedIndex > -1) { //if new piece added in others tracks then remove the dragged piece from this one
                        for (SubTrack track : tracks) {
                            if (track.id == draggedPiece.trackId) {
                                int index = track.pieces.indexOf(draggedPiece);
                                if (index > -1) {
                                    JNIHelper.pieceHandler(this.trackId, track.id, draggedPiece.pieceId, 2, 0, 0, 0);
                                    track.pieces.remove(index); //remove it from this same track since it has moved fully to next track
                                    callback.onPieceCut(results);
                                }
                                break outer;
                            }
                        }
                    }
                    moveDelta = 0; //zero the diff
                    moveFirst = false; //dont do again unless we lift up
                }

                // Only the first move of a drag sends the pre-change notice, and only when the row
                // is editable.
                if (!moveStarted && callback.isEditable()) {
                    callback.notifyChanged(draggedPiece.trackId, WaveEditorControls.ChangeType.PIECES);
                }
                moveStarted = true;
            }
        } else if (move == MotionEvent.ACTION_UP) {
            // A drag that stayed in this row is reported here; one handed to a neighbour row was
            // handled when it left.
            if (moveStarted && !moveDone && draggedPiece != null) {
                callback.notifyChanged(draggedPiece.trackId, WaveEditorControls.ChangeType.PIECES);
            }
            moveStarted = false;
            draggedPiece = null;
            // Sends an update (1) for every piece of every subtrack, not only the dragged one, so
            // the new offset reaches native code along with the rest.
            pushPieceStates();
            moveDelta = 0;
            draggedIndex = -1;
            moveFirst = true;
            moveDone = false;
        }
    }

    /**
     * Trims the piece found by hitTestEdge. o must be the PieceHit for this touch stream; anything
     * else fails the cast, and null fails at piece.piece. ACTION_MOVE passes the tick step since
     * the last event to adjustEdge. ACTION_UP sends the new edges as an update (1) and reports the
     * change. Any other action returns with no change.
     */
    private void handleEdgeShrink(MotionEvent event, Object o) {
        PieceHit piece = (PieceHit) o;
        Piece pieceR = piece.piece;
        int xTar;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            xTar = (int) ((event.getX() / zoomX) + scrollX);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            xTar = (int) ((event.getX() / zoomX) + scrollX);
            int deltaX = xTar - dragStartX;
            pieceR.adjustEdge(deltaX, piece.onRightEdge);
        } else {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                JNIHelper.pieceHandler(this.trackId, pieceR.trackId, pieceR.pieceId, 1, pieceR.viewStart / getSampleScale(), pieceR.viewEnd / getSampleScale(), pieceR.offset / getSampleScale()); // 1: update
                callback.notifyChanged(piece.piece.trackId, WaveEditorControls.ChangeType.PIECES);
            }
            return;
        }
        // Storing the latest tick makes each move one step. Example: down at 100, then moves to
        // 105 and 103, give adjustEdge(5) and then adjustEdge(-2).
        dragStartX = xTar;
    }

    /**
     * Replaces the piece picked by the nearest-edge rule with two pieces that leave out the ticks
     * between the two touches; the start is measured from left and the end from x. The old piece
     * is deleted natively (2). Both halves keep the old offset and level arrays, and their
     * constructors add them natively. With left equal to x, as for SPLIT, the halves meet at the
     * tap.
     */
    private void splitPieceAt(float left, float x, boolean doAction) {

        int xTar = (int) ((left / zoomX) + scrollX);
        int xEnd = (int) ((x / zoomX) + scrollX);
        //find the piece whose edges are nearest to the touch
        int bestRight = 1234567; //for finding the right edge distance for each piece
        int best = 1234567; //for finding the left edge distance for each piece

        int leftEdge = 0;
        int rightEdge = 0;
        Piece subPiece = null;
        for (SubTrack subTrack : tracks) {  //get x and y for nearest cut
            for (Piece piece : subTrack.pieces) {
                if (xTar >= piece.viewStart && Math.abs(xTar - piece.viewStart) < best) {
                    best = Math.abs(xTar - piece.viewStart);
                    leftEdge = piece.viewStart;
                }
                // The right edge is measured from xEnd, so a range cut looks for a piece whose end
                // lies at or after the end of the range.
                if (xEnd <= piece.viewEnd && Math.abs(xEnd - piece.viewEnd) < bestRight) {
                    bestRight = Math.abs(xEnd - piece.viewEnd);
                    rightEdge = piece.viewEnd;
                }
                if (leftEdge == piece.viewStart && rightEdge == piece.viewEnd) {
                    subPiece = piece;
                }
            }
        }
        if (subPiece != null) {
            for (SubTrack track : tracks) {
                if (track.id == subPiece.trackId) {
                    if (callback.isEditable()) {
                        callback.notifyChanged(subPiece.trackId, WaveEditorControls.ChangeType.PIECES);
                    }

                    int pieceOffset = subPiece.offset;
                    // The delete uses the old pieceId; the halves draw new ids from
                    // pieceIdCounter.
                    JNIHelper.pieceHandler(this.trackId, track.id, subPiece.pieceId, 2, 0, 0, 0);
                    // Subtracting the offset turns view ticks back into trim indices. Example:
                    // offset 100, view 120..600 and a cut at 300..400 give trims 20..200 and
                    // 300..500, shown at 120..300 and 400..600.
                    Piece leftPiece = new Piece(leftEdge - pieceOffset, xTar - pieceOffset, track.id, subPiece.leftLevels, subPiece.rightLevels, subPiece.offset, true);
                    track.pieces.add(leftPiece);
                    Piece rightPiece = new Piece(xEnd - pieceOffset, rightEdge - pieceOffset, track.id, subPiece.leftLevels, subPiece.rightLevels, pieceOffset, true);
                    track.pieces.add(rightPiece);
                    track.pieces.remove(subPiece); //remove the large piece and leave the two above
                    break;
                }
            }
            callback.notifyChanged(subPiece.trackId, WaveEditorControls.ChangeType.PIECES);
        }
    }

    /**
     * Builds each Paint once and reads sizes from resources, then creates the automation list. The
     * guarded block places the preview and in-progress points at y = trackHeight, the row bottom,
     * which native code receives as level 0.
     */
    private void initPaints(Context context) {
        this.context = context;
        wavePaint = new Paint();
        wavePaint.setAntiAlias(true);
        wavePaint.setColor(context.getResources().getColor(R.color.wave_color_up));
        wavePaint.setStrokeWidth(1);
        wavePaint.setDither(true);
        wavePaint.setStrokeJoin(Paint.Join.ROUND);
        wavePaint.setStrokeCap(Paint.Cap.ROUND);
        // Round joins and caps with a 10 pixel corner effect smooth the outline between waveform
        // columns.
        wavePaint.setPathEffect(new CornerPathEffect(10));

        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(true);
        highlightPaint.setColor(Color.CYAN);

        shadowPaint = new Paint();
        shadowPaint.setColor(Color.GRAY);
        MaskFilter blurFilter = new BlurMaskFilter(8f, BlurMaskFilter.Blur.NORMAL);
        shadowPaint.setMaskFilter(blurFilter);

        ghostPaint = new Paint();
        ghostPaint.setColor(Color.GRAY);
        ghostPaint.setAlpha(150);

        borderBlackPaint = new Paint();
        borderBlackPaint.setColor(context.getResources().getColor(R.color.border_black));
        borderOuter = context.getResources().getInteger(R.integer.wave_border_out);
        borderBlackPaint.setStrokeWidth(borderOuter);
        borderBlackPaint.setStyle(Paint.Style.STROKE);

        borderWhitePaint = new Paint();
        borderWhitePaint.setColor(context.getResources().getColor(R.color.border_white));
        borderInner = context.getResources().getInteger(R.integer.wave_border_in);
        borderWhitePaint.setStrokeWidth(borderInner);
        borderWhitePaint.setStyle(Paint.Style.STROKE);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(context.getResources().getColor(R.color.wave_bg_color));

        edgePaint = new Paint();
        edgePaint.setColor(context.getResources().getColor(R.color.wave_edge_shink_color));
        edgePaint.setDither(true);
        edgePaint.setStrokeJoin(Paint.Join.ROUND);
        edgePaint.setStrokeCap(Paint.Cap.ROUND);
        edgePaint.setPathEffect(new CornerPathEffect(10));
        edgePaint.setStyle(Paint.Style.STROKE);
        // Handle stroke width, height and inset come from dimension resources, so they are in
        // pixels and do not follow zoom.
        edgePaint.setStrokeWidth(context.getResources().getDimension(R.dimen.wave_edge_shinker));
        edgeShrinkHeight = (int) context.getResources().getDimension(R.dimen.wave_edge_shinker_height);
        edgeShrinkOffset = (int) context.getResources().getDimension(R.dimen.wave_edge_shrink_offset);

        levelPaint = new Paint();
        levelPaint.setColor(context.getResources().getColor(R.color.level_color));
        levelPaint.setStrokeWidth(1);
        levelPaint.setAntiAlias(true);

        // Created here, so a new object starts with an empty automation list.
        automationPoints = new ArrayList<>();

        trackHeight = getTrackHeight();
        viewWidth = getViewWidth();

        // initialized keeps these preview objects from being rebuilt if initPaints runs again.
        if (!initialized) {
            initialized = true;
            pendingStart = new AutomationPoint(0, getTrackHeight(), 0, getTrackHeight());
            pendingEnd = new AutomationPoint(0, getTrackHeight(), 0, getTrackHeight());
            startPoint = new Point(0, getTrackHeight());
            endPoint = new Point(0, getTrackHeight());
        }
    }

    /**
     * Fixed divisor that turns view ticks into the values sent to native code; the JNI pushes
     * divide x, start, end and offset by it. Example: a tick of 300 is sent as 2.0.
     */
    private float getSampleScale() {
        return 150f;
    }

    /**
     * Returns the live list, not a copy; copyAutomation gives a copy.
     */
    public ArrayList<AutomationPoint> getAutomationPoints() {
        return automationPoints;
    }

    public void invalidateView() // call to reflect changes on scroll or move
    {
        waveFragment.invalidate();
    }

    /**
     * Finds whether the touch sits on a trim handle. Candidates come from the same rule as
     * movePiece, and the last one in list order is used, which is the one drawn on top. The grab
     * zone is (edgeShrinkOffset + 30) / zoomX ticks inside either edge, left edge tested first.
     * Example: edgeShrinkOffset 10, zoomX 2 and piece 100..400 make ticks 100..120 hit the left
     * edge and 380..400 the right. Returns null otherwise.
     */
    public PieceHit hitTestEdge(MotionEvent event) {
        int xTar = (int) ((event.getX() / zoomX) + scrollX);

        ArrayList<Piece> subPieces = new ArrayList<Piece>();
        int leftEdge = 0;
        int rightEdge = 0;
        for (SubTrack subTrack : tracks) {  //get x and y for nearest cut
            for (Piece piece : subTrack.pieces) {
                if (xTar >= piece.viewStart) {
                    leftEdge = piece.viewStart;
                }
                if (xTar <= piece.viewEnd) {
                    rightEdge = piece.viewEnd;
                }
                if (leftEdge == piece.viewStart && rightEdge == piece.viewEnd) {
                    subPieces.add(piece);
                }
            }

        }
        Piece recentPiece = null;
        int ind = 0;
        // Each pass takes a piece whose first position is at or past the best so far, so the loop
        // ends on the last distinct candidate.
        for (Piece piece : subPieces) {
            int newInd = subPieces.indexOf(piece);
            if (newInd >= ind) {
                ind = newInd;
                recentPiece = piece;
            }
        }
        if (recentPiece != null) {
            int pieceLeft = recentPiece.viewStart;
            int pieceRight = recentPiece.viewEnd;
            if (xTar >= pieceLeft && xTar <= pieceLeft + ((edgeShrinkOffset + 30) / zoomX)) {
                return new PieceHit(recentPiece, false);  //found piece and left edge
            } else if (xTar <= pieceRight && xTar >= pieceRight - ((edgeShrinkOffset + 30) / zoomX)) {
                return new PieceHit(recentPiece, true); //found piece and right edge
            }
        }
        return null;
    }

    /**
     * Skips the row when its zoomed span lies wholly below viewHeight or above 0. Backgrounds,
     * waveforms and borders are drawn in that order so the borders sit over the waves, then the
     * optional handles and automation go on top. Example: scrollY -100, trackIndex 2 and
     * trackHeight 200 give trackTop 300.
     */
    public void draw(Canvas canvas) {
        trackTop = (scrollY + (trackIndex * getTrackHeight()));
        if (((trackTop) * zoomY) > viewHeight || ((trackTop + getTrackHeight()) * zoomY) < 0) //if outside the screen nothing
            return;

        drawPieceBackgrounds(canvas);
        drawWaveforms(canvas);
        drawPieceBorders(canvas);

        if (showEdges) {  //show the draggable shrink lines at the start and end
            drawEdgeShrink(canvas);
        }
        if (showAutomation) {
            drawAutomation(canvas);
        }

    }

    /**
     * lowOpacity gives alpha 170 of 255 to the piece backgrounds; false restores full opacity.
     */
    public void setBackgroundAlpha(boolean lowOpacity) {
        backgroundPaint.setAlpha(lowOpacity ? 170 : 255);
    }

    /**
     * Takes a selection in screen pixels, puts its ends in order, and cuts it out of the first
     * piece that holds the whole range. The range, the piece's offset and its subtrack are kept as
     * the clipboard for pastePiece before splitPieceAt removes the range. The subtrack's pieces
     * are then pushed as updates (1). A negative left value, an empty range, or a range no single
     * piece covers does nothing.
     */
    public void cutSelection(int leftWindow, int rightWindow) { // Cut the selected range out of a piece
        if (leftWindow < 0 || leftWindow == rightWindow) {
            return;
        }
        int xTar;
        int xEnd;
        if (leftWindow < rightWindow) {
            // (w + scrollX * zoomX) / zoomX equals w / zoomX + scrollX. Example: zoomX 2, scrollX
            // 50 and window 100..300 give ticks 100..200.
            xTar = (int) ((leftWindow + (scrollX * zoomX)) / zoomX);
            xEnd = (int) ((rightWindow + (scrollX * zoomX)) / zoomX);
        } else {
            xEnd = (int) ((leftWindow + (scrollX * zoomX)) / zoomX);
            xTar = (int) ((rightWindow + (scrollX * zoomX)) / zoomX);
        }

        Piece piece = findPieceAt(xTar, xEnd);
        if (piece != null) {
            //copy piece to storage
            clipOffset = piece.offset;
            selStart = xTar;
            selEnd = xEnd;
            selTrackId = piece.trackId;
            //trigger to cut sub piece
            splitPieceAt((xTar - scrollX) * zoomX, (xEnd - scrollX) * zoomX, true);
            pushTrackPieces(1, piece.trackId);
            invalidateView();
        }
    }

    /**
     * xTar is the playhead in zoomed pixels from the track start, used only for PASTE; other
     * actions are ignored.
     */
    public void performAction(WaveEditorControls.EditorAction action, WaveCollectionFragment.RangeParam param, float xTar) {
        switch (action) {
            case CUT:
                cutSelection(param.start, param.end);
                break;
            case PASTE:
                pastePiece(xTar);
                break;
        }
    }

    /**
     * Routes one touch event by the current tool. MOVE, AUTOMATE and EDGE_SHRINK look at the event
     * action. SPLIT and ERASE act on every event passed in, so the caller decides which events to
     * forward. piece is only read for EDGE_SHRINK.
     */
    public void handleTouchAction(WaveEditorControls.EditorAction state, MotionEvent event, Object piece) {
        switch (state) {
            case MOVE:
                movePiece(event.getX(), event.getY(), event.getAction());
                break;
            case SPLIT:
                // Passing the same x twice gives a cut of zero width at the touch.
                splitPieceAt(event.getX(), event.getX(), true);
                break;
            case ERASE:
                erasePieceAt(event.getX());
                break;
            case AUTOMATE:
                dragAutomation(event.getX(), event.getY(), event.getAction());
                break;
            case EDGE_SHRINK:
                handleEdgeShrink(event, piece);
                break;
        }
    }

    /**
     * Builds a piece over the clipboard's trim range from the subtrack's own peaks and envelope,
     * and adds it to each subtrack whose id equals selTrackId. Its start lands at x / zoomX ticks,
     * with no scrollX added. Example: x 400, zoomX 2 and trims 20..200 give offset 180 and view
     * 200..380. The constructor adds the piece natively, and the subtrack is then pushed as
     * updates (1) carrying the new offset.
     */
    public void pastePiece(float x) {

        if (selStart == 0 || selEnd == 0) {
            return;
        }
        for (SubTrack track : tracks) {
            if (track.id == selTrackId) {
                Piece updatedPiece = new Piece(selStart - clipOffset, selEnd - clipOffset, selTrackId, track.peaks, track.envelope, clipOffset, true);
                updatedPiece.moveTo((int) ((x / zoomX) - updatedPiece.trimStart));
                track.pieces.add(updatedPiece);
            }
        }
        callback.notifyChanged(selTrackId, WaveEditorControls.ChangeType.PIECES);
        pushTrackPieces(1, selTrackId);
        invalidateView();
    }

    /**
     * Draws each stored segment as a line with dots at both ends. While a segment is grabbed, the
     * two preview halves are drawn with dots at all four ends. Otherwise the in-progress free
     * segment is drawn, with a dot at its moving end only.
     */
    private void drawAutomation(Canvas canvas) {
        for (AutomationPoint point : automationPoints) {
            canvas.drawLine((point.leftX - scrollX) * zoomX, (point.topY + trackTop) * zoomY,
                    (point.rightX - scrollX) * zoomX, (point.bottomY + trackTop) * zoomY, levelPaint);
            canvas.drawCircle((point.rightX - scrollX) * zoomX, (point.bottomY + trackTop) * zoomY, pointRadius, levelPaint);
            canvas.drawCircle((point.leftX - scrollX) * zoomX, (point.topY + trackTop) * zoomY, pointRadius, levelPaint);
        }
        if (pointGrabbed) {
            canvas.drawLine((pendingStart.leftX - scrollX) * zoomX, (pendingStart.topY + trackTop) * zoomY,
                    (pendingStart.rightX - scrollX) * zoomX, (pendingStart.bottomY + trackTop) * zoomY, levelPaint);

            canvas.drawLine((pendingEnd.leftX - scrollX) * zoomX, (pendingEnd.topY + trackTop) * zoomY,
                    (pendingEnd.rightX - scrollX) * zoomX, (pendingEnd.bottomY + trackTop) * zoomY, levelPaint);

            canvas.drawCircle((pendingStart.leftX - scrollX) * zoomX, (pendingStart.topY + trackTop) * zoomY, pointRadius, levelPaint);
            canvas.drawCircle((pendingStart.rightX - scrollX) * zoomX, (pendingStart.bottomY + trackTop) * zoomY, pointRadius, levelPaint);
            canvas.drawCircle((pendingEnd.leftX - scrollX) * zoomX, (pendingEnd.topY + trackTop) * zoomY, pointRadius, levelPaint);
            canvas.drawCircle((pendingEnd.rightX - scrollX) * zoomX, (pendingEnd.bottomY + trackTop) * zoomY, pointRadius, levelPaint);
        } else {
            canvas.drawLine((startPoint.x - scrollX) * zoomX, (startPoint.y + trackTop) * zoomY,
                    (endPoint.x - scrollX) * zoomX, (endPoint.y + trackTop) * zoomY, levelPaint);
            canvas.drawCircle((endPoint.x - scrollX) * zoomX, (endPoint.y + trackTop) * zoomY, pointRadius, levelPaint);
        }
    }

    /**
     * One full-height rectangle per piece, so gaps between pieces stay unfilled.
     */
    private void drawPieceBackgrounds(Canvas canvas) {
        for (SubTrack subTrack : tracks) {
            for (Piece piece : subTrack.pieces) {
                canvas.drawRect((piece.viewStart - scrollX) * zoomX, (trackTop) * zoomY,
                        (piece.viewEnd - scrollX) * zoomX, (trackTop + getTrackHeight()) * zoomY, backgroundPaint);
            }
        }
    }

    /**
     * Gives each edge two vertical strokes 10 pixels apart, set edgeShrinkOffset pixels inside the
     * piece and centred in the row; pieces under 70 pixels wide on screen are skipped. Example: a
     * row 200 pixels tall at 0 with edgeShrinkHeight 40 draws strokes from 80 to 120.
     */
    private void drawEdgeShrink(Canvas canvas) {  // draw two handle lines at each end of every piece

        int localTrackTop = (int) (trackTop * zoomY);
        int localTrackHeight = (int) ((trackTop + getTrackHeight()) * zoomY) - localTrackTop;

        int lineTop = (localTrackHeight - edgeShrinkHeight) / 2 + localTrackTop;
        int lineBottom = (localTrackHeight + edgeShrinkHeight) / 2 + localTrackTop;

        for (SubTrack subTrack : tracks) {
            for (Piece piece : subTrack.pieces) {
                int trackSizePixels = (int) ((piece.viewEnd - scrollX) * zoomX - ((piece.viewStart - scrollX) * zoomX));
                if (trackSizePixels < 70) {  //if tiny track or trimmed to be small
                    continue;
                }
                canvas.drawLine(((piece.viewStart - scrollX) * zoomX) + edgeShrinkOffset, lineTop,
                        ((piece.viewStart - scrollX) * zoomX) + edgeShrinkOffset, lineBottom, edgePaint);
                canvas.drawLine(((piece.viewStart - scrollX) * zoomX) + edgeShrinkOffset + 10f, lineTop,
                        ((piece.viewStart - scrollX) * zoomX) + edgeShrinkOffset + 10f, lineBottom, edgePaint);
                canvas.drawLine(((piece.viewEnd - scrollX) * zoomX) - edgeShrinkOffset, lineTop,
                        ((piece.viewEnd - scrollX) * zoomX) - edgeShrinkOffset, lineBottom, edgePaint);
                canvas.drawLine(((piece.viewEnd - scrollX) * zoomX) - (edgeShrinkOffset + 10), lineTop,
                        ((piece.viewEnd - scrollX) * zoomX) - (edgeShrinkOffset + 10), lineBottom, edgePaint);
            }
        }
    }

    /**
     * Draws two stroked outlines per piece. The black one has stroke borderOuter and is inset
     * vertically by borderInner. The white one has stroke borderInner and is inset by borderOuter
     * on all four sides, so it sits inside the black one.
     */
    private void drawPieceBorders(Canvas canvas) {
        for (SubTrack subTrack : tracks) {
            for (Piece piece : subTrack.pieces) {
                canvas.drawRect(((piece.viewStart - scrollX) * zoomX), (zoomY * trackTop) + borderInner,
                        ((piece.viewEnd - scrollX) * zoomX), (trackTop + getTrackHeight()) * zoomY - borderInner, borderBlackPaint);
                canvas.drawRect((piece.viewStart - scrollX) * zoomX + borderOuter, (zoomY * trackTop) + borderOuter,
                        (piece.viewEnd - scrollX) * zoomX - borderOuter, (trackTop + getTrackHeight()) * zoomY - borderOuter, borderWhitePaint);
            }
        }
    }

    /**
     * Fills each visible piece's waveform as closed paths, walking sample indices from the left
     * screen edge and placing index y at about (y + offset - scrollX) * zoomX pixels. Stereo rows
     * draw the left channel around the quarter line and the right channel around the three-quarter
     * line, each as an upper and a lower path. Mono rows use two paths around the middle. Only
     * indices within the piece's trims are drawn.
     */
    private void drawWaveforms(Canvas canvas) {
        float localZoomX = zoomX;

        for (SubTrack subTrack : tracks) {
            for (Piece piece : subTrack.pieces) {
                float localScrollX = scrollX;

                // With a positive width, these two tests reduce to: the piece starts right of the
                // visible span, or ends left of scrollX.
                if (piece.viewStart > localScrollX && piece.viewStart > getViewWidth() / zoomX + localScrollX) {
                    continue;   //piece starts after the visible area
                }

                if (piece.viewEnd < localScrollX && piece.viewEnd < getViewWidth() / zoomX + localScrollX) {
                    continue;   //piece ends before the visible area
                }

                Path[] wavePaths = new Path[4];
                // Starts at scrollX - offset and is raised before use, so the first index read is
                // one past it. Negative indices only advance step, which shifts a piece that
                // starts right of the screen's left edge to the right. Example: scrollX 50 and
                // offset 100 start the index at -50.
                int y = (int) (localScrollX - piece.offset); // sample index of the first visible column

                for (int i = 0; i < 4; i++) {
                    wavePaths[i] = new Path();
                }
                float endX = getViewWidth();
                int lastX = -1;
                float localX = 0f;
                float step = 0f;
                boolean started = false;

                while (localX < getViewWidth()) {
                    y++;
                    if (y >= piece.samples.length) { // past the last sample
                        endX = localX;
                        break;
                    }
                    // Pixel column from the step count, truncated. When zoomX is below 1, several
                    // steps share a column and only the first is drawn. Example: zoomX 0.5 gives
                    // columns 0, 0, 1, 1, so every other sample is skipped.
                    localX = (int) (step * localZoomX);
                    if (y < 0) {
                        step++;
                        continue; // piece partially left of the screen
                    }

                    if (localX > lastX) {  // at most one sample per pixel column
                        lastX = (int) localX;
                        if (y >= piece.trimStart && y <= piece.trimEnd) {

                            // The first drawn column starts each path on its centre line, so the
                            // fill runs from the centre out to the level.
                            if (!started) {
                                for (int i = 0; i < 4; i++) {
                                    float localY = subTrack.channels == SingleTrack.ChannelMode.STEREO
                                            ? (i != 0 && i != 1 ? getTrackHeight() * 3 : getTrackHeight()) / 4f
                                            : getTrackHeight() / 2;
                                    wavePaths[i].moveTo(localX, ((trackTop + localY) * zoomY));
                                }
                                started = true;
                            }

                            if (subTrack.channels == SingleTrack.ChannelMode.STEREO) {
                                for (int i = 0; i < 4; i++) {
                                    float localY;
                                    if (i == 0) {
                                        // Stereo amplitude is the level * 2 / 4 in integer
                                        // arithmetic, half the level, so each channel fits its
                                        // half of the row. Example: trackHeight 200 and level 100
                                        // make the left channel reach from 0 to 100.
                                        localY = getTrackHeight() / 4f - piece.leftLevels[y] * 2 / 4;
                                    } else if (i == 1) {
                                        localY = piece.leftLevels[y] * 2 / 4 + getTrackHeight() / 4f;
                                    } else if (i == 2) {
                                        localY = getTrackHeight() * 3 / 4f - piece.rightLevels[y] * 2 / 4;
                                    } else {
                                        localY = getTrackHeight() * 3 / 4f + piece.rightLevels[y] * 2 / 4;
                                    }
                                    wavePaths[i].lineTo(localX, ((trackTop + localY) * zoomY));
                                }
                            } else {
                                for (int i = 0; i < 2; i++) {
                                    int half = getTrackHeight() / 2;
                                    // Mono uses the full level around the middle. Example:
                                    // trackHeight 200 and level 100 span 0 to 200.
                                    float localY = i == 0 ? half - piece.leftLevels[y] : half + piece.leftLevels[y];
                                    wavePaths[i].lineTo(localX, ((trackTop + localY) * zoomY));
                                }
                            }
                        }
                        if (y >= piece.trimEnd) {  // right trimmed part is not drawn
                            break;
                        }
                        step++;
                        // endX records the last drawn column for the closing line.
                        endX = localX;
                    } else {
                        step++;
                    }
                }
                // Each path returns to its centre line at endX and closes, so filling it gives a
                // solid shape between the outline and the centre.
                for (int i = 0; i < 4; i++) { //make the bottom lines
                    float localY = subTrack.channels == SingleTrack.ChannelMode.STEREO
                            ? (i != 0 && i != 1 ? getTrackHeight() * 3 : getTrackHeight()) / 4f
                            : getTrackHeight() / 2;
                    wavePaths[i].lineTo(endX, ((trackTop + localY) * zoomY));
                    wavePaths[i].close();
                    canvas.drawPath(wavePaths[i], wavePaint);
                }
            }
        }
    }

    /**
     * Receives edit notices from this row. ownerId is the subtrack id for piece edits, this row's
     * trackId from insertPiece, and -1 or 0 for automation. isEditable gates the notices sent
     * before a change.
     */
    public interface EditCallback {
        void notifyChanged(int ownerId, WaveEditorControls.ChangeType change);

        void onPieceCut(int targetTrackId);

        /**
         * The widths are the whole numbers typed into showFadeDialog.
         */
        void onFadeApply(Piece subPiece, boolean fadeInState, boolean fadeOutState, int fadeInWidth, int fadeOutWidth);

        /**
         * semi spans -12..12 and cent spans -100..100, as mapped by showPitchDialog's seek bars.
         */
        void onPitchShift(Piece subPiece, int semi, int cent);

        void onTimeStretch(Piece subPiece, float stretchFactor);

        boolean isEditable();
    }

    /**
     * Result of hitTestEdge, passed back into handleTouchAction for EDGE_SHRINK; onRightEdge
     * chooses which trim adjustEdge moves.
     */
    public class PieceHit
    {

        Piece piece = null;
        Boolean onRightEdge = false;

        public PieceHit(Piece piece, boolean onRightEdge)
        {
            this.piece = piece;
            this.onRightEdge = onRightEdge;
        }
    }

    /**
     * A window onto a subtrack's level arrays. trimStart and trimEnd index the arrays, and offset
     * is added to both, so viewStart = trimStart + offset. Example: trims 20..200 with offset 100
     * are shown at ticks 120..300.
     */
    public class Piece implements Cloneable {
        public int trimStart = 0;
        public int viewStart = 0;
        public int trimEnd = 0;
        public int viewEnd = 0;
        public int offset = 0;
        /**
         * Offset when the drag started; movePiece sets it on ACTION_DOWN.
         */
        int dragOrigin = 0;
        public int pieceId = 0;
        /**
         * trackId is the subtrack holding the piece; ownerTrackId is this row's id.
         */
        public int trackId = 0;
        public int ownerTrackId = 0;
        /**
         * Same array as leftLevels; drawWaveforms and adjustEdge use its length as the index
         * limit.
         */
        public int[] samples;
        public int[] leftLevels;
        public int[] rightLevels;

        /**
         * start and end are trims; the view edges add offset to them. With addToDb, the piece is
         * announced natively as an add (0) with view values over getSampleScale. Example: trims
         * 0..300 with offset 150 send 1.0, 3.0 and 1.0.
         */
        public Piece(int start, int end, int id, int[] leftLevels, int[] rightLevels, int offset, boolean addToDb) {
            this.trimStart = start;
            this.viewStart = start + offset;
            this.trimEnd = end;
            this.viewEnd = end + offset;
            this.offset = offset;  //offset added to the trimmed edges
            this.trackId = id;
            this.samples = leftLevels;
            this.leftLevels = leftLevels;
            this.rightLevels = rightLevels;
            this.pieceId = pieceIdCounter.getAndIncrement();
            this.ownerTrackId = TrackWaveView.this.trackId;

            if (addToDb) {
                JNIHelper.pieceHandler(TrackWaveView.this.trackId, id, pieceId, 0, viewStart / getSampleScale(), viewEnd / getSampleScale(), offset / getSampleScale()); // 0: add
            }
        }

        /**
         * delta is added to the trim on the chosen side and clamped to 0..samples.length; the view
         * edge then follows with offset unchanged. Example: length 500, trimEnd 490, delta 20 gives
         * trimEnd 500 and viewEnd 500 + offset.
         */
        public void adjustEdge(int delta, boolean right) {
            if (right) {
                trimEnd += delta;
                if (trimEnd < 0) {
                    trimEnd = 0;
                }
                if (trimEnd > samples.length) {
                    trimEnd = samples.length;
                }
                viewEnd = trimEnd + offset;
            } else {
                trimStart += delta;
                if (trimStart < 0) {
                    trimStart = 0;
                }
                if (trimStart > samples.length) {
                    trimStart = samples.length;
                }
                viewStart = trimStart + offset;
            }
        }

        /**
         * Sets the offset absolutely and leaves the trims alone, so the piece slides without
         * changing what it shows. Example: trims 20..200 with offset 130 are shown at 150..330.
         */
        public void moveTo(int offset) {
            this.offset = offset;
            viewStart = trimStart + offset;
            viewEnd = trimEnd + offset;
        }

        /**
         * Shallow copy: the clone shares the level arrays and keeps the same pieceId.
         */
        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    /**
     * One automation segment from (leftX, topY) to (rightX, bottomY), in ticks and row-local
     * unzoomed y. Its pointId, drawn from pointIdCounter, names it in native calls.
     */
    public class AutomationPoint implements Cloneable {
        int leftX;
        int topY;
        int rightX;
        int bottomY;
        int pointId;

        public AutomationPoint(int leftX, int topY, int rightX, int bottomY) {

            this.leftX = leftX;
            this.topY = topY;
            this.rightX = rightX;
            this.bottomY = bottomY;
            pointId = pointIdCounter.getAndIncrement();
        }

        /**
         * Order is leftX, topY, rightX, bottomY.
         */
        public int[] toArray() {
            return new int[]{leftX, topY, rightX, bottomY};
        }

        /**
         * Moves both ends and keeps pointId, so a preview object can be reused while dragging.
         */
        public void setPoints(int x1, int y1, int x2, int y2) {
            this.leftX = x1;
            this.topY = y1;
            this.rightX = x2;
            this.bottomY = y2;
        }

        /**
         * Shallow copy keeping pointId, so restored copies are re-added natively under their old
         * ids.
         */
        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    /**
     * Replaces a subtrack's pieces. All old pieces are deleted (2) before and the new ones added
     * (0) after, so they are built with addToDb false to avoid a second add. Every new piece
     * reuses the first old piece's level arrays, or the subtrack's own when it had none. Each new
     * piece gets a fresh id.
     */
    public void setTrackPieces(ArrayList<PieceData> pieces, int subTrackId) {

        // Deletes run before the list is cleared, because pushTrackPieces reads the current
        // pieces.
        pushTrackPieces(2, subTrackId);

        for (SubTrack subTrack : tracks) {
            if (subTrack.id == subTrackId) { // find this track being modified
                int[] lefts = subTrack.peaks;
                int[] rights = subTrack.envelope;
                boolean set = false;
                for (Piece piece : subTrack.pieces) { // first get some samples to use as template for creating pieces;

                    if (!set) {
                        lefts = piece.leftLevels;
                        rights = piece.rightLevels;
                        set = true;
                    }
                }
                subTrack.pieces.clear();

                for (PieceData data : pieces) { // create the list
                    Piece newPiece = new Piece(data.left, data.right, subTrack.id, lefts, rights, data.offset, false);
                    subTrack.pieces.add(newPiece);
                }
                break;
            }
        }
        pushTrackPieces(0, subTrackId);
    }

    /**
     * Replaces all segments from stored level data. The old segments are deleted natively (2), the
     * new ones are built with fresh ids and added (0), and the free segment collapses onto the
     * rightmost end so drawing continues there. A null list changes nothing. An empty list leaves
     * the free segment at x 0 and y trackHeight * zoomY.
     */
    public void setAutomationPoints(ArrayList<LevelData> levels) {
        if (levels == null) {
            return;
        }
        pushAutomation(2);
        automationPoints.clear();
        int tempX = 0;
        int tempY = (int) (getTrackHeight() * zoomY);

        for (LevelData levelData : levels) {
            automationPoints.add(new AutomationPoint(levelData.startX, levelData.startY, levelData.endX, levelData.endY));
            // >= lets a later segment with the same end x win.
            if (levelData.endX >= tempX) {
                tempX = levelData.endX;
                tempY = levelData.endY;
            }
        }
        JNIHelper.resetPieces(trackId, 0, 1);
        pushAutomation(0);
        startPoint.set(tempX, tempY);
        endPoint.set(tempX, tempY);
        lastPointX = tempX;
    }

    /**
     * Removes every subtrack from the list, last first. No native call is made.
     */
    public void clearTracks() {
        if (tracks.size() > 0) {
            for (int i = tracks.size() - 1; i >= 0; i--) {
                if (tracks.size() > 0) {
                    tracks.remove(i);
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Drops the first subtrack with this id from this row's list only; an unknown id does nothing
     * and no native call is made.
     */
    public void removeTrack(int id) {
        SubTrack choiceTrack = null;
        for (SubTrack track : tracks) {
            if (track.id == id) {
                choiceTrack = track;
                break;
            }
        }
        if (choiceTrack != null) {
            tracks.remove(choiceTrack);
        }
    }

    /**
     * Works like setAutomationPoints but from AutomationPoint objects. The current points are
     * deleted natively, clones of the given points form a new list, and the clones are re-added
     * under their original ids. The caller's list and points stay separate from the stored ones.
     */
    public void restoreAutomation(ArrayList<AutomationPoint> points) {
        pushAutomation(2);
        int tempX = 0;
        int tempY = (int) (getTrackHeight() * zoomY);
        ArrayList<AutomationPoint> loadedPoints = new ArrayList<>(points.size());
        for (AutomationPoint point : points) {
            try {
                loadedPoints.add((AutomationPoint) point.clone());
                if (point.rightX >= tempX) {
                    tempX = point.rightX;
                    tempY = point.bottomY;
                }
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        automationPoints = loadedPoints;
        startPoint.set(tempX, tempY);
        endPoint.set(tempX, tempY);
        lastPointX = tempX;
        JNIHelper.resetPieces(trackId, 0, 1);
        pushAutomation(0);
    }

    /**
     * Converts pixels to ticks at the current zoom, so set the zoom first. Example: 300 pixels at
     * zoomX 1.5 give 200 ticks.
     */
    public void setScrollFromPixels(float px) {
        scrollX = px / zoomX;
    }

    /**
     * scrollX stays in ticks, so changing the zoom keeps the same tick at the left edge.
     */
    public void setZoom(float x, float y) {
        this.zoomX = x;
        this.zoomY = y;
    }

    /**
     * Object.clone copies every field by reference. Automation is then deep-copied with
     * copyAutomation and the tracks list is copied, but the SubTrack objects, their pieces, the
     * paints, the counters and the callback stay shared with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        TrackWaveView copiedObj = (TrackWaveView) super.clone();
        copiedObj.automationPoints = copyAutomation();
        copiedObj.tracks = (ArrayList<SubTrack>) tracks.clone();
        return copiedObj;
    }

    /**
     * Sets the row position used by draw: trackTop = scrolledY + trackIndex * trackHeight.
     * Example: index 2, height 200 and scrolledY -100 give 300.
     */
    public void setTrackLayout(int trackIndex, float scrolledY) {
        this.trackIndex = trackIndex;
        scrollY = scrolledY;
    }

    public void setScrollX(float scrollX) {
        this.scrollX = scrollX;
    }

    public void setScrollY(float scrollY) {
        this.scrollY = scrollY;
    }

    /**
     * Shows a menu at the touch. Five row actions are always listed. The three piece actions are
     * appended only when findNearestPiece finds a piece at the touch x, so positions 5 to 7 are
     * only offered with a non-null piece. Each choice closes the popup after it runs.
     */
    public void showPopupMenu(final MotionEvent event) {

        String options[] = {"Copy Clip", "Paste Clip", "Move Track Up", "Move Track Down", "Remove Track"};
        final Piece piece = findNearestPiece(event.getX(), event.getX());

        if (piece != null) {
            options = new String[]{"Copy Clip", "Paste Clip", "Move Track Up", "Move Track Down", "Remove Track",
                    "Fade In/Out", "Pitch Shift", "Time Stretch"};
        }
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_menu, null, true);
        ListView listView = popupView.findViewById(R.id.popup_menu_listView);

        listView.setAdapter(new ArrayAdapter<>(context, R.layout.popup_menu_single_item, options));
        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable together with outside-touchable lets a tap outside close the
        // popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(waveFragment, Gravity.NO_GRAVITY, (int) event.getX(), (int) event.getY());


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0: // Copy Clip
                        // Copy uses the touch that opened the menu, not the spot where the item
                        // was tapped.
                        copyPieceAt(event.getX());
                        break;
                    case 1: // Paste Clip
                        waveFragment.pasteCopiedPiece(trackId);
                        break;
                    case 2: // Move Track Up
                        waveFragment.moveTrack(trackId, true);
                        break;
                    case 3: // Move Track Down
                        waveFragment.moveTrack(trackId, false);
                        break;
                    case 4: // Remove Track
                        waveFragment.removeTrack(trackId);
                        break;
                    case 5: // Fade In/Out
                        showFadeDialog(piece);
                        break;
                    case 6: // Pitch Shift
                        showPitchDialog(piece);
                        break;
                    case 7: // Time Stretch
                        showStretchDialog(piece);
                        break;
                    default:
                        break;
                }
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Only AUTOMATE has an effect; other actions are ignored.
     */
    public void setAutomateEnabled(WaveEditorControls.EditorAction action, boolean set) {
        switch (action) {
            case AUTOMATE:
                showAutomation = set;
                break;
        }
    }

    /**
     * Appends the subtrack, scales its samples, splits them into peaks and envelope, and gives it
     * one piece over all of them, added natively. Without samples, the subtrack stays in the list
     * with no piece and no redraw.
     */
    public void addTrack(SubTrack track, boolean onTop) {
        tracks.add(track);
        int[] levels = scaleSamples(track.samples);
        if (levels == null) {
            return;
        }
        // Levels are read in pairs: even indices become peaks and odd indices envelope. Example:
        // six levels give three of each; an odd last value is dropped.
        track.peaks = new int[levels.length / 2];
        track.envelope = new int[levels.length / 2];
        int index = 0;
        for (int i = 0; i < levels.length / 2; i++) {
            track.peaks[i] = levels[index];
            track.envelope[i] = levels[index + 1];
            index += 2;
        }
        track.pieces.add(new Piece(0, track.peaks.length, track.id, track.peaks, track.envelope, track.offset, true));
        invalidateView();
    }

    /**
     * Adds a subtrack with a zero-width placeholder piece over a one-element array, kept as its
     * recordingPiece. It is not announced natively and no redraw is requested.
     */
    public void addEmptyTrack(SubTrack subTrack) {
        tracks.add(subTrack);
        int[] temp = new int[]{0};
        subTrack.recordingPiece = new Piece(0, 0, subTrack.id, temp, temp, subTrack.offset, false);
        subTrack.pieces.add(subTrack.recordingPiece);
    }

    /**
     * Sends the given action for each piece of the named subtrack, with view values over
     * getSampleScale; callers pass 0 to add, 1 to update and 2 to delete.
     */
    public void pushTrackPieces(int action, int subTrackId) {
        for (SubTrack track : tracks) {
            if (track.id == subTrackId) {
                for (Piece piece : track.pieces) {
                    JNIHelper.pieceHandler(trackId, subTrackId, piece.pieceId, action, piece.viewStart / getSampleScale(), piece.viewEnd / getSampleScale(), piece.offset / getSampleScale());
                }
            }
        }
    }

    /**
     * Maps each sample linearly so that 255 reaches half of trackHeight, where trackHeight / 2 is
     * integer division. Example: trackHeight 200 and sample 128 give 50. Null gives null, and
     * values outside 0..255 scale along the same line.
     */
    public int[] scaleSamples(int[] samples) {
        if (samples == null) {
            return null;
        }
        int[] ans = new int[samples.length];
        //scale values of 0 to 255 to half the track height

        for (int i = 0; i < samples.length; i++) {
            ans[i] = (int) ((trackHeight / 2 / 255f) * samples[i]);
        }
        return ans;
    }

    /**
     * x becomes the offset and the trims are copied, so the view is trim + x. The notice carries
     * this view's trackId, not subTrackId.
     */
    public void insertPiece(int subTrackId, Piece piece, float x) {
        for (SubTrack track : tracks) {
            if (track.id == subTrackId) {
                // (int) x drops any fraction, and only the first subtrack with the id gets the
                // piece.
                Piece newPiece = new Piece(piece.trimStart, piece.trimEnd, subTrackId, piece.leftLevels, piece.rightLevels, (int) x, true);
                track.pieces.add(newPiece);
                break;
            }
        }
        if (callback != null) {
            callback.notifyChanged(trackId, WaveEditorControls.ChangeType.PIECES);
        }
    }

    /**
     * New list of clones with the same pointIds; changes to it do not reach automationPoints.
     */
    public ArrayList<AutomationPoint> copyAutomation() {
        ArrayList<AutomationPoint> loadedPoints = new ArrayList<>(automationPoints.size());
        for (AutomationPoint point : automationPoints) {
            try {
                loadedPoints.add((AutomationPoint) point.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return loadedPoints;
    }

    /**
     * First piece, in subtrack and then list order, that holds the whole range xTar..xEnd in view
     * ticks; null if none.
     */
    private Piece findPieceAt(int xTar, int xEnd) {
        for (SubTrack track : tracks) {
            for (Piece piece : track.pieces) {
                if (xTar >= piece.viewStart && xEnd <= piece.viewEnd) {
                    return piece;
                }
            }
        }
        return null;
    }

    /**
     * On apply, an empty field counts as 0 seconds.
     */
    private void showFadeDialog(Piece piece) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.fadeinout_dialog, null, false);
        dialogBuilder.setView(dialogView);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        final CheckBox fadeInCheck = dialogView.findViewById(R.id.fadein_checkbox);
        final CheckBox fadeOutCheck = dialogView.findViewById(R.id.fadeout_checkbox);
        final EditText fadeInInput = dialogView.findViewById(R.id.fadein_input);
        final EditText fadeOutInput = dialogView.findViewById(R.id.fadeout_input);
        Button cancelButton = dialogView.findViewById(R.id.fade_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button applyButton = dialogView.findViewById(R.id.track_controller_menu_done);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    String fadeIn = fadeInInput.getText().toString(), fadeOut = fadeOutInput.getText().toString();
                    // Text that is not a whole number makes Integer.parseInt throw before the
                    // callback runs.
                    callback.onFadeApply(piece, fadeInCheck.isChecked(), fadeOutCheck.isChecked(),
                            fadeIn.isEmpty() ? 0 : Integer.parseInt(fadeIn), fadeOut.isEmpty() ? 0 : Integer.parseInt(fadeOut));
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Offers semitone and cent seek bars and sends their last shown values through onPitchShift; a
     * bar that was never moved sends 0.
     */
    private void showPitchDialog(Piece piece) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.pichshift_dialog, null, false);
        dialogBuilder.setView(dialogView);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        final TextView semiTextView = dialogView.findViewById(R.id.semitone_indicator);
        final TextView centTextView = dialogView.findViewById(R.id.cent_indicator);
        final SeekBar semiSeek = dialogView.findViewById(R.id.pitch_semi_seek);
        final SeekBar centSeek = dialogView.findViewById(R.id.pitch_cent_seek);
        final int[] cents = {0};
        final int[] semis = {0};
        semiSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 maps to -12 and getMax maps to 12. Example: max 24 and progress 6
                // give 12 + 24 * -18 / 24 = -6.
                int temp = 12 + ((24 * (progress - semiSeek.getMax())) / semiSeek.getMax());
                semis[0] = temp;
                semiTextView.setText("" + temp);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        centSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The shown value spans -100..100, and the cents sent are the cents shown.
                int temp = 100 + ((200 * (progress - centSeek.getMax())) / centSeek.getMax());
                centTextView.setText("" + temp);
                cents[0] = temp;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        Button cancelButton = dialogView.findViewById(R.id.pitch_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button applyButton = dialogView.findViewById(R.id.pitch_apply);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onPitchShift(piece, semis[0], cents[0]);
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends the typed rate through onTimeStretch; empty or non-numeric text makes Float.parseFloat
     * throw before the callback runs.
     */
    private void showStretchDialog(Piece piece) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.timestretch_dialog, null, false);
        dialogBuilder.setView(dialogView);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        final EditText rateInput = dialogView.findViewById(R.id.stretch_rate);
        Button cancelButton = dialogView.findViewById(R.id.stretch_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button applyButton = dialogView.findViewById(R.id.stretch_apply);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onTimeStretch(piece, Float.parseFloat(rateInput.getText().toString()));
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends an update (1), with view values over getSampleScale, for every piece in every
     * subtrack.
     */
    private void pushPieceStates() {
        for (SubTrack track : tracks) {
            for (Piece piece : track.pieces) {
                JNIHelper.pieceHandler(trackId, track.id, piece.pieceId, 1, piece.viewStart / getSampleScale(), piece.viewEnd / getSampleScale(), piece.offset / getSampleScale());
            }
        }
    }

    /**
     * Uses the same conversion as dragAutomation; action is the JNI action code.
     */
    private void pushAutomation(int action) {
        for (AutomationPoint point : automationPoints) {
            JNIHelper.levelPointHandler(trackId, point.pointId, action, new float[]{point.leftX / getSampleScale(), getTrackHeight() - point.topY, point.rightX / getSampleScale(), getTrackHeight() - point.bottomY, (getTrackHeight())});
        }
    }

    /**
     * Largest view end over all pieces of all subtracks, or 0 when there are none.
     */
    public int getMaxPieceEnd() {
        int end = 0;
        for (SubTrack track : tracks) {
            for (Piece piece : track.pieces) {
                if (piece.viewEnd > end) {
                    end = piece.viewEnd;
                }
            }
        }
        return end;
    }

    /**
     * Uses the same nearest-edge rule as copyPieceAt, with the start measured from xTouch and the
     * end from xTouchEnd, both in screen pixels. Returns null when no piece matches both edges.
     */
    public Piece findNearestPiece(float xTouch, float xTouchEnd) {

        int xTar = (int) ((xTouch / zoomX) + scrollX);
        int xEnd = (int) ((xTouchEnd / zoomX) + scrollX);
        int best = 1234567; //for finding the left edge distance for each piece
        int bestRight = 1234567; //for finding the right edge distance for each piece
        Piece subPiece = null;
        int leftEdge = 0;
        int rightEdge = 0;
        for (SubTrack subTrack : tracks) {  //get x and y for nearest cut
            for (Piece piece : subTrack.pieces) {
                if (xTar >= piece.viewStart && Math.abs(xTar - piece.viewStart) < best) {
                    best = Math.abs(xTar - piece.viewStart);
                    leftEdge = piece.viewStart;
                }
                if (xEnd <= piece.viewEnd && Math.abs(xEnd - piece.viewEnd) < bestRight) {
                    bestRight = Math.abs(xEnd - piece.viewEnd);
                    rightEdge = piece.viewEnd;
                }
                if (leftEdge == piece.viewStart && rightEdge == piece.viewEnd) {
                    subPiece = piece;
                }
            }
        }
        return subPiece;
    }
}
