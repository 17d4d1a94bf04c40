/*
 * Text view whose two constructors set the shared icon typeface from IconfontTypeface, so its text
 * renders with the glyphs of iconfont.ttf.
 */
package com.evtavan.celloplayer.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class IconfontTextView extends AppCompatTextView {

    public IconfontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconfontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyIconfont();
    }

    private void applyIconfont(){
        setTypeface(IconfontTypeface.INSTANCE.getTypeface());
    }

}
