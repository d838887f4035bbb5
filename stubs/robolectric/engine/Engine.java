// Part of the stand-in for the native AudioElements engine, which this build cannot have.
package engine;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The engine's state, kept from the calls the app makes: tracks with their clips (sub-tracks),
 * pieces, automation, volumes, pan, effects and plugins; the play clock; the recording from the
 * stand-in input (silence); latency measuring; USB devices. Every answer is computed from it.
 */
final class Engine {
    static final int MASTER = 0;

    static final class Piece {
        double start, end, offset;
    }

    static final class Sub {
        String path;
        int channels;
        Wav audio;
        final Map<Integer, Piece> pieces = new HashMap<>();
    }

    static final class Track {
        float volume = 100, left = 1, right = 1;
        boolean mute, fx = true, autoGain;
        final Map<Integer, Sub> subs = new HashMap<>();
        final Map<Integer, Boolean> effectStates = new HashMap<>();
        final Map<String, Float> effectParams = new HashMap<>();
        /** instance id -> {plugin id, enabled} */
        final Map<Integer, int[]> plugins = new HashMap<>();
        final Map<String, Float> pluginParams = new HashMap<>();
        final Map<Integer, float[]> levels = new HashMap<>();
    }

    static int sampleRate, bufferSize, micRate;
    static String instancePath;
    static final Map<Integer, Track> tracks = new HashMap<>();
    static boolean playing, live, liveFx, background, metronome;
    static long playStartNanos;
    static double playBase;
    static float liveVolume, liveLeft, liveRight;
    static int bpm, beats;
    static String tickPath;
    static long tickOffset, tickLength;
    static String recordPath;
    static int recordTrack, recordSub, recordChannels;
    static long recordStartNanos, recordPolledNanos;
    static int latencyMs, syncLatencyMs;
    static boolean latencyReady, measuring, sync;
    static final Set<Integer> usbDevices = new HashSet<>();

    static {
        reset();
    }

    static synchronized void reset() {
        sampleRate = 48000;
        bufferSize = 256;
        micRate = 48000;
        instancePath = null;
        tracks.clear();
        tracks.put(MASTER, new Track());
        liveFx = true;
        playing = live = background = metronome = latencyReady = measuring = sync = false;
        playBase = 0;
        liveVolume = liveLeft = liveRight = 1;
        bpm = beats = 0;
        tickPath = null;
        recordPath = null;
        latencyMs = syncLatencyMs = 0;
        usbDevices.clear();
    }

    static synchronized Track track(int id) {
        return tracks.computeIfAbsent(id, k -> new Track());
    }

    static synchronized Sub sub(int trackId, int subId) {
        Track t = tracks.get(trackId);
        return t == null ? null : t.subs.get(subId);
    }

    static synchronized double position() {
        return playing ? playBase + (System.nanoTime() - playStartNanos) / 1e9 : playBase;
    }

    static synchronized void play() {
        if (playing) return;
        playStartNanos = System.nanoTime();
        playing = true;
    }

    static synchronized void pause() {
        playBase = position();
        playing = false;
    }

    static synchronized void stop() {
        playing = false;
        playBase = 0;
    }

    static synchronized void seek(double seconds) {
        playBase = Math.max(0, seconds);
        playStartNanos = System.nanoTime();
    }

    /** Left/right peak (0..1) of the clips under the play position; 0 when stopped. */
    static synchronized float[] peakLevels() {
        float[] lr = new float[2];
        if (!playing) return lr;
        double pos = position();
        for (Map.Entry<Integer, Track> e : tracks.entrySet()) {
            Track t = e.getValue();
            if (e.getKey() == MASTER || t.mute) continue;
            for (Sub s : t.subs.values()) {
                if (s.audio == null) continue;
                for (Piece p : s.pieces.values()) {
                    if (pos < p.start || pos >= p.end) continue;
                    int[] peak = s.audio.peak((int) ((pos - p.offset) * Wav.TICKS_PER_SECOND));
                    float gain = t.volume / 100f * track(MASTER).volume / 100f;
                    lr[0] = Math.max(lr[0], Math.min(1, peak[0] / 255f * gain * t.left));
                    lr[1] = Math.max(lr[1], Math.min(1, peak[1] / 255f * gain * t.right));
                }
            }
        }
        return lr;
    }

    /** A path as the app stores it, without the .aete / .aet extension. */
    static String base(String path) {
        return path.endsWith(".aete") ? path.substring(0, path.length() - 5)
                : path.endsWith(".aet") ? path.substring(0, path.length() - 4) : path;
    }

    /** Writes base.aete (the audio) and base.aep (its peaks). */
    static void writeClip(Wav audio, String base) throws java.io.IOException {
        audio.write(new File(base + ".aete"));
        audio.writePeaks(new File(base + ".aep"));
    }
}
