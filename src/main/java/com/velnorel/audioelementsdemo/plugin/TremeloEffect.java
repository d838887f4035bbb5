package com.velnorel.audioelementsdemo.plugin;

import android.content.Context;

public class TremeloEffect extends EffectPlugin {

    public TremeloEffect(Context context) {
        super(context);
        paramCount = 2;
        params = new ParamSpec[paramCount];

        name = "Tremelo";
        pluginId = 768;
        category = 1;

        //(String _name, String _unit, int index, float _minValue, float _maxValue, float _value, float _lower, float _upper)
        params[0] = new ParamSpec("Depth", "", 0, 0, 1, .4f, 0, 100);
        params[1] = new ParamSpec("Frequency", "", 1, 0, 10, 4.0f, 0, 100);
    }

    @Override
    public void openEditor() {
        showPopup(params);
    }
}
