/*
 * Wires the wave editor toolbar in an activity to one EditorListener. Five mode switches behave as
 * a radio group when the user turns one on, and every switch change reports the whole switch list.
 * Cut, paste and zoom buttons forward plain actions, while undo and redo pull snapshots from
 * UndoHistory, whose EditorState objects hold their own copies of the track list. Views are bound
 * in the constructor, so the activity's layout must already be set, and setListener must be called
 * before any button is used.
 */
package com.velnorel.audioelementsdemo.UI;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.velnorel.audioelementsdemo.Controls.SwitchButton;
import com.velnorel.audioelementsdemo.R;
import com.velnorel.audioelementsdemo.SingleTrack;

import java.util.ArrayList;

public class WaveEditorControls {

    Activity activity;

    private Button cutButton, pasteButton,
            undoButton, redoButton, zoomInButton, zoomOutButton;


    private SwitchButton rangeButton, moveButton, splitButton, eraseButton,
            automateButton;

    /**
     * Filled in bindViews as range, move, split, erase, automate; this same list instance is
     * passed to onButtonsChanged.
     */
    public ArrayList<SwitchButton> switchButtons;


    /**
     * Stays null until setListener is called.
     */
    EditorListener listener;

    /**
     * findViewById returns null if the layout was not yet set, and the first setOnSwitchButton
     * call would then throw.
     */
    public WaveEditorControls(Activity activity) {
        this.activity = activity;
        bindViews();
    }


    public void resetSwitches() {
        // Turns every switch off in list order.
        for (SwitchButton button: switchButtons)
            button.setState(false);
    }

    /**
     * Others are cleared only when the switch just turned on, so turning one off leaves the rest
     * unchanged.
     */
    private void deselectOthers(SwitchButton skip) {
        for(SwitchButton button : switchButtons)
            if(skip != button && skip.getButtonState())
                button.setState(false);
    }
    /**
     * Undo and redo are always enabled or disabled together, regardless of what either history
     * stack holds.
     */
    public void setUndoRedoEnabled(boolean state) {
        undoButton.setEnabled(state);
        redoButton.setEnabled(state);
    }

    private void bindViews() {
        // The history must exist before the undo and redo handlers below can run.
        history = new UndoHistory();

        switchButtons = new ArrayList<>();

        rangeButton =
                activity.findViewById(R.id.editor_range);
        rangeButton.setOnSwitchButton(new SwitchButton
                .OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(boolean state,
                                        boolean user) {
                // Only user-driven changes deselect the other switches. Every change, including
                // programmatic ones, is reported with the whole list.
                if(user) deselectOthers(rangeButton);
                listener.onButtonsChanged(switchButtons);
            }
        });
        // The order in which switches are added is the index order that
        // WaveCollectionFragment.setEditorFlags relies on.
        switchButtons.add(rangeButton);


