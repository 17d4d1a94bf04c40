package com.evtavan.celloplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The panel of the player's settings dialog: a plain frame whose look is set by its background.
 */
public class ShadowLayout extends FrameLayout {

    /**
     * Inflating the layout from XML calls this two-argument constructor.
     */
    public ShadowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
