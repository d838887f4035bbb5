/*
 * Keeps tempo, beats per bar and volume for the metronome and sends the first two to the native
 * engine through JNIHelper whenever they are set. Volume is only stored and read back through
 * getVolume.
 */
package com.velnorel.audioelementsdemo.UI;

import android.app.Activity;

import com.velnorel.audioelementsdemo.JNIHelper;

/**
 * The project's metronome settings (tempo, beats per bar, volume), pushed to the engine and kept
 * in the project file.
 */
public class TrackEffectsPanel {
    private static final int DEFAULT_BPM = 120, DEFAULT_BEAT = 4, DEFAULT_VOLUME = 100;

    private int bpm = DEFAULT_BPM, beat = DEFAULT_BEAT, volume = DEFAULT_VOLUME;

    public TrackEffectsPanel(Activity activity) {
    }

    public void build() {
        // Only bpm and beat are sent; volume does not reach the engine from here.
        JNIHelper.setMetronomeParams(bpm, beat);
    }

    /**
     * Back to the defaults with the metronome switched off, as for a new project.
     */
    public void clearEffects() {
        setMetronome(new Settings(DEFAULT_BPM, DEFAULT_BEAT, DEFAULT_VOLUME));
        // On/off is a separate call, so setMetronome alone leaves the metronome in whatever state
        // it was.
        JNIHelper.switchMetronome(false);
    }

    public void setMetronome(Settings settings) {
        bpm = settings.bpm;
        beat = settings.beat;
        volume = settings.volume;
        build();
    }

    public int getBpm() {
        return bpm;
    }

    public int getBeat() {
        return beat;
    }

    public int getVolume() {
        return volume;
    }

    public static class Settings {
        /**
         * No range checks are made; the values reach the engine as given.
         */
        final int bpm, beat, volume;

        public Settings(int bpm, int beat, int volume) {
            this.bpm = bpm;
            this.beat = beat;
            this.volume = volume;
        }
    }
}
