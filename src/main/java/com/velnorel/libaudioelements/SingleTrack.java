/*
 * Models one track of a multitrack editor. It owns a list of SubTrack clips, a WaveEditListener
 * that draws them, and a TrackControlView added to a shared container, and it relays control
 * events from that view to a TrackListener set with setListener. Fade, time stretch and pitch
 * shift requests come from the wave view. Each runs native processing on a new thread into a fresh
 * clip file, while a ProcessingTask dialog polls the shared progress field, and the result is
 * reported through onPieceProcessed. Sub-tracks are loaded from files by addClipFromFile and
 * importSubTracks, or created empty by addSubTrack, which starts a metering timer that appends
 * native peak data to the current piece.
 */
package com.velnorel.libaudioelements;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnorel.audioelementsdemo.R;
import com.velnorel.libaudioelements.UI.EditAction;
import com.velnorel.libaudioelements.UI.WaveCollectionFragment;
import com.velnorel.libaudioelements.UI.WaveEditListener;
import com.velnorel.libaudioelements.UI.WaveEditListener.SegmentPair;

import controls.TrackControlView;
import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class SingleTrack implements TrackControlView.TrackControllerListener, Cloneable, WaveEditListener.PieceListener {
    /**
     * Callbacks through which the track reports renames, moves, mutes, volume and position
     * changes, edit events and processed pieces to its owner, and asks for playback state,
     * playback position and the project name.
     */
    public interface TrackListener {
        void onTrackRenamed(int trackId, String name);

        void onTrackMoved(int position, boolean up, SingleTrack ts);

        void onTrackMuted(int position, boolean mute);

        void onVolumeChanged(int position, boolean up);

        void onPositionChanged(int position);

        void onTrackEvent(int trackId, int subTrackId, EditAction.ActionType ations, int sourceSubTrackId);

        void onPieceProcessed(String name, int trackId, int subTrackId, int pieceId);

        void onTrackAttached(int trackId);

        boolean isPlaying();

        float getPlaybackPosition();

        void onPlaybackStop(int trackId);

        void onChanged();

        String getProjectName();
    }

    /**
     * SubTrack picks STEREO for more than one channel and MONO otherwise.
     */
    public enum ChannelMode {MONO, STEREO}

    public TrackControlView trackControl;
    private Context context;
    private FrameLayout container;
    private WaveCollectionFragment waveFragment;
    public WaveEditListener waveView;
    public int trackId;
    private int trackHeight;
    /**
     * Kept in insertion order; lookups scan it linearly and return the first match.
     */
    public ArrayList<SubTrack> subTracks = new ArrayList<SubTrack>();
    private String trackName;
    private TrackListener listener;
    private float yOffset;
    public boolean modified = false;
    public boolean selected = false;
    /**
     * Stays -1 until setIndex assigns the track's row.
     */
    int viewIndex = -1;
    /**
     * The constructor starts this at 0x300, so the first id handed out is 768, then 769 and so on.
     */
    AtomicInteger idCounter = new AtomicInteger();
    boolean active = false;
    /**
     * Native calls keyed by track id and sub-track id.
     */
    private native void removeSubTrackJni(int trackId, int subTrackId);

    public native void onMute(int trackId, boolean state);

    /**
     * Jni Method for registering a clip file as a sub track of a track
     */
    public native int insertSubTrackJni(
            String clipName,
            int trackId,
            int subTrackId,
            int fileLength,
            float playheadSeconds
    );

    /**
     * Each apply call reads clipName and writes the processed audio to outFile; selection holds
     * the piece's start, offset and length as built by the edit handlers below.
     */
    private native void applyFadeJni(
            String clipName,
            String outFile,
            int numChannels,
            boolean isFadeIn,
            boolean isFadeOut,
            double fadeInLength,
            double fadeOutLength,
            double selection[]
    );

    private native void applyStretchJni(
            String clipName,
            String outFile,
            int numChannels,
            float timeStretchFactor,
            double selection[]
    );

    private native void applyPitchJni(
            String clipName,
            String outFile,
            int numChannels,
            int semitones,
            int cents,
            double selection[]
    );

    /**
     * May return null; the metering task skips a tick when it does.
     */
    private native int[] getRecordPeakJni(int size);

    private native void onFxChanged(int trackId, boolean on);

    private native void onAGainChanged(int trackId, boolean on);

    /**
     * getAndIncrement is atomic, so concurrent callers never receive the same id.
     */
    public int nextSubTrackId() {
        return idCounter.getAndIncrement();
    }

    public SingleTrack(
            Context context, WaveCollectionFragment wc, FrameLayout linearWaveTracks, String trackName, int tid,
            ChannelMode channelMode, boolean active, float xZoom, float yZoom
    ) {
        this.context = context;

        this.trackId = tid;
        this.waveFragment = wc;
        this.container = linearWaveTracks;
        this.trackName = trackName;

        // getDimension returns pixels; the cast drops the fraction.
        trackHeight = (int) context.getResources().getDimension(R.dimen.wave_height);
        waveView = new WaveEditListener(
                context, waveFragment, this, tid,
                wc.getWidth(), wc.getHeight(),
                trackHeight
        );
        waveView.setZoom(xZoom, yZoom);
        waveView.active = active;

        trackControl = new TrackControlView(context, trackName, tid, trackHeight);
        container.addView(trackControl);
        trackControl.setTrackControllerListner(this);

        idCounter.set(0x300);
    }

    /**
     * Returns null when no sub-track has the id.
     */
    public SubTrack findSubTrack(int id) {
        for (SubTrack st : subTracks) {
            if (st.id == id)
                return st;
        }
        return null;
    }

    /**
     * Case-insensitive match; every scanned sub-track needs a non-null name.
     */
    public SubTrack findSubTrackByName(String name) {
        for (SubTrack st : subTracks) {
            if (st.name.equalsIgnoreCase(name))
                return st;
        }
        return null;
    }

    public void draw(Canvas c) {
        if (waveView != null)
            waveView.draw(c);
    }

    /**
     * The break right after remove ends the for-each before it steps over the changed list, which
     * would throw ConcurrentModificationException; only the first sub-track with the id is
     * removed.
     */
    public void removeSubTrack(int id) {
        for (SubTrack st : subTracks) {
            if (st.id == id) {
                subTracks.remove(st);
                if (waveView != null) {
                    waveView.removeSubTrack(id);
                }
                break;
            }
        }
    }

    public void setPaused(boolean pause) {
    }

    /**
     * The wave view is cleared even when the list is already empty. Removal then runs from the
     * back, and each id is reported to native code before it is dropped; p falls in step with the
     * size, so it always names the last element.
     */
    public void clearSubTracks() {
        waveView.clearSubTracks();
        if (subTracks.size() <= 0)
            return;

        int p = subTracks.size() - 1;
        while (subTracks.size() > 0) {
            SubTrack st = subTracks.get(p);
            removeSubTrackJni(trackId, st.id);
            subTracks.remove(p--);
        }
    }

    public void removeFromLayout() {
        container.removeView(trackControl);
    }

    public void setControlsState(boolean p, boolean m, boolean s) {
        trackControl.setControlsState(p, m, s);
    }

    /**
     * The wave view always takes the new zoom immediately; only the controls animate when smooth
     * is set.
     */
    public void setZoom(float xZoom, float yZoom, boolean smooth) {
        waveView.setZoom(xZoom, yZoom);
        if (smooth)
            trackControl.animateZoom(xZoom, yZoom);
        else
            trackControl.setZoom(xZoom, yZoom);
    }

    /**
     * Fires SUBTRACK_REMOVED for sub-track 0 and then onTrackAttached at once, so l must be
     * non-null and ready to handle events when it is attached.
     */
    public void setListener(TrackListener l) {
        listener = l;
        listener.onTrackEvent(trackId, 0, EditAction.ActionType.SUBTRACK_REMOVED, 0);
        listener.onTrackAttached(trackId);
    }

    /**
     * Only the first piece of st is changed. It takes pp's offset and length, and its start is the
     * playback position minus the offset when project is set (e.g. position 1000.7 and offset 200
     * give 800), otherwise pp.start. The listener is read only on the project branch, and a
     * sub-track with no pieces is left untouched.
     */
    public void insertPiece(SubTrack st, SegmentPair pp, boolean project) {
        for (SegmentPair sp : st.pieces) {   // Note: single piece per SubTrack
            sp.offset = pp.offset;
            sp.length = pp.length;
            sp.setStart((project ? (int) (listener.getPlaybackPosition() - sp.offset) : pp.start));
            waveView.refreshSubTrack(1, sp.subTrackId);
            waveFragment.invalidate();
            if (listener != null && project)
                listener.onTrackEvent(trackId, st.id, EditAction.ActionType.PIECES, -1);

            break;
        }
    }

    /**
     * waveView.setIndex uses the stored yOffset, so calling setYOffset first makes the new offset
     * apply; without a wave view the controls are not updated either.
     */
    public void setIndex(int i) {
        viewIndex = i;
        if (waveView != null) {
            waveView.setIndex(viewIndex, yOffset);
            trackControl.setViewIndex(i);
        }
    }

    public void setScale(float scale) {
        if (waveView != null)
            waveView.setScale(scale);
    }

    /**
     * The offset is stored only when a wave view exists.
     */
    public void setYOffset(float offset) {
        if (waveView != null) {
            yOffset = offset;
            waveView.setYOffset(yOffset);
            trackControl.setYOffset(yOffset);
        }
    }

    /**
     * Stops the timer and the redraw loop of each sub-track that is metering.
     */
    public void stopAllMetering() {
        for (SubTrack st : subTracks) {
            if (st.metering) {
                st.stopMetering();
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies references, so the copy shares context, container, trackControl,
        // listener and the same idCounter object with this track. Only waveView and the sub-track
        // list are replaced with copies, and a sub-track whose clone throws is printed and left
        // out.
        SingleTrack track = (SingleTrack) super.clone();
        track.waveView = (WaveEditListener) waveView.clone();
        track.subTracks = new ArrayList<SubTrack>(subTracks.size());
        for (SubTrack st : subTracks) {
            try {
                track.subTracks.add((SubTrack) st.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return track;
    }

    /**
     * ProgressDialog to display any task progress.
     */
    private class ProcessingTask extends AsyncTask<Integer, Integer, String> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
         */
        AlertDialog dialog;
        ProgressBar progressBar;
        TextView percentText;
        String title, message;

        public ProcessingTask(String title, String message) {
            this.title = title;
            this.message = message;
        }

        @Override
        protected void onPreExecute() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View prog = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null, false);
            builder.setView(prog);
            ((TextView) prog.findViewById(R.id.progress_title)).setText(title);
            ((TextView) prog.findViewById(R.id.progress_message)).setText(message);
            percentText = prog.findViewById(R.id.progress_text);
            progressBar = prog.findViewById(R.id.progress_dialog_bar);

            dialog = builder.create();
            dialog.show();

            // execute() runs onPreExecute on the calling thread before the callers start their
            // worker, so this reset comes first; a leftover value of 100 from an earlier run would
            // otherwise end the next poll loop at once.
            progress = 0;
        }

        @Override
        protected String doInBackground(Integer... params) {
            // Publishes the shared progress every 100 ms until setNativeProgressValue sets it to
            // 100 or more; nothing else ends the loop, and an interrupt is only printed.
            while (progress < 100) {
                try {
                    publishProgress(progress);
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Guards against a layout in which findViewById found no such view.
            if (progressBar != null)
                progressBar.setProgress(values[0]);
            if (percentText != null)
                percentText.setText(values[0] + "%");
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            progress = 0;
        }
    }

    /**
     * Written from another thread by setNativeProgressValue and read by the poll loop; volatile
     * makes each write visible to the poller.
     */
    volatile int progress = 0;

    /**
     * Any value of 100 or more ends the running ProcessingTask's loop.
     */
    public void setNativeProgressValue(int val) {
        progress = val;
    }

    /**
     * The name is clip-R-N, where R is random from 1 to 98 (nextInt(98) gives 0 to 97) and N is
     * one more than the highest index countClips finds in Project.clipsDir; a random 41 with a
     * maximum of 6 gives clip-42-7. It lands in clipsDir without an extension unless the listener
     * names a non-empty project whose folder exists, in which case it becomes
     * projectsDir/pname/pname-clip-42-7.aete.
     */
    private String createClipPath() {
        File folder;
        String clip = "clip-" + (new Random().nextInt(98) + 1) + "-" + (countClips(Project.clipsDir) + 1);
        String path = Project.clipsDir + File.separator + clip;

        if (listener != null) {
            String pname = listener.getProjectName();
            if (!pname.isEmpty()) {
                folder = new File(Project.projectsDir + File.separator + pname);
                if (folder.exists()) {
                    path = folder.getPath() + File.separator + pname + "-" + clip + ".aete";
                }
            }
        }
        return path;
    }

    /**
     * Stops playback, then for each sub-track whose id matches the piece's, shows a progress
     * dialog and runs the native fade on a new thread into a fresh clip path; inn and out choose
     * fade-in and fade-out, and start and stop are passed as their lengths.
     */
    @Override
    public void onFade(final SegmentPair sp, final boolean inn, final boolean out, final int start, final int stop) {
        if (listener != null) {
            listener.onPlaybackStop(0);
        }

        for (final SubTrack st : subTracks) {
            if (st.id == sp.subTrackId) {
                // Start, offset and length, each divided by 150 in float and widened to double,
                // form the selection; start 300, offset 150 and length 450 give {2.0, 1.0, 3.0}.
                final double bpm_beatPos_bar[] = new double[]{
                        sp.start / 150.0f,
                        sp.offset / 150.0f,
                        sp.length / 150.0f
                };

                ProcessingTask task = new ProcessingTask("Fade In/Out", "Processing ...");
                // Executed before the worker thread starts, so the dialog and the progress reset
                // come first.
                task.execute();
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                String clipName = PathResolver.resolve(st.name);
                                String path = createClipPath();
                                int numChannels = st.channelMode == ChannelMode.STEREO ? 2 : 1;

                                applyFadeJni(clipName, path, numChannels,
                                        inn, out, start, stop, bpm_beatPos_bar);

                                // Runs on the worker thread after the native call returns, so the
                                // listener receives the new file path off the UI thread.
                                if (listener != null) {
                                    listener.onPieceProcessed(path, trackId, st.id, sp.pieceIndex);
                                }
                            }
                        }
                ).start();
            }
        }
    }

    /**
     * Follows the same path as onFade, passing the stretch factor unchanged to native code.
     */
    @Override
    public void onTimeStretch(final SegmentPair sp, final float timeStretchFactor) {
        if (listener != null) {
            listener.onPlaybackStop(0);
        }

        for (final SubTrack st : subTracks) {
            if (st.id == sp.subTrackId) {
                final double bpm_beatPos_bar[] = new double[]{
                        sp.start / 150.0f,
                        sp.offset / 150.0f,
                        sp.length / 150.0f
                };

                ProcessingTask task = new ProcessingTask("Time Stretch", "Processing ...");
                task.execute();
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                String clipName = PathResolver.resolve(st.name);
                                String path = createClipPath();
                                int numChannels = st.channelMode == ChannelMode.STEREO ? 2 : 1;

                                applyStretchJni(clipName, path, numChannels, timeStretchFactor, bpm_beatPos_bar);

                                if (listener != null) {
                                    listener.onPieceProcessed(path, trackId, st.id, sp.pieceIndex);
                                }
                            }
                        }
                ).start();
            }
        }
    }

    /**
     * Follows the same path as onFade with a shift of steps semitones plus cents.
     */
    @Override
    public void onPitchShift(final SegmentPair sp, final int steps, final int cents) {
        if (listener != null) {
            listener.onPlaybackStop(0);
        }

        for (final SubTrack st : subTracks) {
            if (st.id == sp.subTrackId) {
                final double bpm_beatPos_bar[] = new double[]{
                        sp.start / 150.0f, sp.offset / 150.0f, sp.length / 150.0f
                };

                ProcessingTask task = new ProcessingTask("Pitch Shift", "Processing ...");
                task.execute();
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                String clipName = PathResolver.resolve(st.name);
                                String path = createClipPath();
                                int numChannels = st.channelMode == ChannelMode.STEREO ? 2 : 1;

                                applyPitchJni(clipName, path, numChannels, steps, cents, bpm_beatPos_bar);

                                if (listener != null) {
                                    listener.onPieceProcessed(path, trackId, st.id, sp.pieceIndex);
                                }
                            }
                        }
                ).start();
            }
        }
    }

    /**
     * Forwards the move only when a listener is set.
     */
    @Override
    public void onTrackMove(int pos, boolean selected) {
        if (listener != null) {
            listener.onTrackMoved(pos, selected, this);
        }
    }

    /**
     * Forwards without a null check, so setListener must have been called first.
     */
    @Override
    public void onNameChanged(String name) {
        listener.onTrackRenamed(trackId, name);
    }

    @Override
    public void onOperation(String op, int id) {
    }


    /**
     * Mutes the source natively by id, then unchecks this track's own mute toggle.
     */
    @Override
    public void onSourceMuted(int id, boolean mute) {
        onMute(id, mute);
        trackControl.muteToggle.setChecked(false);
    }

    /**
     * Needs a listener, as onNameChanged does.
     */
    @Override
    public void onTrackMuteToggled(int id, boolean mute) {
        listener.onTrackMuted(id, mute);
    }

    @Override
    public void onVolumeChange(int id, boolean up) {
        if (listener != null) {
            listener.onVolumeChanged(id, up);
        }
    }

    /**
     * Needs a listener, as onNameChanged does.
     */
    @Override
    public void onPositionChange(int id) {
        listener.onPositionChanged(id);
    }

    @Override
    public boolean isPlaying() {
        if (listener != null) {
            return listener.isPlaying();
        }
        return false;
    }

    /**
     * Only GAIN_AUTO reaches native code; other control types are ignored.
     */
    @Override
    public void onControlChanged(int id, TrackControlView.ControlType type, boolean on) {
        switch (type) {
            case GAIN_AUTO:
                onAGainChanged(id, on);
                break;
        }
    }

    @Override
    public void onFxToggled(int id, boolean on) {
        onFxChanged(id, on);
    }

    /**
     * Reports the action with -1 in the source slot.
     */
    @Override
    public void onEditAction(int id, EditAction.ActionType action) {
        if (listener != null) {
            listener.onTrackEvent(trackId, id, action, -1);
        }
    }

    /**
     * Reported with sub-track id -1 and the new position in the source slot.
     */
    @Override
    public void onClipTrackMove(int pos) {
        if (listener != null) {
            listener.onTrackEvent(
                    trackId, -1, EditAction.ActionType.CLIP_TRACK_MOVE, pos
            );
        }
    }

    /**
     * Returns the highest index among ".aete" files in path, skipping directories and hidden or
     * dot files; the extension check is case-sensitive. The index is the text after the second
     * hyphen of the base name, so clip-42-7 gives 7. A missing, unreadable or empty directory
     * gives 0.
     */
    public static int countClips(String path) {
        File file = new File(path);
        File[] list = file.listFiles();

        ArrayList<String> clips = new ArrayList<>();
        if (list != null && list.length > 0) {
            for (int i = 0; i < list.length; i++) {
                String fname = list[i].getPath();
                String ext = FilenameUtils.getExtension(fname);
                if (!ext.equals("aete") || list[i].isDirectory() ||
                        list[i].getName().startsWith(".") || list[i].isHidden()) {
                    continue;
                }

                clips.add(FilenameUtils.getBaseName(fname));
            }

            ArrayList<Integer> indices = new ArrayList<>();
            for (String st : clips) {
                // n is -1 when the name has fewer than two hyphens, and such names are skipped.
                int n = st.indexOf("-", st.indexOf("-") + 1);
                if (n >= 0) {
                    String idx = st.substring(n + 1, st.length());
                    try {
                        // A tail that is not an integer, such as "42-7" from x-clip-42-7, throws
                        // and is skipped silently.
                        indices.add(Integer.parseInt(idx));
                    } catch (Exception e) {
                    }
                }
            }

            // max starts at 0, so with no parsed indices, or only negative ones, the result is 0.
            int max = 0;
            for (int i : indices) {
                if (i > max) {
                    max = i;
                }
            }
            return max;
        }
        return 0;
    }

    /**
     * Being a non-static inner class, each instance uses its enclosing track's listener, waveView,
     * context and waveFragment.
     */
    public class SubTrack implements Cloneable {
        /**
         * Piece that the metering timer appends peaks to; each tick skips while it is null.
         */
        public WaveEditListener.SegmentPair currentPiece;
        public int[] peakData;
        public int[] maxPeaks;
        public int[] minPeaks;
        public int startPosition;
        public int startOffset;
        public int id;
        public String name;
        public int sourceIndex;
        public ChannelMode channelMode;
        public ArrayList<WaveEditListener.SegmentPair> pieces = new ArrayList<>();
        /**
         * Set to 1 by addSubTrack and 2 by addClipFromFile; importSubTracks takes only kind 2.
         */
        private int kind;
        private Timer meterTimer;
        /**
         * fromFile is set by a negative channel count and makes loadPeaks take the channel mode
         * from the peak file.
         */
        private boolean metering = false, fromFile = false;

        /**
         * Channels 2 give STEREO; 1, 0 or -1 give MONO, and -1 also sets fromFile.
         */
        public SubTrack(int id, String name, int kind, int sourceIndex, int channels) {
            this.id = id;
            this.name = name;
            this.kind = kind;
            channelMode = channels > 1 ? ChannelMode.STEREO : ChannelMode.MONO;
            if (channels < 0) {
                fromFile = true;
            }
            this.sourceIndex = sourceIndex;
        }

        public void updatePiece(WaveEditListener.SegmentPair pp, boolean normal) {
            // With normal set, the start is the playback position minus pp.offset, which needs a
            // listener; otherwise it is pp.start.
            float start = normal ? (float) (listener.getPlaybackPosition() - pp.offset) : pp.start;

            waveView.updatePiece(id, pp, start);
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            // super.clone shares the arrays, currentPiece, timer and handler with the original;
            // only the pieces list is rebuilt from cloned pieces.
            SubTrack t = (SubTrack) super.clone();
            ArrayList<WaveEditListener.SegmentPair> pc = new ArrayList<WaveEditListener.SegmentPair>(pieces.size());
            for (WaveEditListener.SegmentPair piece : pieces) {
                try {
                    pc.add((WaveEditListener.SegmentPair) piece.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
            t.pieces = pc;

            return t;
        }

        /**
         * Loads the peak data stored in the clip's ".aep" file
         *
         * @return the peak data, or null if the file is missing or cannot be read
         */
        public int[] loadPeaks() {
            // The peak file sits beside the clip and is named by appending .aep to name.
            String fname = name + ".aep";
            File f = new File(fname);

            if (!f.exists()) {
                // When the file is missing, the user sees a dialog with a single dismiss button
                // and the method returns null, which addClipFromFile treats as not adding the
                // sub-track.
                AlertDialog.Builder b = new AlertDialog.Builder(context);
                b.setTitle("Info");
                b.setMessage("Dependency of " + FilenameUtils.getBaseName(f.getName()) + " has been deleted");
                b.setNegativeButton("Continue", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                b.create().show();
                return null;
            }

            IntBuffer ib = null;
            int[] data;
            try (FileInputStream fis = new FileInputStream(fname)) {
                FileChannel fc = fis.getChannel();
                // Maps the whole file read-only as little-endian ints; the mapping stays usable
                // after the stream closes, and trailing bytes that do not fill an int are dropped.
                ByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                bb.order(ByteOrder.LITTLE_ENDIAN);
                ib = bb.asIntBuffer();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            // The first int is the channel count; ints {2, 9, 14, 7} give STEREO (when fromFile is
            // set) and peakData {0, 14, 7}, since the first peak is forced to 0.
            if (ib.capacity() > 1) {
                data = new int[ib.limit()];
                ib.get(data);

                if (fromFile) {
                    channelMode = data[0] >= 2 ? ChannelMode.STEREO : ChannelMode.MONO;
                }
                peakData = Arrays.copyOfRange(data, 1, data.length);
                peakData[0] = 0;
            } else {
                // A file with no peaks after its channel count gives ten zero peaks instead of null.
                peakData = new int[10];
            }

            return peakData;
        }

        /**
         * Bound to the Looper of the thread that constructs the SubTrack, so that thread needs a
         * Looper and meterUpdater runs on it.
         */
        Handler handler = new Handler();
        /**
         * Redraws the fragment and reposts itself every 100 ms until stopMetering removes it.
         */
        Runnable meterUpdater = new Runnable() {
            @Override
            public void run() {
                if (waveFragment != null) {
                    waveFragment.invalidate();
                }
                handler.postDelayed(meterUpdater, 100);
            }
        };

        /**
         * Runs two loops: the handler redraw, and a Timer thread that pulls native peaks at a
         * fixed 100 ms rate.
         */
        public void startMetering() {
            metering = true;
            handler.post(meterUpdater);

            // The full wave height in pixels; half of it is requested from native code each tick,
            // so 200 px asks for 100.
            final int half_height = (int) context.getResources().getDimension(R.dimen.wave_height);
            meterTimer = new Timer();

            // A one-element array lets the anonymous task flip the flag, so the timer thread
            // raises its own priority only on the first run.
            final boolean release[] = {false};
            meterTimer.scheduleAtFixedRate(
                    new TimerTask() {
                        @Override
                        public void run() {
                            if (!release[0]) {
                                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                release[0] = true;
                            }

                            int data[] = getRecordPeakJni(half_height / 2);
                            if (currentPiece != null && data != null) {
                                int min[] = currentPiece.leftPeaks;

                                // Joins the old leftPeaks and the new peaks into a fresh array (30
                                // old and 20 new give 50) and assigns it to peaks, leftPeaks and,
                                // in stereo, rightPeaks, so all three refer to one array.
                                int p[] = new int[min.length + data.length];
                                System.arraycopy(min, 0, p, 0, min.length);
                                System.arraycopy(data, 0, p, min.length, data.length);

                                currentPiece.peaks = p;
                                currentPiece.leftPeaks = p;
                                if (channelMode == ChannelMode.STEREO) {
                                    currentPiece.rightPeaks = p;
                                }

                                // end follows the playback position when a listener exists;
                                // otherwise it advances by the number of new peaks, so 500 plus 20
                                // gives 520. length is then recomputed from start.
                                int p_offset = listener != null ? (int) listener.getPlaybackPosition() : (currentPiece.end + data.length);
                                currentPiece.end = p_offset;
                                currentPiece.length = currentPiece.end - currentPiece.start;
                            }
                        }
                    },
                    0, 100
            );
        }

        /**
         * meterUpdater reposts itself, so removing its callbacks is what ends the redraw loop; the
         * null check lets this run before startMetering.
         */
        public void stopMetering() {
            metering = false;
            if (meterTimer != null) {
                meterTimer.cancel();
                meterTimer.purge();
            }
            handler.removeCallbacks(meterUpdater);
        }

    }

    /**
     * For each source with this track's id, registers every kind-2 sub-track with native code,
     * passing the resolved file size and _bpm as the playhead argument. On a non-negative result
     * the same SubTrack object, not a copy, joins this track's list and the wave view's list.
     * Afterwards every sub-track of that source is refreshed in the view, including those not
     * added.
     */
    public void importSubTracks(ArrayList<SingleTrack> sources, float _bpm) {
        int trackId = this.trackId;

        for (SingleTrack ts : sources) {
            if (ts.trackId == trackId) {
                for (SingleTrack.SubTrack ssub : ts.subTracks) {
                    if (ssub.kind == 2) {
                        File f = new File(PathResolver.resolve(ssub.name));
                        // File.length gives 0 when the file does not exist.
                        int size = (int) f.length();

                        if (insertSubTrackJni(f.getPath(), ts.trackId, ssub.id, size, _bpm) >= 0) {
                            subTracks.add(ssub);
                            waveView.subTracks.add(ssub);
                        }
                    }
                }

                for (SingleTrack.SubTrack ssub : ts.subTracks) {
                    waveView.refreshSubTrack(0, ssub.id);
                }
            }
        }
    }

    public SubTrack addClipFromFile(
            String filename, int subTrackId, boolean notify,
            int source_index, boolean visible,
            int piece_index, boolean replace_piece,
            SegmentPair pp, boolean static_copy
    ) {
        // The channel count comes from native details, or -1 when they are null, which marks the
        // sub-track fromFile.
        int[] data = JNIHelper.getWavDetails(trackId, subTrackId);
        int channels = data != null ? data[0] : -1;
        SubTrack st = new SubTrack(subTrackId, filename, 2, 0, channels);
        boolean added = false;

        // Added to the list only when its peaks load, but st is returned either way.
        if (st.loadPeaks() != null) {
            subTracks.add(st);
            added = true;
        }

        // A positive source_index takes the start from the first sub-track with that id that has
        // pieces. For kind 1 it uses the first piece's position and end. Otherwise it uses the
        // piece with piece_index, which is removed from the source and reported to pieceHandler
        // with code 2. The search ends after that sub-track even if no piece matched.
        if (source_index > 0) {
            for (SubTrack ssub : subTracks) {
                if (ssub.id == source_index && ssub.pieces.size() > 0) {
                    if (ssub.kind == 1) {
                        st.startPosition = ssub.pieces.get(0).position;
                        st.startOffset = ssub.pieces.get(0).end;
                    } else {
                        for (SegmentPair c : ssub.pieces) {
                            if (c.pieceIndex == piece_index) {
                                st.startPosition = c.position;
                                st.startOffset = c.end;
                                // The break that follows ends the for-each before it steps over
                                // the changed list.
                                ssub.pieces.remove(c);

                                JNIHelper.pieceHandler(trackId, c.subTrackId, piece_index, 2, 0, 0, 0);
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }

        // The view gets the sub-track only when it was added to the list.
        if (added) {
            waveView.addSubTrack(st, visible);
        }
        // static_copy is passed as insertPiece's project flag, so true places the piece relative
        // to the playback position.
        if (replace_piece) {
            insertPiece(st, pp, static_copy);
        }
        // Without a listener, notify has no effect.
        if (notify) {
            if (listener != null) {
                listener.onTrackEvent(trackId, subTrackId, EditAction.ActionType.SUBTRACK_ADDED, source_index);
                listener.onChanged();
            }
        }

        return st;
    }

    /**
     * Appends trackId and the new id to retArray for the caller, creates a kind-1 sub-track named
     * " " with the given source index and channels, registers it with the wave view and starts
     * metering; run it on a thread with a Looper, because SubTrack's Handler binds there.
     */
    public void addSubTrack(ArrayList<Integer> retArray, int sourceIndex, int channels) {
        int id = nextSubTrackId();
        retArray.add(trackId);
        retArray.add(id);

        SubTrack st = new SubTrack(id, " ", 1, sourceIndex, channels);
        subTracks.add(st);

        waveView.addRecordingSubTrack(st);
        st.startMetering();

        modified = true;
    }
}
