/*
 * Shows a full-screen popup anchored to the bottom of a view: a sheet offering up to two payment
 * options and the current price, over a dimmed backdrop. show() builds the views, starts the
 * slide-in and creates a PopupWindow. That window's overridden dismiss plays the reverse animation
 * and closes the window only once the backdrop fade ends. The paid flag, shared between the option
 * handlers and that override, decides whether closing is reported to the listener as a cancel.
 * show() must run before dismiss(), because popupWindow is only created there.
 */
package com.evtavan.celloplayer.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtavan.celloplayer.R;

import lib.common.core.account.AppSettings2;
import app.context.AppContextHolder;
import app.util.PreferenceStore;
import app.util.ScreenUtils;

public final class PayActionDialog {
    private Context context;
    private PopupWindow popupWindow;
    private View anchor;
    private View animLayer;
    private View animBg;
    private PayActionListener listener;
    /**
     * Set true by either payment option before it dismisses, so the dismiss override skips
     * onCancel; show() resets it for each new display.
     */
    private boolean paid = false;
    public PayActionDialog(Context context, View anchorView) {
        this.context = context;
        this.anchor = anchorView;
    }

    /**
     * Both layers start invisible so nothing flashes at its final position. After a 30 ms delay,
     * which runs after show() has attached the popup, the sheet's height is read and the sheet
     * slides up from that far below its place over 250 ms.
     */
    private void startEnterAnimation() {
        animLayer.setVisibility(View.INVISIBLE);
        animBg.setVisibility(View.INVISIBLE);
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

                // Fades the backdrop from transparent to 0.65 alpha; fill-after keeps it dimmed
                // once the 250 ms run ends.
                AlphaAnimation fadeAnimation = new AlphaAnimation(0.00f, 0.65f);
                fadeAnimation.setDuration(250);
                fadeAnimation.setInterpolator(new LinearInterpolator());
                fadeAnimation.setFillAfter(true);
                animBg.setVisibility(View.VISIBLE);
                animBg.setAnimation(fadeAnimation);
                animBg.startAnimation(fadeAnimation);
            }
        }, 30);
    }

    /**
     * Goes through the overridden PopupWindow.dismiss, so the window closes only after the exit
     * animation; popupWindow is null until show() has run.
     */
    public void dismiss() {
        popupWindow.dismiss();
    }

    /**
     * False before the first show(); it stays true during the exit animation, since the real close
     * waits for the fade to end.
     */
    public boolean isShowing() {
        return (popupWindow != null && popupWindow.isShowing());
    }

    public void setListener(PayActionListener listener) {
        this.listener = listener;
    }

    public void show() {
        paid = false;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View pView = layoutInflater.inflate(R.layout.lingxintech_pay_action_dialog, null);
        // Each option sets paid before calling dismiss, because the dismiss override checks paid
        // at once; in the other order a cancel would be reported as well as the chosen payment.
        // The listener is then notified while the exit animation runs.
        pView.findViewById(R.id.pay_wxpy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paid = true;
                dismiss();
                if (listener != null) {
                    listener.onWeChatPay();
                }
            }
        });
        pView.findViewById(R.id.pay_alipay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paid = true;
                dismiss();
                if (listener != null) {
                    listener.onAlipay();
                }
            }
        });

        // Options switched off in the app settings are set to GONE, so they take no space in the
        // sheet.
        AppSettings2 appSettings = AppContextHolder.getContext().getService(AppSettings2.class);
        if (!appSettings.isWeChatPayEnabled()) {
            pView.findViewById(R.id.pay_wxpy).setVisibility(View.GONE);
        }
        if (!appSettings.isAlipayEnabled()) {
            pView.findViewById(R.id.pay_alipay).setVisibility(View.GONE);
        }

        TextView payPrice = (TextView)pView.findViewById(R.id.pay_price);
        // whole prices are shown without decimals
        if (appSettings.getPrice() - (int)appSettings.getPrice() == 0) {
            // For example, a price of 6.0 is passed as the int 6 to the whole-number format, while
            // 6.5 goes to the float format below.
            payPrice.setText(String.format(ScreenUtils.getString(R.string.pay_action_title), (int)appSettings.getPrice()));
        }
        else {
            payPrice.setText(String.format(ScreenUtils.getString(R.string.pay_action_title_float), appSettings.getPrice()));
        }

        // Both must be assigned before startEnterAnimation and before the dismiss override can
        // run, because the delayed runnables read them.
        animLayer = pView.findViewById(R.id.confirm_dialog_anim_layer);
        animBg = pView.findViewById(R.id.confirm_dialog_anim_bg);
        animBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        startEnterAnimation();

        // The guide flag is written true the first time a dialog is shown with a non-null text
        // paint; later shows leave it alone.
        if (!PreferenceStore.getInstance().getBoolean("PAY_TIPS_GUIDE_SHOW", false)) {
            TextPaint textPaint = payPrice.getPaint();
            if (textPaint != null) {
                PreferenceStore.getInstance().putBoolean("PAY_TIPS_GUIDE_SHOW", true);
            }
        }

        popupWindow = new PopupWindow(pView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true) {
            private void dismissWindow() {
                super.dismiss();
            }

            @Override
            public void dismiss() {
                // Fires at the start of closing, before any animation, whenever no payment option
                // was pressed, for example after a backdrop or root tap.
                if (!paid && listener != null) {
                    listener.onCancel();
                }
                animLayer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animLayer.clearAnimation();
                        animBg.clearAnimation();
                        TranslateAnimation translateAnimation = new TranslateAnimation(
                                0,
                                0,
                                0,
                                animLayer.getHeight());
                        translateAnimation.setDuration(250);
                        translateAnimation.setFillAfter(true);

                        animLayer.setVisibility(View.VISIBLE);
                        animLayer.startAnimation(translateAnimation);

                        // Reverses the entry fade. The window is closed from this fade's
                        // onAnimationEnd, so the fade, not the slide, decides when the popup
                        // really goes away.
                        AlphaAnimation fadeAnimation = new AlphaAnimation(0.65f, 0.01f);
                        fadeAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                        fadeAnimation.setDuration(250);
                        fadeAnimation.setFillAfter(true);
                        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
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
                        animBg.setVisibility(View.VISIBLE);
                        animBg.startAnimation(fadeAnimation);
                    }
                }, 30);
            }
        };
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // An alpha of 0x33 is 51 of 255, giving black at 20% opacity behind the layout.
        ColorDrawable colorDrawable = new ColorDrawable(0x33000000);
        popupWindow.setBackgroundDrawable(colorDrawable);
        // A failure to attach the window is printed and swallowed, so the dialog stays unshown
        // while its entry runnable is still pending.
        try {
            popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Taps that reach the root view close the dialog, which is reported as a cancel unless
        // paid was set.
        pView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * One of the first two methods fires after an option is pressed; onCancel fires when the
     * dialog is dismissed in any other way.
     */
    public interface PayActionListener {
        void onWeChatPay();
        void onAlipay();
        void onCancel();
    }
}
