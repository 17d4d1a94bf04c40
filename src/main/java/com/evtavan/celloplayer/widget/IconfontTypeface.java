/*
 * Enum singleton that loads iconfont.ttf from assets when INSTANCE is first used, through
 * AppContextHolder; loadTypeface() can later replace it with another context's assets.
 */
package com.evtavan.celloplayer.widget;

import android.content.Context;
import android.graphics.Typeface;

import app.context.AppContextHolder;

public enum IconfontTypeface {

    INSTANCE;

    Typeface typeface;

    IconfontTypeface() {
        loadTypeface(AppContextHolder.getContext().getContext());
    }

    public Typeface getTypeface(){
        return typeface;
    }

    public void loadTypeface(Context context) {
        typeface = Typeface.createFromAsset(context.getResources().getAssets(), "iconfont.ttf");
    }
}
