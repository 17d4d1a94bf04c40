/*
 * Shows a bottom-anchored menu popup listing the given strings, with a check beside each one equal
 * to activeItem, and reports a tapped row by its index. showMenu builds one row per item through
 * createItemView and scrolls the list so that an active row past the third comes into view. It
 * then starts the sheet's slide-in and creates a PopupWindow whose overridden dismiss slides the
 * sheet out before really closing. All rows share lastClickTime, so a tap on any row within 300 ms
 * of the last accepted one is dropped. The default button reports onCancel; other ways of closing
 * report nothing.
 */
package com.evtavan.celloplayer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evtavan.celloplayer.R;

import app.util.ScreenUtils;

import java.util.List;

public final class PopupMenuDialog {
    private Context context;
    private PopupWindow popupWindow;
    private View anchor;
    private View animBg;
    private View animLayer;
    /**
     * Time of the last accepted row tap in epoch milliseconds; starting at 0 lets the first tap
     * through.
     */
    private long lastClickTime = 0L;
    /**
     * The context is taken from the anchor view, so the anchor must be non-null.
     */
    public PopupMenuDialog(View anchorView) {
        this.context = anchorView.getContext();
        this.anchor = anchorView;
    }

    /**
     * i is the row's position in the items list and is the value onItemSelected receives; the row
     * layout is tagged with its text.
     */
    private View createItemView(LayoutInflater layoutInflater,String item,final int i,boolean active,
                                final MenuItemListener listener) {
        View itemView = layoutInflater.inflate(R.layout.confirm_dialog_operator_item, null);
        View appItemLayout = itemView.findViewById(R.id.confirm_dialog_operator_item);
        appItemLayout.setTag(item);
        appItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ignore repeated taps within 300 ms
                long current = System.currentTimeMillis();
                // For example, an accepted tap at 10000 ms sets lastClickTime; a tap at 10200
                // gives 200 < 300 and is ignored, and one at 10350 is accepted.
                if ((current - lastClickTime) < 300){
                    return;
                }
                lastClickTime = current;
                // The listener hears the selection before dismiss starts the exit slide; with a
                // null listener the tap just closes the menu.
                if (listener != null){
                    listener.onItemSelected(v, i);
                }
                dismiss();
            }
        });
        // 设置list行背影
        TypedValue typedValue = new TypedValue();
        // The theme's selectableItemBackground is resolved to a resource id and read back as a
        // drawable, giving each row touch feedback; the TypedArray is recycled once the drawable
        // has been read.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        int[] attribute = new int[] { android.R.attr.selectableItemBackground };
        TypedArray array = context.getTheme().obtainStyledAttributes(typedValue.resourceId, attribute);
        Drawable drawableFromTheme = array.getDrawable(0);
        array.recycle();
        appItemLayout.setBackground(drawableFromTheme);
        TextView appItemName = (TextView) itemView
                .findViewById(R.id.confirm_dialog_operator_item_name);
        appItemName.setText(item);
        ImageView appItemCheck = (ImageView) itemView
                .findViewById(R.id.confirm_dialog_operator_item_check);
        // Only active rows show the check, and only they get the blue tint.
        appItemCheck.setVisibility(active ? View.VISIBLE : View.GONE);
        if (active) {
            appItemCheck.setColorFilter(Color.parseColor("#FF3077EC"));
        }
        return itemView;
    }

    private void startEnterAnimation() {
        animLayer.setVisibility(View.INVISIBLE);
        animLayer.postDelayed(new Runnable() {
            @Override
            public void run() {
                animLayer.clearAnimation();
                TranslateAnimation translateAnimation = new TranslateAnimation(
                        0,
                        0,
                        animLayer.getHeight(),
                        0);
                translateAnimation.setDuration(250);
                translateAnimation.setInterpolator(new LinearInterpolator());
                translateAnimation.setFillAfter(true);

                animLayer.setVisibility(View.VISIBLE);
                animLayer.startAnimation(translateAnimation);
            }
        }, 30);
    }

    /**
     * Plays the exit slide through the overridden PopupWindow.dismiss; popupWindow is null until
     * showMenu has run.
     */
    public void dismiss() {
        popupWindow.dismiss();
    }

    public void showMenu(String title, List<String> items,String activeItem, final MenuItemListener listener) {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View pView = layoutInflater.inflate(R.layout.lingxintech_popup_menu, null);

        TextView titleTextView = (TextView) pView
                .findViewById(R.id.confirm_dilog_title);
        // A null or empty title hides both the title and its divider.
        if (!TextUtils.isEmpty(title)) {
            titleTextView.setText(title);
        } else {
            titleTextView.setVisibility(View.GONE);
            pView.findViewById(R.id.title_message_spliter).setVisibility(View.GONE);
        }

        // listener is used here without a null check, so it must be non-null for this button to
        // work.
        pView.findViewById(R.id.confirm_dilog_default)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismiss();
                        // Called after dismiss, so it fires while the exit animation is still
                        // running.
                        listener.onCancel();
                    }
                });

        int scrollTo = 0;
        LinearLayout operatorsLayout = (LinearLayout) pView
                .findViewById(R.id.confirm_dilog_oprator_panel);
        for (int i = 0; i < items.size(); i++) {
            String item = items.get(i);
            // Matching uses TextUtils.equals, so every item equal to activeItem is checked, and
            // the scroll offset comes from the last such item beyond index 2.
            boolean active = TextUtils.equals(item,activeItem);
            View v = createItemView(layoutInflater,
                    item, i,active, listener);
            operatorsLayout.addView(v);
            if (active && i > 2) {
                // Rows 0 to 2 need no scroll. For a later row, the list moves by (i - 2) rows of
                // dpToPx(48f) + 1 pixels, plus 1; for example, if dpToPx(48f) returns 96, i = 5
                // gives 97 * 3 + 1 = 292.
                scrollTo = (ScreenUtils.dpToPx(48f) + 1) * (i - 2) + 1;
            }
        }
        final ScrollView scrollView = (ScrollView) pView.findViewById(R.id.confirm_dilog_oprator_scroll);
        final int offset = scrollTo;
        // The scroll is applied 300 ms later, after showAtLocation has attached the popup.
        // scrollBy is relative, so an offset of 0 leaves the list where it starts.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollBy(0, offset);
            }
        }, 300);
        // The backdrop only dismisses the menu; it is not animated, since both the entry and the
        // exit slides move animLayer alone.
        animLayer = pView.findViewById(R.id.confirm_dialog_anim_layer);
        animBg = pView.findViewById(R.id.confirm_dialog_anim_bg);
        animBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        startEnterAnimation();
        popupWindow = new PopupWindow(pView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true) {
            private void dismissWindow() {
                super.dismiss();
            }

            @Override
            public void dismiss() {
                // Each dismiss slides the sheet down by its own height over 250 ms, after a 30 ms
                // delay, and dismissWindow closes the real window from onAnimationEnd; no listener
                // method is called on this path.
                animLayer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animLayer.clearAnimation();
                        TranslateAnimation translateAnimation = new TranslateAnimation(
                                0,
                                0,
                                0,
                                animLayer.getHeight());
                        translateAnimation.setDuration(250);
                        translateAnimation.setFillAfter(true);
                        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                dismissWindow();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        animLayer.setVisibility(View.VISIBLE);
                        animLayer.startAnimation(translateAnimation);
                    }
                }, 30);
            }
        };
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // The same 20% black as the other dialogs' backgrounds, since 0x33 is 51 of 255.
        ColorDrawable colorDrawable = new ColorDrawable(0x33000000);
        popupWindow.setBackgroundDrawable(colorDrawable);
        // Not guarded by a try, so a failure to attach the window propagates to the caller.
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        pView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the popup directly, which runs the same animated override as dismiss().
                popupWindow.dismiss();
            }
        });
    }

    /**
     * onItemSelected receives the tapped row layout and its index in items; onCancel comes only
     * from the default button.
     */
    public interface MenuItemListener {
        void onItemSelected(View view, int item);
        void onCancel();
    }
}
