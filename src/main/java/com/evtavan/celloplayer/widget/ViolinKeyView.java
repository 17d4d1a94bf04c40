/*
 * Violin key built from an inflated layout with two background views, a name label, top and bottom
 * lines and a circle outline. Shape, label, dimming, line width and line visibility are read once
 * from XML in init(). onSizeChanged() then scales the pieces from the view's smaller side. press()
 * and release() swap backgrounds and alpha, and the overridden setAlpha() and setRotation() act on
 * child views instead of the frame.
 */
package com.evtavan.celloplayer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evtavan.celloplayer.R;

import app.util.ScreenUtils;

public class ViolinKeyView extends FrameLayout {

    private View bgView;
    private View pressView;
    private TextView nameView;
    private View bottomLine;
    private View topLine;
    private View circleLine;
    /**
     * A dimmed key sits at alpha 0.5 when released and 0.7 when pressed; other keys stay at 1.
     */
    private boolean dimmed = false;
    private boolean pressed = false;

    public ViolinKeyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        li.inflate(R.layout.violin_key_layout, this);

        bgView = findViewById(R.id.key_bg);
        pressView = findViewById(R.id.key_bgpress);
        nameView = (TextView) findViewById(R.id.key_name);
        topLine = findViewById(R.id.line_top);
        bottomLine = findViewById(R.id.line_bottom);
        circleLine = findViewById(R.id.line_circle_replace);
        // load the custom attributes
        if (attrs != null) {
            // Without attributes none of this runs, and the layout's own values stay. An exception
            // part-way leaves the later attributes unapplied, while recycle() still runs in
            // finally.
            TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ViolinKeyView, 0, 0);

            try {
                nameView.setText(attributes.getString(R.styleable.ViolinKeyView_label));
                dimmed = attributes.getBoolean(R.styleable.ViolinKeyView_dimmed, false);
                boolean circle = attributes.getBoolean(R.styleable.ViolinKeyView_circle, false);
                // The circle flag picks both drawables as a pair, so the pressed and normal
                // backgrounds always match.
                bgView.setBackgroundResource(circle ? R.drawable.o_normal : R.drawable.key_bg_normal);
                pressView.setBackgroundResource(circle ? R.drawable.o_focus : R.drawable.key_bg_press);
                setAlpha(dimmed ? 0.5f : 1f);

                // Defaults to 2 dp; setViewWidth() truncates it to whole pixels.
                float lineWidth = attributes.getDimension(R.styleable.ViolinKeyView_lineWidth, ScreenUtils.dpToPx(2.0f));
                setViewWidth(topLine, lineWidth);
                setViewWidth(bottomLine, lineWidth);

                setLineHasTop(attributes.getBoolean(R.styleable.ViolinKeyView_showTopLine, true));
                setLineHasBottom(attributes.getBoolean(R.styleable.ViolinKeyView_showBottomLine, true));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                attributes.recycle();
            }
        }
    }

    private void setViewWidth(View v, float width) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = (int) width;
        v.setLayoutParams(lp);
    }


    public void release() {

        if (!pressed)
            return;

        if (bgView != null)
            bgView.setVisibility(View.VISIBLE);

        if (pressView != null)
            pressView.setVisibility(View.GONE);

        setAlpha(dimmed ? 0.5f : 1f);

        pressed = false;
    }

    public void press() {

        if (pressed)
            return;

        if (bgView != null)
            bgView.setVisibility(View.GONE);

        if (pressView != null)
            pressView.setVisibility(View.VISIBLE);

        setAlpha(dimmed ? 0.7f : 1f);

        pressed = true;
    }

    public View getBottomLineView(){
        return bottomLine;
    }

    public View getTopLineView() {
        return topLine;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // bgSize is size * dpToPx(34) / 195, so a 195 px side gives a background exactly
        // dpToPx(34) wide. The pressed view is bgSize * 93 / 55 (110 gives 186), the circle is
        // bgSize plus 1 dp, and the label is bgSize * 18 / 34 px (68 gives 36).
        int size = Math.min(w, h);
        if (bgView != null) {
            float bgSize = size * ScreenUtils.dpToPx(34.0f) / 195.0f;
            //背景图
            ViewGroup.LayoutParams bgParams = bgView.getLayoutParams();
            bgParams.height = bgParams.width = (int) bgSize;
            bgView.setLayoutParams(bgParams);
            //按下的图
            int pressSize = (int) (bgSize * 93 / 55);
            ViewGroup.LayoutParams pressParams = pressView.getLayoutParams();
            pressParams.width = pressSize;
            pressParams.height = pressSize;
            pressView.setLayoutParams(pressParams);

            //缩小的圆圈
            int circleSize = (int) (ScreenUtils.dpToPx(1.0f) + bgSize);
            ViewGroup.LayoutParams sizingParams = circleLine.getLayoutParams();
            sizingParams.width = circleSize;
            sizingParams.height = circleSize;
            circleLine.setLayoutParams(sizingParams);

            //文字大小
            int nameSize = (int) (bgSize * 18 / 34);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameSize);
        }


    }

    /**
     * Rotates only the label and never the frame itself, so the backgrounds and lines stay put.
     */
    @Override
    public void setRotation(float rotation) {
        nameView.setRotation(rotation);
    }

    /**
     * Applies alpha only to the backgrounds and label, so the lines and circle keep full opacity;
     * init(), press() and release() all go through here.
     */
    @Override
    public void setAlpha(float alpha) {

        bgView.setAlpha(alpha);
        pressView.setAlpha(alpha);
        nameView.setAlpha(alpha);
    }

    /**
     * INVISIBLE rather than GONE keeps the line's space in the layout.
     */
    public void setLineHasBottom(boolean hasLine) {
        bottomLine.setVisibility(hasLine ? VISIBLE : INVISIBLE);
    }

    public void setLineHasTop(boolean hasLine) {
        topLine.setVisibility(hasLine ? VISIBLE : INVISIBLE);
    }
}
