// Stand-in for the native AudioElements engine, which this build cannot have: JNIHelper's natives.
package engine;

import com.velnorel.audioelementsdemo.JNIHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JNIHelper.class)
public class ShadowJNIHelper {

    /** Each start of the app creates its engine here: the state begins anew. */
    @Implementation
    protected static void VPInstanceCreate(int sampleRate, int bufferSize, int micRate, String path, int length) {
        synchronized (Engine.class) {
            Engine.reset();
            Engine.sampleRate = sampleRate;
            Engine.bufferSize = bufferSize;
            Engine.micRate = micRate;
            Engine.instancePath = path.substring(0, length);
        }
    }

    /** action 0 add, 1 update, 2 delete, 3 drag start; times in seconds. */
    @Implementation
    protected static void pieceHandler(int trackId, int subId, int pieceId, int action, double start, double end, double offset) {
        synchronized (Engine.class) {
            Engine.Sub sub = Engine.sub(trackId, subId);
            if (sub == null) return;
            if (action == 2) {
                sub.pieces.remove(pieceId);
            } else if (action == 0 || action == 1) {
                Engine.Piece p = sub.pieces.computeIfAbsent(pieceId, k -> new Engine.Piece());
                p.start = start;
                p.end = end;
                p.offset = offset;
            }
        }
    }

    /** Called right before a track's automation is pushed again: clears that track's levels. */
    @Implementation
    protected static void resetPieces(int trackId, int first, int last) {
        synchronized (Engine.class) {
            Engine.track(trackId).levels.clear();
        }
    }

    /** action 0 add, 2 delete; points: x1, y1, x2, y2. */
    @Implementation
    protected static void levelPointHandler(int trackId, int pointId, int action, float[] points) {
        synchronized (Engine.class) {
            if (action == 2) Engine.track(trackId).levels.remove(pointId);
            else Engine.track(trackId).levels.put(pointId, points.clone());
        }
    }

    @Implementation
    protected static int[] getWavDetails(int trackId, int subId) {
        synchronized (Engine.class) {
            Engine.Sub sub = Engine.sub(trackId, subId);
            return sub == null ? null : new int[]{sub.channels};
        }
    }

    @Implementation
    protected static void changeVolume(int gain, int trackId) {
        synchronized (Engine.class) {
            Engine.track(trackId).volume = gain;
        }
    }

    @Implementation
    protected static void effectStates(int effectId, boolean state, int trackId) {
        synchronized (Engine.class) {
            Engine.track(trackId).effectStates.put(effectId, state);
        }
    }

    @Implementation
    protected static void onChangeEffectParams(int trackId, int effectId, int paramId, float value) {
        synchronized (Engine.class) {
            Engine.track(trackId).effectParams.put(effectId + ":" + paramId, value);
        }
    }

    @Implementation
    protected static void onParamChangedPlugin(int trackId, int instanceId, int paramId, float value) {
        synchronized (Engine.class) {
            Engine.track(trackId).pluginParams.put(instanceId + ":" + paramId, value);
        }
    }

    @Implementation
    protected static void setMetronomeParams(int bpm, int beats) {
        synchronized (Engine.class) {
            Engine.bpm = bpm;
            Engine.beats = beats;
        }
    }

    @Implementation
    protected static void switchMetronome(boolean on) {
        Engine.metronome = on;
    }

    @Implementation
    protected static void onDestroyJNI() {
        Engine.stop();
    }

    @Implementation
    protected static void initMetronome(String path, long offset, long length) {
        synchronized (Engine.class) {
            Engine.tickPath = path;
            Engine.tickOffset = offset;
            Engine.tickLength = length;
        }
    }

    /** Arguments in the order the app passes them: track, plugin, instance. */
    @Implementation
    protected static void addPlugin(int trackId, int pluginId, int instanceId) {
        synchronized (Engine.class) {
            Engine.track(trackId).plugins.put(instanceId, new int[]{pluginId, 1});
        }
    }

    @Implementation
    protected static void removePlugin(int trackId, int instanceId) {
        synchronized (Engine.class) {
            Engine.track(trackId).plugins.remove(instanceId);
        }
    }

    @Implementation
    protected static void togglePlugin(int trackId, int instanceId, boolean enabled) {
        synchronized (Engine.class) {
            int[] plugin = Engine.track(trackId).plugins.get(instanceId);
            if (plugin != null) plugin[1] = enabled ? 1 : 0;
        }
    }

    /** {inputs, outputs}: one of each for a connected stand-in USB device. */
    @Implementation
    protected static int[] getUsbInputOutputNum(int deviceId) {
        return Engine.usbDevices.contains(deviceId) ? new int[]{1, 1} : new int[]{0, 0};
    }

    /** {channels, bits, sample rate} of a configuration. */
    @Implementation
    protected static int[] getUsbInputOutputDescription(int deviceId, boolean isOutput, int index) {
        return Engine.usbDevices.contains(deviceId) && index == 0 ? new int[]{2, 16, 48000} : new int[]{0, 0, 0};
    }

    @Implementation
    protected static int onUsbConnect(int deviceId, int fd, byte[] descriptors) {
        Engine.usbDevices.add(deviceId);
        return 1;
    }

    @Implementation
    protected static int onUsbDisconnect(int deviceId) {
        return Engine.usbDevices.remove(deviceId) ? 1 : 0;
    }

    /** Arguments as the app passes them: devices, channel indexes, channels, rate, buffer, USB indexes. */
    @Implementation
    protected static int startIO(int inDevice, int outDevice, int inIndex, int outIndex, int inChannels,
                                 int outChannels, int sampleRate, int bufferSize, int usbInIndex, int usbOutIndex) {
        synchronized (Engine.class) {
            Engine.sampleRate = sampleRate;
            Engine.micRate = sampleRate;
            Engine.bufferSize = bufferSize;
        }
        return 1;
    }

    @Implementation
    protected static void stopIO(int deviceId) {
        Engine.pause();
    }

    @Implementation
    protected static float[] getPeakLevels() {
        return Engine.peakLevels();
    }

    @Implementation
    protected static void onBackForground(boolean background) {
        Engine.background = background;
    }
}
