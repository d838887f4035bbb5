/*
 * Declares the static native entry points through which Java code drives a native audio engine.
 * They cover starting and stopping device I/O, editing a track's pieces and level points, running
 * a metronome, attaching USB audio devices, and changing plugins, effects and volume. The class
 * has no fields and no Java method bodies, so every call goes straight to its native
 * implementation and any state lives on that side.
 */
package com.velnorel.libaudioelements;

public class JNIHelper {
    public static final native void stopIO(int deviceID);
    public static final native void resetPieces(int trackID, int first, int last);
    /**
     * Which change is made to the piece named by the track, sub-track and piece ids is chosen by
     * action; start, end and offset go across as doubles.
     */
    public static final native void pieceHandler(int trackID, int subTrackID, int pieceID, int action,
                                    double start, double end, double offset);

    /**
     * The level points for one point id travel as a single flat float array; action picks the
     * operation.
     */
    public static final native void levelPointHandler(int trackID, int pointID, int action, float[] points);

    public static final native void onBackForground(boolean background);
    public static final native void onDestroyJNI();
    /**
     * Takes the device ids, channel indexes, channel counts, rate, buffer size and USB channel
     * indexes that describe the I/O setup. The returned int is passed back unchanged from the
     * native side.
     */
    public static final native int startIO(int inputDeviceID, int outputDeviceID, int inputChannelIndex,
                                   int outputChannelIndex, int inputChannels, int outputChannels, int sampleRate,
                                   int bufferSize, int usbInputIndex, int usbOutputIndex);
    public static final native int[] getWavDetails(int trackID, int subTrackID);
    public static final native void setMetronomeParams(int speed, int time_signature);
    public static final native void switchMetronome(boolean toggle);
    public static final native void initMetronome(String path, long offset, long length);
    public static native float[] getPeakLevels();
    /**
     * The control handle given here is the same key later passed to onUsbDisconnect,
     * getUsbInputOutputNum and getUsbInputOutputDescription, so those calls refer to the device
     * registered by this one.
     */
    public static final native int onUsbConnect(int controlHandle, int devFileDescriptor, byte[] rawDescriptors);
    public static final native int onUsbDisconnect(int controlHandle);
    public static final native int[] getUsbInputOutputNum(int controlHandle);
    public static final native int[] getUsbInputOutputDescription(int controlHandle, boolean linput, int channelNum);
    public static final native void onChangeEffectParams(int trackID, int effectID, int paramID, float value);
    public static final native void onParamChangedPlugin(int trackID, int slotID, int paramID, float value);
    public static final native void changeVolume(int currentGain, int trackID);
    public static final native void addPlugin(int trackID, int pluginID, int slotID);
    public static final native void removePlugin(int trackID, int slotID);
    public static final native void togglePlugin(int trackID, int slotID, boolean enabled);
    public static final native void effectStates(int effectID, boolean state, int trackID);
    public static final native void VPInstanceCreate(int speaker_sample_rate, int buffer_size, int microphone_sample_rate, String out_path, int length);
}
