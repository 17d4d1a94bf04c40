/*
 * Tuner key built from an inflated layout with a background view, a pressed-background view and a
 * name label. press() and release() swap which background is visible and switch the label between
 * black and white. The pressed flag turns a repeated call of either method into a no-op. The first
 * label comes from the XML label attribute, and setKeyName() replaces it with a reformatted name.
 */
package com.evtavan.celloplayer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evtavan.celloplayer.R;

public class TunerKeyView extends FrameLayout {

    private View bgView;
    private View pressView;
    private TextView nameView;
    /**
     * Starts false, so release() does nothing until press() has run.
     */
    private boolean pressed = false;

    public TunerKeyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        li.inflate(R.layout.tuner_key_layout, this);

        bgView = findViewById(R.id.key_bg);
        pressView = findViewById(R.id.key_bgpress);
        nameView = (TextView) findViewById(R.id.key_name);

        // load the custom attributes
        if (attrs != null) {
            // Reads this view's label from the ViolinKeyView styleable.
            TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ViolinKeyView, 0, 0);

            try {
                nameView.setText(attributes.getString(R.styleable.ViolinKeyView_label));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                attributes.recycle();
            }
        }
    }

    public void release() {

        if (!pressed)
            return;

        if (bgView != null)
            bgView.setVisibility(View.VISIBLE);

        if (pressView != null)
            pressView.setVisibility(View.GONE);

        nameView.setTextColor(Color.WHITE);

        pressed = false;
    }

    public void press() {

        if (pressed)
            return;

        if (bgView != null)
            bgView.setVisibility(View.GONE);

        if (pressView != null)
            pressView.setVisibility(View.VISIBLE);

        nameView.setTextColor(Color.BLACK);

        pressed = true;
    }

    public String getKeyName(){
        return nameView.getText().toString();
    }
    /**
     * A name longer than one character loses its first character, gets "#" appended and is shown
     * at 20 dp, so "♯C" shows as "C#"; a one-character name is shown unchanged at 28 dp.
     * getKeyName() then returns the shown text, not the name that was passed in.
     */
    public void setKeyName(String name) {
        if (nameView != null) {
            if(name.length() > 1) {
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                name =  name.substring(1) + "#";
                nameView.setText(name);
            } else {
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
                nameView.setText(name);
            }
        }
    }
}
