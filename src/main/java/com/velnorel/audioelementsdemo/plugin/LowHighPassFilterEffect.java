package com.velnorel.audioelementsdemo.plugin;

import android.content.Context;

public class LowHighPassFilterEffect extends EffectPlugin {

    public LowHighPassFilterEffect(Context context) {
        super(context);
        paramCount = 2;
        params = new ParamSpec[paramCount];

        name = "L/H Pass Filter";
        pluginId = 761;
        category = 1;

        //(String _name, String _unit, int index, float _minValue, float _maxValue, float _value, float _lower, float _upper)
        params[0] = new ParamSpec("Low Pass", "", 0, 0, 1, 0.5f, 0, 100);
        params[1] = new ParamSpec("High Pass", "", 1, 0, 1, 0.0f, 0, 100);
    }

    @Override
    public void openEditor() {
        showPopup(params);
    }
}
