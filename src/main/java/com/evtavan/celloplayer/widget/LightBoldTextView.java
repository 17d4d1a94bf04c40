/*
 * Text view that thickens its glyphs by both filling and stroking them with a 1.2-pixel stroke,
 * giving a weight between regular and bold without a bold typeface.
 */
package com.evtavan.celloplayer.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class LightBoldTextView extends AppCompatTextView {
    public LightBoldTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LightBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBoldWeight(1.2f);
    }


    private void setBoldWeight(float strokeWidth){
        getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        getPaint().setStrokeWidth(strokeWidth);
    }
}
