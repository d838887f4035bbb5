package com.velnorel.audioelementsdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnorel.audioelementsdemo.Controls.ImageSwitchButton;
import com.velnorel.audioelementsdemo.Controls.SwitchButton;
import com.velnorel.audioelementsdemo.UI.FileExplorerDialog;
import com.velnorel.audioelementsdemo.UI.GridView;
import com.velnorel.audioelementsdemo.UI.MarkerView;
import com.velnorel.audioelementsdemo.UI.TimeLine;
import com.velnorel.audioelementsdemo.UI.TimePointer;
import com.velnorel.audioelementsdemo.UI.TimePointerHead;
import com.velnorel.audioelementsdemo.UI.TrackEffectsPanel;
import com.velnorel.audioelementsdemo.UI.TrackWaveView;
import com.velnorel.audioelementsdemo.UI.WaveCollectionFragment;
import com.velnorel.audioelementsdemo.UI.WaveEditorControls;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FilenameUtils;

/**
 * Acts as the wave collection's listener for zoom, scroll, hit testing and drawing, and as the
 * media controller's playback control for play states and recording.
 */
public class Tracks extends Activity implements WaveCollectionFragment.WaveCollectionListener, MediaController.PlaybackControl {
    /**
     * Pixels of timeline per second of audio at zoom 1; static, so every instance shares it.
     * getScaledWidthUnit multiplies it by zoomX, giving 150 at zoom 1 and 300 at zoom 2.
     */
    public static float pixelsPerSecond = 150.0F;
    /**
     * List order is the vertical order on screen: after any add, swap or removal, each track's
     * view index is set to its list index, and findSegment maps a row back to a track by that
     * index.
     */
    public ArrayList<SingleTrack> tracks = new ArrayList<>();
    public int latencyMs;
    public MediaController mediaController;
    double trackDuration = 0;
    /**
     * Toggled by the edit switch, passed to each new SingleTrack and to the wave collection, and
     * decides whether wave edges are shown.
     */
    private boolean editingMode = false;
    /**
     * Backing list of mixerAdapter. The first entry is the live input channel added in the
     * constructor, each track adds one entry under its own id, and clearAllTracks removes all but
     * the live entry.
     */
    ArrayList<MixerAdapter.MixerTrack> mixerItems = new ArrayList<>();
    /**
     * Source of track ids, starting at 2141 as set in the constructor; getAndIncrement never hands
     * out an id twice, even after tracks are removed.
     */
    AtomicInteger trackIdCounter = new AtomicInteger();
    /**
     * Numbers recorded files; the constructor starts it one past the largest clip index found in
     * the recorded folder.
     */
    AtomicInteger recordCounter = new AtomicInteger();
    /**
     * loadingDialog is shown while a file decodes and gets progress from progressUpdater;
     * exportDialog gets its message from setProgressStep and its progress from
     * updateProgressExport. Either may be null, and the updaters then do nothing.
     */
    ProgressAlertDialog loadingDialog = null, exportDialog = null;
    // 9867567 is the mixer id of the live input channel
    MixerAdapter.MixerListener volumeListener = new MixerAdapter.MixerListener() {
        @Override
        public void onVolumeChanged(int trackId, float vol) {
            // For the live channel, the volume goes to the native live control with both pan gains
            // at 1 and isPan false; any other id sets that track's volume.
            if (trackId == 9867567)
                liveVolControl(vol, 1f, 1f, false);
            else
                selectedTrackVol(trackId, vol);
        }

        @Override
        public void onPanChanged(int trackId, float left, float right) {
            // Pan follows the same split: for the live channel only the pan gains count, with the
            // volume fixed at 1 and isPan true.
            if (trackId == 9867567)
                liveVolControl(1f, left, right, true);
            else {
                // For a track, the right and left gains go out as two separate native calls, right
                // first.
                onRightVolChanged(trackId, right);
                onLeftVolChanged(trackId, left);
            }
        }
    };
    /**
     * Counter for the names of tracks created for recording, so the first is Track-1; file-based
     * tracks take the file name instead.
     */
    AtomicInteger trackNameCounter = new AtomicInteger();
    private Timer playbackTimer;
    private boolean movingClip = false;
    /**
     * Id of the track last selected or checked, or -1 for none. deleteSelectedTrack falls back to
     * the last track when this is 0 or less, and sets it back to -1 afterwards.
     */
    private int selectedTrackId = -1;
    /**
     * Current horizontal and vertical zoom, set by setZoom; zoomX scales every pixel and seconds
     * conversion in this class.
     */
    float zoomX = 1, zoomY = 1;
    /**
     * Drives the timeUpdater loop: while true, the clock text reposts itself every 100 ms; once
     * false, the next run removes it.
     */
    private Boolean playing = false;
    /**
     * One-shot flag: the next updateTrackSelection clears it and returns without changing any
     * selection.
     */
    boolean skipSelection = false;
    Handler uiHandler = new Handler();
    /**
     * Once posted to uiHandler, it reposts itself every 5000 ms and recomputes the longest track
     * end each time.
     */
    Runnable periodicRefresh = new Runnable() {
        @Override
        public void run() {
            getMaxTrackLength();
            uiHandler.postDelayed(periodicRefresh, 5000);
        }
    };
    /**
     * Screen x of the time pointer inside the visible area, in zoomed pixels relative to the
     * current scroll offset.
     */
    private float playheadX = 0;
    /**
     * Playhead from the start in zoomed pixels; dividing by getScaledWidthUnit gives seconds, so
     * 300 at zoom 2 is 300 / 300 = 1 second.
     */
    float playbackPosition = 0;
    /**
     * Playhead in unzoomed units; it survives zoom changes, and notifyZoom rebuilds
     * playbackPosition from it.
     */
    float logicalPosition = 0;
    /**
     * Formats the playhead as a clock. Under one hour the three fields are minutes, seconds and
     * hundredths; from one hour on they are hours, minutes and seconds, and the hundredths are
     * dropped.
     */
    Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            // Seconds from pixels: at zoom 1, a playbackPosition of 225 gives 225 / 150 = 1.5
            // seconds, truncated to 1 on the next line.
            float totalSeconds = playbackPosition / getScaledWidthUnit();
            int hours, minutes, seconds, miliseconds;
            totalSeconds = (int) totalSeconds;
            hours = (int) (totalSeconds / 3600);
            minutes = (int) ((totalSeconds % 3600) / 60);
            seconds = (int) (totalSeconds % 60);
            // Hundredths come from the untruncated position: 225 px gives 1500 ms, 1500 % 1000 =
            // 500, and 500 / 10 = 50, so the text reads 00:01:50.
            miliseconds = (int) (((playbackPosition * 1000 / getScaledWidthUnit()) % 1000) / 10);

            if (hours > 0)
                timeText.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
            else
                timeText.setText(String.format("%02d:%02d:%02d", minutes, seconds, miliseconds));

