/*
 * Holds the shared state and native calls for the audio effects. A factory builds a subclass from
 * its display name and assigns its slot. attach records the track and registers the plugin id with
 * the native side. After that, parameter edits, enable changes and detach all go through
 * JNIHelper, keyed by that track and slot. Subclass constructors fill params, name, pluginId and
 * category before any editor opens, and the popup built by showPopup routes its knob edits and
 * toggles back into the same calls. Until attach runs, trackId is 0.
 */
package com.velnorel.audioelementsdemo.plugin;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.velnorel.audioelementsdemo.JNIHelper;

import java.util.ArrayList;
import java.util.List;

// Base class of the audio effect plugins; subclasses define their parameters and open the editor.
public abstract class EffectPlugin {
    protected Context context;
    /**
     * Parameter descriptions in index order; each subclass sizes this array to paramCount and
     * fills every entry in its constructor.
     */
    protected ParamSpec params[];
    protected int paramCount;
    protected int pluginId;
    protected String name;
    protected int category;
    protected boolean enabled = true;

    /**
     * Optional single listener that hears every enabled change made by toggleEnabled or
     * setEnabled; null means nobody is told.
     */
    private OnEnabledChangeListener listener;

    /**
     * Track given to the last attach call; it is the first key of every native call.
     */
    private int trackId;
    /**
     * Position on the track, set by create through setSlot; it is the second key of every native
     * call.
     */
    private int slot;


    public EffectPlugin(Context context) {
        this.context = context;
    }

    /**
     * Display names here must match the name each subclass sets, e.g. "Noise Gate" builds
     * NoiseGateEffect.
     */
    public static EffectPlugin create(Context context, String name, int slot) {
        EffectPlugin ret = null;
        switch (name) {
            case "Chorus":
                ret = new ChorusEffect(context);
                break;
            case "Distortion":
                ret = new DistortionEffect(context);
                break;
            case "Equalizer":
                ret = new EqualizerEffect(context);
                break;
            case "Limiter":
                ret = new LimiterEffect(context);
                break;
            case "Noise Gate":
                ret = new NoiseGateEffect(context);
                break;
            case "L/H Pass Filter":
                ret = new LowHighPassFilterEffect(context);
                break;
            case "Phaser":
                ret = new PhaserEffect(context);
                break;
            case "Stereo Widener":
                ret = new StereoWidenerEffect(context);
                break;
            case "Tremelo":
                ret = new TremeloEffect(context);
                break;
            case "Vibrato":
                ret = new VibratoEffect(context);
                break;

        }

        // The slot is set before any attach, because attach sends it to the native side when
        // registering.
        ret.setSlot(slot);
        return ret;
    }

    /**
     * Builds a fresh list on every call. The boolean marks an entry as advanced, and each id given
     * here equals the pluginId that the matching subclass sets.
     */
    public static List<PluginInfo> getAllPlugins() {
        List<PluginInfo> list = new ArrayList<>();

        list.add(new PluginInfo("Chorus", false, 760));
        list.add(new PluginInfo("Distortion", false, 766));
        list.add(new PluginInfo("Equalizer", false, 762));
        list.add(new PluginInfo("Stereo Widener", false, 763));

        list.add(new PluginInfo("Noise Gate", true, 765));
        list.add(new PluginInfo("L/H Pass Filter", true, 761));
        list.add(new PluginInfo("Phaser", true, 767));
        list.add(new PluginInfo("Tremelo", true, 768));
        list.add(new PluginInfo("Vibrato", true, 769));

        return list;
    }

    /**
     * Maps _x linearly from the old range onto the new one. Either range may be given high-to-low,
     * and old_min always lands on new_min. If either range has zero width the result is 0, and _x
     * outside the old range is not clamped.
     */
    public static float interpolate(float _x, float old_min, float old_max, float new_min, float new_max) {

        if (old_min == old_max)
            return 0;

        if (new_min == new_max)
            return 0;

        float old_low = Math.min(old_min, old_max);
        float old_high = Math.max(old_min, old_max);

        boolean swapped_old = old_low != old_min;

        float new_low = Math.min(new_min, new_max);
        float new_high = Math.max(new_min, new_max);
        boolean swapped_new = new_low != new_min;

        float old_range = old_high - old_low;
        float new_range = new_high - new_low;
        float _x_old = _x - old_low;
        // Example: _x 5 mapped from 0..10 to 0..100 gives 5 * 100 / 10 = 50.
        float _x_new = _x_old * new_range / old_range;

        // A reversed old range is measured from its high end. Example: _x -10 mapped from 0..-40
        // to 0..100 gives (0 - -10) * 100 / 40 = 25.
        if (swapped_old)
            _x_new = (old_high - _x) * new_range / old_range;

        // A reversed new range counts down from its high end. Example: _x 2 mapped from 0..10 to
        // 100..0 gives 100 - 20 = 80.
        if (swapped_new)
            _x_new = new_high - _x_new;
        else
            _x_new += new_low;

        return _x_new;
    }

