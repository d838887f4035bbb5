/*
 * Runs a multitrack audio editing screen. It wires views from the host activity (timeline, grid,
 * marker view, wave fragment and the mixer strip list) to a list of SingleTrack objects, and
 * forwards volume, pan, seek, record, delete and export requests to native methods. The play
 * position is kept as zoom-scaled pixels, zoom-1 units and an on-screen x. A 40 ms Timer advances
 * all three, and seeks, touch ends and scrolling bring them back in line. Tracks are created on
 * the UI thread, registered with the adapter, PathResolver and native engine, then wired by
 * setupTrackCallbacks. Worker threads decode files and report progress and results back here.
 */
package com.velnorel.libaudioelements;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnorel.audioelementsdemo.R;
import com.velnorel.libaudioelements.Controls.ImageSwitchButton;
import com.velnorel.libaudioelements.Controls.SwitchButton;
import com.velnorel.libaudioelements.UI.EditAction;
import com.velnorel.libaudioelements.UI.GridView;
import com.velnorel.libaudioelements.UI.MarkerView;
import com.velnorel.libaudioelements.UI.TimeLine;
import com.velnorel.libaudioelements.UI.TimePointer;
import com.velnorel.libaudioelements.UI.TimePointerHead;
import com.velnorel.libaudioelements.UI.WaveCollectionFragment;
import com.velnorel.libaudioelements.UI.WaveEditListener;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FilenameUtils;
import widgets.FileChooser;
import widgets.NameDialog;
import widgets.NewTrackDialog;
import widgets.PlaybackControls;
import widgets.ProjectItem;

/**
 * Receives touch, zoom, scroll and segment-move events from WaveCollectionFragment and transport
 * requests from MediaController, and turns each into changes on the matching SingleTrack found by
 * trackId.
 */
public class Tracks extends Activity implements WaveCollectionFragment.WaveCollectionListener, MediaController.PlaybackCallback {
    /**
     * Base horizontal scale at zoom 1. getPixelsPerSecond multiplies it by zoom, so zoom 2 gives
     * 300 pixels per second of audio.
     */
    public static float pixelsPerSecond = 150f;
    private int[] channelConfig;
    public int selectedIndex;
    public Context context;
    /**
     * List order is the vertical order on screen. After every swap or removal, setIndex is called
     * again so each track's index matches its list position.
     */
    public ArrayList<SingleTrack> tracks = new ArrayList<>();
    double pendingDuration = 0;
    private boolean editingMode = false;
    //file list items views
    ArrayList<TrackAdapter.TrackItem> trackItems = new ArrayList<>();
    ArrayList<Integer> trackIds;
    /**
     * Set to trackIdBase in the constructor and only ever incremented, so a deleted track's id is
     * never handed out again, even after resetTracks.
     */
    AtomicInteger nextTrackId = new AtomicInteger();
    /**
     * Seeded in the constructor with the number of clips in the recorded directory plus one. With
     * four clips there, the first new recording name ends in "-5".
     */
    AtomicInteger recordingCounter = new AtomicInteger();
    private int lastLoopMark = 0;
    private TrackListener listener;
    /**
     * A new progress dialog is built for each file load; progressUpdater and finishLoading write
     * to whichever dialog is current.
     */
    ProgressListener loadingDialog = null;
    /**
     * Replaced on each export and updated by setProgressStep and updateProgressExport from worker
     * threads, each of which checks it for null.
     */
    ProgressListener exportDialog = null;
    //callbacks
    TrackItemListener trackItemListener = new TrackItemListener() {

        // the live input channel uses the id 9867567
        @Override
        public void onVolumeChanged(int key, float volume) {
            // Volume changes on the live channel send unity left and right gains with the last
            // flag false, while pan changes send unity volume with the flag true.
            if (key == 9867567) {
                liveVolControl(volume, 1, 1, false);
            } else selectedTrackVol(key, volume);
        }

        // listen track panner value change
        @Override
        public void onPanChanged(int key, float left, float right) {
            // Pan on the live channel goes through the same native call as its volume. A regular
            // track gets its two sides as two separate native calls.
            if (key == 9867567) {
                liveVolControl(1, left, right, true);
            } else {
                onRightVolChanged(key, right);
                onLeftVolChanged(key, left);
            }
        }
    };
    /**
     * Host activity. The constructor looks up every view through it, so its layout must already be
     * inflated when Tracks is built.
     */
    Activity activity;
    /**
     * Cached result of the last updateMaxPosition call, the largest max position over all wave
     * views.
     */
    int maxPosition = 0;
    AtomicInteger trackNameCounter = new AtomicInteger();
    /**
     * Set when a track finishes loading or asks for it through markStopPending, and cleared just
     * before an edit is pushed onto the undo history. Tracks read it through isStopPending.
     */
    private boolean stopPending = false;

    /**
     * Id of the track picked for selection or deletion; -1 means none. deleteSelectedTrack treats
     * any value of 0 or less as "use the last track".
     */
    private int selectedTrackId = -1;
    /**
     * Each PLAY creates a new Timer. PAUSE, STOP and loadAudioFile cancel the current one.
     */
    private Timer playbackTimer;

