/*
 * Declares the native entry points of the audio engine as static methods: instance setup, track
 * pieces and level points, gain, effects, plugins, metronome, USB and audio I/O, peak levels and
 * lifecycle. In this document the library is loaded by `AEHome`'s static block.
 */
package com.velnorel.audioelementsdemo;

public class JNIHelper {

    /**
     * `AEHome` passes the instance name together with its length in `length`.
     */
    public static final native void VPInstanceCreate(int speaker_sample_rate, int buffer_size, int microphone_sample_rate, String out_path, int length);

    /**
     * Acts on one piece of a sub-track; `action` selects the operation and `start`, `end` and
     * `offset` are doubles.
     */
    public static final native void pieceHandler(int trackID, int subTrackID, int pieceID, int action, double start, double end, double offset);

    public static final native void resetPieces(int trackID, int first, int last);

    public static final native void levelPointHandler(int trackID, int pointID, int action, float[] points);

    public static final native int[] getWavDetails(int trackID, int subTrackID);

    public static final native void changeVolume(int currentGain, int trackID);

    /**
     * Argument order is effect, state, track, unlike `onChangeEffectParams`, which takes the track
     * first.
     */
    public static final native void effectStates(int effectID, boolean state, int trackID);

    public static final native void onChangeEffectParams(int trackID, int effectID, int paramID, float value);

    public static final native void onParamChangedPlugin(int trackID, int slotID, int paramID, float value);

    public static final native void setMetronomeParams(int speed, int time_signature);

    public static final native void switchMetronome(boolean metro_flag);

    public static final native void onDestroyJNI();

    /**
     * Takes a file path plus the byte offset and length of the data inside that file.
     */
    public static final native void initMetronome(String path, long offset, long length);

    public static final native void addPlugin(int trackID, int pluginID, int slotID);

    public static final native void removePlugin(int trackID, int slotID);

    public static final native void togglePlugin(int trackID, int slotID, boolean enabled);

    public static final native int[] getUsbInputOutputNum(int deviceID);

    public static final native int[] getUsbInputOutputDescription(int deviceID, boolean isOutput, int index);

    /**
     * Takes a device id and a file descriptor number plus a byte buffer, and returns an int.
     */
    public static final native int onUsbConnect(int deviceId, int fd,  byte[] buf);

    public static final native int onUsbDisconnect(int deviceId);

    public static final native int startIO(int inputDeviceID, int outputDeviceID, int inputChannelIndex, int outputChannelIndex,
                                           int inputChannels, int outputChannels, int sampleRate, int bufferSize, int usbInputIndex, int usbOutputIndex);

    public static final native void stopIO(int deviceID);

    /**
     * `AEHome` polls this about every 100 ms and reads the first two elements of the result.
     */
    public static native float[] getPeakLevels();

    /**
     * `AEHome` passes true from `onPause` and false from `onResume`.
     */
    public static final native void onBackForground(boolean background);

}
