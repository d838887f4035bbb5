package com.velnorel.libaudioelements;

/**
 * Static entry points into the native audio engine. Calling any of them before the native library
 * is loaded throws UnsatisfiedLinkError.
 */
public class JNIHelper {
    public static final native void stopIO(int id);
    public static final native void resetPieces(int trackIndex, int trackLapIndex, int pieceCount);
    public static final native void pieceHandler(int trackIndex, int trackLapIndex, int pieceIndex, int pieceColor,
                                    double bias, double gain, double relative_bias);

    public static final native void levelPointHandler(int trackIndex, int N, int i, float[] levelVal);

    public static final native void onBackForground(boolean background);
    public static final native void onDestroyJNI();
    /**
     * Takes the stream ids, channel counts, rate, buffer size and latencies that describe the I/O
     * setup. The returned int is passed back unchanged from the native side.
     */
    public static final native int startIO(int inputStreamId, int outputStreamId, int inputChannelCount,
                                   int outputChannelCount, int sampleRate, int bufferSize, int systemInLatency,
                                   int systemOutLatency, int UsbDeviceHandle, int latencyMs);
    public static final native int[] getWavDetails(int trackIndex, int trackLapIndex);
    public static final native void setMetronomeParams(int seconds, int numerator);
    public static final native void switchMetronome(boolean toggle);
    public static final native void initMetronome(String metronomeBuffer, long length, long samplesPerSecond);
    public static native float[] getPeakLevels();
    /**
     * The USB calls are keyed by controlHandle, so disconnect and the channel queries must use the
     * handle that was given to onUsbConnect.
     */
    public static final native int onUsbConnect(int controlHandle, int devFileDescriptor, byte[] rawDescriptors);
    public static final native int onUsbDisconnect(int controlHandle);
    public static final native int[] getUsbInputOutputNum(int controlHandle);
    public static final native int[] getUsbInputOutputDescription(int controlHandle, boolean linput, int channelNum);
    public static final native void onChangeEffectParams(int trackIndex, int effectIndex, int paramId, float paramVal);
    public static final native void onParamChangedPlugin(int trackIndex, int pluginId, int paramId, float paramVal);
    public static final native void changeVolume(int trackIndex, int volume);
    public static final native void addPlugin(int trackIndex, int pluginIndex, int selectedParam);
    public static final native void removePlugin(int trackIndex, int pluginIndex);
    public static final native void togglePlugin(int trackIndex, int pluginIndex, boolean enable);
    public static final native void effectStates(int trackIndex, boolean toggle, int selectedParam);
    public static final native void VPInstanceCreate(int UsedVPTracks, int extEffects, int pnOffset, String audioDir, int uniqueVPId);
}
