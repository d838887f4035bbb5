/*
 * RecyclerView adapter for a mixer: each row shows one MixerTrack's name, a vertical volume slider
 * and a pan slider. Slider moves are written into the MixerTrack and reported to its MixerListener
 * with the track id, and pan is sent as left and right gains rather than as the raw 0..100
 * position. Each track's id serves as both its stable item id and its view type. Touch handlers on
 * both sliders stop the parent list from taking over a drag, using the RecyclerView captured in
 * onAttachedToRecyclerView.
 */
package com.velnorel.audioelementsdemo;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velnorel.audioelementsdemo.Controls.AEVerticalSeekBar;

import java.util.ArrayList;

public class MixerAdapter extends RecyclerView.Adapter<MixerAdapter.MixerViewHolder> {

    /**
     * Held by reference, so the caller's list is the adapter's data and changes to it need the
     * usual RecyclerView notify calls.
     */
    private ArrayList<MixerTrack> tracks = new ArrayList<>();
    /**
     * Set in onAttachedToRecyclerView; the slider touch handlers read it on every press and
     * release.
     */
    RecyclerView recyclerView;

    public MixerAdapter(Context context, ArrayList<MixerTrack> tracks) {
        this.tracks = tracks;
        setHasStableIds(true);
    }

    public class MixerViewHolder extends RecyclerView.ViewHolder {

        /**
         * Copied from the bound track and sent with every listener call made from this row.
         */
        private int trackId;
        private TextView nameView;
        private SeekBar panSlider;
        private AEVerticalSeekBar volumeSlider;
        /**
         * Last pan position reported by this row's pan slider.
         */
        public int panProgress;

        public MixerViewHolder(View v) {
            super(v);
            volumeSlider = v.findViewById(R.id.mixer_vol_seek);
            nameView = v.findViewById(R.id.mixer_track_name);
            panSlider = v.findViewById(R.id.mixer_lr_seek);
        }

        public void bind(MixerTrack track) {
            nameView.setText(track.name);
            trackId = track.trackId;

            // Gives the track a handle to this row's slider, replaced each time a row binds the
            // track.
            track.slider = volumeSlider;
            volumeSlider.setOnSeekBarChangeListener(new AEVerticalSeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTracking(int progress) {

                }

                @Override
                public void onProgressChanged(int progress, boolean byUser) {
                    // Programmatic progress changes are ignored, so the delayed setProgress below
                    // does not echo back to the listener.
                    if(byUser) {
                        // Passing true keeps setVolume from notifying, because the listener is
                        // called directly on the next line; with false it would be told twice.
                        track.setVolume(progress, true);
                        track.listener.onVolumeChanged(trackId, progress);
                    }
                }

                @Override
                public void onReady() {
                    // After a 100 ms delay the slider is moved to the track's stored volume,
                    // truncated to int.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            volumeSlider.setProgress((int)track.volume);

                        }
                    }, 100);

                }
            });

            // On a row's first bind no listener is attached yet, so this restored position is not
            // reported.
            panSlider.setProgress((int)track.getPan());
            panSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    panProgress = progress;
                    float left;
                    float right;
                    // Worked pan law: progress 25 gives t 0.25 and a 0.5, so left 1 and right 0.5;
                    // progress 75 gives a 1.5, left 0.5 and right 1; progress 50 leaves both at 1.
                    // The louder side stays at full gain.
                    float t = progress / 100f;
                    float a = t * 2f;
                    if (t <= 0.5) {
                        left = 1;
                        right = a;
                    } else {
                        left = 2 - a;
                        right = 1;
                    }

                    // This reports even when fromUser is false; true keeps setPan from sending its
                    // own copy of the same gains.
                    track.setPan(progress, true);
                    track.listener.onPanChanged(trackId, left, right);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // disallow parent from intercepting the touch events
            volumeSlider.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The handler only toggles whether the list may intercept, disallowing on
                    // press and allowing on release; returning false leaves the event itself to
                    // the slider.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Disallow the list to intercept touch events.
                            recyclerView.requestDisallowInterceptTouchEvent(true);
                            break;

                        case MotionEvent.ACTION_UP:
                            // Allow the list to intercept touch events.
                            recyclerView.requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                    return false;
                }
            });

            // Same intercept handling as the volume slider, so pan drags are not taken over by the
            // list.
            panSlider.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Disallow the list to intercept touch events.
                            recyclerView.requestDisallowInterceptTouchEvent(true);
                            break;

                        case MotionEvent.ACTION_UP:
                            // Allow the list to intercept touch events.
                            recyclerView.requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    @Override
    public long getItemId(int position) {
        return tracks.get(position).trackId;
    }

    /**
     * A distinct view type per track id means RecyclerView only reuses a holder for rows of that
     * same track.
     */
    @Override
    public int getItemViewType(int position) {
        return tracks.get(position).trackId;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * MixerTrack is an inner class, so it must be created through an adapter instance.
     */
    public MixerTrack createTrack(int trackId, String name, MixerListener listener, float volume) {
        return new MixerTrack(trackId, name, listener, volume);
    }

    @Override
    public void onBindViewHolder(MixerViewHolder holder, int position) {
        MixerTrack track = tracks.get(position);

        holder.bind(track);
    }

    @NonNull
    @Override
    public MixerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mixing_controller, parent, false);
        return new MixerViewHolder(view);
    }

    public class MixerTrack {
        String name = "Track";
        int trackId;
        /**
         * Volume and pan are kept as 0..100 slider positions; pan 50 is centre.
         */
        public float volume = 100;
        public float pan = 50;
        AEVerticalSeekBar slider;
        MixerListener listener;

        public MixerTrack(int trackId, String name, MixerListener listener, float volume) {
            this.name = name;
            this.trackId = trackId;
            this.listener = listener;
            this.volume = volume;
        }

        public float getPan() {
            return pan;
        }

        public float getVolume() {
            return volume;
        }

        /**
         * externalCall false means the change came from code rather than the pan slider, so the
         * same left/right gains the slider listener computes are sent here; true only stores the
         * position.
         */
        public void setPan(float percent, boolean externalCall) {
            pan = percent;

            if(!externalCall && listener != null) {
                float left;
                float right;
                float t = percent / 100f;
                float a = t * 2f;
                if (t <= 0.5) {
                    left = 1;
                    right = a;
                } else {
                    left = 2 - a;
                    right = 1;
                }
                listener.onPanChanged(trackId, left, right);
            }
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Same convention as setPan: external true only stores the value, false also notifies the
         * listener.
         */
        public void setVolume(float volume, boolean external) {
            this.volume = volume;
            if(!external && listener != null)
                listener.onVolumeChanged(trackId, volume);
        }
    }

    public interface MixerListener {
        /**
         * newVolume carries the slider position, not a gain.
         */
        public void onVolumeChanged(int trackId, float newVolume);
        public void onPanChanged(int trackId, float left, float right);
    }
}
