/*
 * Shows a bottom-anchored popup over a translucent backdrop. It holds an optional title, an HTML
 * message in one of two text views, and either a single confirm button or a confirm-and-cancel
 * pair. showTipsWithCancel inflates and fills the layout, starts the sheet's slide-in, then
 * creates a PopupWindow whose overridden dismiss slides the sheet out and closes the window when
 * that slide ends. The TipsListener hears confirm presses and taps on the copy icon; closing the
 * dialog reports nothing to it. dismiss() works only after a show call has created popupWindow.
 */
package com.evtavan.celloplayer.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtavan.celloplayer.R;

import app.util.ClipboardUtils;
import app.util.ScreenUtils;

public final class PayTipsDialog {
    private Context context;
    private PopupWindow popupWindow;
    private View anchor;
    private View animLayer;
    private View animBg;
    public PayTipsDialog(Context context,View anchorView) {
        this.context = context;
        this.anchor = anchorView;
    }

    /**
     * Unlike the payment dialog, only the sheet slides in; the backdrop is shown again as laid
     * out and never faded.
     */
    private void startEnterAnimation() {
        animLayer.setVisibility(View.INVISIBLE);
        animBg.setVisibility(View.INVISIBLE);
        // The 30 ms delayed runnable runs after showAtLocation, at the end of the show method, has
        // attached the popup, so the sheet's height is read from a view that is already in the
        // window.
        animLayer.postDelayed(new Runnable() {
            @Override
            public void run() {
                animLayer.clearAnimation();
                animBg.clearAnimation();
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
                animBg.setVisibility(View.VISIBLE);
            }
        }, 30);
    }

    /**
     * Goes through the overridden PopupWindow.dismiss, so the window closes about 280 ms later:
     * the 30 ms delay plus the 250 ms slide.
     */
    public void dismiss() {
        popupWindow.dismiss();
    }

    /**
     * Passes no cancel text and shortMsg false, so the single-button row and the full message view
     * are used.
     */
    public void showTips(String title, String msg, String okMsg, TipsListener listener) {
        showTipsWithCancel(title, msg, okMsg, null, false, listener);
    }

    /**
     * A non-empty cancelMsg switches to the two-button row; shortMsg swaps the full message view
     * for the short one. msg is parsed as HTML, so it must not be null.
     */
    public void showTipsWithCancel(String title, String msg, String okMsg, String cancelMsg, boolean shortMsg, final TipsListener listener) {
        // Each call inflates new views and replaces popupWindow and both animation fields, so
        // dismiss() afterwards acts on the newest popup.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View pView = layoutInflater.inflate(R.layout.lingxintech_pay_tips_dialog, null);
        ImageView imageView = (ImageView)pView.findViewById(R.id.pay_tips);
        // The copy icon is tinted with a fixed grey, whatever colours its drawable has.
        imageView.setColorFilter(Color.parseColor("#666666"));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the activation description and notifies onDismiss, but does not close the
                // window itself.
                ClipboardUtils.copyToClipboard(ScreenUtils.getString(R.string.tips_payaction_desc), context);
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
        TextView titleTextView = (TextView) pView
                .findViewById(R.id.confirm_dilog_title);
        // TextUtils.isEmpty treats null and "" alike, so either one hides the title view and
        // zeroes its padding.
        if (!TextUtils.isEmpty(title)) {
            titleTextView.setText(title);
        } else {
            titleTextView.setVisibility(View.GONE);
            titleTextView.setPadding(0,0,0,0);
        }

        // In the short form the full message view is hidden and the short one is shown. In both
        // forms, the scrolling movement method lets the message text scroll inside its view when
        // it is longer than the view's bounds.
        if (shortMsg) {
            TextView msgTextView = (TextView) pView
                    .findViewById(R.id.confirm_dilog_msg);
            msgTextView.setVisibility(View.GONE);
            TextView msgShortTextView = (TextView) pView.findViewById(R.id.confirm_dilog_msg_short);
            msgShortTextView.setVisibility(View.VISIBLE);
            msgShortTextView.setText(Html.fromHtml(msg));
            msgShortTextView.setMovementMethod(ScrollingMovementMethod
                    .getInstance());
        } else {
            TextView msgTextView = (TextView) pView
                    .findViewById(R.id.confirm_dilog_msg);
            msgTextView.setText(Html.fromHtml(msg));
            msgTextView.setMovementMethod(ScrollingMovementMethod
                    .getInstance());
        }

        // The two-button row replaces the single button. okMsg replaces the layout's default label
        // only when it is non-empty, and the cancel button closes the dialog without any listener
        // call.
        if (!TextUtils.isEmpty(cancelMsg)) {
            pView.findViewById(R.id.media_more_cancel).setVisibility(View.GONE);
            pView.findViewById(R.id.media_more_ok_cancel).setVisibility(View.VISIBLE);
            TextView okTextView = (TextView)pView.findViewById(R.id.media_more_ok_tv);
            if (!TextUtils.isEmpty(okMsg)) {
                okTextView.setText(okMsg);
            }
            // onConfirm runs before dismiss, so the listener sees the dialog still showing; the
            // window closes after the exit slide.
            okTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onConfirm(v);
                    }
                    dismiss();
                }
            });
            TextView cancelTextView = (TextView) pView
                    .findViewById(R.id.media_more_cancel_tv2);
            cancelTextView.setText(cancelMsg);
            cancelTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

        }
        else {
            // In the single-button form, the click handler is attached to the media_more_cancel
            // view, while the label text goes to media_more_cancel_tv.
            pView.findViewById(R.id.media_more_cancel).setVisibility(View.VISIBLE);
            pView.findViewById(R.id.media_more_ok_cancel).setVisibility(View.GONE);
            TextView okTextView = (TextView)pView.findViewById(R.id.media_more_cancel_tv);
            if (!TextUtils.isEmpty(okMsg)) {
                okTextView.setText(okMsg);
            }
            pView.findViewById(R.id.media_more_cancel).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onConfirm(v);
                            }
                            dismiss();
                        }
                    });
        }

        // Both must be set before startEnterAnimation and before any dismiss, because the delayed
        // runnables read them.
        animLayer = pView.findViewById(R.id.confirm_dialog_anim_layer);
        animBg = pView.findViewById(R.id.confirm_dialog_anim_bg);
        animBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        startEnterAnimation();

        // Every close goes through this override. dismissWindow is the only call to the real
        // PopupWindow.dismiss, and it is reached from the slide-out's onAnimationEnd.
        popupWindow = new PopupWindow(pView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true) {
            private void dismissWindow() {
                super.dismiss();
            }

            @Override
            public void dismiss() {
                animLayer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animLayer.clearAnimation();
                        animBg.clearAnimation();
                        // The exit slide alone sets when the window closes; it moves the sheet
                        // down by its own height over 250 ms.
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
        // An alpha of 51 of 255 is 20%, the same translucent black as the 0x33000000 used by the
        // other dialogs.
        ColorDrawable colorDrawable = new ColorDrawable(Color.argb(51, 0, 0, 0));
        popupWindow.setBackgroundDrawable(colorDrawable);
        // Not wrapped in a try, so a failure to attach the window propagates to the caller.
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        // A tap that reaches the root view closes the dialog without calling the listener.
        pView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * onConfirm receives the tapped button view; onDismiss is called only from the copy icon,
     * never when the popup closes.
     */
    public interface TipsListener {
        void onConfirm(View view);
        void onDismiss();
    }
}