            // Once playback has stopped, any pending post is removed and nothing is rescheduled,
            // so a single post after STOP refreshes the text once.
            if (!playing) {
                handler.removeCallbacks(timeUpdater);
            } else
                handler.postDelayed(timeUpdater, 100);
        }
    };

    private void refreshState() {
    }

    public TrackListController projectFiles;
    private TextView timeText;
    WaveCollectionFragment waveCollection;
    private FrameLayout trackControlLayout;
    private RelativeLayout addTrackButton;
    public WaveEditorControls trackActions;
    Handler handler;
    public Context appContext;
    Activity activity;
    private TimePointerHead timePointerHead;
    private TimePointer timePointer;
    public TrackEffectsPanel effectsPanel;
    private RecyclerView mixerList;
    private RelativeLayout editSwitch;
    private ImageSwitchButton gridSwitch, loopSwitch;
    private ImageButton mainMenuButton;
    private TimeLine timeLine;
    private MarkerView markerView;
    private GridView gridView;
    private MixerAdapter mixerAdapter;
    private TrackControlListener controlListener;

    /**
     * Builds the controller around views that already exist in mainActivity's layout, so that
     * layout must be set before this runs. mainActivity serves view lookups and dialogs,
     * actContext serves resources and the track limit dialog, and this object is registered as the
     * media controller's PlaybackControl.
     */
    public Tracks(Activity mainActivity, Context actContext, TabHost tabHost) {
        activity = mainActivity;
        appContext = actContext;
        mediaController = new MediaController(mainActivity, tabHost);
        mediaController.setPlaybackControl(this);

        timePointer = activity.findViewById(R.id.time_pointer);
        timePointerHead = activity.findViewById(R.id.time_pointer_header);
        timeText = activity.findViewById(R.id.timetxtview);
        mixerList = activity.findViewById(R.id.mixer_lay);
        mixerList.setAdapter(mixerAdapter = new MixerAdapter(activity.getApplicationContext(), mixerItems));
        mixerList.setLayoutManager(new LinearLayoutManager(mainActivity, LinearLayout.HORIZONTAL, false));
        // The live input channel is the first mixer item, at volume 100, before any track exists.
        mixerItems.add(mixerAdapter.createTrack(9867567, "Live", volumeListener, 100));
        mixerAdapter.notifyDataSetChanged();
        timeLine = activity.findViewById(R.id.time_line);
        gridView = activity.findViewById(R.id.grid_view);
        markerView = activity.findViewById(R.id.marker_space);
        timeLine.setBackgroundColor(Color.BLACK);
        // Names from createTrack start at Track-1.
        trackNameCounter.set(1);

        timeLine.setTimeLineListener(new TimeLine.TimeLineListener() {
            @Override
            public void onMarkersMoved(float leftMark, float rightMark) {
                markerView.setRange(leftMark, rightMark);
            }

            @Override
            public void onSeek(float x, float startPoint) {
                // Seeks are ignored while a recording runs unpaused; a paused recording can still
                // be seeked.
                if (mediaController.recording && !mediaController.recordPaused)
                    return;

                // playbackPosition is in zoomed pixels and logicalPosition in unzoomed units. The
                // two always satisfy playbackPosition = logicalPosition * zoomX. For example,
                // startPoint 100, x 50 and zoomX 2 give 250 and 125.
                playbackPosition = startPoint * zoomX + x;
                logicalPosition = startPoint + (x / zoomX);

                // The tap x is already relative to the visible area, so it becomes the pointer
                // position directly.
                playheadX = x;
                timePointer.setX(playheadX);
                timePointerHead.setPosition(playheadX);
                // The native seek receives seconds: playbackPosition 250 at zoom 2 becomes 250 /
                // 300, about 0.83 s.
                seekTo(playbackPosition);
            }
        });
        timePointer.setTimePointerListener(new TimePointer.TimePointerListener() {
            @Override
            public void onPositionChanged(float xPosition) {
            }
        });
        waveCollection = activity.findViewById(R.id.track_holder);
        trackControlLayout = activity.findViewById(R.id.track_control);
        final float trackHeight = activity.getResources().getDimension(R.dimen.wave_height);
        addTrackButton = activity.findViewById(R.id.track_add_btn);
        waveCollection.setWaveCollectionListener(this);
        handler = new Handler();
        trackActions = new WaveEditorControls(activity);
        trackActions.setListener(new WaveEditorControls.EditorListener() {
            @Override
            public void onUndoState(WaveEditorControls.EditorState st) {
                // For a clip moved between tracks, trackId and targetId hold the two track ids.
                // Both tracks get their sub tracks restored from the stored snapshot.
                if (st.changeType == WaveEditorControls.ChangeType.CLIP_TRACK_MOVE) {
                    for (SingleTrack tr : tracks) {
                        if (tr.trackId == st.trackId || tr.trackId == st.targetId) {
                            tr.clearSubTracks();
                            // Sub tracks are rebuilt at the current playhead in seconds, the same
                            // position value used for native inserts elsewhere.
                            tr.importSubTracks(st.tracks, playbackPosition / getScaledWidthUnit());
                        }
                    }
                }
                // The track with st.trackId is then restored. An AUTOMATION change copies back
                // only the automation points of its stored copy; any other change clears the track
                // and reimports its sub tracks from the snapshot.
                for (SingleTrack track : tracks) {
                    if (track.trackId == st.trackId) {
                        if (st.changeType == WaveEditorControls.ChangeType.AUTOMATION) {
                            for (SingleTrack stored : st.tracks) {
                                if (stored.trackId == st.trackId) {
                                    ArrayList<TrackWaveView.AutomationPoint> pointList = stored.waveView.getAutomationPoints();
                                    track.waveView.restoreAutomation(pointList);
                                    break;
                                }
                            }
                        } else {
                            track.clearSubTracks();
                            track.importSubTracks(st.tracks, playbackPosition / getScaledWidthUnit());
                        }
                        break;
                    }
                }
                // After the restore, the track length is recomputed and the collection is redrawn;
                // nothing is pushed to history here.
                getMaxTrackLength();
                waveCollection.invalidate();
            }

            @Override
            public void onButtonsChanged(ArrayList<SwitchButton> buttons) {
                waveCollection.setEditorFlags(buttons);
            }

            @Override
            public void onAction(WaveEditorControls.EditorAction action, int index) {
                // The action works only on the current range selection; without one, rng is null
                // and nothing happens.
                WaveCollectionFragment.RangeParam rng = waveCollection.getRangeParam();
                if (rng == null)
                    return;

                for (SingleTrack track : tracks) {
                    if (track.trackId == rng.trackId) {
                        track.waveView.performAction(action, rng, playbackPosition);
                    }
                }
                // The selection is cleared after the action, so a further action needs a new
                // selection.
                waveCollection.clearSelection();
            }

            @Override
            public void onZoomChanged(boolean zoomReset) {
                waveCollection.zoomBy(zoomReset);
            }
        });
        projectFiles = new TrackListController(this);

        addTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At three tracks, the limit dialog is shown instead of the picker.
                if (tracks.size() >= 3) {
                    showTrackLimitDialog();
                    return;
                }
                // The Tracks tab is brought forward before the picker dialog is shown.
                controlListener.onTabRequested(0);
                View dialogView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pickerchoice_dialog, null, false);
                AlertDialog.Builder ab = new AlertDialog.Builder(activity, R.style.AlertTheme);
                ab.setView(dialogView);
                Button projectPicker = dialogView.findViewById(R.id.projectfile_picker);
                Button dbPicker = dialogView.findViewById(R.id.music_database);
                Button externPicker = dialogView.findViewById(R.id.explorer_picker);
                Button trackAdd = dialogView.findViewById(R.id.emptytrack_add);
                final AlertDialog dialog = ab.create();
                dialog.show();
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                trackAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Creates an empty track named Untitled; the callback is empty, so no clip
                        // is added.
                        addTrackFromFile("Untitled", false, null, new FileLoadCallback() {
                            @Override
                            public void onLoaded(String name, int id) {
                            }
                        });
                        dialog.dismiss();
                    }
                });
                projectPicker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Lists the samples folder. The chosen file's extension is stripped,
                        // giving the same extensionless form that onFileAddedJNI receives after an
                        // m4a decode.
                        final FileExplorerDialog dlg = new FileExplorerDialog(activity, true);
                        dlg.loadDirectory(ProjectManager.samplesDir);
                        dlg.setSelectionListener(new FileExplorerDialog.FileSelectionListener() {
                            @Override
                            public void onFileSelected(String path, String name) {
                                String fileName = FilenameUtils.getFullPath(path) + FilenameUtils.getBaseName(path);
                                // addTrackFromFile builds the track later on the UI thread, so the
                                // clip is added from the callback, which receives the new track's
                                // id once that track reports itself loaded.
                                addTrackFromFile(fileName, false, null, new FileLoadCallback() {
                                    @Override
                                    public void onLoaded(String name1, int id) {
                                        addClipToTrack(fileName, id, null);
                                    }
                                });
                                dlg.dismiss();
                            }
                        });
                        dlg.show();
                        dialog.dismiss();
                    }
                });
                dbPicker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The library choice is handed to the control listener; no track is
                        // created here.
                        controlListener.onLibraryRequested();
                        dialog.dismiss();
                    }
                });
                externPicker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // External files start browsing in the project folder and go through
                        // loadAudioFile, which decodes them into a new track.
                        final FileExplorerDialog dlg = new FileExplorerDialog(activity, false);
                        dlg.loadDirectory(AEHome.projectDir);
                        dlg.setSelectionListener(new FileExplorerDialog.FileSelectionListener() {
                            @Override
                            public void onFileSelected(String path, String name) {
                                loadAudioFile(path);
                                dlg.dismiss();
                            }
                        });
                        dlg.show();
                        dialog.dismiss();
                    }
                });
            }
        });

        final LinearLayout editFrame = activity.findViewById(R.id.edit_layout);
        editSwitch = activity.findViewById(R.id.edit_btn_switch);
        editSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Tracks tab is brought forward before switching in or out of edit mode.
                controlListener.onTabRequested(0);
                // Edit mode flips the collection's mode, shows or hides wave edges on every track
                // and shows or hides the edit frame; leaving edit mode also resets the editor's
                // switch buttons.
                editingMode = !editingMode;
                waveCollection.setEditingMode(editingMode);
                for (SingleTrack track : tracks)
                    track.waveView.showEdges = editingMode;
                editFrame.setVisibility(editingMode ? View.VISIBLE : View.GONE);
                if (editingMode)
                    editSwitch.setBackgroundResource(R.drawable.home_item_bg_on);
                else {
                    editSwitch.setBackgroundResource(R.drawable.home_item_bg);
                    trackActions.resetSwitches();
                }
            }
        });
        gridSwitch = activity.findViewById(R.id.grid_btn);
        gridSwitch.setOnSwitchButton(new SwitchButton.OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(boolean state, boolean fromUser) {
                // Grid visibility and track background alpha switch together.
                gridView.setVisibility(state ? View.VISIBLE : View.GONE);
                for (SingleTrack track : tracks)
                    track.waveView.setBackgroundAlpha(state);
            }
        });
        loopSwitch = activity.findViewById(R.id.looping_btn);
        loopSwitch.setOnSwitchButton(new SwitchButton.OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(boolean state, boolean fromUser) {
                // Only the loop markers' visibility changes here; startPlayback reads this switch
                // on every tick to decide whether to jump back to the left marker.
                markerView.setMarkerVisible(state);
            }
        });
        effectsPanel = new TrackEffectsPanel(activity);
        effectsPanel.build();
        mainMenuButton = activity.findViewById(R.id.main_menu_btn);
        mainMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controlListener.onMenuRequested();
            }
        });

        waveCollection.requestLayout();

        trackIdCounter.set(2141); // first track id
        // If the highest clip index found is 7, the next recording gets suffix 8.
        int max = SingleTrack.getMaxClipIndex(ProjectManager.recordedDir);
        recordCounter.set(max + 1);
    }

    /**
     * The m4a decoder is created once per file from the output folder, input path, base name,
     * channel info and AAC profile. It is then fed sample buffers through decodeNativeDecoder and
     * released with destroyNativeDecoder. decodeTrackJNI decodes other formats in one call, and
     * its result is passed to showLoadError.
     */
    private native int createNativeDecoder(String tempPath, String inPath, String fileName, double[] values, int aacType);
    private native int decodeNativeDecoder(byte[] audioData, int length);
    private native int decodeTrackJNI(String filePath, String baseName, double[] channelInfo);
    private native int destroyNativeDecoder();

    /**
     * Zoomed pixels per second; dividing a zoomed pixel position by this gives seconds.
     */
    private float getScaledWidthUnit() {
        return zoomX * pixelsPerSecond;
    }

    /**
     * Runs on the UI thread because decode threads call it. The dialog is dismissed for any code;
     * -1 and -2 also show a toast, while any other code, including 0 after an m4a decode, shows
     * nothing.
     */
    private void showLoadError(final int code, final ProgressAlertDialog dlg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dlg != null)
                    dlg.dismiss();
                if (code == -1)
                    Toast.makeText(activity, "File not supported", Toast.LENGTH_SHORT).show();
                else if (code == -2)
                    Toast.makeText(activity, "Maximum File reached", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private native void insertSingleTrackJNI(int trackId);

    /**
     * Returns the current id and then increments, so the first track gets 2141 and the next 2142.
     */
    private int nextTrackId() {
        return trackIdCounter.getAndIncrement();
    }

    /**
     * Mixer controls forwarded to native code: live input level and pan, per-track left and right
     * gain, and per-track volume.
     */
    private native void liveVolControl(float volume, float left, float right, boolean isPan);
    private native void onLeftVolChanged(int trackId, float left);
    private native void onRightVolChanged(int trackId, float right);
    private native void recordedTrackJNI(String dir, String fileName, int fileLength);
    private native void removeSelectedTrack(int trackId);
    private native void seekOnTouchTime(float seconds);
    private native void selectedTrackVol(int trackId, float volume);

    /**
     * Converts zoomed pixels to seconds for the native seek.
     */
    private void seekTo(float playbackPosition) {
        seekOnTouchTime(playbackPosition / getScaledWidthUnit());
    }

    /**
     * Marks the track whose id equals selectedTrackId as selected and every other track as
     * unselected; with -1, no track is selected.
     */
    private void updateTrackSelection() {
        if (skipSelection) {
            skipSelection = false;
            return;
        }

        if (tracks.size() <= 0)
            return;

        for (SingleTrack track : tracks) {
            if (track.trackId == selectedTrackId)
                track.onSelectionChanged(true);
            else track.onSelectionChanged(false);
        }
    }

    /**
     * Only recomputes the longest track end; the result is not kept.
     */
    private void refreshView() {
        getMaxTrackLength();
    }

    /**
     * Builds the dialog inside runOnUiThread, so it can be called from any thread.
     */
    void exportCompleteInfo(final String filePath) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Export Completed");
                builder.setMessage("Successfully exported to location.\n" + filePath);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dlg = builder.create();
                dlg.show();
            }
        });
    }

    @Override
    public void notifyZoom(float deltaY, boolean reset) {
        // Restores playbackPosition = logicalPosition * zoomX after zoomX has changed: a logical
        // 125 at a new zoom of 3 gives 375. The pointer hidden by beginZoom is shown again.
        playbackPosition = logicalPosition * zoomX;
        refreshView();
        timePointer.setVisibility(View.VISIBLE);
        timePointerHead.setVisibility(View.VISIBLE);
    }

    @Override
    public void setZoom(float xx, float yy) {
        // Only stores the zoom and rescales the views; playbackPosition is rebuilt afterwards in
        // notifyZoom.
        zoomX = xx;
        zoomY = yy;
        for (SingleTrack track : tracks)
            track.applyZoom(zoomX, zoomY, false);

        timeLine.setScale(zoomX);
        gridView.setScale(zoomX);
    }

    @Override
    public void setEnabledState(boolean state) {
        trackActions.setUndoRedoEnabled(state);
    }

    @Override
    public void beginZoom(float x, float y) {
        // The pointer is hidden only while playback runs; notifyZoom shows it again.
        if (MediaController.playing) {
            timePointer.setVisibility(View.INVISIBLE);
            timePointerHead.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void applyXOffset(float xOff, boolean fromZoom) {
        for (SingleTrack track : tracks)
            track.setScrollX(xOff);

        timeLine.setXOffset(xOff);
        gridView.setXOffset(xOff);
        // Pointer x is the logical position minus the scroll offset, rescaled: logical 125, offset
        // 100 and zoom 2 give 50, the same point onSeek placed at x 50.
        playheadX = (logicalPosition - xOff) * zoomX;
        timePointer.setX(playheadX);
        timePointerHead.setPosition(playheadX);
    }

    @Override
    public void scrollOffset(float offset) {
        for (SingleTrack track : tracks)
            track.setVerticalOffset(offset);
    }

    @Override
    public void moveTrack(int trackId, boolean prev) {
        // Swaps with the neighbour above (prev) or below it; at either end there is no neighbour
        // and nothing changes.
        SingleTrack toSwap = findNeighbourTrack(prev, trackId);
        if (toSwap != null) {
            SingleTrack selected = findTrackById(trackId);
            // Both view indices are taken from the list after the swap, so drawing order follows
            // list order.
            Collections.swap(tracks, tracks.indexOf(toSwap), tracks.indexOf(selected));
            toSwap.setViewIndex(tracks.indexOf(toSwap));
            selected.setViewIndex(tracks.indexOf(selected));
            waveCollection.invalidate();
        }
    }

    @Override
    public boolean canStartRecording() {
        // A track with armed set is the one armed for recording. Recording into it needs no new
        // track, so it is allowed even at the limit.
        boolean hasArmed = false;
        for (SingleTrack track : tracks) {
            if (track.armed) {
                hasArmed = true;
                break;
            }
        }
        // Below three tracks, recording may create a track; at the limit with no armed track, the
        // dialog shows and false is returned.
        if (tracks.size() < 3)
            return true;
        else {
            if (hasArmed)
                return true;
            else showTrackLimitDialog();
        }
        return false;
    }

    public void showTrackLimitDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is skipped when no context is set.
                if (appContext == null)
                    return;
                AlertDialog.Builder ad = new AlertDialog.Builder(appContext);
                ad.setTitle("Maximum Track Reached");
                ad.setIcon(appContext.getResources().getDrawable(R.drawable.icon_dialog));
                ad.setMessage("Only 3 tracks are allowed in Demo version.\nPlease download pro-version to continue.");
                ad.setPositiveButton("GO-PRO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openProVersionStore();
                    }
                });
                ad.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = ad.create();
                dialog.show();
            }
        });
    }

    @Override
    public int movePieceToNeighbour(boolean prev, int trackId, TrackWaveView.Piece piece) {
        // Returns the target track's id on success, and -1 when there is no neighbour in that
        // direction or the piece's sub track is not in the source track.
        SingleTrack toSwap = findNeighbourTrack(prev, trackId);
        if (toSwap == null)
            return -1;

        SingleTrack srcTrack = findTrackById(trackId);
        SingleTrack.SubTrack srcSub = srcTrack.findSubTrackById(piece.trackId);
        if (srcSub != null) {
            // Clears the busy flag reported by isBusy before the change is recorded.
            if (movingClip)
                movingClip = false;
            // The history state is pushed before the move and names both the source and the target
            // track, so onUndoState can restore both.
            WaveEditorControls.EditorState state = trackActions.createState(srcTrack.trackId, srcSub.id, WaveEditorControls.ChangeType.CLIP_TRACK_MOVE, tracks, toSwap.trackId);
            trackActions.history.push(state);
            int newId = -1;
            // If the target already has a sub track for the same file, the piece moves into it.
            // Otherwise a new sub track is inserted natively at the playhead and added only when
            // the insert returns an index of 0 or more.
            SingleTrack.SubTrack moveSub = toSwap.findSubTrackByName(srcSub.path);
            if (moveSub != null)
                moveSub.movePiece(piece, false);
            else {
                newId = toSwap.nextSubTrackId();
                String path = TrackListController.resolveTrackPath(srcSub.path);
                File file = new File(path);
                // The path is resolved before its length is read, and the length is cast to int
                // for the native call.
                int len = (int) file.length();
                int index = toSwap.insertSubTrackJni(file.getPath(), toSwap.trackId, newId, len, playbackPosition / getScaledWidthUnit());
                if (index >= 0)
                    toSwap.addSubTrack(srcSub.path, newId, false, -1, false, 0, true, piece, false);
            }
            refreshView();
            waveCollection.invalidate();
            return toSwap.trackId;
        }
        return -1;
    }

    /**
     * Adds the file as a new sub track of the track with trackId; nothing happens if no track has
     * that id. When pieces is given, the wave view takes that piece layout for the new sub track.
     */
    public void addClipToTrack(String filePath, int trackId, ArrayList<PieceData> pieces) {
        for (SingleTrack track : tracks) {
            if (trackId != track.trackId)
                continue;
            int newId = track.nextSubTrackId();
            File file = new File(TrackListController.resolveTrackPath(filePath));
            int len = (int) file.length();
            if (track.insertSubTrackJni(file.getPath(), trackId, newId, len, playbackPosition / getScaledWidthUnit()) >= 0) {
                track.addSubTrack(filePath, newId, true, -1, false, 0, false, null, false);
                if (pieces != null)
                    track.waveView.setTrackPieces(pieces, newId);
            }
            // Ids are unique, so the loop stops after the matching track.
            break;
        }
    }

    /**
     * Builds a mono track for recording. addEmptySubTrack fills trackInfo, which setRecordingState
     * reads afterwards, and the empty sub track starts at the playhead from getPlayheadFrames.
     */
    void createTrack(ArrayList<Integer> trackInfo, int channels) {
        int newId = nextTrackId();
        String trackName = "Track-" + trackNameCounter.getAndIncrement();
        SingleTrack track = new SingleTrack(activity, waveCollection, trackControlLayout, trackName, newId, SingleTrack.ChannelMode.MONO, editingMode, zoomX, zoomY);
        bindTrackListener(track, null, null);
        track.addEmptySubTrack(trackInfo, (int) getPlayheadFrames(), channels);
        tracks.add(track);
        // The scroll is set from the timeline start in zoomed pixels, so the new track lines up
        // with the others.
        track.waveView.setScrollFromPixels(timeLine.getStartPoint() * zoomX);
        track.setVerticalOffset(waveCollection.getYOffset());
        track.applyZoom(zoomX, zoomY, true);
        track.setViewIndex(tracks.indexOf(track));
        // The pointer is brought to the front so the new wave view does not cover it.
        timePointer.bringToFront();
        MixerAdapter.MixerTrack mt = mixerAdapter.createTrack(newId, trackName, volumeListener, 100);
        mixerItems.add(mt);
        mixerAdapter.notifyDataSetChanged();
        projectFiles.addItem(newId, trackName, null);
        // The native track entry is created with the same id as the mixer item and the project
        // list item.
        insertSingleTrackJNI(newId);
        if (controlListener != null)
            controlListener.onTrackAdded(newId, trackName);
        // arm only the new track for recording
        for (SingleTrack tr : tracks) {
            boolean flag = tr.trackId == newId;
            tr.trackController.recordButton.setChecked(flag);
            tr.armed = flag;
        }
        refreshView();
    }

    /**
     * Returns trackDuration at once, and the track is built later on the UI thread; callers that
     * need the new id use callback, which onTrackLoaded calls. The track limit is checked before
     * anything is posted.
     */
    public double addTrackFromFile(final String filePath, final boolean restore, final ProjectManager.ProjectData restoreData, final Tracks.FileLoadCallback callback) {
        if (tracks.size() >= 3) {
            showTrackLimitDialog();
            return 0;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Playback is stopped before the track list changes.
                mediaController.stopButton.performClick();
                int newId = nextTrackId();
                String fileName = FilenameUtils.getBaseName(filePath);

                // FilenameUtils.getBaseName returns null only for a null path, and the track is
                // then named Unknown.
                if (fileName == null) fileName = "Unknown";
                if (restore && restoreData != null) {
                    // A restored project with seven attributes supplies its track name from index
                    // 6, which replaces the file name.
                    if (restoreData.trackAttributes.size() == 7) {
                        fileName = restoreData.trackAttributes.get(6);
                    }
                }
                // File tracks are stereo, while createTrack makes mono tracks for recording.
                SingleTrack.ChannelMode chModel = SingleTrack.ChannelMode.STEREO;
                SingleTrack track = new SingleTrack(activity, waveCollection, trackControlLayout, fileName, newId, chModel, editingMode, zoomX, zoomY);
                tracks.add(track);
                track.setViewIndex(tracks.indexOf(track));
                insertSingleTrackJNI(newId);
                if (controlListener != null)
                    controlListener.onTrackAdded(newId, fileName);
                bindTrackListener(track, restoreData, callback);

                track.waveView.setScrollFromPixels(timeLine.getStartPoint());
                track.setVerticalOffset(waveCollection.getYOffset());
                track.applyZoom(zoomX, zoomY, true);
                timePointer.bringToFront();
                // A new track defaults to volume 100 and pan 50. Restore data gives volume at
                // index 0, pan at 1, and muted, fx and solo flags at 2 to 4, all parsed from
                // strings; a malformed number throws NumberFormatException.
                float volume = 100, pan = 50;
                if (restore && restoreData != null) {
                    volume = Float.parseFloat(restoreData.trackAttributes.get(0));
                    pan = Float.parseFloat(restoreData.trackAttributes.get(1));
                    boolean muted = Boolean.parseBoolean(restoreData.trackAttributes.get(2));
                    boolean fxEnabled = Boolean.parseBoolean(restoreData.trackAttributes.get(3));
                    boolean soloed = Boolean.parseBoolean(restoreData.trackAttributes.get(4));
                    track.setControllerState(muted, fxEnabled, soloed);
                }
                MixerAdapter.MixerTrack mt = mixerAdapter.createTrack(newId, fileName, volumeListener, volume);
                mixerItems.add(mt);
                mixerAdapter.notifyDataSetChanged();
                projectFiles.addItem(newId, fileName, restoreData);
                // On restore, the mixer item is set again to the saved volume and pan, with false
                // passed to both setters.
                if (restore) {
                    mt.setVolume(volume, false);
                    mt.setPan(pan, false);
                }
                refreshView();
            }
        });
        return trackDuration;
    }

    /**
     * Connects one track's events to this controller. projectData supplies automation points once
     * the track has loaded, and callback receives the track id from onTrackLoaded; either may be
     * null.
     */
    public void bindTrackListener(final SingleTrack track, final ProjectManager.ProjectData projectData, final FileLoadCallback callback) {
        track.setTrackListener(new SingleTrack.TrackListener() {
            @Override
            public void onFxToggled(int trackId, boolean on) {
                // Turning fx on for one track mutes every other track, checks their button 1,
                // unchecks their button 2, and unmutes the chosen track. Turning it off unchecks
                // both buttons on all tracks and unmutes them.
                if (on) {
                    for (SingleTrack tr : tracks) {
                        if (tr.trackId != trackId) {
                            tr.trackController.setButtonChecked(1, true);
                            tr.trackController.setButtonChecked(2, false);
                            tr.onMute(tr.trackId, true);
                        } else {
                            tr.onMute(trackId, false);
                            tr.trackController.setButtonChecked(1, false);
                        }
                    }
                } else {
                    for (SingleTrack tr : tracks) {
                        tr.trackController.setButtonChecked(1, false);
                        tr.trackController.setButtonChecked(2, false);
                        tr.onMute(tr.trackId, false);
                    }
                }
            }

            @Override
            public void onTrackSelected(int trackId) {
                refreshView();
                // Stores the new selection and then updates the selected state of every track.
                selectedTrackId = trackId;
                updateTrackSelection();
                getMaxTrackLength();
            }

            @Override
            public String getClipName() {
                return controlListener.getCurrentName();
            }

            @Override
            public float getDuration() {
                // The unzoomed playhead: 250 px at zoom 2 gives 125.
                return playbackPosition / zoomX;
            }

            @Override
            public boolean isBusy() {
                // Busy while movingClip is set. The flag is raised after a track loads or asks for
                // a refresh, and cleared when an edit or a clip move is recorded.
                return movingClip;
            }

            @Override
            public void onTrackLoaded(int trackId) {
                if (projectData != null)
                    track.waveView.setAutomationPoints(projectData.levelList);
                if (callback != null)
                    callback.onLoaded(null, track.trackId);
                // Automation and the callback run before the busy flag is raised.
                movingClip = true;
                refreshView();
            }

            @Override
            public void onRecordChanged(int trackId, boolean state) {
                // Toggling record while recording stops the recording. Otherwise, arming one track
                // disarms all others, and disarming a track disarms it.
                if (mediaController.recording) {
                    mediaController.stopButton.performClick();
                } else {
                    if (state) {
                        for (SingleTrack tt : tracks) {
                            boolean flag = tt.trackId == trackId;
                            tt.trackController.recordButton.setChecked(flag);
                            tt.armed = flag;
                        }
                    } else {
                        // Disarming affects only this track; an unknown id is ignored.
                        SingleTrack disarmed = findTrackById(trackId);
                        if (disarmed != null) disarmed.armed = false;
                    }
                }
            }

            @Override
            public void onEvent(int trackId, int subTrackId, WaveEditorControls.ChangeType changeType, int targetId) {
                // Each edit event clears the busy flag and pushes onto the undo history a snapshot
                // of all tracks, built from the event's ids.
                if (movingClip)
                    movingClip = false;
                WaveEditorControls.EditorState state = trackActions.createState(trackId, subTrackId, changeType, tracks, targetId);
                trackActions.history.push(state);
            }

            @Override
            public void onProgressStep(int progress) {
                // While playing, each progress step clicks the media controller's play button;
                // when not playing, nothing happens.
                if (MediaController.playing)
                    mediaController.playButton.performClick();
            }

            @Override
            public void onClipSaved(final String filePath, final int trackId, final int subTrackId, final int pieceId) {
                // A saved clip becomes a new sub track of the same track, linked to the source
                // subTrackId and pieceId, and the insert runs on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String name = FilenameUtils.getBaseName(filePath);
                        for (SingleTrack track : tracks) {
                            if (track.trackId == trackId) {
                                int newId = track.nextSubTrackId();
                                String path = TrackListController.resolveTrackPath(filePath);
                                File file = new File(path);
                                int len = (int) file.length();
                                int index = track.insertSubTrackJni(file.getPath(), trackId, newId, len, playbackPosition / getScaledWidthUnit());
                                if (index >= 0)
                                    track.addSubTrack(filePath, newId, true, subTrackId, true, pieceId, false, null, false);
                                refreshView();
                                break;
                            }
                        }
                    }
                });
            }

            @Override
            public void onRenamed(int trackId, String title) {
                // A rename reaches the mixer item if there is one, then the project list and the
                // control listener.
                MixerAdapter.MixerTrack mt = findMixerItem(trackId);
                if (mt != null) {
                    mt.setName(title);
                    mixerAdapter.notifyDataSetChanged();
                }
                projectFiles.renameItem(trackId, title);
                controlListener.onTrackRenamed(trackId, title);
            }

            @Override
            public void onSubTrackChecked(int trackId, boolean checked, SingleTrack caller) {
                selectedTrackId = trackId;
                // Paths are copied first because deleteSelectedTrack removes the track, and the
                // deletion loop below still needs them.
                ArrayList<String> paths = new ArrayList<String>();
                for (SingleTrack.SubTrack st : caller.subTracks) {
                    paths.add(st.path);
                }
                // The track is deleted whatever checked is; checked only decides whether its clip
                // files are deleted as well.
                deleteSelectedTrack();
                if (checked) {
                    // delete clip files of the removed track that no other track uses
                    for (String path : paths) {
                        File clipFile = new File(TrackListController.resolveTrackPath(path));
                        // Files are deleted only from a Clips or Recorded folder or a folder named
                        // after the loaded project, and only when no remaining track refers to the
                        // same path, compared without case. The .aep file built from the
                        // unresolved path is deleted as well.
                        String parentFolder = clipFile.getParentFile().getName();
                        boolean projLoaded = false;
                        String name = controlListener.getCurrentName();
                        if (!name.isEmpty() && parentFolder.equalsIgnoreCase(name))
                            projLoaded = true;
                        if (parentFolder.equalsIgnoreCase("Clips") ||
                                parentFolder.equalsIgnoreCase("Recorded") || projLoaded) {
                            boolean used = false;
                            for (SingleTrack tr : tracks) {
                                for (SingleTrack.SubTrack clip : tr.subTracks) {
                                    if (clip.path.equalsIgnoreCase(path)) {
                                        used = true;
                                        break;
                                    }
                                }
                            }
                            if (!used) {
                                File projFile = new File(path + ".aep");
                                if (clipFile.exists())
                                    clipFile.delete();
                                if (projFile.exists())
                                    projFile.delete();
                            }
                        }
                    }
                }
            }

            @Override
            public void onRefresh() {
                // Raises the busy flag reported through isBusy.
                movingClip = true;
            }
        });
    }

    /**
     * Finds the neighbour by list position, index minus one for prev and plus one otherwise;
     * returns null if the track is missing or at the list edge.
     */
    private SingleTrack findNeighbourTrack(boolean prev, int trackId) {
        SingleTrack sTrack = findTrackById(trackId);
        if (sTrack != null) {
            int index = tracks.indexOf(sTrack);
            if (prev)
                index -= 1;
            else index += 1;

            if (index < 0 || index > tracks.size() - 1)
                return null;
            return tracks.get(index);
        }
        return null;
    }

    private SingleTrack findTrackById(int trackId) {
        for (SingleTrack track : tracks)
            if (track.trackId == trackId)
                return track;
        return null;
    }

    /**
     * Removes every track from the end of the list backwards, telling the listener, the view
     * container and native code about each one. It then trims the mixer and the project list to
     * their default items and redraws. controlListener must be set before this is called.
     */
    public void clearAllTracks() {
        controlListener.onResetRequested();
        effectsPanel.clearEffects();
        if (tracks.size() > 0) {
            // Removing from the end keeps index valid: with three tracks it goes 2, 1, 0.
            int index = tracks.size() - 1;
            while (tracks.size() > 0) {
                SingleTrack track = tracks.get(index);
                controlListener.onTrackRemoved(track.trackId);
                track.removeFromContainer();
                tracks.remove(index);
                removeSelectedTrack(track.trackId);
                index--;
            }
        }
        // The live item, first in the list, stays and is reached last, so the mixer is told once
        // every other item is gone.
        int cnt = mixerItems.size();
        if (cnt > 0) {
            int i = cnt - 1;
            while (i >= 0) {
                MixerAdapter.MixerTrack item = mixerItems.get(i);
                if (item.trackId == 9867567)
                    mixerAdapter.notifyDataSetChanged();
                else mixerItems.remove(item);
                i--;
            }
        }
        projectFiles.removeNonDefaultItems();
        int idx = 0;
        for (SingleTrack track : tracks) {
            track.setViewIndex(idx);
            idx++;
        }
        refreshState();
        refreshView();
        waveCollection.invalidate();
    }

    /**
     * Receives a decoded file path without extension; the clip is added once the new track reports
     * itself loaded.
     */
    public double onFileAddedJNI(final String filePath) {
        return addTrackFromFile(filePath, false, null, new FileLoadCallback() {
            @Override
            public void onLoaded(String name, int trackId) {
                addClipToTrack(filePath, trackId, null);
            }
        });
    }

    /**
     * Returns the largest piece end over all tracks, or 0 with no tracks, in the unit that
     * getMaxPieceEnd uses.
     */
    public int getMaxTrackLength() {
        int mLength = 0;
        for (final SingleTrack track : tracks) {
            if (track.waveView.getMaxPieceEnd() > mLength) {
                mLength = track.waveView.getMaxPieceEnd();
            }
        }
        return mLength;
    }

    /**
     * Linear lookup by id; returns null if no mixer item has it.
     */
    public MixerAdapter.MixerTrack findMixerItem(int trackId) {
        for (MixerAdapter.MixerTrack track : mixerItems) {
            if (track.trackId == trackId)
                return track;
        }
        return null;
    }

    /**
     * Tries the store app first; if no activity handles that URI, the store's web page is opened
     * instead.
     */
    public void openProVersionStore() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + "com.velnorel.audioelements"));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.velnorel.audioelements")));
        }
    }

    @Override
    public void removeTrack(int trackId) {
        // Removal goes through the track's own remove button, so the same path as a user tap runs;
        // unknown ids are ignored.
        SingleTrack track = findTrackById(trackId);
        if (track != null)
            track.trackController.removeButton.performClick();
    }

    @Override
    public boolean requestState(MediaController.PlayState state, boolean force) {
        // PLAY is refused with false only when there are no tracks and nothing is recording.
        if (state == MediaController.PlayState.PLAY) {
            if (tracks.size() <= 0 && !mediaController.recording)
                return false;
            // playing must be true before timeUpdater is posted, or its first run would remove
            // itself.
            startPlayback();
            playing = true;
            handler.post(timeUpdater);
        } else if (state == MediaController.PlayState.PAUSE) {
            // Pause keeps the playhead where it is and only stops the timer; the clock stops on
            // its next run because playing is false.
            if (playbackTimer != null) {
                playbackTimer.cancel();
                playbackTimer.purge();
            }
            playing = false;
        } else if (state == MediaController.PlayState.STOP) {
            // STOP returns every position to zero, scrolls back to the start and posts timeUpdater
            // once, so the clock shows zero.
            playbackPosition = 0;
            logicalPosition = 0;
            playheadX = 0;
            if (playbackTimer != null) {
                playbackTimer.cancel();
                playbackTimer.purge();
            }
            timePointer.setX(0);
            timePointerHead.setPosition(0);
            waveCollection.setXOffset(0);
            playing = false;
            handler.post(timeUpdater);
        } else if (state == MediaController.PlayState.RESTART) {
            // RESTART moves to zero like STOP but leaves the timer and the playing flag as they
            // are, so a running playback continues from the start.
            playbackPosition = 0;
            logicalPosition = 0;
            playheadX = 0;
            timePointer.setX(0);
            timePointerHead.setPosition(playbackPosition);
            waveCollection.setXOffset(0);
            return true;
        }
        return true;
    }

    /**
     * Each call starts a new Timer thread whose runs post the position update to the UI thread, so
     * the positions change only there.
     */
    public void startPlayback() {
        playbackTimer = new Timer();
        // Held in an array so the anonymous task can change it; the first run raises its thread's
        // priority once.
        final boolean[] started = {false};
        // advances the playhead 25 times per second
        playbackTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!started[0]) {
                    Thread thread = Thread.currentThread();
                    thread.setPriority(Thread.MAX_PRIORITY);
                    started[0] = true;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The pointer is placed at the position from the previous tick before the
                        // positions advance.
                        timePointer.setX(playheadX);
                        timePointerHead.setPosition(playheadX);
                        // Each tick adds one 25th of a second: at zoom 1 that is 150 / 25 = 6
                        // zoomed pixels and 6 logical units, which keeps playbackPosition =
                        // logicalPosition * zoomX.
                        playbackPosition += getScaledWidthUnit() / 25;
                        logicalPosition += (getScaledWidthUnit() / zoomX) / 25;
                        // Right edge of the visible area in zoomed pixels: scroll offset times
                        // zoom plus the timeline width.
                        float maxWidth = waveCollection.getXOffset() * zoomX + timeLine.getWidth();
                        playheadX += getScaledWidthUnit() / 25;
                        // When the playhead passes the right edge, the view pages: the pointer
                        // returns to x 0 and the scroll offset becomes the old right edge. If the
                        // playhead is more than 100 px past that edge, the offset jumps to the
                        // playhead itself.
                        if (playbackPosition >= maxWidth) {
                            playheadX = 0;
                            if (playbackPosition - maxWidth > 100)
                                maxWidth = playbackPosition;
                            waveCollection.setXOffset(maxWidth);
                        }
                        // The loop jump applies only when not recording and with the loop switch
                        // on.
                        if (!mediaController.recording) {
                            if (loopSwitch.getButtonState()) {
                                // Once the unzoomed position passes the right marker, the playhead
                                // jumps to the left marker and native audio seeks there. With left
                                // marker 200, offset 150 and zoom 2, the pointer goes to x 100 and
                                // playbackPosition to 400.
                                if (playbackPosition / zoomX > timeLine.rightMarker) {
                                    playheadX = (timeLine.leftMarker - waveCollection.getXOffset()) * zoomX;
                                    playbackPosition = timeLine.leftMarker * zoomX;
                                    logicalPosition = timeLine.leftMarker;
                                    seekTo(playbackPosition);
                                    // If the left marker lies off screen, the view scrolls so that
                                    // it sits at x 0.
                                    if (playheadX < 0 || playheadX > waveCollection.getWidth()) {
                                        playheadX = 0;
                                        waveCollection.setXOffset((int) (timeLine.leftMarker * zoomX));
                                    }

                                }
                            }
                        }
                    }
                });
            }
        }, 0, 40);
    }

    /**
     * Returns the unzoomed playhead, equal to logicalPosition while the invariant holds; callers
     * cast it to int as the start of an empty sub track.
     */
    public float getPlayheadFrames() {
        return playbackPosition / zoomX;
    }

    /**
     * Hands the finished file to native code on a new thread, with the extension removed from the
     * name and the file length cast to int.
     */
    public void onRecordingFinished(String filePath) {
        final File file = new File(filePath);
        final String dir = file.getParent();
        final String name = FilenameUtils.removeExtension(file.getName());
        new Thread(new Runnable() {
            @Override
            public void run() {
                recordedTrackJNI(dir, name, (int) file.length());
            }
        }).start();
    }

    /**
     * Replaces the recording placeholder sub track with the recorded file. name is the path
     * without its extension; nothing happens if trackId is unknown, and 0 is returned at once
     * while the work runs on the UI thread.
     */
    public double recordCompleted(final String name, final int trackId, final int subTrackId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String oFileName = FilenameUtils.getBaseName(name);
                SingleTrack handleTrack = null;
                for (SingleTrack track : tracks) {
                    if (track.trackId == trackId) {
                        handleTrack = track;
                        break;
                    }
                }
                if (handleTrack == null)
                    return;

                int newId = handleTrack.nextSubTrackId();

                // The .aete extension is appended to name both for the length and for the native
                // insert, while the sub track itself stores name.
                File rFile = new File(name + ".aete");
                int len = (int) rFile.length();
                int index = handleTrack.insertSubTrackJni(rFile.getPath(), trackId, newId, len, playbackPosition / getScaledWidthUnit());
                if (index >= 0) {
                    handleTrack.addSubTrack(name, newId, true, subTrackId, false, 0, false, null, false);
                    // The new sub track is added first and the placeholder subTrackId is
                    // removed afterwards, and only if the native insert succeeded.
                    handleTrack.removeSubTrack(subTrackId);
                }

                refreshView();
            }
        });
        return 0;
    }

    public void deleteSelectedTrack() {
        // Playback stops before any removal, even when there are no tracks.
        mediaController.stopButton.performClick();
        if (tracks.size() <= 0)
            return;

        // With no valid selection (-1 or 0), the last track in the list is deleted.
        if (selectedTrackId <= 0) {
            int lastIdx = tracks.size() - 1;
            selectedTrackId = tracks.get(lastIdx).trackId;
        }

        for (SingleTrack track : tracks) {
            if (track.trackId == selectedTrackId) {
                int cnt = 0;
                // The loop ends right after removing the matching mixer item, since continuing a
                // for-each over a list changed this way throws ConcurrentModificationException;
                // the same break follows tracks.remove below.
                for (MixerAdapter.MixerTrack tt : mixerItems) {
                    if (tt.trackId == selectedTrackId) {
                        mixerItems.remove(tt);
                        break;
                    }
                    cnt++;
                }
                mixerAdapter.notifyDataSetChanged();
                removeSelectedTrack(selectedTrackId);
                track.removeFromContainer();
                tracks.remove(track);
                if (controlListener != null)
                    controlListener.onTrackRemoved(selectedTrackId);
                break;
            }
        }
        // The project item is removed by id even when no track matched.
        projectFiles.removeItem(selectedTrackId);
        // The remaining tracks are renumbered, so view indices run from 0 to size - 1 without
        // gaps.
        int idx = 0;
        for (SingleTrack track : tracks) {
            track.setViewIndex(idx);
            idx++;
        }
        refreshState();
        refreshView();
        // The selection is cleared, so the next delete without a selection falls back to the last
        // track.
        selectedTrackId = -1;
    }

    @Override
    public void setRecordingState(boolean record, boolean shouldSave) {
        if (record) {
            // The first track with armed set is the armed track. Recording adds an empty sub
            // track to it. With no armed track, a new track is created and armed.
            SingleTrack selectedTrack = null;
            boolean cond = false;
            for (SingleTrack track : tracks) {
                if (track.armed) {
                    selectedTrack = track;
                    cond = true;
                    break;
                }
            }
            // The input channel count comes from shared preferences and defaults to 2.
            SharedPreferences sharedPref = activity.getSharedPreferences("aeaudiosettingpref", 0);
            int inputChannels = sharedPref.getInt("ae_input_channel_number", 2);
            ArrayList<Integer> trackInfo = new ArrayList<>();
            // Either branch fills trackInfo, which is read right after; its entries 0 and 1 go to
            // the native recorder.
            if (cond && selectedTrack != null)
                selectedTrack.addEmptySubTrack(trackInfo, (int) getPlayheadFrames(), inputChannels);
            else
                createTrack(trackInfo, inputChannels);
            // The tag is trackInfo.get(0) + 1 - 2141 in two digits: 2141 gives 01 and 2142 gives
            // 02, so with counter 5 the name is AUD-01-5.
            String format = String.format("%02d", (trackInfo.get(0) + 1) - 2141);
            String subFileName = "AUD-" + format + "-" + recordCounter.getAndIncrement();
            String currProjectName = controlListener.getCurrentName();
            // With a project name whose folder exists, the file goes into that folder prefixed by
            // the project name, such as Song-AUD-01-5.aete. Otherwise, or with an empty name, it
            // goes to the recorded folder.
            if (!currProjectName.isEmpty()) {
                String outPath = ProjectManager.recordedDir + File.separator + subFileName + ".aete";
                if (new File(ProjectManager.projectsDir + File.separator + currProjectName).exists())
                    outPath = ProjectManager.projectsDir + File.separator + currProjectName + File.separator + currProjectName + "-" + subFileName + ".aete";

                mediaController.startRecordJni(outPath, trackInfo.get(0), trackInfo.get(1), inputChannels);
            } else {
                String outPath = ProjectManager.recordedDir + File.separator + subFileName + ".aete";
                mediaController.startRecordJni(outPath, trackInfo.get(0), trackInfo.get(1), inputChannels);
            }

            // Recording starts playback if it is not already running.
            if (!MediaController.playing)
                mediaController.setPlaying(true);
        } else {
            // Stopping acts on the first armed track only: its recording sub tracks stop, playback
            // stops, and the path returned by stopRecordJni goes to onRecordingFinished. With no
            // armed track, nothing stops.
            for (SingleTrack track : tracks) {
                if (track.armed) {
                    track.stopRecordingSubTracks();
                    if (MediaController.playing)
                        mediaController.setPlaying(false);
                    onRecordingFinished(mediaController.stopRecordJni());
                    break;
                }
            }
        }
    }

    @Override
    public void setModeEnabled(WaveEditorControls.EditorAction action, boolean state) {
        // The automation mode for the action is set on every track's wave view.
        for (SingleTrack track : tracks)
            track.waveView.setAutomateEnabled(action, state);
    }

    @Override
    public TrackWaveView.PieceHit findEdge(MotionEvent e, int trackId) {
        // Hit-tests an edge on the track with this id; returns null if no track matches.
        for (SingleTrack track : tracks) {
            if (track.trackId == trackId)
                return track.waveView.hitTestEdge(e);
        }
        return null;
    }

    @Override
    public Pair<Integer, Integer> findSegment(float yOffset, float y) {
        // The row comes from the unzoomed y, shifted by the scroll offset and divided by the wave
        // height: yOffset 0, y 300, zoomY 1 and height 120 give 2.5, so idx is 2. The pair holds
        // the track id and its list index, or null outside the list.
        float rowY = -yOffset + y / zoomY;
        int subSize = tracks.size();
        int idx = (int) (rowY / appContext.getResources().getDimension(R.dimen.wave_height));
        if (idx > -1 && idx < subSize) {
            int id = tracks.get(idx).trackId;
            return new Pair<Integer, Integer>(id, idx);
        }
        return null;
    }

    @Override
    public void dispatchEdit(WaveEditorControls.EditorAction action, MotionEvent event, int trackId, Object handle) {
        // Touch edits and, below, long presses go to the wave view of the track with the given id.
        for (SingleTrack track : tracks) {
            if (track.trackId == trackId)
                track.waveView.handleTouchAction(action, event, handle);
        }
    }

    @Override
    public void drawWaves(Canvas canvas) {
        // Every track draws onto the shared canvas in list order.
        for (SingleTrack track : tracks) {
            track.drawWave(canvas);
        }
    }

    @Override
    public void handleLongPress(int trackId, MotionEvent e) {
        for (SingleTrack track : tracks) {
            if (track.trackId == trackId)
                track.waveView.showPopupMenu(e);
        }
    }

    @Override
    public void pasteClip(int trackId, TrackWaveView.Piece moveFrame) {
        // moveFrame names its source track through ownerTrackId and its sub track through trackId;
        // the paste does nothing when either is missing.
        if (moveFrame == null)
            return;

        for (SingleTrack track : tracks) {
            if (track.trackId == trackId) {
                SingleTrack srcLane = null;
                for (SingleTrack st : tracks) {
                    if (st.trackId == moveFrame.ownerTrackId) {
                        srcLane = st;
                        break;
                    }
                }
                if (srcLane == null)
                    return;
                SingleTrack.SubTrack stc = srcLane.findSubTrackById(moveFrame.trackId);
                if (stc != null) {
                    // As with moves between neighbours, an existing sub track for the same file
                    // receives the piece; otherwise a native insert at the playhead creates a new
                    // sub track, kept only if the index is 0 or more.
                    SingleTrack.SubTrack idc = track.findSubTrackByName(stc.path);
                    if (idc != null)
                        idc.movePiece(moveFrame, true);
                    else {
                        int newId = track.nextSubTrackId();
                        String path = TrackListController.resolveTrackPath(stc.path);
                        File file = new File(path);
                        int len = (int) file.length();
                        int index2 = track.insertSubTrackJni(file.getPath(), track.trackId, newId, len, playbackPosition / getScaledWidthUnit());
                        if (index2 >= 0) {
                            track.addSubTrack(stc.path, newId, true, -1, false, 0, true, moveFrame, true);
                        }
                    }
                    refreshView();
                    waveCollection.invalidate();
                }
                break;
            }
        }
    }

    @Override
    public void finishRecording() {
        // Disarms every track and unchecks its record button.
        for (SingleTrack track : tracks) {
            track.trackController.recordButton.setChecked(false);
            track.armed = false;
        }
    }

    public void initProgressBarJNI() {
    }

    /**
     * Runs on the UI thread because decode threads call it; nothing happens when the matching
     * dialog is null.
     */
    public void progressUpdater(final int val) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null)
                    loadingDialog.setProgress(val);
            }
        });
    }

    /**
     * Step 1 shows as mixing and step 2 as encoding; any other value leaves the message unchanged.
     */
    public void setProgressStep(final int val) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String step;
                if (exportDialog != null) {
                    if (val == 1)
                        step = "Mixing tracks";
                    else if (val == 2)
                        step = "Encoding track";
                    else
                        return;
                    exportDialog.setMessage(step);
                }
            }
        });
    }

    public void updateProgressExport(final int val) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (exportDialog != null)
                    exportDialog.setProgress(val);
            }
        });
    }

    /**
     * Decodes an audio file into the samples folder and adds it as a new track. The format is read
     * with MediaExtractor on the caller's thread, and decoding runs on a new thread while the
     * loading dialog shows. Any failure before that thread starts shows a toast and returns.
     */
    public void loadAudioFile(String fPath) {
        String errMessage = "Not able to load audio file \n1. File format not supported \n2. or Try with another File Explorer ";
        // Playback is stopped, and below its timer is cancelled, before decoding starts.
        mediaController.stopButton.performClick();
        final File nFile;
        try {
            nFile = new File(fPath);
        } catch (NullPointerException ex) {
            Toast toast = Toast.makeText(activity, errMessage, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // Only names ending in mp3, wav, m4a or aac, in any case, pass; any other name gets the
        // error toast.
        if (!nFile.getName().matches("(?i:.*.(mp3|wav|m4a|aac))")) {
            Toast toast = Toast.makeText(activity, errMessage, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        final String oFileName = FilenameUtils.getBaseName(nFile.getPath());
        if (playbackTimer != null) {
            playbackTimer.cancel();
            playbackTimer.purge();
        }
        // A previous loading dialog is dismissed before a new one takes its place.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = new ProgressAlertDialog(appContext, "Loading File", "");

        // channelInfo holds the channel count, the sample rate and the duration in milliseconds
        // (microseconds / 1000); the fourth entry stays 0 and is passed to native code with the
        // rest.
        final double[] channelInfo = new double[4];
        final MediaExtractor extractor = new MediaExtractor();
        final MediaFormat format;
        try {
            extractor.setDataSource(nFile.getPath());
            int trackCount = extractor.getTrackCount();
            if (trackCount <= 0) {
                Toast toast = Toast.makeText(activity, "Not able to load audio file", Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            // Only the container's first track is used.
            extractor.selectTrack(0);
            format = extractor.getTrackFormat(0);
            if (format == null) {
                Toast toast = Toast.makeText(activity, "Not able to load audio file", Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            // A missing key makes these getters throw NullPointerException, which is caught below
            // together with IOException.
            channelInfo[0] = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            channelInfo[1] = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelInfo[2] = format.getLong(MediaFormat.KEY_DURATION) / 1000;
        } catch (IOException | NullPointerException x) {
            Toast toast = Toast.makeText(activity, "Not able to load audio file", Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        final String filePath = nFile.getPath();
        String extension = FilenameUtils.getExtension(filePath);
        Thread decodeThread;
        // m4a files need an AAC profile in their format; without one, the file is refused before
        // the dialog appears.
        if (extension.equalsIgnoreCase("m4a")) {
            int profileType;
            try {
                profileType = format.getInteger(MediaFormat.KEY_AAC_PROFILE);
            } catch (Exception ex) {
                Toast toast = Toast.makeText(activity, "Audio type not supported", Toast.LENGTH_LONG);
                toast.show();

                return;
            }
            loadingDialog.show();
            // m4a samples are fed to the native decoder one by one
            decodeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each sample is read into a 262144 byte (1 << 18) heap buffer, and its
                    // backing array is passed to native code with the sample size.
                    ByteBuffer inputBuffer = ByteBuffer.allocate(1 << 18);
                    int isDone = createNativeDecoder(ProjectManager.samplesDir, filePath, oFileName, channelInfo, profileType);
                    // If the native decoder cannot be created, it is released, the file is reported
                    // as not supported and the thread ends without decoding.
                    if (isDone < 0) {
                        destroyNativeDecoder();
                        showLoadError(-1, loadingDialog);
                        return;
                    }
                    int progressStatus = 0;
                    while (true) {
                        int sampleSize = extractor.readSampleData(inputBuffer, 0);
                        if (sampleSize < 0) {
                            break;
                        } else {
                            long presentationTimeMs = extractor.getSampleTime() / 1000;
                            decodeNativeDecoder(inputBuffer.array(), sampleSize);
                            extractor.advance();

                            // Percent is sample time over duration, both in ms, so 30000 of 120000
                            // gives 25; an update is posted only when the whole percent changes.
                            int currentProgress = (int) (((double) presentationTimeMs / channelInfo[2]) * 100);
                            if (progressStatus != currentProgress) {
                                progressUpdater(currentProgress);
                                progressStatus = currentProgress;
                            }
                        }
                    }
                    // After the last sample the decoder is released, the decoded file (samples
                    // folder plus base name, no extension) is added as a track, and the dialog
                    // closes with code 0, which shows no toast.
                    destroyNativeDecoder();
                    onFileAddedJNI(ProjectManager.samplesDir + "/" + oFileName);
                    showLoadError(0, loadingDialog);
                }
            });

        } else {
            loadingDialog.show();
            decodeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Other formats decode in one native call, whose result decides which toast,
                    // if any, follows.
                    int flag = decodeTrackJNI(filePath, oFileName, channelInfo);
                    showLoadError(flag, loadingDialog);
                }
            });
        }
        // The decode thread starts only after every check has passed.
        decodeThread.start();
    }

    /**
     * Several handlers and clearAllTracks call controlListener without a null check, so it has to
     * be set before the UI is used.
     */
    public void setControlListener(Tracks.TrackControlListener listener) {
        controlListener = listener;
    }

    /**
     * Callbacks to the hosting screen for menu, library, tab and reset requests, the current
     * project name, and notices when tracks are added, removed or renamed. The project name is
     * also used for recording paths and clip deletion, where it must not be null.
     */
    public interface TrackControlListener {
        void onMenuRequested();
        String getCurrentName();
        void onTrackRenamed(int trackId, String newName);
        void onLibraryRequested();
        void onResetRequested();
        void onTrackAdded(int trackId, String name);
        void onTrackRemoved(int trackId);
        void onTabRequested(int tabIndex);
    }

    /**
     * Reports that a track has loaded; path is null when sent from onTrackLoaded, and trackId is
     * the new track's id.
     */
    public interface FileLoadCallback {
        void onLoaded(String path, int trackId);
    }
}
