// Stand-in for the device's media extractor under Robolectric: it reads a WAV file's header
// (channels, sample rate, duration), where the host knows no file at all.
package device;

import android.media.MediaFormat;

import engine.Wav;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@Implements(android.media.MediaExtractor.class)
public class DeviceMediaExtractor extends ShadowMediaExtractor {

    @Implementation
    protected void setDataSource(String path) {
        super.setDataSource(path);
        if (getTrackCount() > 0) return;
        int[] wav = Wav.header(new File(path));
        if (wav == null || wav[1] < 1 || wav[2] < 1 || wav[3] < 8) return;
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", wav[2], wav[1]);
        long frames = wav[4] / (wav[1] * (wav[3] / 8));
        format.setLong(MediaFormat.KEY_DURATION, frames * 1_000_000L / wav[2]);
        // The track carries no sample data, so reading samples yields nothing here, unlike
        // MediaExtractor on a device, which returns the file's audio.
        addTrack(DataSource.toDataSource(path), format, new byte[0]);
        super.setDataSource(path);
    }
}
