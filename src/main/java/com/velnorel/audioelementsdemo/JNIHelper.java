package com.velnorel.audioelementsdemo;

/**
 * Native bindings. The library is loaded by AEHome's static initialiser, so these fail if called
 * before AEHome is loaded.
 */
public class JNIHelper {

    /**
     * length is the character count of out_path, as AEHome passes it.
     */
    public static final native void VPInstanceCreate(int speaker_sample_rate, int buffer_size, int microphone_sample_rate, String out_path, int length);

    public static final native void pieceHandler(int position, int trackID, int pieceDelete, int isLeft, double start, double end, double trimTime);

    public static final native void resetPieces(int firstPiece, int lastPiece, int trackID);

    public static final native void levelPointHandler(int start, int end, int trackID, float[] points);

    public static final native int[] getWavDetails(int position, int trackID);

    public static final native void changeVolume(int currentGain, int trackID);

    public static final native void effectStates(int effectID, boolean state, int trackID);

    public static final native void onChangeEffectParams(int trackID, int effectID, int paramID, float value);

    public static final native void onParamChangedPlugin(int trackID, int effectID, int paramID, float value);

    public static final native void setMetronomeParams(int speed, int time_signature);

    public static final native void switchMetronome(boolean metro_flag);

    public static final native void onDestroyJNI();

    public static final native void initMetronome(String path, long offset, long length);

    public static final native void addPlugin(int pluginID, int trackID, int effectID);

    public static final native void removePlugin(int trackID, int effectID);

    public static final native void togglePlugin(int trackID, int effectID, boolean mode);

    public static final native int[] getUsbInputOutputNum (int deviceID);

    public static final native int[] getUsbInputOutputDescription(int deviceID, boolean isOutput, int index);

    /**
     * Hands native code an open file descriptor and a raw byte buffer for the device.
     */
    public static final native int onUsbConnect(int deviceId, int fd,  byte[] buf);

    public static final native int onUsbDisconnect(int deviceId);

    public static final native int startIO(int maxInChans, int maxOutChans, int sampleRate, int bufferSize, int bit, int inOff,
                                           int outOff, int maxInPackSize, int maxOutPackSize, int pluginID);

    public static final native void stopIO(int pluginID);

    /**
     * Polled from AEHome's background thread; callers read its first two entries.
     */
    public static native float[] getPeakLevels();

    /**
     * AEHome passes true from onPause and false from onResume.
     */
    public static final native void onBackForground(boolean active);

}
