// Stand-in for the native AudioElements engine, which this build cannot have: Tracks' natives.
package engine;

import com.velnorel.audioelementsdemo.ProjectManager;
import com.velnorel.audioelementsdemo.Tracks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;

@Implements(Tracks.class)
public class ShadowTracks extends ShadowActivity {
    @RealObject
    Tracks real;

    /** The m4a path hands over AAC access units, which this stand-in can't decode. */
    @Implementation
    protected int createNativeDecoder(String tempPath, String inPath, String fileName, double[] values, int aacType) {
        return -1;
    }

    @Implementation
    protected int decodeNativeDecoder(byte[] audioData, int length) {
        return -1;
    }

    @Implementation
    protected int destroyNativeDecoder() {
        return 0;
    }

    /** Decodes a 16-bit PCM WAV file into the samples folder and adds it as a track; -1 if unsupported. */
    @Implementation
    protected int decodeTrackJNI(String filePath, String name, double[] channelData) {
        real.progressUpdater(0);
        Wav audio = Wav.read(new File(filePath));
        if (audio == null) return -1;
        String base = ProjectManager.samplesDir + "/" + name;
        try {
            audio.write(new File(base + ".aete"));
            real.progressUpdater(50);
            audio.writePeaks(new File(base + ".aep"));
        } catch (IOException e) {
            return -1;
        }
        real.progressUpdater(100);
        real.onFileAddedJNI(base);
        return 0;
    }

    @Implementation
    protected void insertSingleTrackJNI(int trackId) {
        Engine.track(trackId);
    }

    @Implementation
    protected void liveVolControl(float volume, float left, float right, boolean isPan) {
        synchronized (Engine.class) {
            if (isPan) {
                Engine.liveLeft = left;
                Engine.liveRight = right;
            } else {
                Engine.liveVolume = volume;
            }
        }
    }

    @Implementation
    protected void onLeftVolChanged(int trackId, float left) {
        synchronized (Engine.class) {
            Engine.track(trackId).left = left;
        }
    }

    @Implementation
    protected void onRightVolChanged(int trackId, float right) {
        synchronized (Engine.class) {
            Engine.track(trackId).right = right;
        }
    }

    @Implementation
    protected void selectedTrackVol(int trackId, float volume) {
        synchronized (Engine.class) {
            Engine.track(trackId).volume = volume;
        }
    }

    /** Writes the recording's peaks beside it and hands it to the track it was recorded for. */
    @Implementation
    protected void recordedTrackJNI(String dir, String name, int length) {
        String base = dir + "/" + name;
        Wav audio = Wav.read(new File(base + ".aete"));
        if (audio == null) return;
        try {
            audio.writePeaks(new File(base + ".aep"));
        } catch (IOException e) {
            return;
        }
        real.recordCompleted(base, Engine.recordTrack, Engine.recordSub);
    }

    @Implementation
    protected void removeSelectedTrack(int trackId) {
        synchronized (Engine.class) {
            Engine.tracks.remove(trackId);
        }
    }

    @Implementation
    protected void seekOnTouchTime(float seconds) {
        Engine.seek(seconds);
    }
}
