/*
 * Image view that tints its drawable once, in the constructor, with a color filter of #99666666, a
 * grey at alpha 0x99.
 */
package com.evtavan.celloplayer.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class LingXinTipsImageView extends AppCompatImageView {

    public LingXinTipsImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint();
    }

    private void applyTint() {
        int color = Color.parseColor("#99666666");
        setColorFilter(color);
    }

}
