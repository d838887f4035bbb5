package com.velnorel.audioelementsdemo.plugin;

import android.content.Context;

public class VibratoEffect extends EffectPlugin {

    public VibratoEffect(Context context) {
        super(context);
        paramCount = 2;
        params = new ParamSpec[paramCount];

        name = "Vibrato";
        pluginId = 769;
        category = 1;

        //(String _name, String _unit, int index, float _minValue, float _maxValue, float _value, float _lower, float _upper)
        params[0] = new ParamSpec("Width", "%", 0, 1, 50, 10, 0, 100);
        params[1] = new ParamSpec("Frequency", "", 1, 0, 5, 1, 0, 10);
    }

    @Override
    public void openEditor() {
        showPopup(params);
    }
}
