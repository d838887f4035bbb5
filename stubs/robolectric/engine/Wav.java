// Part of the stand-in for the native AudioElements engine, which this build cannot have.
package engine;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * 16-bit PCM audio as the engine reads and writes it: WAV files in and out, and the .aep peak
 * files that the app maps (little-endian int32: channel count, then a left/right pair of 0..255
 * peaks for each 1/150 s).
 */
public final class Wav {
    static final int TICKS_PER_SECOND = 150;

    final int channels;
    final int sampleRate;
    /** samples[channel][frame], -1..1 */
    final float[][] samples;

    Wav(int channels, int sampleRate, float[][] samples) {
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.samples = samples;
    }

    int frames() {
        return samples[0].length;
    }

    /** A WAV file's format: {format tag, channels, sample rate, bits, data bytes}; null if not WAV. */
    public static int[] header(File file) {
        try {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            return header(b);
        } catch (IOException e) {
            return null;
        }
    }

    /** Leaves b at the start of the data chunk. */
    private static int[] header(ByteBuffer b) {
        if (b.remaining() < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) return null;
        int[] h = null;
        b.position(12);
        while (b.remaining() >= 8) {
            int id = b.getInt(), size = b.getInt();
            if (size < 0 || size > b.remaining()) size = b.remaining();
            if (id == 0x20746d66 && size >= 16) {
                h = new int[]{b.getShort(b.position()) & 0xffff, b.getShort(b.position() + 2),
                        b.getInt(b.position() + 4), b.getShort(b.position() + 14), 0};
            } else if (id == 0x61746164 && h != null) {
                h[4] = size;
                return h;
            }
            b.position(b.position() + size + (size & 1));
        }
        return null;
    }

    /** Reads a 16-bit PCM WAV file; null for anything else. */
    public static Wav read(File file) {
        try {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            int[] h = header(b);
            if (h == null || h[0] != 1 || h[3] != 16 || h[1] < 1) return null;
            int channels = h[1], frames = h[4] / (2 * channels);
            float[][] s = new float[channels][frames];
            for (int f = 0; f < frames; f++)
                for (int c = 0; c < channels; c++)
                    s[c][f] = b.getShort(b.position() + 2 * (f * channels + c)) / 32768f;
            return new Wav(channels, h[2], s);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    void write(File file) throws IOException {
        int frames = frames(), data = frames * channels * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x46464952).putInt(36 + data).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                .putInt(0x61746164).putInt(data);
        for (int f = 0; f < frames; f++)
            for (int c = 0; c < channels; c++)
                b.putShort((short) Math.max(-32768, Math.min(32767, Math.round(samples[c][f] * 32768f))));
        Files.write(file.toPath(), b.array());
    }

    /** Left/right peak (0..255) of tick t; mono repeats the one channel. */
    int[] peak(int tick) {
        int from = (int) ((long) tick * sampleRate / TICKS_PER_SECOND);
        int to = (int) Math.min(frames(), (long) (tick + 1) * sampleRate / TICKS_PER_SECOND);
        int[] p = new int[2];
        for (int side = 0; side < 2; side++) {
            float[] ch = samples[Math.min(side, channels - 1)];
            float max = 0;
            for (int f = from; f < to; f++) max = Math.max(max, Math.abs(ch[f]));
            p[side] = Math.min(255, Math.round(max * 255));
        }
        return p;
    }

    int ticks() {
        return (int) ((long) frames() * TICKS_PER_SECOND / sampleRate);
    }

    void writePeaks(File file) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(4 + ticks() * 8).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(channels);
        for (int t = 0; t < ticks(); t++) {
            int[] p = peak(t);
            b.putInt(p[0]).putInt(p[1]);
        }
        Files.write(file.toPath(), b.array());
    }

    /** The frames from startSec to endSec. */
    Wav slice(double startSec, double endSec) {
        int from = (int) Math.max(0, Math.min(frames(), Math.round(startSec * sampleRate)));
        int to = (int) Math.max(from, Math.min(frames(), Math.round(endSec * sampleRate)));
        float[][] s = new float[channels][];
        for (int c = 0; c < channels; c++) s[c] = java.util.Arrays.copyOfRange(samples[c], from, to);
        return new Wav(channels, sampleRate, s);
    }

    /** Linear resampling to the given frame count. */
    Wav resample(int frames) {
        float[][] s = new float[channels][Math.max(1, frames)];
        int n = frames();
        for (int c = 0; c < channels; c++)
            for (int f = 0; f < s[c].length; f++) {
                double pos = n <= 1 ? 0 : (double) f * (n - 1) / Math.max(1, s[c].length - 1);
                int i = (int) pos;
                float frac = (float) (pos - i);
                float a = n == 0 ? 0 : samples[c][Math.min(i, n - 1)];
                float z = n == 0 ? 0 : samples[c][Math.min(i + 1, n - 1)];
                s[c][f] = a + (z - a) * frac;
            }
        return new Wav(channels, sampleRate, s);
    }

    static Wav silence(int channels, int sampleRate, double seconds) {
        return new Wav(channels, sampleRate, new float[channels][(int) Math.max(0, Math.round(seconds * sampleRate))]);
    }
}