    /**
     * Horizontal zoom factor. It scales pixelsPerSecond and converts between playPosition and
     * zoom-1 units.
     */
    float zoom = 1f;
    float yZoom = 1f;
    float scrollOffset = 0f;
    public MediaController mediaController;
    /**
     * wasPlaying decides whether timeDisplayRunnable posts itself again, so clearing it stops the
     * clock label on its next run.
     */
    private Boolean wasPlaying = false, isPlaying = false;
    boolean pausedByTouch = false;
    boolean wavePanning = false;
    /**
     * When true, the next updateTrackSelection call only clears the flag and changes nothing.
     */
    boolean skipNextUpdate = false;
    /**
     * First track id handed out. Recording names subtract it from the first id in the sub-track id
     * list.
     */
    final int trackIdBase = 2141;
    Handler handler = new Handler();
    /**
     * Recomputes the max position every five seconds once posted, by posting itself again after
     * each run.
     */
    Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            updateMaxPosition();
            handler.postDelayed(this, 5000);
        }
    };
    /**
     * Playhead x on screen, measured from the left edge of the visible area, in zoomed pixels.
     */
    private float playhead = 0;
    float timelineStart = 0;
    /**
     * Position from the project start in zoom-scaled pixels. It is divided by getPixelsPerSecond
     * to get seconds for seeks and clip insertion.
     */
    float playPosition = 0;
    /**
     * Despite its name this holds the position in zoom-1 pixels: each tick adds
     * pixelsPerSecond/25, i.e. 6 per tick or 150 per second.
     */
    float playPositionSeconds = 0;
    /**
     * Formats playPosition as a clock. At zoom 1, playPosition 1725 gives 11.5 s: totalSeconds 11,
     * and 11500 % 1000 / 10 = 50, shown as "00:11:50". The third field is hundredths under an hour
     * and seconds above it.
     */
    Runnable timeDisplayRunnable = new Runnable() {
        @Override
        public void run() {
            int totalSeconds = (int) (playPosition / getPixelsPerSecond());
            int hours = totalSeconds / 3600;
            int minutes = (totalSeconds % 3600) / 60;
            float seconds = totalSeconds % 60;
            float msFrames = ((playPosition * 1000f / getPixelsPerSecond()) % 1000) / 10f;

            if (hours > 0) {
                timeLabel.setText(String.format("%02d:%02d:%02d", hours, minutes, (int) seconds));
            } else {
                timeLabel.setText(String.format("%02d:%02d:%02d", minutes, (int) seconds, (int) msFrames));
            }
            // Reposts every 100 ms while playback runs. Once wasPlaying is false the next run
            // removes itself, so a single post after a stop draws one final value.
            if (!wasPlaying) {
                uiHandler.removeCallbacks(timeDisplayRunnable);
            } else {
                uiHandler.postDelayed(timeDisplayRunnable, 100);
            }
        }
    };
    public ArrayList<ProjectItem> projectItems;
    private TimePointer timePointer;
    private TimePointerHead timePointerHead;
    private TextView timeLabel;

    /* UI Elements*/
    private RecyclerView trackList;
    public PlaybackControls playbackControls;
    private TimeLine timeLine;
    private GridView gridView;
    WaveCollectionFragment waveFragment;
    private FrameLayout waveContainer;
    /**
     * Height of one wave row in pixels, read from the wave_height dimension.
     */
    int trackHeight;
    private RelativeLayout addTrackButton, editToggleButton;
    private TrackAdapter trackAdapter;
    private ImageSwitchButton waveToggle;
    private ImageSwitchButton followToggle;
    private PlaybackStatus status;

    /*state*/
    boolean timePointerEnabled = true;
    boolean timeLineEnabled = true;
    boolean gridEnabled = true;
    private MarkerView markerView;
    public EditAction trackEditor;
    /**
     * Keeps a mapping of track id to name in line with the track list; it is updated on add,
     * rename, remove and reset.
     */
    public PathResolver trackFiles;
    private ImageButton menuButton;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built Tracks, which
     * must be one that has a looper.
     */
    Handler uiHandler;

    /**
     * Hook run after a track is deleted or all tracks are reset.
     */
    private void onTracksChanged() {
    }

    /**
     * Host-side callbacks. The add button, the menu button, onRecord, resetTracks and several
     * track callbacks call it without a null check, so setListener must run before the user can
     * touch the screen.
     */
    public interface TrackListener {
        void onTrackSelected(int trackId);

        String getProjectName();


        void onTrackAdded(int id, String name);

        void onTrackRenamed(int id, String name);

        void onTrackRemoved(int id);

        void onRecordRequested();

        void onClearSelection();

        void onMenuClicked();
    }

    /**
     * The live channel's mixer item is added before any track, so it holds the first slot of
     * trackItems. Every view id used below must exist in the activity's layout.
     */
    public Tracks(Activity activity, Context context, TabHost tabHost) {
        this.activity = activity;
        this.context = context;

        mediaController = new MediaController(activity, tabHost);
        mediaController.setCallback(this);
        projectItems = new ArrayList<>();
        trackIds = new ArrayList<>();
        channelConfig = new int[3];
        timePointer = activity.findViewById(R.id.time_pointer);
        timePointerHead = activity.findViewById(R.id.time_pointer_header);
        timeLabel = activity.findViewById(R.id.timetxtview);


        trackList = activity.findViewById(R.id.mixer_lay);
        trackAdapter = new TrackAdapter(activity.getApplicationContext(), trackItems);
        trackList.setAdapter(trackAdapter);
        trackList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // The live input channel starts at volume 100 and has no SingleTrack behind it; only the
        // mixer strip exists.
        TrackAdapter.TrackItem liveChannelItem = trackAdapter.addItem(9867567, "Live", trackItemListener, 100);
        trackItems.add(liveChannelItem);
        trackAdapter.refresh();

        timeLine = activity.findViewById(R.id.time_line);
        gridView = activity.findViewById(R.id.grid_view);
        markerView = activity.findViewById(R.id.marker_space);

        timeLine.setBackgroundColor(Color.BLACK);
        // Loading status until a load or export changes it.
        status = PlaybackStatus.LOADING_AUDIO;
        // Tracks made by addNewTrack are named from 1 upward: "Track-1", "Track-2", and so on.
        trackNameCounter.set(1);
        timeLine.setTimeLineListener(new TimeLine.OnTimeLineListener() {
            @Override
            public void onPositionChanged(float startX, float screenWidth) {
                // While a fresh recording runs, timeline drags neither move the playhead nor seek,
                // so the recording's position is left alone.
                if (mediaController.recording && !mediaController.resumeRecording) {
                    return;
                }
                // Both positions are set so playPositionSeconds * zoom equals playPosition. With
                // startX 300, screenWidth 100 and zoom 2, playPosition is 500 and
                // playPositionSeconds is 250.
                playPosition = startX + screenWidth * zoom;
                playPositionSeconds = startX / zoom + screenWidth;
                playhead = startX;
                timePointer.setX(playhead);
                timePointerHead.setPosition(playhead);
                // The seek target is in seconds: 500 / (2 * 150) is about 1.67 s.
                seekTo(playPosition);
            }

            @Override
            public void onRangeChanged(float startTime, float endTime) {
                markerView.setRange(startTime, endTime);
            }
        });
        timePointer.setTimePointerListener(new TimePointer.TimePointerListener() {
            @Override
            public void onPointerMoved(float x) {
                // NO-OP
            }
        });

        waveFragment = activity.findViewById(R.id.track_holder);
        waveContainer = activity.findViewById(R.id.track_control);
        trackHeight = (int) activity.getResources().getDimension(R.dimen.wave_height);
        addTrackButton = activity.findViewById(R.id.track_add_btn);

        waveFragment.setWaveCollectionListener(this);
        uiHandler = new Handler();

        // init edit action;
        trackEditor = new EditAction(activity);
        // Bridges the undo/redo editor to the tracks: undo restores a snapshot, range tools act on
        // the fragment's selection, and zoom is forwarded.
        trackEditor.setListener(new EditAction.EditListener() {
            @Override
            public void onEditorFlagsChanged(ArrayList<SwitchButton> editFlags) {
                waveFragment.setEditorFlags(editFlags);
            }

            @Override
            public void onRestore(EditAction.EditRecord record) {
                // A clip move changes two tracks, so both the source and the target are emptied
                // and refilled from the snapshot taken before the move.
                if (record.target == EditAction.EditTarget.CLIP_TRACK_MOVE) {
                    for (SingleTrack track : tracks) {
                        if ((track.trackId == record.sourceId) || (track.trackId == record.targetId)) {
                            track.clearSubTracks();
                            track.importSubTracks(record.tracks, playPosition / getPixelsPerSecond());
                        }
                    }
                }

                for (SingleTrack track : tracks) {
                    if (track.trackId == record.sourceId) {
                        // For automation undo, only the automation points from the snapshot copy
                        // with the same id are applied. The method then returns early and skips
                        // re-importing clips.
                        if (record.target == EditAction.EditTarget.AUTOMATION) {
                            for (SingleTrack m : record.tracks) {
                                if (m.trackId == record.sourceId) {
                                    ArrayList<WaveEditListener.AutomationPoint> points = m.waveView.getAutomationPoints();
                                    track.waveView.applyAutomation(points);
                                    break;
                                }
                            }
                            updateMaxPosition();
                            waveFragment.invalidate();
                            return;
                        } else {
                            track.clearSubTracks();
                            track.importSubTracks(record.tracks, playPosition / getPixelsPerSecond());
                            break;
                        }
                    }
                }
                updateMaxPosition();
                waveFragment.invalidate();
            }

            @Override
            public void onRangeAction(EditAction.EditActionType type, int track) {
                // Range edits use the fragment's current selection, whose index field holds a
                // track id. No selection means nothing happens, and the selection is cleared after
                // the edit.
                WaveCollectionFragment.RangeParam range = waveFragment.getRangeParam();
                if (range == null) return;
                for (SingleTrack st : tracks) {
                    if (st.trackId == range.index) {
                        st.waveView.applyRangeEdit(type, range, playPosition);
                    }
                }
                waveFragment.resetSelection();
            }

            @Override
            public void onZoom(boolean enabled) {
                waveFragment.zoom(enabled);
            }
        });
        trackFiles = new PathResolver(this);
        // Opens the new-track dialog unless three tracks already exist, in which case the limit
        // dialog shows instead.
        addTrackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (tracks.size() >= 3) {
                    showMaxTrackDialog();
                    return;
                }
                // Tells the host that track 0 is selected before the dialog opens.
                listener.onTrackSelected(0);
                NewTrackDialog newFileDialog = new NewTrackDialog(new NewTrackDialog.Listener() {
                    @Override
                    public void onRecordSelected() {
                        Tracks.this.listener.onRecordRequested();
                    }

                    @Override
                    public void onBrowseSelected() {
                        NameDialog nameDialog = new NameDialog(new NameDialog.Listener() {
                            @Override
                            public void onPathSelected(String name) {
                                loadAudioFile(name);
                            }
                        });
                        nameDialog.show(((AppCompatActivity) activity).getSupportFragmentManager(), "");
                    }

                    @Override
                    public boolean isNameAvailable(String name) {
                        boolean unique = true;
                        for (SingleTrack track : tracks) {
                            for (SingleTrack.SubTrack piece : track.subTracks) {
                                String trackName = "/" + piece.name + ".aete";
                                if (trackName.equalsIgnoreCase(name)) {
                                    unique = false;
                                    break;
                                }
                            }
                        }
                        return unique;
                    }

                    @Override
                    public void onEmptyTrackSelected() {
                        // Creates an empty stereo track named "Untitled" whose ready callback does
                        // nothing.
                        createTrack("Untitled", false, null,
                                new TrackCallback() {
                                    @Override
                                    public void onTrackReady(String name, int trackId) {

                                    }
                                });
                    }

                    @Override
                    public void onFileSelected(FileChooser.Selection file) {
                        // The full path without its extension, e.g. "/sdcard/a/song.wav" becomes
                        // "/sdcard/a/song". The clip is added only once the new track reports it
                        // has loaded.
                        String name = FilenameUtils.getFullPath(file.path) + FilenameUtils.getBaseName(file.path);
                        createTrack(name, false, null, new TrackCallback() {
                            @Override
                            public void onTrackReady(String unused, int trackId) {
                                addTrackFile(name, trackId, null);
                            }
                        });
                    }
                });
                newFileDialog.show(((AppCompatActivity) activity).getSupportFragmentManager(), "");
            }
        });

        // track editor toggle button
        final LinearLayout waveEditButtonsLayout = activity.findViewById(R.id.edit_layout);
        // Toggles edit mode on the fragment and on every wave view, shows or hides the edit
        // buttons, and clears the editor's state when edit mode is left.
        editToggleButton = activity.findViewById(R.id.edit_btn_switch);
        editToggleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                listener.onTrackSelected(0);
                editingMode = !editingMode;
                waveFragment.setEditingMode(editingMode);
                for (SingleTrack track : tracks) {
                    track.waveView.editingMode = editingMode;
                }
                waveEditButtonsLayout.setVisibility(editingMode ? View.VISIBLE : View.GONE);
                if (editingMode) {
                    editToggleButton.setBackgroundResource(R.drawable.home_item_bg_on);
                } else {
                    editToggleButton.setBackgroundResource(R.drawable.home_item_bg);
                    trackEditor.reset();
                }
            }
        });
        waveToggle = activity.findViewById(R.id.grid_btn);
        // Shows or hides the grid behind the tracks and inside each wave view together.
        waveToggle.setOnSwitchButton(new SwitchButton.OnSwitchListener() {
            @Override
            public void onSwitchChanged(boolean isOn, boolean isOn2) {
                gridView.setVisibility(isOn ? View.VISIBLE : View.GONE);
                for (SingleTrack st : tracks) {
                    st.waveView.setGridVisible(isOn);
                }
            }
        });
        followToggle = activity.findViewById(R.id.looping_btn);
        // Besides showing the marker range, this toggle's state is read each playback tick to loop
        // between the timeline selection's start and end.
        followToggle.setOnSwitchButton(new SwitchButton.OnSwitchListener() {
            @Override
            public void onSwitchChanged(boolean isOn, boolean isOn2) {
                markerView.setVisible(isOn);
            }
        });
        //initialize Playback Controls
        playbackControls = new PlaybackControls(activity);
        playbackControls.init();

        menuButton = activity.findViewById(R.id.main_menu_btn);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onMenuClicked();
            }
        });
        waveFragment.requestLayout();
        // Track ids start at trackIdBase, so the first track gets that id and each later one the
        // next integer.
        nextTrackId.set(trackIdBase);

        // Counts the clips already in the recorded directory so new recording names continue the
        // sequence instead of restarting.
        int numClips = SingleTrack.countClips(Project.recordedDir);
        recordingCounter.set(numClips + 1);
    }

    public void setListener(TrackListener listener) {
        this.listener = listener;
    }

    /**
     * Native decoder for m4a files. loadAudioFile creates it, feeds it chunks through
     * decodeNativeDecoder and destroys it at the end or after a failed create.
     */
    private native int destroyNativeDecoder();

    private native int decodeNativeDecoder(byte[] samples, int size);

    /**
     * Returns a negative value when the decoder cannot be set up for the file. info carries
     * channel count, sample rate and duration in milliseconds.
     */
    private native int createNativeDecoder(String samplesDir, String filePath, String name, double[] info, int profile);

    /**
     * Decodes non-m4a files in one native call. Its return value goes straight to finishLoading,
     * where -1 and -2 produce error toasts.
     */
    private native int decodeTrackJNI(String filePath, String name, double[] info);

    private native void recordedTrackJNI(String dir, String name, int length);


    /**
     * Pixels per second at the current zoom: at zoom 1.5 it is 225. Dividing playPosition by this
     * gives seconds.
     */
    private float getPixelsPerSecond() {
        return zoom * pixelsPerSecond;
    }

    private native void insertSingleTrackJNI(int mId);

    /**
     * Dismisses the given dialog on the UI thread. -1 means an unsupported file, -2 means the
     * limit was reached, and any other value just closes the dialog.
     */
    private void finishLoading(final int err, final ProgressListener dialogListener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialogListener != null) {
                    dialogListener.dismiss();
                }
                if (err == -1) {
                    Toast.makeText(activity, "File not supported", Toast.LENGTH_SHORT).show();
                } else if (err == -2) {
                    Toast.makeText(activity, "Maximum File reached", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Hands out the current value, then increments it, so repeated calls from any thread give
     * distinct ids.
     */
    private int nextTrackId() {
        int next = nextTrackId.getAndIncrement();
        return next;
    }

    private native void liveVolControl(float volume, float left, float right, boolean legacy);

    private void refreshPosition() {
        updateMaxPosition();
    }

    /**
     * Returns the track next to the one with this id in list order, or null at either end. With
     * tracks A, B, C: B and isLeft gives A, and A and isLeft gives null.
     */
    private SingleTrack findNeighborTrack(boolean isLeft, int trackId) {
        SingleTrack current = findTrackById(trackId);
        if (current == null) return null;
        int idx = tracks.indexOf(current);
        SingleTrack found = null;
        int newIndex = isLeft ? idx - 1 : idx + 1;
        if (newIndex >= 0 && newIndex <= tracks.size() - 1) {
            found = tracks.get(newIndex);
        }
        return found;
    }

    private native void onLeftVolChanged(int trackId, float volume);

    private native void onRightVolChanged(int trackId, float volume);

    private SingleTrack findTrackById(int trackId) {
        for (SingleTrack track : tracks) {
            if (track.trackId == trackId) {
                return track;
            }
        }
        return null;
    }

    private native void removeSelectedTrack(int trackId);

    private native void seekOnTouchTime(float time);

    private native void selectedTrackVol(int trackId, float volume);

    /**
     * Converts zoom-scaled pixels to seconds before the native seek. At zoom 1, position 450 seeks
     * to 3 s.
     */
    private void seekTo(float position) {
        seekOnTouchTime(position / getPixelsPerSecond());
    }

    /**
     * The track whose id equals selectedTrackId gets setPaused(true); every other track gets
     * setPaused(false).
     */
    private void updateTrackSelection() {
        if (skipNextUpdate) {
            skipNextUpdate = false;
            return;
        }
        if (tracks.size() <= 0) return;
        for (SingleTrack track : tracks) {
            if (track.trackId == selectedTrackId) {
                track.setPaused(true);
            } else {
                track.setPaused(false);
            }
        }
    }

    /**
     * The 40 ms period gives 25 ticks per second, which is why every step divides by 25. At zoom 1
     * each tick moves 6 pixels. The work runs on the UI thread because it moves views.
     */
    public void startPlayback() {
        playbackTimer = new Timer();
        // A one-element array lets the anonymous task change the flag, so the timer thread's
        // priority is raised only on the first run.
        final boolean[] firstFix = {false};
        playbackTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!firstFix[0]) {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    firstFix[0] = true;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timePointer.setX(playhead);
                        timePointerHead.setPosition(playhead);
                        playPosition += getPixelsPerSecond() / 25;
                        playPositionSeconds += (getPixelsPerSecond() / zoom / 25);
                        // Right edge of the visible area in zoomed pixels. With x offset 100, zoom
                        // 2 and timeline width 1000 it is 1200. Reaching it turns the page.
                        float endPoint = waveFragment.getXOffset() * zoom + timeLine.getWidth();
                        playhead += getPixelsPerSecond() / 25;
                        if (playPosition >= endPoint) {
                            playhead = 0;
                            float startPoint = endPoint;
                            // Small overshoots start the new page at the old edge. A jump of more
                            // than 100 pixels starts the page at the play position itself.
                            if (playPosition - endPoint > 100) {
                                startPoint = playPosition;
                            }
                            waveFragment.setXOffset(startPoint);
                        }
                        // Selection looping never applies while recording. The selection is in
                        // zoom-1 units, so playPosition is divided by zoom before comparing.
                        if (!mediaController.recording && followToggle.getButtonState()) {
                            if ((playPosition / zoom) > timeLine.selectionEnd) {
                                // Jumps back to the selection start. With selectionStart 300, x
                                // offset 200 and zoom 1, playhead becomes 100 and playPosition
                                // 300. If that x falls outside the fragment, the view scrolls so
                                // the selection start sits at its left edge.
                                playhead = (timeLine.selectionStart - waveFragment.getXOffset()) * zoom;
                                playPosition = timeLine.selectionStart * zoom;
                                playPositionSeconds = timeLine.selectionStart;
                                seekTo(playPosition);
                                if (playhead < 0 || playhead > waveFragment.getWidth()) {
                                    playhead = 0;
                                    int startPosition = (int) (timeLine.selectionStart * zoom);
                                    waveFragment.setXOffset(startPosition);
                                }
                            }
                        }
                    }
                });
            }
        }, 0L, 40L);
    }


    /**
     * Turns a y coordinate into a row: row = (-x + y / yZoom) / wave_height. If wave_height were
     * 150, x 0 and y 200 give row 1. Returns that row's track id and index, or null outside the
     * list.
     */
    @Override
    public Pair<Integer, Integer> findSegmentAt(float x, float y) {
        float clickedPosition = -x + y / yZoom;
        int size = tracks.size();
        int pos = (int) (clickedPosition / context.getResources().getDimension(R.dimen.wave_height));
        if (pos > -1 && pos < size) {
            return new Pair<>(tracks.get(pos).trackId, pos);
        }
        return null;
    }

    @Override
    public void onSegmentDropped(int trackId, WaveEditListener.SegmentPair pair) {
        if (pair == null) return;
        for (SingleTrack track : tracks) {
            if (track.trackId == trackId) {
                SingleTrack neighbor = null;
                for (SingleTrack neighborTrack : tracks) {
                    if (neighborTrack.trackId == pair.targetTrackId) {
                        neighbor = neighborTrack;
                        break;
                    }
                }
                if (neighbor == null) return;
                SingleTrack.SubTrack subTrack = neighbor.findSubTrack(pair.sourceIndex);
                if (subTrack == null) return;
                SingleTrack.SubTrack src = track.findSubTrackByName(subTrack.name);
                if (src != null) {
                    src.updatePiece(pair, true);
                } else {
                    int nId = track.nextSubTrackId();
                    File audioFile = new File(PathResolver.resolve(subTrack.name));
                    int fileSize = (int) audioFile.length();
                    String path = audioFile.getPath();
                    // The native engine must accept the file (result 0 or more) before the clip is
                    // added to the wave view. The insert time is playPosition converted to
                    // seconds.
                    int res = track.insertSubTrackJni(path, track.trackId, nId, fileSize, playPosition / getPixelsPerSecond());
                    if (res >= 0) {
                        track.addClipFromFile(subTrack.name, nId, true, -1, false, 0, true, pair, true);
                    }
                }
                refreshPosition();
                waveFragment.invalidate();
                break;
            }
        }
    }

    @Override
    public void moveTrack(int trackId, boolean isLeft) {
        SingleTrack neighbor = findNeighborTrack(isLeft, trackId);
        if (neighbor != null) {
            SingleTrack subject = findTrackById(trackId);
            Collections.swap(tracks, tracks.indexOf(neighbor), tracks.indexOf(subject));
            neighbor.setIndex(tracks.indexOf(neighbor));
            subject.setIndex(tracks.indexOf(subject));
            waveFragment.invalidate();
        }
    }

    @Override
    public WaveEditListener.WaveSegment beginSegmentEdit(MotionEvent ev, int trackId) {
        for (SingleTrack track : tracks) {
            if (track.trackId == trackId) {
                return track.waveView.beginSegmentEdit(ev);
            }
        }
        return null;
    }

    @Override
    public void dispatchEdit(EditAction.EditActionType actionType, MotionEvent ev, int trackId, Object data) {
        for (SingleTrack track : tracks) {
            if (track.trackId == trackId) {
                track.waveView.dispatchEdit(actionType, ev, data);
            }
        }
    }

    @Override
    public void onYOffsetChanged(float yOffset) {
        for (SingleTrack track : tracks) {
            track.setYOffset(yOffset);
        }
    }

    @Override
    public void setZoom(float zoomX, float zoomY) {
        zoom = zoomX;
        yZoom = zoomY;

        for (SingleTrack track : tracks) {
            track.setZoom(zoom, yZoom, false);
        }
        timeLine.setScale(zoomX);
        gridView.setScale(zoomX);
    }

    @Override
    public int findSegmentIndex(boolean isLeft, int trackId, WaveEditListener.SegmentPair pair) {
        int index = -1;
        SingleTrack neighbor = findNeighborTrack(isLeft, trackId);
        if (neighbor != null) {
            SingleTrack owner = findTrackById(trackId);
            SingleTrack.SubTrack subTrack = owner.findSubTrack(pair.sourceIndex);
            if (subTrack == null) return index;
            if (stopPending) stopPending = false;
            trackEditor.history.record(trackEditor.buildRecord(trackId, subTrack.id, EditAction.EditTarget.CLIP_TRACK_MOVE, tracks, neighbor.trackId));
            SingleTrack.SubTrack src = neighbor.findSubTrackByName(subTrack.name);
            if (src != null) {
                src.updatePiece(pair, false);
            } else {
                int nId = neighbor.nextSubTrackId();
                File audioFile = new File(PathResolver.resolve(subTrack.name));
                int fileSize = (int) audioFile.length();
                String path = audioFile.getPath();
                int res = neighbor.insertSubTrackJni(path, neighbor.trackId, nId, fileSize, playPosition / getPixelsPerSecond());
                if (res >= 0) {
                    neighbor.addClipFromFile(subTrack.name, nId, false, -1, false, 0, true, pair, false);
                }
            }
            refreshPosition();
            waveFragment.invalidate();
            index = neighbor.trackId;
        }
        return index;
    }

    /**
     * Loads a file as a new sub-track of the track with trackId, at the current play time. Saved
     * piece data is applied to that sub-track afterwards. Nothing happens if no track has the id
     * or the native insert fails.
     */
    public void addTrackFile(String name, int trackId, ArrayList<Project.PieceData> pieceDataList) {
        for (SingleTrack track : tracks) {
            if (trackId == track.trackId) {
                int nId = track.nextSubTrackId();
                File audioFile = new File(PathResolver.resolve(name));
                int fileSize = (int) audioFile.length();
                String path = audioFile.getPath();
                int res = track.insertSubTrackJni(path, trackId, nId, fileSize, playPosition / getPixelsPerSecond());
                if (res >= 0) {
                    track.addClipFromFile(name, nId, true, -1,
                            false, 0, false, null, false);
                    if (pieceDataList != null) {
                        track.waveView.applyPieceData(pieceDataList, nId);
                    }
                }
                break;
            }
        }
    }

    public native void exportAudio(int tId, String dir, String name, float inPoint, float outPoint);


    /**
     * Shows an export-complete alert with the output path. It is built on the UI thread, so worker
     * threads may call it.
     */
    void exportCompleteInfo(final String path) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Export Completed");
                builder.setMessage("Successfully exported to location." + ("\n" + path));
                builder.setPositiveButton("OK", new AlertDialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Creates a mono track named from trackNameCounter. addSubTrack fills ids, which onRecord
     * reads afterwards. The new track is then registered with the adapter, PathResolver, native
     * engine and host, and record-armed.
     */
    void addNewTrack(ArrayList<Integer> ids, int trackChannels) {
        int mId = nextTrackId();
        String trackName = "Track-" + trackNameCounter.getAndIncrement();
        SingleTrack track = new SingleTrack(activity, waveFragment, waveContainer, trackName, mId, SingleTrack.ChannelMode.MONO, editingMode, zoom, yZoom);
        setupTrackCallbacks(track, null, null);
        // The start is the play position in zoom-1 units, cut to an int.
        track.addSubTrack(ids, (int) getPlayPositionSeconds(), trackChannels);
        tracks.add(track);
        track.waveView.setStartPoint(timeLine.getStartPoint() * zoom);
        track.setYOffset(waveFragment.getYOffset());
        track.setZoom(zoom, yZoom, true);
        track.setIndex(tracks.indexOf(track));
        timePointer.bringToFront();
        TrackAdapter.TrackItem item = trackAdapter.addItem(mId, trackName, trackItemListener, 100);
        trackItems.add(item);
        trackAdapter.refresh();
        trackFiles.addTrack(mId, trackName, null);
        insertSingleTrackJNI(mId);
        if (listener != null) {
            listener.onTrackAdded(mId, trackName);
        }
        // Arms only the new track. modified works as the record-arm marker that onRecord and
        // isReady look for.
        for (SingleTrack st : tracks) {
            if (st.trackId == mId) {
                st.trackControl.recordButton.setChecked(true);
                st.modified = true;
            } else {
                st.trackControl.recordButton.setChecked(false);
                st.modified = false;
            }
        }
        refreshPosition();
    }

    @Override
    public void onTrackHeightToggle(int trackId) {
        SingleTrack st = findTrackById(trackId);
        if (st != null) {
            st.trackControl.heightButton.performClick();
        }
    }

    @Override
    public void onTouchStarted(float x, float y) {
        pausedByTouch = true;
        if (MediaController.playing) {
            timePointer.setVisibility(View.INVISIBLE);
            timePointerHead.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void clearRecordArm() {
        for (SingleTrack track : tracks) {
            track.trackControl.recordButton.setChecked(false);
            track.modified = false;
        }
    }

    @Override
    public void onDrawTracks(Canvas canvas) {
        for (SingleTrack track : tracks) {
            track.draw(canvas);
        }
    }

    @Override
    public void onTrackTouch(int trackId, MotionEvent ev) {
        for (SingleTrack track : tracks) {
            if (track.trackId == trackId) {
                track.waveView.handleTouch(ev);
            }
        }
    }

    @Override
    public void setToolEnabled(EditAction.EditActionType toolType, boolean isChecked) {
        for (SingleTrack track : tracks) {
            track.waveView.setToolEnabled(toolType, isChecked);
        }
    }

    /**
     * Returns zoom-1 pixels, not seconds: playPosition 600 at zoom 2 gives 300, which is 2 s at
     * pixelsPerSecond 150.
     */
    public float getPlayPositionSeconds() {
        return playPosition / zoom;
    }

    @Override
    public void onTouchEnded(float dx, boolean unused) {
        pausedByTouch = false;
        playPosition = playPositionSeconds * zoom;
        refreshPosition();
        timePointer.setVisibility(View.VISIBLE);
        timePointerHead.setVisibility(View.VISIBLE);
    }

    @Override
    public void setEditActive(boolean isEnabled) {
        trackEditor.setActive(isEnabled);
    }

    @Override
    public boolean isReady() {
        boolean recordReady = false;
        for (SingleTrack track : tracks) {
            if (track.modified) {
                recordReady = true;
                break;
            }
        }
        if (tracks.size() < 3 || recordReady) {
            return true;
        }
        showMaxTrackDialog();
        return false;
    }

    /**
     * Builds the limit dialog on the UI thread, and only when a context is set. The positive
     * button calls openProPage and the neutral one just closes the dialog.
     */
    public void showMaxTrackDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (context != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Maximum Track Reached");
                    builder.setIcon(context.getResources().getDrawable(R.drawable.icon_dialog));
                    builder.setMessage("Only 3 tracks are allowed in Demo version.\nPlease download pro-version to continue.");
                    builder.setPositiveButton("GO-PRO",
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    openProPage();
                                }
                            });
                    builder.setNeutralButton("OK", new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
    }

    /**
     * Takes the largest max position over all wave views and caches it. With no tracks the result
     * is 0.
     */
    public int updateMaxPosition() {
        int maxP = 0;
        for (SingleTrack track : tracks) {
            if (track.waveView.getMaxPosition() > maxP) {
                maxP = track.waveView.getMaxPosition();
            }
        }
        maxPosition = maxP;
        return maxPosition;
    }

    /**
     * Called once a decoded file is in the samples directory. It creates a track and adds the file
     * to it once loaded. When the limit is reached it returns 0.0.
     */
    public double onFileAddedJNI(final String path) {
        return createTrack(path, false, null, new TrackCallback() {
            @Override
            public void onTrackReady(String name, int trackId) {
                addTrackFile(path, trackId, null);
            }
        });
    }


    /**
     * On the UI thread, adds the finished ".aete" recording to track pId as a new sub-track, then
     * removes the sub-track oldId it replaces. The method returns 0 right away, before that work
     * runs.
     */
    public double recordCompleted(String recordedFile, int pId, int oldId) {
        Activity activity = this.activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FilenameUtils.getBaseName(recordedFile);
                for (SingleTrack track : tracks) {
                    if (track.trackId != pId) continue;
                    int id = track.nextSubTrackId();
                    File recordedFileObj = new File(recordedFile + ".aete");
                    int fileSize = (int) recordedFileObj.length();
                    String path = recordedFileObj.getPath();
                    int res = track.insertSubTrackJni(path, pId, id, fileSize, playPosition / getPixelsPerSecond());
                    if (res >= 0) {
                        track.addClipFromFile(recordedFile, id, true, oldId, false, 0, false, null, false);
                        track.removeSubTrack(oldId);
                    }
                    refreshPosition();
                    break;
                }
            }
        });
        double insertPoint = 0;
        return insertPoint;
    }

    /**
     * Splits the path into its parent directory and its name without extension, e.g.
     * "/r/AUD-01-3.aete" gives "/r" and "AUD-01-3". The file length then goes to the native side
     * on a background thread.
     */
    public void addRecordedTrack(final String recordedPath) {
        File f = new File(recordedPath);
        String dir = f.getParent();
        String name = FilenameUtils.removeExtension(f.getName());
        new Thread(new Runnable() {
            @Override
            public void run() {
                recordedTrackJNI(dir, name, (int) f.length());
            }
        }).start();
    }

    @Override
    public void onRecord(boolean isRecording, boolean isResume) {
        if (isRecording) {
            SingleTrack recordingTrack = null;
            boolean hasTargetTrack = false;
            for (SingleTrack track : tracks) {
                if (track.modified) {
                    hasTargetTrack = true;
                    recordingTrack = track;
                    break;
                }
            }
            // Input channel count comes from the audio settings preferences and defaults to 2.
            int inputChannels = activity.getSharedPreferences("aeaudiosettingpref", 0).getInt("ae_input_channel_number", 2);
            ArrayList<Integer> idList = new ArrayList<>();
            if (hasTargetTrack && recordingTrack != null) {
                recordingTrack.addSubTrack(idList, (int) getPlayPositionSeconds(), inputChannels);
            } else {
                addNewTrack(idList, inputChannels);
            }
            // If the first id in idList is 2142 and the counter is 5, then (2142 + 1) - 2141 = 2,
            // which gives "AUD-02-5". The counter only grows, so names do not repeat within a
            // session.
            String trackName = "AUD-" + String.format("%02d", (idList.get(0) + 1) - trackIdBase) + ("-" + recordingCounter.getAndIncrement());
            String projectName = listener.getProjectName();

            // When a project is named and its folder exists, the file goes into that folder
            // prefixed with the project name. Otherwise it goes into the shared recorded
            // directory.
            if (!projectName.isEmpty()) {
                String recordedPath = Project.recordedDir + File.separator + trackName + ".aete";
                File testPath = new File(Project.projectsDir + File.separator + projectName);
                if (testPath.exists()) {
                    recordedPath = Project.projectsDir + File.separator + projectName + File.separator + projectName + "-" + trackName + ".aete";
                }

                mediaController.startRecordJni(recordedPath, idList.get(0), idList.get(1), inputChannels);

            } else {
                String recordedPath = Project.recordedDir + File.separator + trackName + ".aete";
                mediaController.startRecordJni(recordedPath, idList.get(0), idList.get(1), inputChannels);
            }
            // Starts the transport if it is idle, so recording runs alongside playback.
            if(!MediaController.playing) {
                mediaController.setPlaying(true);
            }
        } else {
            for (SingleTrack track : tracks) {
                if (track.modified) {
                    track.stopRecording();
                    if (MediaController.playing) mediaController.setPlaying(false);
                    String recordedPath = mediaController.stopRecordJni();
                    addRecordedTrack(recordedPath);
                    break;
                }
            }
        }
    }

    public void initProgressBarJNI() {
    }

    /**
     * Called from decoding threads. Progress reaches the dialog on the UI thread and is dropped if
     * no load dialog exists.
     */
    public void progressUpdater(final int progress) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.setProgress(progress);
                }
            }
        });
    }

    /**
     * Checks the file, reads its format with MediaExtractor, then decodes on a worker thread. m4a
     * goes through the streamed native decoder and other formats through decodeTrackJNI. Each
     * early return shows a toast before any dialog is shown.
     */
    public void loadAudioFile(String path) {
        String noSupportInfo = "Not able to load audio file \n1. File format not supported \n2. or Try with another File Explorer ";
        // Stops the transport through the stop button's own click handler before anything is
        // loaded.
        mediaController.stopButton.performClick();
        File fileToLoad;
        // new File(null) throws NullPointerException, so a null path ends here with the
        // unsupported-file toast.
        try {
            fileToLoad = new File(path);
        } catch (NullPointerException fileException) {
            Toast.makeText(activity, noSupportInfo, Toast.LENGTH_LONG).show();
            return;
        }
        // Only file names matching the mp3, wav, m4a or aac pattern, ignoring case, go on.
        // Everything else gets the unsupported toast.
        if (fileToLoad.getName().matches("(?i:.*.(mp3|wav|m4a|aac))")) {
            String name = FilenameUtils.getBaseName(fileToLoad.getPath());
            // Stops the playback ticker so the play position does not move during the load.
            if (playbackTimer != null) {
                playbackTimer.cancel();
                playbackTimer.purge();
            }
            isPlaying = false;
            status = PlaybackStatus.LOADING_AUDIO;
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            String message = "Loading File";
            loadingDialog = new ProgressListener(context, message, "");

            // channel count, sample rate and duration in ms
            final double[] info = new double[4];
            final MediaExtractor[] extractor = {new MediaExtractor()};
            MediaFormat mediaFormat;
            try {
                extractor[0].setDataSource(fileToLoad.getPath());

                if (extractor[0].getTrackCount() <= 0) {
                    Toast.makeText(activity, "Not able to load audio file", Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the container's first track is read and decoded.
                extractor[0].selectTrack(0);
                mediaFormat = extractor[0].getTrackFormat(0);
                if (mediaFormat == null) {
                    Toast.makeText(activity, "Not able to load audio file", Toast.LENGTH_LONG).show();
                    return;
                }
                info[0] = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                info[1] = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                // KEY_DURATION is in microseconds, so 180,000,000 becomes 180,000 ms.
                info[2] = mediaFormat.getLong(MediaFormat.KEY_DURATION) / 1000;
            } catch (IOException | NullPointerException e) {
                Toast.makeText(this.activity, "Not able to load audio file", Toast.LENGTH_LONG).show();
                return;
            }
            final String filePath = fileToLoad.getPath();
            Thread thread;
            // m4a files need the aac-profile key. getInteger throws when it is absent, which
            // aborts with a toast.
            if (FilenameUtils.getExtension(filePath).equalsIgnoreCase("m4a")) {
                int aacProfile;
                try {
                    aacProfile = mediaFormat.getInteger("aac-profile");
                } catch (Exception exception) {
                    Toast.makeText(activity, "Audio type not supported", Toast.LENGTH_LONG).show();
                    return;
                }
                loadingDialog.show();
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int progress = 0;
                        // Reused for every compressed sample that readSampleData returns.
                        ByteBuffer buffer = ByteBuffer.allocate(256 * 1024);
                        int err = createNativeDecoder(Project.samplesDir, filePath, name, info, aacProfile);
                        // If creating the decoder fails, the decoder is destroyed, the file is
                        // reported as not supported and the thread returns.
                        if (err < 0) {
                            destroyNativeDecoder();
                            finishLoading(-1, loadingDialog);
                            return;
                        }
                        int chunkSize;
                        // readSampleData returns a negative value at the end of the stream. Each
                        // sample is fed to the decoder before the extractor moves on.
                        while ((chunkSize = extractor[0].readSampleData(buffer, 0)) >= 0) {
                            long pts = extractor[0].getSampleTime() / 1000;
                            decodeNativeDecoder(buffer.array(), chunkSize);

                            extractor[0].advance();
                            // Progress is sample time over duration, both in ms: 45,000 of 180,000
                            // gives 25. It is reported only when the whole percent changes.
                            int percent = (int) (pts / (info[2]) * 100);
                            if (progress != percent) {
                                progress = percent;
                                progressUpdater((int) progress);
                            }
                        }
                        // After the last chunk the decoder is released, and a track is created
                        // from the decoded file, named after the source's base name in the samples
                        // directory.
                        destroyNativeDecoder();
                        onFileAddedJNI(Project.samplesDir + "/" + name);
                        finishLoading(0, loadingDialog);
                    }
                });
            } else {
                loadingDialog.show();
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The whole decode happens in this one native call on the worker thread.
                        // Its error code decides the toast.
                        int err = decodeTrackJNI(filePath, name, info);
                        finishLoading(err, loadingDialog);
                    }
                });
            }
            thread.start();
        } else {
            Toast.makeText(activity, noSupportInfo, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Step 1 shows "Mixing tracks" and step 2 "Encoding track"; any other step leaves the message
     * as it is.
     */
    public void setProgressStep(final int progressStep) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (exportDialog != null) {
                    String msg = "";
                    if (progressStep == 1) {
                        msg = "Mixing tracks";
                    } else if (progressStep == 2) {
                        msg = "Encoding track";
                    } else return;
                    exportDialog.setMessage(msg);
                }
            }
        });
    }

    @Override
    public void onXOffsetChanged(float timeOffset, boolean unused) {
        for (SingleTrack track : tracks) {
            track.setScale(timeOffset);
        }
        timeLine.setXOffset(timeOffset);
        gridView.setXOffset(timeOffset);
        playhead = (playPositionSeconds - timeOffset) * zoom;
        timePointer.setX(playhead);
        timePointerHead.setPosition(playhead);
    }

    /**
     * The limit check runs on the caller's thread. Building the track is posted to the UI thread,
     * so the returned pendingDuration comes back before the track exists. callback fires later
     * from onTrackLoaded.
     */
    public double createTrack(final String path, final boolean loadSettings, final Project.ProjectData data, final TrackCallback callback) {
        if (tracks.size() >= 3) {
            showMaxTrackDialog();
            return 0.0;
        }
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mediaController.stopButton.performClick();
                int mId = nextTrackId();
                String name = FilenameUtils.getBaseName(path);
                // FilenameUtils.getBaseName returns null for a null path, which becomes "Unknown".
                name = name == null ? "Unknown" : name;
                if (loadSettings && data != null) {
                    // Saved track attributes: index 0 is volume, 1 is pan, 2 mute, 3 record, 4
                    // solo. A 7-entry list also carries the saved name at index 6.
                    if (data.trackAttributes.size() == 7) {
                        name = data.trackAttributes.get(6);
                    }
                }
                SingleTrack.ChannelMode channelMode = SingleTrack.ChannelMode.STEREO;
                SingleTrack track = new SingleTrack(activity, waveFragment, waveContainer, name, mId, channelMode, editingMode, zoom, yZoom);
                tracks.add(track);
                track.setIndex(tracks.indexOf(track));
                // The native engine learns the track id before callbacks are attached and before
                // any clip is inserted under that id.
                insertSingleTrackJNI(mId);
                if (listener != null) {
                    listener.onTrackAdded(mId, name);
                }

                setupTrackCallbacks(track, data, callback);
                track.waveView.setStartPoint(timeLine.getStartPoint());
                track.setYOffset(waveFragment.getYOffset());
                track.setZoom(zoom, yZoom, true);
                timePointer.bringToFront();
                // Defaults for new tracks: volume 100, pan 50, and mute, record and solo all off.
                float trackVolume = 100, trackPan = 50;
                boolean muteState = false, recordState = false, soloState = false;
                if (loadSettings && data != null) {
                    trackVolume = Float.parseFloat(data.trackAttributes.get(0));
                    trackPan = Float.parseFloat(data.trackAttributes.get(1));
                    muteState = Boolean.parseBoolean(data.trackAttributes.get(2));
                    recordState = Boolean.parseBoolean(data.trackAttributes.get(3));
                    soloState = Boolean.parseBoolean(data.trackAttributes.get(4));
                    track.setControlsState(muteState, recordState, soloState);
                }

                TrackAdapter.TrackItem item = trackAdapter.addItem(mId, name, trackItemListener, trackVolume);
                trackItems.add(item);
                trackAdapter.refresh();
                trackFiles.addTrack(mId, name, data);
                // Saved volume and pan are pushed into the mixer item with its second argument
                // false.
                if (loadSettings) {
                    item.setVolume(trackVolume, false);
                    item.setPan(trackPan, false);
                }
                refreshPosition();
            }
        });
        return pendingDuration;
    }

    /**
     * Attaches the per-track listener. It connects solo, selection, clip creation, undo recording,
     * load completion, record arming, deletion and renaming back to this object's shared state.
     * data and trackCallback are only used when the track finishes loading.
     */
    public void setupTrackCallbacks(final SingleTrack track, final Project.ProjectData data, final TrackCallback trackCallback) {
        track.setListener(new SingleTrack.TrackListener() {
            @Override
            public void onSoloChanged(int trackId, boolean isMuted) {
                if (isMuted) {
                    for (SingleTrack st : tracks) {
                        if (st.trackId != trackId) {
                            st.trackControl.setToggle(1, true);
                            st.trackControl.setToggle(2, false);
                            st.onMute(st.trackId, true);
                        } else {
                            st.onMute(trackId, false);
                            st.trackControl.setToggle(1, false);
                        }
                    }
                } else {
                    for (SingleTrack st : tracks) {
                        st.trackControl.setToggle(1, false);
                        st.trackControl.setToggle(2, false);
                        st.onMute(st.trackId, false);
                    }
                }
            }

            @Override
            public void onTrackClicked(int trackId) {
                refreshPosition();
                selectedTrackId = trackId;
                updateTrackSelection();
                updateMaxPosition();
            }

            @Override
            public String getProjectName() {
                return listener.getProjectName();
            }

            @Override
            public boolean isStopPending() {
                return stopPending;
            }

            @Override
            public void onClipFileCreated(final String path, final int tid, final int newLn, final int oldLn) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FilenameUtils.getBaseName(path);
                        for (SingleTrack track : tracks) {
                            if (track.trackId != tid) continue;
                            int nId = track.nextSubTrackId();
                            File audioFile = new File(PathResolver.resolve(path));
                            int fileSize = (int) audioFile.length();
                            String apath = audioFile.getPath();
                            int res = track.insertSubTrackJni(apath, tid, nId, fileSize, playPosition / getPixelsPerSecond());
                            if (res >= 0) {
                                track.addClipFromFile(path, nId, true, newLn, true, oldLn, false, null, false);
                            }
                            refreshPosition();
                            break;
                        }
                    }
                });
            }

            @Override
            public void onEditRecorded(int tid, int subid, EditAction.EditTarget from, int to) {
                if (stopPending) stopPending = false;
                trackEditor.history.record(trackEditor.buildRecord(tid, subid, from, tracks, to));
            }

            @Override
            public float getPlaybackSeconds() {
                return playPosition / zoom;
            }


            @Override
            public void onTrackLoaded(final int trackId) {
                if (data != null) track.waveView.applyLevels(data.levelList);
                if (trackCallback != null) {
                    trackCallback.onTrackReady(null, track.trackId);
                }
                stopPending = true;
                refreshPosition();
            }

            @Override
            public void onRecordArmChanged(int trackId, boolean isChecked) {
                if (mediaController.recording) {
                    mediaController.stopButton.performClick();
                } else {
                    if (isChecked) {
                        for (SingleTrack st : tracks) {
                            if (st.trackId == trackId) {
                                st.trackControl.recordButton.setChecked(true);
                                st.modified = true;
                            } else {
                                st.trackControl.recordButton.setChecked(false);
                                st.modified = false;
                            }
                        }
                    }
                }
            }

            @Override
            public void onPauseRequested(int trackId) {
                if (MediaController.playing) {
                    mediaController.playButton.performClick();
                }
            }

            @Override
            public void onTrackDeleted(int trackId, boolean deleteFiles, SingleTrack track) {
                selectedTrackId = trackId;
                ArrayList<String> trackNames = new ArrayList<>();
                for (SingleTrack.SubTrack subTrack : track.subTracks) {
                    trackNames.add(subTrack.name);
                }
                deleteSelectedTrack();
                if (deleteFiles) {
                    for (String mName : trackNames) {
                        boolean OK = true;
                        File obj = new File(PathResolver.resolve(mName));
                        String trackParent = obj.getParentFile().getName();
                        String projectName = listener.getProjectName();
                        boolean recordedInProject = !projectName.isEmpty() && (trackParent.equalsIgnoreCase(projectName));
                        if (!(trackParent.equalsIgnoreCase("Clips") || trackParent.equalsIgnoreCase("Recorded"))
                                && !recordedInProject) {
                            continue;
                        }
                        // keep files that another track still uses
                        for (SingleTrack remaining : tracks) {
                            for (SingleTrack.SubTrack sub : remaining.subTracks) {
                                if (sub.name.equalsIgnoreCase(mName)) {
                                    OK = false;
                                    break;
                                }
                            }
                        }
                        if (!OK) continue;
                        File objPath = new File(mName + ".aep");
                        if (obj.exists()) {
                            obj.delete();
                        }
                        if (objPath.exists()) {
                            objPath.delete();
                        }
                    }
                }
            }

            @Override
            public void onTrackRenamed(int trackId, String name) {
                TrackAdapter.TrackItem item = findItemById(trackId);
                if (item != null) {
                    item.setName(name);
                    trackAdapter.refresh();
                }
                trackFiles.renameTrack(trackId, name);
                listener.onTrackRenamed(trackId, name);
            }

            @Override
            public void markStopPending() {
                stopPending = true;
            }
        });
    }

    /**
     * First tries the store app's URI scheme. If no activity can handle it, the same page is
     * opened through its web address instead.
     */
    public void openProPage() {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse("market://details?id=com.velnorel.audioelements"));
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.velnorel.audioelements")));
        }
    }

    @Override
    public boolean requestAction(MediaController.PlaybackAction action, boolean isChecked) {
        switch (action) {
            case PAUSE: {
                if (playbackTimer != null) {
                    playbackTimer.cancel();
                    playbackTimer.purge();
                }
                isPlaying = wasPlaying = false;
            }
            break;
            case PLAY: {
                if (tracks.size() <= 0 && !mediaController.recording) return false;
                isPlaying = true;
                startPlayback();
                wasPlaying = isPlaying;
                // Starts the clock label, which keeps posting itself every 100 ms while wasPlaying
                // stays true.
                uiHandler.post(timeDisplayRunnable);
            }
            break;
            case STOP: {
                playPosition = 0.0f;
                playPositionSeconds = 0.0f;
                playhead = 0;
                if (playbackTimer != null) {
                    playbackTimer.cancel();
                    playbackTimer.purge();
                }
                timePointer.setX(playhead);
                timePointerHead.setPosition(playhead);
                waveFragment.setXOffset(0);
                // Posted before wasPlaying is cleared, but it runs later on the handler. So it
                // draws the reset time once and then stops.
                uiHandler.post(timeDisplayRunnable);
                isPlaying = wasPlaying = false;
            }
            break;
            case RESTART:
                playPosition = 0.0f;
                playPositionSeconds = 0.0f;
                playhead = 0;
                timePointer.setX(playhead);
                timePointerHead.setPosition(playPosition);
                waveFragment.setXOffset(0);
                break;
            default:
                /* NO-OP */
        }
        return true;
    }

    /**
     * Removes the selected track, or the last track if none is selected, from the mixer list,
     * native engine, layout, list, host and PathResolver. The remaining tracks are then renumbered
     * and the selection cleared.
     */
    public void deleteSelectedTrack() {
        mediaController.stopButton.performClick();
        if (tracks.size() <= 0) return;
        if (selectedTrackId <= 0) {
            int endIndex = tracks.size() - 1;
            selectedTrackId = tracks.get(endIndex).trackId;
        }
        int id = 0;
        for (SingleTrack track : tracks) {
            if (track.trackId == selectedTrackId) {
                // Counts mixer items before the match, including the live channel item, to find
                // the adapter position to remove.
                int eventIndex = 0;
                TrackAdapter.TrackItem itemToRemove = null;
                for (TrackAdapter.TrackItem item : trackItems) {
                    if (item.id == selectedTrackId) {
                        itemToRemove = item;
                        break;
                    }
                    eventIndex++;
                }
                if (itemToRemove != null) trackItems.remove(itemToRemove);
                trackAdapter.removeItem(eventIndex);
                removeSelectedTrack(selectedTrackId);
                track.removeFromLayout();
                tracks.remove(track);
                if (listener != null) {
                    listener.onTrackRemoved(selectedTrackId);
                }
                break;
            }
        }
        trackFiles.removeTrack(selectedTrackId);
        for (SingleTrack track : tracks) {
            track.setIndex(id);
            id++;
        }
        onTracksChanged();
        refreshPosition();
        selectedTrackId = -1;
    }

    public TrackAdapter.TrackItem findItemById(int id) {
        for (TrackAdapter.TrackItem t : trackItems) {
            if (t.id == id) return t;
        }
        return null;
    }

    /**
     * Clears the host selection and transport controls, then removes tracks from last to first.
     * Each one is reported to the host, taken off the layout and list, and removed from the native
     * engine.
     */
    public void resetTracks() {
        listener.onClearSelection();
        playbackControls.reset();
        if (tracks.size() > 0) {
            int count = tracks.size() - 1;
            while (tracks.size() > 0) {
                SingleTrack track = tracks.get(count);
                listener.onTrackRemoved(track.trackId);
                track.removeFromLayout();
                tracks.remove(count);
                removeSelectedTrack(track.trackId);
                count--;
            }
        }
        int subId = trackItems.size();
        if (subId > 0) {
            subId -= 1;
            while (subId > 0) {
                TrackAdapter.TrackItem item = trackItems.get(subId);
                if (item.id != 9867567) {
                    trackItems.remove(item);
                } else {
                    trackAdapter.removeItem(subId);
                }
                subId -= 1;
            }
            trackAdapter.refresh();
        }
        trackFiles.clear();
        int id = 0;
        for (SingleTrack track : tracks) {
            track.setIndex(id);
            id++;
        }
        onTracksChanged();
        refreshPosition();
        waveFragment.invalidate();
    }

    /**
     * Runs the native mixdown on a worker thread. Times are zoom-1 units divided by the base
     * pixelsPerSecond: selection 300 to 900 exports 2 s to 6 s, and the whole project exports from
     * 0 to max position / 150.
     */
    public void exportTrack(final int trackId, final String dir, final String name, final boolean isSelection) {
        status = PlaybackStatus.SAVING_AUDIO;
        mediaController.stopButton.performClick();
        String message = "Exporting Track";
        if (exportDialog != null) {
            exportDialog.dismiss();
            exportDialog = null;
        }
        exportDialog = new ProgressListener(context, message, "Mixing tracks");
        exportDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isSelection) {
                    exportAudio(trackId, dir, name, timeLine.selectionStart / pixelsPerSecond, timeLine.selectionEnd / pixelsPerSecond);
                } else
                    exportAudio(trackId, dir, name, 0, updateMaxPosition() / pixelsPerSecond);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog closes once the native export call returns, whatever the
                        // outcome.
                        exportDialog.dismiss();
                    }
                });
            }
        }).start();
    }

    /**
     * Called from the export thread; progress reaches the export dialog on the UI thread and is
     * dropped if no export dialog exists.
     */
    public void updateProgressExport(final int progress) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (exportDialog != null) {
                    exportDialog.setProgress(progress);
                }
            }
        });
    }

    /**
     * Set to LOADING_AUDIO at construction and at each file load, and to SAVING_AUDIO when an
     * export starts.
     */
    public enum PlaybackStatus {
        LOADING_AUDIO,
        SAVING_AUDIO
    }

    /**
     * onTrackLoaded invokes it with a null name and the new track's id, so implementations use the
     * id and any name they captured themselves.
     */
    public interface TrackCallback {
        void onTrackReady(String name, int trackId);
    }
}
