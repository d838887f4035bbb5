// Stand-in for the native AudioElements engine, which this build cannot have: SingleTrack's natives.
package engine;

import com.velnorel.audioelementsdemo.SingleTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;

@Implements(SingleTrack.class)
public class ShadowSingleTrack {
    @RealObject
    SingleTrack real;

    @Implementation
    protected void onMute(int trackId, boolean state) {
        synchronized (Engine.class) {
            Engine.track(trackId).mute = state;
        }
    }

    @Implementation
    protected void onFxChanged(int trackId, boolean state) {
        synchronized (Engine.class) {
            Engine.track(trackId).fx = state;
        }
    }

    @Implementation
    protected void onAGainChanged(int trackId, boolean state) {
        synchronized (Engine.class) {
            Engine.track(trackId).autoGain = state;
        }
    }

    /** Takes the clip at filePath (its audio file) as sub-track subId; -1 when it can't be read. */
    @Implementation
    protected int insertSubTrackJni(String filePath, int trackId, int subId, int length, float playheadSeconds) {
        Wav audio = Wav.read(new File(filePath));
        if (audio == null) return -1;
        synchronized (Engine.class) {
            Engine.Sub sub = new Engine.Sub();
            sub.path = Engine.base(filePath);
            sub.audio = audio;
            sub.channels = audio.channels;
            Engine.track(trackId).subs.put(subId, sub);
            return 0;
        }
    }

    @Implementation
    protected void removeSubTrackJni(int trackId, int subId) {
        synchronized (Engine.class) {
            Engine.track(trackId).subs.remove(subId);
        }
    }

    /** The input's levels (0..num) for each 1/150 s since the last call; silence is 0. */
    @Implementation
    protected int[] getRecordPeakJni(int num) {
        synchronized (Engine.class) {
            if (Engine.recordPath == null) return null;
            long now = System.nanoTime();
            int ticks = (int) ((now - Engine.recordPolledNanos) * Wav.TICKS_PER_SECOND / 1_000_000_000L);
            Engine.recordPolledNanos += ticks * 1_000_000_000L / Wav.TICKS_PER_SECOND;
            return new int[Math.max(0, ticks)];
        }
    }

    /** Shifts the selection by semitones and cents, keeping its length. */
    @Implementation
    protected void applyPitchJni(String in, String out, int channels, int semitones, int cents, double[] selection) {
        Wav sel = selection(in, selection);
        if (sel != null) {
            double factor = Math.pow(2, (semitones * 100 + cents) / 1200.0);
            int n = sel.frames();
            Wav shifted = sel.resample((int) Math.round(n / factor));
            float[][] s = new float[sel.channels][n];
            for (int c = 0; c < sel.channels; c++)
                for (int f = 0; f < n && shifted.frames() > 0; f++) s[c][f] = shifted.samples[c][f % shifted.frames()];
            save(new Wav(sel.channels, sel.sampleRate, s), out);
        }
        real.setNativeProgressValue(100);
    }

    /** Resamples the selection to its length divided by ratio. */
    @Implementation
    protected void applyStretchJni(String in, String out, int channels, float ratio, double[] selection) {
        Wav sel = selection(in, selection);
        if (sel != null && ratio > 0) save(sel.resample((int) Math.round(sel.frames() / ratio)), out);
        real.setNativeProgressValue(100);
    }

    /** Linear gain ramps over the first fadeInLength and last fadeOutLength seconds. */
    @Implementation
    protected void applyFadeJni(String in, String out, int channels, boolean fadeIn, boolean fadeOut,
                                double fadeInLength, double fadeOutLength, double[] selection) {
        Wav sel = selection(in, selection);
        if (sel != null) {
            int n = sel.frames();
            int inFrames = fadeIn ? (int) Math.min(n, fadeInLength * sel.sampleRate) : 0;
            int outFrames = fadeOut ? (int) Math.min(n, fadeOutLength * sel.sampleRate) : 0;
            for (float[] ch : sel.samples)
                for (int f = 0; f < n; f++) {
                    float gain = 1;
                    if (f < inFrames) gain = Math.min(gain, f / (float) inFrames);
                    if (n - 1 - f < outFrames) gain = Math.min(gain, (n - 1 - f) / (float) outFrames);
                    ch[f] *= gain;
                }
            save(sel, out);
        }
        real.setNativeProgressValue(100);
    }

    /** selection: {offset, trimStart, trimEnd} in seconds. */
    private static Wav selection(String in, double[] selection) {
        Wav audio = Wav.read(new File(in));
        return audio == null ? null : audio.slice(selection[1], selection[2]);
    }

    private static void save(Wav audio, String out) {
        try {
            Engine.writeClip(audio, Engine.base(out));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
