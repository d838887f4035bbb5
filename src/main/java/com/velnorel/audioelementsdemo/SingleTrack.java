/*
 * Keeps one audio track: a controller view added to a container, a wave view, and a list of sub
 * tracks, with controller callbacks passed on to native methods or to a TrackListener. Sub tracks
 * load peak data from an .aep file next to their path, and recordings add natively polled peaks on
 * a timer. Pitch, stretch and fade edits run native processing on a new thread that writes to a
 * fresh clip path. Meanwhile a ProgressTask dialog polls the volatile progress field until
 * setNativeProgressValue raises it to 100. setTrackListener must run before onRecordToggled,
 * onNameClicked, onRenamed or a touched updatePiece, because these use the listener without a null
 * check.
 */
package com.velnorel.audioelementsdemo;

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

import org.apache.commons.io.FilenameUtils;

import com.velnorel.audioelementsdemo.UI.TrackControllerView;
import com.velnorel.audioelementsdemo.UI.TrackWaveView;
import com.velnorel.audioelementsdemo.UI.WaveCollectionFragment;
import com.velnorel.audioelementsdemo.UI.WaveEditorControls;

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
import java.util.Iterator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class SingleTrack implements TrackControllerView.TrackControllerListener, TrackWaveView.EditCallback, Cloneable {

	/**
	 * Shared with the inner SubTrack class, which inserts pieces into it and redraws through it
	 * while recording.
	 */
	public TrackWaveView waveView;
	/**
	 * Holds sub tracks in the order they were added. addSubTrack adds one only when its samples
	 * loaded.
	 */
	public ArrayList<SubTrack> subTracks = new ArrayList<>();
	public boolean armed = false;
	/**
	 * The constructor sets this to 0x300, and nextSubTrackId counts up from there. Being atomic,
	 * two threads never get the same id.
	 */
	AtomicInteger idCounter = new AtomicInteger();
	/**
	 * Volatile because setNativeProgressValue may write it on any thread while ProgressTask reads
	 * it on its background thread.
	 */
	volatile int progress = 0;
	public TrackControllerView trackController;
	public int trackId;
	private int waveHeight;
	/**
	 * Stored by setVerticalOffset so that a later setViewIndex lays the wave out at the same
	 * vertical scroll.
	 */
	private float yOffset;

	private TrackListener listener;
	private WaveCollectionFragment waveFragment;
	private android.widget.FrameLayout container;
	private Context context;

	/**
	 * Returns the largest number that follows the second hyphen in the base names of visible,
	 * non-directory ".aete" files in the folder. For example, "clip-42-7.aete" gives 7, and
	 * "a-b-c-5" gives nothing because "c-5" does not parse. Returns 0 when the folder is empty,
	 * unreadable or has no match, so negative suffixes never win.
	 */
	public static int getMaxClipIndex(String filepath){
		File f = new File(filepath);
		File[] fileList = f.listFiles();
		int maxIndex = 0;
		if(fileList != null && fileList.length > 0){
			ArrayList<String> audioExtName = new ArrayList<String>();
			audioExtName.add("aete");
			ArrayList<String> audioFileName = new ArrayList<String>();
			for(int i = 0; i < fileList.length; i ++){
				File file = fileList[i];
				String ext = FilenameUtils.getExtension(file.getPath());
				if(ext.equals(audioExtName.get(0)) && !file.isDirectory() && !file.getName().startsWith(".") && !file.isHidden()){
					audioFileName.add(FilenameUtils.getBaseName(file.getPath()));
				}
			}
			ArrayList<Integer> audioFileSurfix = new ArrayList<Integer>();
			for(String name : audioFileName){
				int firstAppearIndex = name.indexOf("-");
				// With no hyphen or only one hyphen, this search returns -1 and the name is
				// skipped.
				int secondAppearIndex = name.indexOf("-", firstAppearIndex + 1);
				if(secondAppearIndex >= 0){
					String potentialNumber = name.substring(secondAppearIndex + 1, name.length());
					if(potentialNumber != null){
						// A suffix that is not a whole integer throws here and is dropped
						// silently.
						try{
						int temp = Integer.parseInt(potentialNumber);
						audioFileSurfix.add(temp);
						}
						catch(Exception e){

						}
					}
				}
			}
			for(int index : audioFileSurfix){
				if(index > maxIndex){
					maxIndex = index;
				}
			}
		}
		return maxIndex;
	}

	public interface TrackListener{
		void onClipSaved(String location, int trackId, int subTrackId, int pieceId);

		void onRenamed(int trackId, String newName);

		void onSubTrackChecked(int trackId, boolean isChecked, SingleTrack singleTrack);

		void onRefresh();

		void onProgressStep(int progress);

		boolean isBusy();

		float getDuration();

		String getClipName();

		void onEvent(int trackId, int subTrackId, WaveEditorControls.ChangeType changeType, int targetId);

        void onTrackLoaded(int trackId);

		void onRecordChanged(int trackId, boolean checked);

		void onTrackSelected(int trackId);

		void onFxToggled(int trackId, boolean checked);
	}

	public enum ChannelMode {
		MONO, STEREO,
	}


	/**
	 * Sizes the wave view from the fragment's current size, adds the controller to the container,
	 * and registers this track as the controller's listener.
	 */
	public SingleTrack(final Context context,
					   WaveCollectionFragment waveFragment,
					   FrameLayout container,
					   final String path,
					   final int trackId,
					   final ChannelMode channels,
					   boolean showEdges,
					   float zoomX, float zoomY) {
		this.context = context;
		this.trackId = trackId;
		this.waveFragment = waveFragment;
		this.container = container;
		this.waveHeight = (int) context.getResources().getDimension(R.dimen.wave_height);

		// waveview
		waveView = new TrackWaveView(context, this.waveFragment,
				this, trackId,
				waveFragment.getWidth(),
				waveFragment.getHeight(), waveHeight);
		waveView.setZoom(zoomX, zoomY);
		waveView.showEdges = showEdges;

		// setup track controller
		trackController = new TrackControllerView(
				context, path, trackId, waveHeight);
		container.addView(trackController);
		trackController.setTrackControllerListener(this);

		idCounter.set(0x300);

	}

	/**
	 * Builds "clip-R-N", where N is one more than the highest index in the clips folder and R
	 * comes from 1 to 98. For example, max 7 and random 42 give "clip-42-8". The index always
	 * comes from the clips folder, even when the file goes into a project folder.
	 */
	private String buildOutputPath() {
		int suffix = getMaxClipIndex(ProjectManager.clipsDir) + 1;
		Random r = new Random();
		int randomNum = r.nextInt(99 - 1) + 1;
		String fileNewName = "clip" + "-" + randomNum + "-" + suffix;
		String filePath = ProjectManager.clipsDir + File.separator + fileNewName;
		if(listener != null){
			String clipName = listener.getClipName();
			if(!clipName.isEmpty()){
				File projectFolder = new File(ProjectManager.projectsDir + File.separator + clipName);
				// The name gets the clip prefix only inside an existing project folder. Either way
				// the path has no extension.
				if(projectFolder.exists()){
					filePath = projectFolder.getPath() + File.separator + clipName + "-" + fileNewName;
				}
			}
		}

		return filePath;
	}

	@Override
	public void onTrackAttached(String location, int trackId) {
	}

	/**
	 * Copies from the entry with this track's id only its type-2 sub tracks. A sub track is added
	 * here and to the wave view only when the native insert returns zero or more. Pieces are then
	 * pushed for every sub track of that entry, including those that were not inserted.
	 */
	public void importSubTracks(ArrayList<SingleTrack> singleTrackList, float xOffset) {
		for (SingleTrack st : singleTrackList) {
			if (st.trackId == this.trackId) {
				for (SubTrack subTrack : st.subTracks) {
					if (subTrack.type == 2) {
						File sourceFile = new File(TrackListController.resolveTrackPath(subTrack.path));
						// The file length in bytes is cast to int for the native call.
						int trackLength = (int) sourceFile.length();
						int res = insertSubTrackJni(sourceFile.getPath(), st.trackId,
								subTrack.id, trackLength, xOffset);
						if (res >= 0) {
							this.subTracks.add(subTrack);
							this.waveView.tracks.add(subTrack);
						}

					}
				}

				for (SubTrack subTrack : st.subTracks) {
					this.waveView.pushTrackPieces(0, subTrack.id);
				}

			}
		}
	}

	/**
	 * Reads the channel count from JNIHelper. A null result leaves -1, which flags a missing
	 * dependency so that loadSamples takes the channel count from the .aep header. The sub track
	 * joins the list and the wave view only if its samples load, but the caller gets it back
	 * either way.
	 */
	public SubTrack addSubTrack(String path,
								int subTrackId, boolean showSlider,
								int sourceSubTrackId,
								boolean color,
								int sourcePieceId,
								boolean allow,
								TrackWaveView.Piece piece,
								boolean touched) {

		int[] audioInfo = JNIHelper.getWavDetails(this.trackId, subTrackId);
		int channels = -1;
		if (audioInfo != null) {
			channels = audioInfo[0];
		}

		SubTrack newTrack = new SubTrack(subTrackId, path, 2, 0, channels);
		boolean trackLoaded = false;
		if (newTrack.loadSamples() != null) {
			this.subTracks.add(newTrack);
			trackLoaded = true;
		}

		// An id of zero or less means there is no source, so sourceStart stays 0 and the new track
		// starts at offset 0.
		if (sourceSubTrackId > 0) {
			// check if source is vocal
			for (SubTrack st : this.subTracks) {
				if (st.id == sourceSubTrackId && st.pieces.size() > 0) {
					// Type 1 is a raw vocal recording; its first piece gives the source start. For
					// other types, the piece whose pieceId equals sourcePieceId is used and consumed.
					if (st.type == 1) {
						// raw vocal track
						newTrack.sourceStart = st.pieces.get(0).viewStart;
					} else {
						for (TrackWaveView.Piece p : st.pieces) {
							if (p.pieceId == sourcePieceId) {
								newTrack.sourceStart = p.viewStart;
								// Removing inside the for-each is followed at once by break, so
								// the iterator never advances over the changed list.
								st.pieces.remove(p);
								// remove the source as they no longer need it
								JNIHelper.pieceHandler(this.trackId, p.trackId, sourcePieceId,
										2, 0, 0, 0);

								break;
							}
						}
					}

					// Only the first sub track with the source id and at least one piece is
					// checked, even when no piece id matched.
					break;
				}
			}
		}

		// a processed clip takes its source piece's place
		newTrack.offset = newTrack.sourceStart;
		if (trackLoaded) {
			this.waveView.addTrack(newTrack, color);
		}

		if (allow) {
			// replace the piece with the new one
			updatePiece(newTrack, piece, touched);
		}

		if (showSlider && this.listener != null) {
			this.listener.onEvent(this.trackId, subTrackId, WaveEditorControls.ChangeType.SUBTRACK_ADDED, sourceSubTrackId);
			this.listener.onRefresh();
		}

		return newTrack;
	}


	/**
	 * Appends the pair (trackId, new sub track id) to the caller's list. The constructor takes
	 * viewStart as the offset and index as the channel count, so an index above 1 makes the track
	 * stereo and a negative one flags a missing dependency.
	 */
	public void addEmptySubTrack(ArrayList<Integer> vocal_tracks, int viewStart, int index) {
		int emptyId = nextSubTrackId();

		vocal_tracks.add(trackId);
		vocal_tracks.add(emptyId);

		SubTrack newTrack = new SubTrack(emptyId, " ", 1, viewStart, index);
		this.subTracks.add(newTrack);
		this.waveView.addEmptyTrack(newTrack);

		newTrack.startRecording();

		// Marks the track as armed. Nothing shown here clears it.
		armed = true;
	}

	public int nextSubTrackId() {
		return idCounter.getAndIncrement();
	}

	/**
	 * Returns the first sub track with the id, or null.
	 */
	public SubTrack findSubTrackById(int subTrackId) {
		for (SubTrack subTrack : subTracks) {
			if (subTrack.id == subTrackId) {
				return subTrack;
			}
		}

		return null;
	}

	/**
	 * Compares paths without regard to case and returns the first match, or null.
	 */
	public SubTrack findSubTrackByName(String path){
		for(SubTrack subTrack : subTracks){
			if(subTrack.path.equalsIgnoreCase(path)){
				return subTrack;
			}
		}
		return null;
	}

	public void drawWave(Canvas canvas) {
		if (waveView != null) {
			waveView.draw(canvas);
		}
	}

	/**
	 * Removes only the first sub track with the id and returns at once, so the loop never touches
	 * the list after the change. Unlike clearSubTracks, this does not notify native code.
	 */
	public void removeSubTrack(int subTrackId) {
		for (SubTrack st : subTracks) {
			if (st.id == subTrackId) {
				subTracks.remove(st);

				if (waveView != null) {
					waveView.removeTrack(subTrackId);
				}

				return;
			}
		}
	}

	public void onSelectionChanged(boolean selected) {

	}

	/**
	 * Clears the wave view first, then walks the list from the end so that removing index i never
	 * shifts an index still to be visited. Native code is told about each sub track before it is
	 * removed.
	 */
	public void clearSubTracks() {
		waveView.clearTracks();

		if (subTracks.size() > 0) {
			for (int i = subTracks.size() - 1; i >= 0; i--) {
				if (subTracks.size() > 0) {
					removeSubTrackJni(trackId, subTracks.get(i).id);
					subTracks.remove(i);
				}
			}
		}
	}

	/**
	 * Only the controller is detached, because the wave is painted through drawWave and not added
	 * as a view here.
	 */
	public void removeFromContainer() {
		container.removeView(trackController);
	}

	public void setControllerState(boolean muted, boolean fxEnabled, boolean soloed) {
		trackController.syncButtonStates(muted, fxEnabled, soloed);
	}

	/**
	 * force defers the controller's layout update. Otherwise the controller only rescales.
	 */
	public void applyZoom(float zoomX, float zoomY, boolean force) {
		waveView.setZoom(zoomX, zoomY);

		if (force) {
			trackController.updateLayoutDelayed(zoomX, zoomY);
		} else {
			trackController.applyScale(zoomX, zoomY);
		}
	}

	/**
	 * A null listener throws on the next line, because the events are sent without a check.
	 */
	public void setTrackListener(TrackListener listener) {
		this.listener = listener;
		// Setting a listener immediately reports a SUBTRACK_REMOVED event and onTrackLoaded for
		// this track.
		listener.onEvent(trackId, 0,
				WaveEditorControls.ChangeType.SUBTRACK_REMOVED, 0);
		this.listener.onTrackLoaded(this.trackId);
	}

	/**
	 * Handles only the first piece of the track, because of the break at the end. When touched,
	 * the start is duration minus trimStart: 900 and 100 give 800. Otherwise the start is the
	 * given piece's offset.
	 */
	public void updatePiece(SubTrack track, TrackWaveView.Piece piece, boolean touched) {

		for (TrackWaveView.Piece tp : track.pieces) {
			tp.trimStart = piece.trimStart;
			tp.trimEnd = piece.trimEnd;
			int tmpStart;
			if (touched) {
				float duration = this.listener.getDuration();
				tmpStart = (int) (duration - tp.trimStart);
			} else {
				tmpStart = piece.offset;
			}

			tp.moveTo(tmpStart);

			waveView.pushTrackPieces(1, tp.trackId);
			waveFragment.invalidate();

			if (this.listener != null) {
				if (touched) {
					this.listener.onEvent(this.trackId, track.id,
							WaveEditorControls.ChangeType.PIECES, -1);
				}
			}

			break;
		}
	}

	/**
	 * Reuses the yOffset saved by setVerticalOffset, so the vertical scroll survives a change of
	 * index.
	 */
	public void setViewIndex(int i) {
		if (waveView != null) {
			waveView.setTrackLayout(i, yOffset);
			trackController.setViewIndex(i);
		}
	}

	public void setScrollX(float scrollX) {
		if (waveView != null) {
			waveView.setScrollX(scrollX);
		}
	}

	/**
	 * The offset is saved only while a wave view exists.
	 */
	public void setVerticalOffset(float f) {
		if (waveView != null) {
			yOffset = f;
			waveView.setScrollY(yOffset);
			trackController.setYOffset(yOffset);
		}
	}

	public native void onMute(int trackId, boolean state);

	private native void onFxChanged(int trackId, boolean state);

	private native void onAGainChanged(int trackId, boolean state);

	public native int insertSubTrackJni(String filePath, int trackId, int subTrackId, int fileLength, float playheadSeconds);

	/**
	 * Only sub tracks whose recording flag is set get stopped.
	 */
	public void stopRecordingSubTracks() {
		for (SubTrack st : this.subTracks) {
			if (st.recording) {
				st.stopRecording();
			}
		}
	}

	/**
	 * Passes solo state to the listener's onFxToggled, with no native call here.
	 */
	@Override
	public void onSoloToggled(int trackId, boolean state) {
		if (this.listener != null) {
			this.listener.onFxToggled(trackId, state);
		}
	}

	@Override
	public void onFxToggled(int trackId, boolean state) {
		onFxChanged(trackId, state);
	}

	/**
	 * After the native mute, the solo button is unchecked in the view only, without going through
	 * onSoloToggled.
	 */
	@Override
	public void onMuteToggled(int trackId, boolean state) {
		onMute(trackId, state);
		trackController.soloButton.setChecked(false);
	}

	@Override
	public void onRecordToggled(int trackId, boolean state) {
		this.listener.onRecordChanged(trackId, state);
	}

	@Override
	public void onSettingChanged(int trackId, TrackControllerView.TrackSetting setting, boolean state) {
		// Only GAIN_AUTO has a handler. Any other setting is ignored.
		switch (setting) {
			case GAIN_AUTO:
				onAGainChanged(trackId, state);
				break;
		}
	}

	@Override
	public void onRemoveRequested(int trackId, boolean state) {
		if (this.listener != null) {
			this.listener.onSubTrackChecked(trackId, state, this);
		}
	}

	@Override
	public void notifyChanged(int subTrackId, WaveEditorControls.ChangeType type) {
		if (this.listener != null) {
			this.listener.onEvent(this.trackId, subTrackId, type, -1);
		}
	}

	@Override
	public void onNameClicked(int trackId) {
		this.listener.onTrackSelected(trackId);
	}

	@Override
	public void onPieceCut(int targetTrackId) {
		if (this.listener != null) {
			this.listener.onEvent(this.trackId, -1, WaveEditorControls.ChangeType.CLIP_TRACK_MOVE, targetTrackId);
		}

	}

	/**
	 * A clip or recording placed on this track
	 */
	public class SubTrack implements Cloneable {
		/**
		 * Unique within its track when assigned through nextSubTrackId.
		 */
		public int id;
		/**
		 * The peaks from the .aep file without its header int, with the first peak set to zero.
		 */
		public int[] samples;

		/**
		 * Deep-copied by clone, so edits to a clone's list or pieces leave the original alone.
		 */
		public ArrayList<TrackWaveView.Piece> pieces = new ArrayList<>();
		public String path;
		public ChannelMode channels;
		public int[] peaks;
		public int[] envelope;
		/**
		 * Filled by the recording timer. While it is null, the timer polls and discards the peaks.
		 */
		public TrackWaveView.Piece recordingPiece;
		public int offset;
		/**
		 * The viewStart of the source piece, copied into offset by addSubTrack.
		 */
		public int sourceStart;

		private boolean recording = false;
		/**
		 * 1 for a raw recording made by addEmptySubTrack, 2 for a loaded clip from addSubTrack.
		 */
		private int type;
		/**
		 * Set when the channel count given is negative, so loadSamples reads the channel count
		 * from the file instead.
		 */
		private boolean missingDependency = false;
		private Timer recordTimer;

		/**
		 * Created without a Looper, so it binds to the constructing thread's Looper, and that
		 * thread must have one.
		 */
		Handler handler = new Handler();
		Runnable refreshTask = new Runnable() {
			@Override
			public void run() {

				if (waveFragment != null) {
					waveFragment.invalidate();
				}


				// Reposts itself, so the fragment redraws every 100 ms until stopRecording removes
				// the callback.
				handler.postDelayed(refreshTask, 100);
			}
		};

		public SubTrack(int id, String path, int type, int offset, int channels) {
			this.id = id;
			this.path = path;
			this.type = type;
			// Only counts above 1 mean stereo. For example, -1 gives MONO and also sets
			// missingDependency.
			this.channels = (channels > 1) ? ChannelMode.STEREO : ChannelMode.MONO;
			if(channels < 0){
				this.missingDependency = true;
			}
			this.offset = offset;
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			// super.clone shares arrays and other references with the original. Only the pieces
			// list is rebuilt, and a piece that fails to clone is left out of the copy.
			SubTrack clone = (SubTrack) super.clone();

			ArrayList<TrackWaveView.Piece> piecesClone = new ArrayList<>(this.pieces.size());
			Iterator<TrackWaveView.Piece> it = this.pieces.iterator();
			while (it.hasNext()) {
				TrackWaveView.Piece p_clone = null;
				try {
					p_clone = (TrackWaveView.Piece) it.next().clone();
					piecesClone.add(p_clone);
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}

			clone.pieces = piecesClone;


			return clone;
		}

		/**
		 * When touched, the offset becomes duration minus trimStart. For example, 600 and 50 give
		 * 550.
		 */
		public void movePiece(TrackWaveView.Piece piece, boolean touched) {
			float offset = piece.offset;
			if (touched) {
				float duration = SingleTrack.this.listener.getDuration();
				offset = duration - piece.trimStart;
			}
			waveView.insertPiece(this.id, piece, offset);
		}

		/**
		 * Loads the .aep file and returns its samples
		 *
		 * @return int[]
		 */
		public int[] loadSamples() {
			IntBuffer audioBuffer = null;
			String audioDepPath = this.path + ".aep";
			File audioDepFile = new File(audioDepPath);
			// Returns null when the .aep file is absent, after showing a dialog, so this must run
			// on a thread that can show UI, and when it cannot be read. Callers treat null as "not
			// loaded" and skip adding the sub track.
			if(!audioDepFile.exists()){
				//deal with dependency file deleted
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Info");
				String clipName = FilenameUtils.getBaseName(audioDepFile.getName());
				builder.setMessage("Dependency of " + clipName + " has been deleted");
				builder.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				return null;
			}
			// The file is mapped read-only as little-endian ints. The mapping stays valid after
			// the stream and channel close.
			try (FileInputStream fis = new FileInputStream(audioDepPath)) {
				FileChannel fc = fis.getChannel();
				ByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
				bb.order(ByteOrder.LITTLE_ENDIAN);
				audioBuffer = bb.asIntBuffer();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			// More than one int means a channel header plus peaks. For example, [2, 5, 9, 4] gives
			// stereo when the dependency was missing and samples [0, 9, 4].
			if (audioBuffer.capacity() > 1) {
				int[] sampleData = new int[audioBuffer.limit()];
				audioBuffer.get(sampleData);

				// get the channels of the audio from the first integer of the array
				if (this.missingDependency) {
					this.channels = (sampleData[0] >= 2) ? ChannelMode.STEREO : ChannelMode.MONO;
				}

				samples = Arrays.copyOfRange(sampleData, 1, sampleData.length);
				samples[0] = 0;
			} else {
				// An .aep file with no peaks after its channel count still yields a ten-slot zero
				// array rather than null, so the sub track counts as loaded.
				samples = new int[10];
			}

			return samples;
		}

		/**
		 * Starts the 100 ms UI refresh and a Timer that fires every 100 ms on its own thread. The
		 * one-slot array lets the anonymous task remember across runs that it has already raised
		 * its thread's priority.
		 */
		public void startRecording() {
			recording = true;
			handler.post(refreshTask);
			final int waveHeight = (int) context.getResources().getDimension(R.dimen.wave_height);
			recordTimer = new Timer();
			final boolean highPriority[] = {false};
			recordTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					if (!highPriority[0]) {
						Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
						highPriority[0] = true;
					}

					// Asks native code for peaks scaled to half the wave height.
					int[] peaks = getRecordPeakJni(waveHeight / 2);

					if (recordingPiece != null && peaks != null) {
						// copy peaks
						int[] samples = new int[recordingPiece.leftLevels.length + peaks.length];
						System.arraycopy(recordingPiece.leftLevels, 0, samples, 0, recordingPiece.leftLevels.length);
						System.arraycopy(peaks, 0, samples, recordingPiece.leftLevels.length, peaks.length);
						recordingPiece.samples = samples;
						recordingPiece.leftLevels = samples;

						if (channels == ChannelMode.STEREO) {
							recordingPiece.rightLevels = samples;
						}

						// Set end
						recordingPiece.viewEnd = outerTrack().listener != null ?
								(int) outerTrack().listener.getDuration() :
								recordingPiece.viewEnd + peaks.length;
						// For example, viewEnd 500 and offset 120 give trimEnd 380.
						recordingPiece.trimEnd = recordingPiece.viewEnd - recordingPiece.offset;
					}
				}
			}, 0, 100);
		}

		/**
		 * Safe to call without a prior start, since a null timer is skipped. Cancelling and
		 * purging end the timer thread's scheduled runs.
		 */
		public void stopRecording() {
			recording = false;
			if (recordTimer != null) {
				recordTimer.cancel();
				recordTimer.purge();
			}

			handler.removeCallbacks(refreshTask);
		}

		/**
		 * Gives the TimerTask access to the outer track's listener.
		 */
		final SingleTrack outerTrack() {
			return SingleTrack.this;
		}
	}

	private native void removeSubTrackJni(int trackId, int subTrackId);

	private native int[] getRecordPeakJni(int count);

	private native void applyPitchJni(String filepath, String filepathOut, int channels, int semitones, int pitchCents, double[] timeSelection);

	private native void applyStretchJni(String filepath, String filepathOut, int channels, float currentRatio, double[] timeSelection);

	private native void applyFadeJni(String filepath, String filepathOut, int channels, boolean fadeIn, boolean fadeOut, double fadeInLength, double fadeOutLength, double[] timeSelection);

	/**
	 * Reports progress 0, then, for each sub track whose id matches the piece's track, opens a
	 * progress dialog and starts a thread. That thread picks the output path, runs the native
	 * pitch shift, and reports the new clip with the piece id so the listener can replace it.
	 */
	@Override
	public void onPitchShift(final TrackWaveView.Piece p, final int semi, final int cents) {
		if(this.listener != null){
			listener.onProgressStep(0);
		}
		for (final SubTrack sub : subTracks) {
			if (sub.id == p.trackId) {
				// Piece positions are divided by 150 before going native. For example, offset 300
				// and trimStart 75 become 2.0 and 0.5.
				final double[] timeSel = {p.offset / 150f, p.trimStart / 150f, p.trimEnd / 150f};
				new ProgressTask("Pitch Shift", "Processing ...").execute();
				new Thread(new Runnable() {
					@Override
					public void run() {
						String outputPath = buildOutputPath();
						applyPitchJni(TrackListController.resolveTrackPath(sub.path), outputPath, (sub.channels == ChannelMode.STEREO ? 2 : 1), semi, cents, timeSel);
						if(listener != null){
							listener.onClipSaved(outputPath, trackId, sub.id, p.pieceId);
						}
					}
				}).start();
			}
		}

	}

	/**
	 * Works like onPitchShift, with the same scaling by 150, but runs the native stretch with the
	 * given ratio.
	 */
	@Override
	public void onTimeStretch(TrackWaveView.Piece piece, final float ratio) {

		if (listener != null){
			listener.onProgressStep(0);
		}
		for (final SubTrack sub : subTracks) {
			if (sub.id == piece.trackId) {
				final double[] timeSelect = {piece.offset / 150f, piece.trimStart / 150f, piece.trimEnd / 150f};
				new ProgressTask("Time Stretch", "Processing ...").execute();
				new Thread(new Runnable() {
					@Override
					public void run() {
						String outputPath = buildOutputPath();
						applyStretchJni(TrackListController.resolveTrackPath(sub.path), outputPath, (sub.channels == ChannelMode.STEREO ? 2 : 1), ratio, timeSelect);
						if (listener != null) {
							listener.onClipSaved(outputPath, trackId, sub.id, piece.pieceId);
						}
					}
				}).start();
			}
		}
	}

	@Override
	public boolean isEditable() {
		if(this.listener != null){
			return this.listener.isBusy();
		}
		return false;
	}

	@Override
	public void onRenamed(String newPath) {
		listener.onRenamed(trackId, newPath);
	}


	/**
	 * onPreExecute shows the dialog on the UI thread and resets progress. doInBackground then
	 * publishes progress every 100 ms until it reaches 100, and onPostExecute closes the dialog.
	 */
	private class ProgressTask extends AsyncTask<Integer, Integer, String> {
		String title;
		String message;
		public ProgressTask(String title, String message) {
			this.title = title;
			this.message = message;
		}

		TextView percentText;
		ProgressBar progressBar;
		AlertDialog dialog;
		@Override
		protected String doInBackground(Integer... integers) {
			// The loop never ends while progress stays below 100, and an interrupted sleep does
			// not stop it.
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
		protected void onPostExecute(String result){
			dialog.dismiss();
			// Reset so that the next task does not end at once on a stale 100.
			progress = 0;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if(progressBar != null){
				progressBar.setProgress(values[0]);
			}
			if(percentText != null){
				percentText.setText(values[0] + "%");
			}
		}

		@Override
		protected void onPreExecute() {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			View view = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null, false);
			builder.setView(view);
			((TextView)view.findViewById(R.id.progress_title)).setText(this.title);
			((TextView)view.findViewById(R.id.progress_message)).setText(this.message);
			percentText = view.findViewById(R.id.progress_text);
			progressBar = view.findViewById(R.id.progress_dialog_bar);
			dialog = builder.create();
			dialog.show();
			progress = 0;
		}
	}

	@Override
	public void onFadeApply(final TrackWaveView.Piece piece, final boolean fadeIn, final boolean fadeOut, final int fadeInLength, final int fadeOutLength) {

		if(listener != null){
			listener.onProgressStep(0);
		}

		for (final SubTrack sub : subTracks) {
			if (sub.id == piece.trackId) {
				final double[] timeSel = {piece.offset / 150f, piece.trimStart / 150f, piece.trimEnd / 150f};

				new ProgressTask("Fade In/Out", "Processing ...").execute();
				new Thread(new Runnable() {
					@Override
					public void run() {
						String filepathOut = buildOutputPath();
						String filepath = TrackListController.resolveTrackPath(sub.path);
						int channels = (sub.channels == ChannelMode.STEREO ? 2 : 1);
						applyFadeJni(filepath, filepathOut, channels, fadeIn, fadeOut, fadeInLength, fadeOutLength, timeSel);
						if(listener != null){
							listener.onClipSaved(filepathOut, trackId, sub.id, piece.pieceId);
						}
					}
				}).start();
			}
		}
	}

	/**
	 * May be called from any thread. A value of 100 or more lets a running ProgressTask finish.
	 */
	public void setNativeProgressValue(int progress) {
		this.progress = progress;
	}

	@Override
    public Object clone() throws CloneNotSupportedException {
		SingleTrack clone = (SingleTrack) super.clone();

		// wave view
		TrackWaveView waveClone = (TrackWaveView) waveView.clone();
		clone.waveView = waveClone;

		// subTracks
		ArrayList<SubTrack> subTracksClone = new ArrayList<>(subTracks.size());
		Iterator<SubTrack> it = subTracks.iterator();
		while (it.hasNext()) {
			SubTrack st_clone = null;
			try {
				st_clone = (SubTrack) it.next().clone();
				subTracksClone.add(st_clone);
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}

		clone.subTracks = subTracksClone;

		return clone;
	}
}
