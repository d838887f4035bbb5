/*
 * Offers only the single-context constructor, so this view can be built in code but not inflated
 * from a layout file.
 */
package com.velnorel.audioelementsdemo.UI;

import android.content.Context;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll container that EffectScrollView builds its effect strip on.
 */
public class BaseHorizontalScrollView extends HorizontalScrollView {

    public BaseHorizontalScrollView(Context context) {
        super(context);
    }
}
