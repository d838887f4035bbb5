/*
 * Describes an eight-band equalizer. Each band is a gain parameter from -12 to 12 with a default
 * of 0, and the bands are edited through the shared popup.
 */
package com.velnorel.audioelementsdemo.plugin;

import android.content.Context;

public class EqualizerEffect extends EffectPlugin {

    public EqualizerEffect(Context context) {
        super(context);
        paramCount = 8;
        params = new ParamSpec[paramCount];

        name = "Equalizer";
        pluginId = 762;
        // Category 2 differs from the 1 used by the other effects; showPopup passes it to
        // PluginView.
        category = 2;

        //(String _name, String _unit, int index, float _minValue, float _maxValue, float _value, float _lower, float _upper)
        params[0] = new ParamSpec("63 Hz", "", 0, -12, 12, 0, -12, 12);
        params[1] = new ParamSpec("125 Hz", "", 1, -12, 12, 0, -12, 12);
        params[2] = new ParamSpec("250 Hz", "", 2, -12, 12, 0, -12, 12);
        params[3] = new ParamSpec("500 Hz", "", 3, -12, 12, 0, -12, 12);
        params[4] = new ParamSpec("1k Hz", "", 4, -12, 12, 0, -12, 12);
        params[5] = new ParamSpec("2k Hz", "", 5, -12, 12, 0, -12, 12);
        params[6] = new ParamSpec("4k Hz", "", 6, -12, 12, 0, -12, 12);
        params[7] = new ParamSpec("8k Hz", "", 7, -12, 12, 0, -12, 12);
    }

    @Override
    public void openEditor() {
        showPopup(params);
    }
}
