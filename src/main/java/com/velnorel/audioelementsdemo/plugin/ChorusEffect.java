/*
 * Configures the chorus as five editable parameters. Each has a value range, a default and a
 * second pair of bounds, and all of them are shown in the shared popup editor.
 */
package com.velnorel.audioelementsdemo.plugin;

import android.content.Context;

public class ChorusEffect extends EffectPlugin {

    public ChorusEffect(Context context) {
        super(context);
        paramCount = 5;
        params = new ParamSpec[paramCount];

        name = "Chorus";
        pluginId = 760;
        category = 1;

        //(String _name, String _unit, int index, float _minValue, float _maxValue, float _value, float _lower, float _upper)
        params[0] = new ParamSpec("Delay", "", 0, 10, 50, 30, 0, 100);
        params[1] = new ParamSpec("Width", "", 1, 10, 50, 30, 0, 100);
        params[2] = new ParamSpec("Depth", "%", 2, 0, 1, 1, 0, 100);
        params[3] = new ParamSpec("Number", "", 3, 1, 10, 3, 0, 10);
        params[4] = new ParamSpec("Frequency", "Hz", 4, 0.05f, 2, 0.2f, 0.05f, 2);
        // Only the frequency parameter is flagged as logarithmic. Its range of 0.05 to 2 spans a
        // forty-fold ratio.
        params[4].logScale = true;
    }

    @Override
    public void openEditor() {
        showPopup(params);
    }
}
