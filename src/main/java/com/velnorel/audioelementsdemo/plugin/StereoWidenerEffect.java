package com.velnorel.audioelementsdemo.plugin;

import android.content.Context;

public class StereoWidenerEffect extends EffectPlugin {

    public StereoWidenerEffect(Context context) {
        super(context);
        paramCount = 3;
        params = new ParamSpec[paramCount];

        name = "Stereo Widener";
        pluginId = 763;
        category = 1;

        //(String _name, String _unit, int index, float _minValue, float _maxValue, float _value, float _lower, float _upper)
        params[0] = new ParamSpec("Feedback", "", 0, 0, 0.9f, 0.3f, 0, 100);
        params[1] = new ParamSpec("Crossfeed", "", 1, 0, 0.8f, 0.3f, 0, 100);
        params[2] = new ParamSpec("DryMix", "", 2, 0, 1, 0.8f, 0, 100);
    }

    @Override
    public void openEditor() {
        showPopup(params);
    }
}
