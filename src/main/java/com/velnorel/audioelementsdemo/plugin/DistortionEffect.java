package com.velnorel.audioelementsdemo.plugin;

import android.content.Context;

public class DistortionEffect extends EffectPlugin {

    public DistortionEffect(Context context) {
        super(context);
        paramCount = 2;
        params = new ParamSpec[paramCount];

        name = "Distortion";
        pluginId = 766;
        category = 1;

        //(String _name, String _unit, int index, float _minValue, float _maxValue, float _value, float _lower, float _upper)
        params[0] = new ParamSpec("Drive", "", 0, 1, 50, 10, 1, 50);
        params[1] = new ParamSpec("Mix", "%", 1, 0, 1, .5f, 0, 100);
    }

    @Override
    public void openEditor() {
        showPopup(params);
    }
}
