/*
 * Builds a horizontally scrolling strip of five effect panels and keeps them in step with
 * whichever track is active. Each panel reports toggles and parameter edits through the
 * EffectListener methods, which write them into the active TrackState and forward them to the
 * native engine via JNIHelper. switchTrack stores the outgoing track's scroll offset, points
 * activeTrack at the new track and replays its saved ParamState values into every panel.
 * TrackState.loadEffects fills a track's maps from the panels' parameter specs, and those entries
 * are what switchTrack later reads back.
 */
package com.velnorel.audioelementsdemo;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.velnorel.audioelementsdemo.UI.BaseHorizontalScrollView;
import com.velnorel.audioelementsdemo.effects.CompressorView;
import com.velnorel.audioelementsdemo.effects.EchoView;
import com.velnorel.audioelementsdemo.effects.EffectView;
import com.velnorel.audioelementsdemo.effects.EqualizerView;
import com.velnorel.audioelementsdemo.effects.FlangerView;
import com.velnorel.audioelementsdemo.effects.ReverbView;
import com.velnorel.audioelementsdemo.plugin.EffectPlugin;

import java.util.ArrayList;
import java.util.HashMap;

public class EffectScrollView extends BaseHorizontalScrollView implements EffectView.EffectListener {

    /**
     * These fields point at the same objects held in effectViews, so owners can reach one specific
     * effect directly.
     */
    public EqualizerView equalizerPanel;
    public ReverbView reverbPanel;
    public CompressorView compressorPanel;
    public EchoView echoPanel;
    public FlangerView flangerPanel;

    private Context context;
    /**
     * Insertion order here sets the left-to-right order of panels in the container and the order
     * in which switchTrack and findEffectView walk them.
     */
    public ArrayList<EffectView> effectViews = new ArrayList<>();
    private boolean sizeInitialized = false;
    private OnScrollListener scrollListener;
    private OnReadyListener readyListener;

    private LinearLayout container;
    /**
     * Null until the first switchTrack call, and both listener callbacks dereference it, so a
     * track must be switched in before any panel is edited.
     */
    private TrackState activeTrack;

    public EffectScrollView(Context context, @NonNull OnReadyListener listener) {
        super(context);
        this.context = context;
        this.readyListener = listener;

        buildViews();
    }

    /**
     * Runs from the constructor, so onReady fires synchronously before the constructor returns,
     * with all five panels already in the container and wired to this listener.
     */
    private void buildViews() {
        // Wrap-content width lets the container grow to the sum of the panel widths, which is what
        // gives this view something to scroll.
        LinearLayout.LayoutParams containerParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // create a container
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(containerParam);

        addView(container);
        setHorizontalScrollBarEnabled(false);

        // create effect panels
        RelativeLayout.LayoutParams panelParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        equalizerPanel = new EqualizerView(context);
        reverbPanel = new ReverbView(context);
        compressorPanel = new CompressorView(context);
        echoPanel = new EchoView(context);
        flangerPanel = new FlangerView(context);

        // add each panel in a list and container view
        effectViews.add(equalizerPanel);
        effectViews.add(reverbPanel);
        effectViews.add(compressorPanel);
        effectViews.add(echoPanel);
        effectViews.add(flangerPanel);

        // One LayoutParams instance is shared by every panel, and registering this view as
        // listener routes every panel's callbacks to the two handlers below.
        for(EffectView ev : effectViews) {
            ev.setLayoutParams(panelParam);
            container.addView(ev);
            ev.setListener(this);
        }

        // notify the owner of view that creating effect views is done
        if(readyListener != null)
            readyListener.onReady(this);
    }

    @Override
    public void onEnabledChanged(int effectId, boolean state) {
        // The flag is stored before the engine call so the track's saved state matches what was
        // sent when the track is switched back in later.
        activeTrack.statesByEffect.put(effectId, state);
        JNIHelper.effectStates(effectId, state, activeTrack.trackId);
    }

    @Override
    public void onParamChanged(int effectId, int paramIndex, float newValue, int position) {
        // paramsByEffect must hold an array for effectId with a slot at paramIndex; position is
        // the panel's knob position, kept next to the value so switchTrack can restore the knob.
        ParamState[] states = activeTrack.paramsByEffect.get(effectId);
        states[paramIndex].value = newValue;
        states[paramIndex].position = position;
        JNIHelper.onChangeEffectParams(activeTrack.trackId, effectId, paramIndex, newValue);
    }

