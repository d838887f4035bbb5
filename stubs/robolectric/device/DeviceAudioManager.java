// Stand-in for the device's audio service under Robolectric: it reports an output sample rate and
// buffer size, as a phone does, where the host answers null.
package device;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class DeviceAudioManager extends ShadowAudioManager {

    @Implementation
    protected String getProperty(String key) {
        // These values are fixed on every run, where a device reports its own hardware's values.
        if (AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE.equals(key)) return "48000";
        if (AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER.equals(key)) return "256";
        return null;
    }
}
