/*
 * Lazily created singleton holding the activity last given to attach; getInstance is synchronized
 * so concurrent first calls create one instance.
 */
package com.velnorel.audioelementsdemo.UI;

import android.app.Activity;

/**
 * Process-wide holder of the activity that runs the audio engine.
 */
public class AudioEngine {
    private static AudioEngine instance;
    private Activity activity;

    public static synchronized AudioEngine getInstance() {
        if (instance == null) instance = new AudioEngine();
        return instance;
    }

    public void attach(Activity activity) {
        // Each call replaces the previous activity.
        this.activity = activity;
    }
}