    /**
     * Order matters: the old offset is saved before activeTrack is replaced, and the new offset is
     * applied only after every panel has been reloaded.
     */
    public void switchTrack(@NonNull TrackState newTrack) {
        // remember the scroll position of the previous track
        if(activeTrack != null)
            activeTrack.scrollX = getScrollX();

        activeTrack = newTrack;

        for(EffectView ev : effectViews) {
            try {
                // load the new track parameters
                ParamState[] paramStates = newTrack.paramsByEffect.get(ev.effectId);
                // Unboxing the Boolean, or iterating a null array, throws NullPointerException
                // when the track has no entry for this effect; the catch skips just that panel,
                // which keeps what it showed before, and the loop moves on.
                boolean enabled = newTrack.statesByEffect.get(ev.effectId);

                // apply the parameters to effect views
                for (ParamState ps : paramStates)
                    ev.applyParam(ps, enabled);

                ev.requestLayout();
            } catch(NullPointerException npe) {
                Log.d("gh", "k");
            }
        }

        // A track that has never been left still has scrollX 0, so it opens at the left edge.
        setScrollX(newTrack.scrollX);
    }

    /**
     * Linear scan that returns the first panel whose effectId matches, or null when none does.
     */
    public EffectView findEffectView(int id) {
        for(EffectView ev : effectViews) {
            if(ev.effectId == id)
                return ev;
        }
        return null;
    }

    /**
     * Gets the track which is currently selected.
     * @return the track state.
     */
    public TrackState getActiveTrack() {
        return activeTrack;
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldx, int oldy) {
        super.onScrollChanged(scrollX, scrollY, oldx, oldy);

        // The listener is invoked without a null check, so setEffectCategoryListener must be
        // called before any scroll happens.
        scrollListener.onScrolled(scrollX, scrollY);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if(!sizeInitialized)
            sizeInitialized = true;

    }

    public void setEffectCategoryListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    public interface OnScrollListener {
        void onScrolled(int scrollX, int scrollY);
    }

    public interface OnReadyListener {
        void onReady(EffectScrollView view);
    }

    public static class TrackState {
        public boolean selected;
        /**
         * Keyed by effectId; each array holds one ParamState per knob, indexed by parameter index.
         */
        protected HashMap<Integer, ParamState[]> paramsByEffect = new HashMap<>();
        /**
         * Keyed by effectId, true when that effect is enabled for this track.
         */
        protected HashMap<Integer, Boolean> statesByEffect = new HashMap<>();
        public int trackId;
        public String name;
        /**
         * Horizontal offset saved by switchTrack when this track is left, and restored when it
         * returns.
         */
        public int scrollX = 0;

        public TrackState(String name, int trackId) {
            this.name = name;
            this.trackId = trackId;
        }

        /**
         * Resets this track to the parameters' default values, each with its own knob position,
         * with every effect off, and pushes both to the native side for trackId. statesByEffect
         * is overwritten per id, not cleared.
         */
        public void loadEffects(ArrayList<EffectView> effectList) {
            paramsByEffect.clear();
            for(EffectView ev : effectList) {
                ParamState[] paramStates = new ParamState[ev.knobCount];
                for(int i=0; i< ev.getParameters().length; i++) {
                    EffectPlugin.ParamSpec p = ev.getParameters()[i];
                    // The int cast truncates the interpolated position toward zero.
                    paramStates[i] = new ParamState(i, p.value, (int) EffectPlugin.interpolate(p.value, p.minValue, p.maxValue, 0, 100));
                    // Each default is also pushed to the engine, so the native side starts from
                    // the same numbers stored here.
                    JNIHelper.onChangeEffectParams(trackId, ev.effectId, i, ev.getParameters()[i].value);
                }
                paramsByEffect.put(ev.effectId, paramStates);
                statesByEffect.put(ev.effectId, false);
                JNIHelper.effectStates(ev.effectId, false, trackId);
            }
        }
    }

    /**
     * One parameter's value and its 0..100 position at a given index within an effect.
     */
    public static class ParamState {
        /**
         * Matches the slot this state occupies in its effect's paramsByEffect array.
         */
        public int index;
        public float value;
        public int position;

        public ParamState(int index, float value, int position) {
            this.index = index;
            this.value = value;
            this.position = position;
        }
    }
}
