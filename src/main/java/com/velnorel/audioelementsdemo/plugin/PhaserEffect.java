package com.velnorel.audioelementsdemo.plugin;

import android.content.Context;

public class PhaserEffect extends EffectPlugin {

    public PhaserEffect(Context context) {
        super(context);
        paramCount = 3;
        params = new ParamSpec[paramCount];

        name = "Phaser";
        pluginId = 767;
        category = 1;

        //(String _name, String _unit, int index, float _minValue, float _maxValue, float _value, float _lower, float _upper)
        params[0] = new ParamSpec("Depth", "", 0, 0, 1, .5f, 0, 100);
        params[1] = new ParamSpec("Feedback", "", 1, 0, 0.5f, 0.2f, 0, 100);
        params[2] = new ParamSpec("Rate", "", 2, 0, 1, .5f, 0, 100);
    }

    @Override
    public void openEditor() {
        showPopup(params);
    }
}
