package com.velnorel.audioelementsdemo.plugin;

import android.content.Context;

public class NoiseGateEffect extends EffectPlugin {

    public NoiseGateEffect(Context context) {
        super(context);
        paramCount = 4;
        params = new ParamSpec[paramCount];

        name = "Noise Gate";
        pluginId = 765;
        category = 1;

        //(String _name, String _unit, int index, float _minValue, float _maxValue, float _value, float _lower, float _upper)
        params[0] = new ParamSpec("Threshold", "", 0, -50, 0, -26, 0, 10);
        params[1] = new ParamSpec("Attack", "", 1, 0.0000f, 1, 0.0027f, 0, 100);
        params[2] = new ParamSpec("Release", "", 2, 0, 1, .02f, 0, 100);
        params[3] = new ParamSpec("Hold", "", 3, 0, 1, .016f, 0, 100);
    }

    @Override
    public void openEditor() {
        showPopup(params);
    }
}
