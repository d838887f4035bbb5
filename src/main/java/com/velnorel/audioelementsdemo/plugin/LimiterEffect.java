package com.velnorel.audioelementsdemo.plugin;

import android.content.Context;

public class LimiterEffect extends EffectPlugin {

    public LimiterEffect(Context context) {
        super(context);
        paramCount = 3;
        params = new ParamSpec[paramCount];

        name = "Limiter";
        pluginId = 764;
        category = 1;

        //(String _name, String _unit, int index, float _minValue, float _maxValue, float _value, float _lower, float _upper)
        params[0] = new ParamSpec("Threshold", "db", 0, 0, -40, 0, -40, 0);
        params[1] = new ParamSpec("Ceiling", "db", 1, 0, -40, 0, -40, 0);
        // Release runs 0.1 to 1.6 against bounds 0 to 1600 ms.
        params[2] = new ParamSpec("Release", "ms", 2, 0.1f, 1.6f, .5f, 0, 1600);
    }

    @Override
    public void openEditor() {
        showPopup(params);
    }
}
