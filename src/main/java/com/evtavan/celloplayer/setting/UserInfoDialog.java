/*
 * Shows a full-screen popup with the user's nickname, open id, device id and activation or payment
 * state, read from the AppSettings2 service and the device info in the app context. show builds
 * the view, wires the taps and creates the popup. The content layer slides up on entry, and the
 * popup's dismiss is overridden so the layer slides down before the window really closes. The copy
 * button puts the open id and device id on the clipboard and then closes the popup.
 */
package com.evtavan.celloplayer.setting;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavan.celloplayer.R;

import lib.common.core.account.AppSettings2;
import app.context.AppContextHolder;
import app.util.ClipboardUtils;
import app.util.ScreenUtils;

public final class UserInfoDialog {
    private Context context;
    private PopupWindow popupWindow;
    private View animLayer;
    /**
     * Looked up once through AppContextHolder, so AppSettings2 must be registered before this
     * dialog is constructed.
     */
    private AppSettings2 userInfo;
    /**
     * Reset each time show runs; background taps within 500 ms of that moment are ignored.
     */
    private long lastClickTime = 0;

    public UserInfoDialog(Context context) {
        this.context = context;
        userInfo = AppContextHolder.getContext().getService(AppSettings2.class);
    }

    /**
     * A null or empty id becomes "". Otherwise every "androidId_" is replaced by "#", so
     * "androidId_abc" becomes "#abc".
     */
    private String getDeviceId() {
        String deviceId = AppContextHolder.getContext().getDeviceInfo().getDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            if (deviceId.contains("androidId_")) {
                deviceId = deviceId.replace("androidId_", "#");
            }
        } else {
            deviceId = "";
        }
        return deviceId;
    }

    private void startEnterAnimation() {
        // Kept hidden until the delayed runnable starts the slide, so the layer is not drawn at
        // its final place first.
        animLayer.setVisibility(View.INVISIBLE);
        animLayer.postDelayed(new Runnable() {
            @Override
            public void run() {
                animLayer.clearAnimation();
                // Starts one full layer height below its place and moves up to 0 over 250 ms. The
                // height is read when the runnable runs 30 ms later, and fillAfter holds the end
                // position.
                TranslateAnimation t = new TranslateAnimation(0, 0, animLayer.getHeight(), 0);
                t.setDuration(250);
                t.setInterpolator(new LinearInterpolator());
                t.setFillAfter(true);
                animLayer.setVisibility(View.VISIBLE);
                animLayer.startAnimation(t);
            }
        }, 30);
    }

    public void dismiss() {
        // popupWindow is only set by show, so calling this earlier fails with a
        // NullPointerException. Otherwise it goes through the overridden dismiss and animates
        // first.
        popupWindow.dismiss();
    }

    public void show() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.lingxintech_userinfo_dialog, null);
        View cancelBtn = view.findViewById(R.id.media_more_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    //复制用户信息到剪贴板
                    ClipboardUtils.copyToClipboard(userInfo.getOpenId() + "#" + getDeviceId(), context);
                    Toast.makeText(context, "已复制用户信息", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dismiss();
            }
        });
        lastClickTime = System.currentTimeMillis();
        View bgView = view.findViewById(R.id.media_more_content_list_bg);
        bgView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With show at time 0, a tap at 300 ms is ignored and a tap at 600 ms closes the
                // popup.
                if (System.currentTimeMillis() - lastClickTime > 500) {
                    dismiss();
                }
            }
        });

        TextView nickNameTxt = (TextView) view.findViewById(R.id.userinfo_nickname_tv);
        nickNameTxt.setText(userInfo.getNickname());

        TextView openIdTxt = (TextView) view.findViewById(R.id.userinfo_openid_tv);
        openIdTxt.setText(userInfo.getOpenId());

        TextView deviceIdTxt = (TextView) view.findViewById(R.id.userinfo_deviceid_tv);
        deviceIdTxt.setText(getDeviceId());

        View payBtn = view.findViewById(R.id.setting_pay);
        View underline = view.findViewById(R.id.setting_pay_underline);
        TextView tv = (TextView) view.findViewById(R.id.setting_pay_status);
        if (userInfo.isActivated()) {
            tv.setText("已激活");
            payBtn.setBackgroundResource(R.color.transparent);
            // The cast requires the status text's parent to be a LinearLayout; the 14 dp margin is
            // converted to pixels.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
            params.rightMargin = ScreenUtils.dpToPx(14.0F);
            tv.setLayoutParams(params);
            underline.setVisibility(View.VISIBLE);
        } else {
            // When the account is not activated, the pay row and underline appear only if payment
            // is enabled; otherwise both are set to GONE and take no space.
            boolean showPaySetting = userInfo.isPayEnabled();
            if (showPaySetting) {
                tv.setText("未激活");
                payBtn.setVisibility(View.VISIBLE);
                underline.setVisibility(View.VISIBLE);
            } else {
                payBtn.setVisibility(View.GONE);
                underline.setVisibility(View.GONE);
            }
        }
        animLayer = view.findViewById(R.id.media_more_content_list_anim_layer);
        // The empty listener makes the content layer consume its own taps, so they do not fall
        // through to the root view's listener, which closes the popup.
        animLayer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        // Runs before the popup exists; its runnable fires 30 ms later, after showAtLocation below
        // has added the view.
        startEnterAnimation();
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true) {

            @Override
            public void dismiss() {
                // Every close path ends here: back, outside touch, a root tap and the copy button.
                // The real close waits for the 250 ms slide-down to end.
                animLayer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animLayer.clearAnimation();
                        TranslateAnimation t = new TranslateAnimation(0, 0, 0, animLayer.getHeight());
                        t.setDuration(250);
                        t.setFillAfter(true);
                        t.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                dismissSuper();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        animLayer.setVisibility(View.VISIBLE);
                        animLayer.startAnimation(t);
                    }
                }, 30);
            }

            // Inside the animation listener, super would refer to the listener, so this helper
            // reaches PopupWindow's own dismiss. Calling dismiss() there would only restart the
            // slide.
            private void dismissSuper() {
                super.dismiss();
            }

        };

        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // A semi-transparent black backdrop that fills the area around the content layer.
        ColorDrawable dw = new ColorDrawable(0x33000000);
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        // Taps on the root, outside the content layer, close the popup.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
