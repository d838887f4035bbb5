// Stand-in for the native AudioElements engine, which this build cannot have: MediaController's natives.
package engine;

import com.velnorel.audioelementsdemo.MediaController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

@Implements(MediaController.class)
public class ShadowMediaController {

    /** The latency of the configured buffer (startIO, VPInstanceCreate), while a measure runs; 0 otherwise. */
    @Implementation
    protected static int getLatencyMS() {
        synchronized (Engine.class) {
            return Engine.measuring ? Engine.latencyMs : 0;
        }
    }

    @Implementation
    protected static void shouldSync(boolean should, int latencyMs) {
        synchronized (Engine.class) {
            Engine.sync = should;
            Engine.syncLatencyMs = latencyMs;
        }
    }

    @Implementation
    protected static void initDestroyLatencyMeasure(boolean init, int sampleRate, int frames) {
        synchronized (Engine.class) {
            Engine.latencyReady = init;
            if (!init) Engine.measuring = false;
        }
    }

    @Implementation
    protected static void toggleLatencyMeasure(boolean start) {
        synchronized (Engine.class) {
            Engine.measuring = start && Engine.latencyReady;
            if (Engine.measuring)
                Engine.latencyMs = (int) Math.max(1, Math.round(1000.0 * Engine.bufferSize / Engine.sampleRate));
        }
    }

    @Implementation
    protected void recordFxSwitch(boolean on, int callerId) {
        Engine.liveFx = on;
    }

    @Implementation
    protected void StartPlaying(boolean fromUi) {
        Engine.play();
    }

    @Implementation
    protected void PausePlaying(boolean fromUi) {
        Engine.pause();
    }

    @Implementation
    protected void StopPlaying(boolean fromUi) {
        Engine.stop();
    }

    @Implementation
    protected boolean liveOn(boolean on) {
        Engine.live = on;
        return on;
    }

    /** Starts recording the stand-in input into path, for that track and sub-track. */
    @Implementation
    protected boolean startRecordJni(String path, int trackId, int subId, int channels) {
        synchronized (Engine.class) {
            Engine.recordPath = path;
            Engine.recordTrack = trackId;
            Engine.recordSub = subId;
            Engine.recordChannels = Math.max(1, channels);
            Engine.recordStartNanos = Engine.recordPolledNanos = System.nanoTime();
        }
        return true;
    }

    /** Writes the audio recorded so far and returns its path. */
    @Implementation
    protected String stopRecordJni() {
        synchronized (Engine.class) {
            if (Engine.recordPath == null) return null;
            double seconds = (System.nanoTime() - Engine.recordStartNanos) / 1e9;
            try {
                Wav.silence(Engine.recordChannels, Engine.micRate, seconds).write(new File(Engine.recordPath));
            } catch (IOException e) {
                return null;
            }
            String path = Engine.recordPath;
            Engine.recordPath = null;
            return path;
        }
    }
}