        moveButton =
                activity.findViewById(R.id.editor_move);
        moveButton.setOnSwitchButton(new SwitchButton
                .OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(boolean state, boolean user) {
                if(user) deselectOthers(moveButton);
                listener.onButtonsChanged(switchButtons);
            }
        });
        switchButtons.add(moveButton);


        splitButton =
                activity.findViewById(R.id.editor_split);
        splitButton.setOnSwitchButton(new SwitchButton
                .OnSwitchChangeListener() {

            @Override
            public void onSwitchChanged(boolean state, boolean user) {
                if(user) deselectOthers(splitButton);
                listener.onButtonsChanged(switchButtons);
            }
        });
        switchButtons.add(splitButton);


        eraseButton =
                activity.findViewById(R.id.editor_erase);
        eraseButton.setOnSwitchButton(new SwitchButton
                .OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(boolean state, boolean user) {
                if(user) deselectOthers(eraseButton);
                listener.onButtonsChanged(switchButtons);
            }
        });
        switchButtons.add(eraseButton);


        automateButton =
                activity.findViewById(R.id.editor_automate);
        automateButton.setOnSwitchButton(new SwitchButton
                .OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(boolean state, boolean user) {
                if(user) deselectOthers(automateButton);
                listener.onButtonsChanged(switchButtons);
            }
        });
        switchButtons.add(automateButton);




        // Cut and paste always pass 0 as the action parameter.
        cutButton = activity.findViewById(R.id.editor_cut);
        cutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener must be set before any button is pressed, because every handler
                // calls it without a null check.
                listener.onAction(EditorAction.CUT, 0);
            }
        });

        pasteButton = activity.findViewById(R.id.editor_paste);
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAction(EditorAction.PASTE, 0);
            }
        });

        undoButton = activity.findViewById(R.id.editor_undo);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null result means there is no earlier state to restore, and the listener is
                // not called.
                EditorState editState = history.undo();
                if(editState != null)
                    listener.onUndoState(editState);
            }
        });

        redoButton = activity.findViewById(R.id.editor_redo);
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty redo stack gives null, and the listener is skipped.
                EditorState editState = history.redo();
                if(editState != null)
                    listener.onUndoState(editState);

            }
        });

        zoomInButton = activity.findViewById(R.id.editor_zoom_in);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // true means zoom in, and false on the zoom-out button means zoom out.
                listener.onZoomChanged(true);

            }
        });

        zoomOutButton = activity.findViewById(R.id.editor_zoom_out);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onZoomChanged(false);

            }
        });
    }


    /**
     * Of these, this class itself sends only CUT and PASTE through onAction.
     */
    public enum EditorAction {
        MOVE,
        SPLIT,
        CUT,
        PASTE,
        ERASE,
        RANGE,
        UNDO,
        REDO,
        AUTOMATE,
        EDGE_SHRINK
    }

    /**
     * Created at the start of bindViews, so it is non-null once the constructor returns; callers
     * push states into it.
     */
    public UndoHistory history;
    /**
     * EditorState is an inner class and needs an enclosing instance, so callers build states
     * through this method.
     */
    public EditorState createState(int trackId, int subTrackId, ChangeType changeType,
                                   ArrayList<SingleTrack> modelTracks, int targetId) {
        return new EditorState(trackId, subTrackId, changeType, modelTracks, targetId);
    }

    public void setListener(EditorListener listener) {
        this.listener = listener;
    }

    public interface EditorListener {
        void onAction(EditorAction action, int param);
        void onUndoState(EditorState state);
        void onZoomChanged(boolean zoomedIn);
        void onButtonsChanged(ArrayList<SwitchButton> switchButtonList);
    }

    public enum ChangeType {PIECES, AUTOMATION, SUBTRACK_ADDED, SUBTRACK_REMOVED,
        SUBTRACK_REPLACED,  CLIP_TRACK_MOVE}

    /**
     * Tracks are cloned on creation and again on clone, so a state handed out by the history can
     * be changed without touching the stored one.
     */
    public class EditorState implements Cloneable {
        public int trackId;
        public int targetId;
        public ArrayList<SingleTrack> tracks;
        public ChangeType changeType;
        /**
         * Each track is cloned, so later edits to the model do not change this snapshot. A track
         * whose clone throws is only logged and left out, which makes the list shorter.
         */
        public EditorState(int trackId, int subTrackId,
                           ChangeType changeType,
                           ArrayList<SingleTrack> modelTracks, int targetId) {
            this.trackId = trackId;
            this.changeType = changeType;
            this.targetId   = targetId;

            tracks = new ArrayList<>(modelTracks.size());
            for(SingleTrack track : modelTracks) {
                try {
                    tracks.add((SingleTrack)track.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }
        @Override
        public Object clone() throws CloneNotSupportedException {
            // super.clone copies the ids and change type, and the track list is then replaced with
            // new clones so the copy shares no tracks with this state.
            EditorState clone = (EditorState)super.clone();
            ArrayList<SingleTrack> copyTracks = new ArrayList<>(clone.tracks.size());
            for(SingleTrack track : clone.tracks) {
                try {
                    copyTracks.add((SingleTrack)track.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
            clone.tracks = copyTracks;
            return clone;
        }
    }
    /**
     * The top of undoStack is the current state. For example, with undo [A, B, C], undo moves C to
     * redo and returns a copy of B, and then redo moves C back and returns a copy of C.
     */
    public class UndoHistory {
        ArrayList<EditorState> undoStack;
        ArrayList<EditorState> redoStack;

        public UndoHistory() {
            undoStack = new ArrayList<>();
            redoStack = new ArrayList<>();
        }

        /**
         * A new edit discards everything that could have been redone.
         */
        public void push(EditorState state) {
            // The state object itself is stored, not a copy, so a caller that changes it after
            // pushing changes the stored history too.
            undoStack.add(state);
            redoStack.clear();
        }

        public EditorState redo() {
            int rSize = redoStack.size();
            if (rSize > 0) {
                // Moves the newest redo entry back onto the undo stack, making it current again;
                // remove finds this same instance because EditorState keeps Object's identity
                // equals.
                EditorState curState = redoStack.get(rSize - 1);
                undoStack.add(curState);
                redoStack.remove(curState);
                try {
                    // A copy is returned so the listener can change it without altering the stored
                    // state.
                    return (EditorState) curState.clone();
                } catch (CloneNotSupportedException e) {
                    return null;
                }
            }
            return null;
        }

        public void clear() {
            undoStack.clear();
            redoStack.clear();
        }

        public EditorState undo() {
            int uSize = undoStack.size();
            // With an empty undo stack nothing moves and null is returned.
            if (uSize > 0) {
                EditorState curState = undoStack.get(uSize - 1);
                // The top state is moved even when nothing older remains. In that case undo
                // returns null, and a later redo can bring that state back.
                redoStack.add(curState);
                undoStack.remove(curState);
            } else {
                return null;
            }
            uSize   = undoStack.size();
            if (uSize >  0) {
                // The new top of the undo stack is the state to restore, returned as a copy.
                EditorState curState = undoStack.get(uSize - 1);
                try {
                    return (EditorState) curState.clone();
                } catch (CloneNotSupportedException e) {
                    return null;
                }
            }
            return null;
        }
    }
}