    /**
     * index must lie within params. The value is kept in savedValue and sent with the current
     * track and slot.
     */
    public void setParam(int index, float value) {
        // Only savedValue changes here; value keeps the default set by the constructor.
        params[index].savedValue = value;

        JNIHelper.onParamChangedPlugin(trackId, slot, index, value);
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    // O P E N   E D I T O R
    public abstract void openEditor();

    /**
     * Opens a focusable popup in the centre of the screen, wrapping a PluginView built from the
     * current enabled flag, name, category and params. The view's callbacks close the popup,
     * forward edits and toggle the effect.
     */
    protected void showPopup(final ParamSpec params[]) {

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        // On a 1080 x 1920 display this gives 810 x 1440.
        final int height = (int)(metrics.heightPixels * .75f);
        final int width = (int)(metrics.widthPixels * .75f);

        PluginView view = new PluginView(context, enabled, width, height, name, category, params);

        final PopupWindow popup = new PopupWindow(view, width, height);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(view, Gravity.CENTER, 0, 0);

        view.setAEPluginViewListener(new PluginView.PluginViewListener() {
            @Override
            public void onCloseClicked() {
                popup.dismiss();
            }

            @Override
            public void onEffectValueChanged(String name, int paramIndex, float value) {
                // Edits from the view go straight to the native side; unlike setParam, this path
                // does not update savedValue.
                JNIHelper.onParamChangedPlugin(trackId, slot, paramIndex, value);
            }

            @Override
            public boolean toggleEffect() {
                // Going through toggleEnabled means the listener and the native side also hear the
                // change; the new state is handed back to the view.
                toggleEnabled();
                return enabled;
            }
        });
    }

    /**
     * Stores the track before registering, so later param, toggle and detach calls address the
     * same track. The slot must already be set.
     */
    public void attach(int trackId) {
        this.trackId = trackId;

        JNIHelper.addPlugin(trackId, pluginId, slot);
    }

    /**
     * Uses the track from the last attach.
     */
    public void detach() {
        JNIHelper.removePlugin(trackId, slot);
    }

    /**
     * Flips the flag, notifies the listener, then tells the native side, and returns the new
     * state.
     */
    public boolean toggleEnabled() {
        enabled = !enabled;

        if (listener != null)
            listener.onEnabledChanged(enabled);

        JNIHelper.togglePlugin(trackId, slot, enabled);

        return enabled;
    }

    public void setOnEnabledChangeListener(OnEnabledChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike toggleEnabled, this notifies and calls the native side even when the value is
     * unchanged.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

        if (listener != null)
            listener.onEnabledChanged(enabled);

        JNIHelper.togglePlugin(trackId, slot, enabled);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * One parameter: minValue..maxValue is its value range, lowerBound..upperBound a separately
     * given pair, value the default and savedValue the last value passed to setParam.
     */
    public static class ParamSpec {
        public String name;
        public String unit;
        public float minValue;
        public float maxValue;
        public float value;
        public float savedValue;
        public int position;
        public int index;
        public float lowerBound;
        public float upperBound;
        public boolean logScale = false;

        /**
         * Short form: the bounds copy minValue and maxValue, and unit stays null.
         */
        public ParamSpec(String name, int index, float minValue, float maxValue, float value) {
            this.name = name;
            this.minValue = minValue;
            this.lowerBound = minValue;
            this.maxValue = maxValue;
            this.upperBound = maxValue;
            this.value = value;
            this.savedValue = value;
            this.index = index;
        }

        /**
         * Full form, taking its arguments in the order the subclass comments list; savedValue
         * starts equal to value.
         */
        public ParamSpec(String name, String unit, int index, float minValue, float maxValue, float value, float lower, float upper) {
            this.name = name;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.value = value;
            this.savedValue = value;
            this.unit = unit;
            this.lowerBound = lower;
            this.upperBound = upper;
            this.index = index;
        }
    }

    public interface OnEnabledChangeListener {
        void onEnabledChanged(boolean enabled);
    }

    /**
     * Entry returned by getAllPlugins: a display name and whether the plugin is marked advanced.
     */
    public static class PluginInfo {
        public String name;
        public boolean isAdvanced = false;

        PluginInfo(String name, boolean isAdvanced, int id) {
            this.name = name;
            this.isAdvanced = isAdvanced;
        }
    }
}
