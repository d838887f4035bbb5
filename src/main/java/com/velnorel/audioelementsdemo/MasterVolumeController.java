/*
 * Ties the master volume slider to the native engine and keeps its last resting value in shared
 * preferences. setupSlider must run after construction: it sends the stored volume, or 100 when
 * none is saved, to JNIHelper at once, and once the slider reports ready it posts setVolume so the
 * slider shows that same value.
 */
package com.velnorel.audioelementsdemo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.velnorel.audioelementsdemo.Controls.AEVerticalSeekBar;

public class MasterVolumeController {

    private AEVerticalSeekBar volumeSlider;

    SharedPreferences prefs;

    public MasterVolumeController(Activity activity, RelativeLayout layout) {
        volumeSlider = activity.findViewById(R.id.master_vol_slider);

        prefs = activity.getSharedPreferences("aecommonpref", Context.MODE_PRIVATE);

    }

    public void setupSlider() {
        volumeSlider.setOnSeekBarChangeListener(new AEVerticalSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTracking(int progress) {
                // Saved only when the user lets go, so a drag does not write on every step; commit
                // writes synchronously.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("master_volume", progress);
                editor.commit();
            }

            @Override
            public void onProgressChanged(int progress, boolean byUser) {
                // Every change, user-driven or programmatic, goes straight to the engine.
                JNIHelper.changeVolume(progress, 0);
            }

            @Override
            public void onReady() {
                // restore the saved volume
                int value = prefs.getInt("master_volume", 100);
                // Posting defers setVolume to a later pass of this thread's message queue instead
                // of running it inside the onReady callback.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        setVolume(value);
                    }
                });
            }
        });
        // The saved volume reaches the engine at start; the slider follows once it is laid out.
        JNIHelper.changeVolume(prefs.getInt("master_volume", 100), 0);
    }

    /**
     * Moves the slider and sets the engine volume together.
     */
    public void setVolume(int vol) {
        volumeSlider.setProgress(vol);
        JNIHelper.changeVolume(vol, 0);
    }
}
