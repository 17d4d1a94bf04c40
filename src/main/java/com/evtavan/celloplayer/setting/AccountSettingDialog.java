/*
 * Builds and shows a full-screen popup of account settings, filled from the shared AppSettings2
 * service, and forwards each row tap to the AccountActions passed to showDialog.
 * setupWechatBinding shows one of two states for the account row, chosen by whether a stored id is
 * empty. showDialog then wires the other rows and picks one of three states for the activation row
 * from the activation and payment flags. The panel animLayer slides up on show, and the popup's
 * overridden dismiss slides it back down before the real dismissal. showDialog must run before
 * closeDialog, because popupWindow and animLayer are assigned there.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evtavan.celloplayer.R;

import lib.common.core.account.AppSettings2;
import app.context.AppContextHolder;
import app.util.ScreenUtils;

public final class AccountSettingDialog {

    /**
     * The dialog runs none of these actions itself; it only forwards taps. onShowUserInfo is
     * reached only through the repeated-tap counter on the bound-account button.
     */
    public interface AccountActions {

        void onBind();

        void onShowUserInfo();

        void onPrivacy();

        void onAgreement();

        void onFeedback();

        void onFeedbackQq();

        void onQuitLogin();

        void onQuit();

        void onActivate();
    }

    private Context context;

    private PopupWindow popupWindow;

    /**
     * Looked up once in the constructor and read each time showDialog builds the view, so a later
     * showDialog call reflects values changed since the last one.
     */
    private AppSettings2 settings;

    /**
     * The sliding content panel of the inflated layout. It is assigned in showDialog and read
     * later by the delayed slide-in runnable and by the overridden dismiss.
     */
    private View animLayer;

    /**
     * Counts taps on the bound-account button. It is reset when the bound state is set up and
     * again after each hidden action fires.
     */
    private int clickCount;


    public AccountSettingDialog(Context context) {
        this.context = context;
        clickCount = 0;
        settings = AppContextHolder.getContext().getService(AppSettings2.class);
    }

    /**
     * Both branches look up the same button id, so the button gets exactly one click listener on
     * each showDialog call.
     */
    private void setupWechatBinding(View view, AccountActions actions) {
        if (TextUtils.isEmpty(settings.getWechatId())) {
            // Not bound yet: the button starts the binding
            View wxBindBtn = view.findViewById(R.id.wx_bing_btn);
            wxBindBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actions.onBind();
                }
            });
        } else {
            // Bound: show the account and offer logging out
            ImageView wxIcon = view.findViewById(R.id.wx_icon);
            // Glide loads the stored avatar into the icon asynchronously, so the image can appear
            // after the popup is already visible.
            Glide.with(context).load(settings.getWechatAvatar()).into(wxIcon);
            view.findViewById(R.id.circle_mask).setVisibility(View.VISIBLE);


            TextView wxBindTitle = view.findViewById(R.id.wx_bind_title);
            wxBindTitle.setText(settings.getWechatNickname());

            TextView wxBindTips = view.findViewById(R.id.wx_bind_tips);
            if (settings.isActivated()) {
                wxBindTips.setText("\u5df2\u6fc0\u6d3b\uff0c\u66f4\u6362\u624b\u673a\u53ef\u767b\u5f55\u6b64\u5fae\u4fe1\u7ee7\u7eed\u4f7f\u7528");
            } else {
                wxBindTips.setText("\u6fc0\u6d3b\u540e\uff0c\u66f4\u6362\u624b\u673a\u53ef\u767b\u5f55\u6b64\u5fae\u4fe1\u7ee7\u7eed\u4f7f\u7528");
            }

            // Reset here so a counter left over from an earlier opening of this dialog object does
            // not carry into the new view.
            clickCount = 0;
            View wxBindBtn = view.findViewById(R.id.wx_bing_btn);
            wxBindBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the fifth tap in a row triggers the hidden action
                    if (clickCount++ > 3) {
                        clickCount = 0;
                        actions.onShowUserInfo();
                    } else if (settings.isActivated() && clickCount <= 1) {
                        Toast.makeText(context, "\u6b64\u5fae\u4fe1\u53f7\u5df2\u6fc0\u6d3b", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            View quitLoginBtn = view.findViewById(R.id.setting_quit_login);
            // Made visible only in the bound branch; without a bound id the row keeps the
            // visibility set by the layout.
            quitLoginBtn.setVisibility(View.VISIBLE);
            quitLoginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actions.onQuitLogin();
                }
            });

        }
    }

    /**
     * Hides the panel, then waits 30 ms before reading its height. Before layout getHeight returns
     * 0, and a zero start offset would produce no movement. The panel then moves from one full
     * height below its place up to its final position over 250 ms.
     */
    private void slideIn() {
        animLayer.setVisibility(View.INVISIBLE);
        animLayer.postDelayed(new Runnable() {
            @Override
            public void run() {
                animLayer.clearAnimation();
                TranslateAnimation anim = new TranslateAnimation(0, 0, animLayer.getHeight(), 0);
                anim.setDuration(250);
                anim.setInterpolator(new LinearInterpolator());
                // Keeps the end transform after the animation finishes, so the panel stays where
                // the slide left it.
                anim.setFillAfter(true);
                animLayer.setVisibility(View.VISIBLE);
                animLayer.startAnimation(anim);
            }
        }, 30);
    }

    /**
     * Goes through the overridden dismiss, so closing always animates first.
     */
    public void closeDialog() {
        popupWindow.dismiss();
    }

    public void showDialog(AccountActions actions) {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's XML layout parameters are not applied; the
        // PopupWindow below sizes the view to MATCH_PARENT instead.
        View view = inflater.inflate(R.layout.lingxintech_setting_dialog, null);

        setupWechatBinding(view, actions);

        // Looked up here but used only in the activated branch further down, where it is hidden.
        ImageView payArrow = view.findViewById(R.id.arrow_pay);

        View cancelButton = view.findViewById(R.id.media_more_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        View background = view.findViewById(R.id.media_more_content_list_bg);
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        View feedback = view.findViewById(R.id.setting_fuck);
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.onFeedback();
            }
        });

        feedback = view.findViewById(R.id.setting_fuck_qq);
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.onFeedbackQq();
            }
        });

        View privacy = view.findViewById(R.id.setting_privacy);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.onPrivacy();
            }
        });

        View agreement = view.findViewById(R.id.setting_agreement);
        agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.onAgreement();
            }
        });

        View quit = view.findViewById(R.id.setting_quit);
        quit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.onQuit();
            }
        });

        View payBtnActivate = view.findViewById(R.id.setting_pay);
        View payUnderline = view.findViewById(R.id.setting_pay_underline);
        TextView payStatus = view.findViewById(R.id.setting_pay_status);
        // In the activated state the row shows a status with no arrow, a transparent background,
        // no click listener and a 14 dp right margin. If not activated but payment is enabled, the
        // row becomes clickable and leads to onActivate. Otherwise the row and its underline are
        // removed from the layout.
        if (settings.isActivated()) {
            payStatus.setText("\u5df2\u6fc0\u6d3b");
            payArrow.setVisibility(View.GONE);
            payBtnActivate.setBackgroundResource(R.color.transparent);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) payStatus.getLayoutParams();
            params.rightMargin = ScreenUtils.dpToPx(14);
            payStatus.setLayoutParams(params);
            payUnderline.setVisibility(View.VISIBLE);
        } else if (settings.isPaymentEnabled()) {
            payStatus.setText("\u672a\u6fc0\u6d3b");

            payBtnActivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actions.onActivate();
                }
            });

            payBtnActivate.setVisibility(View.VISIBLE);
            payUnderline.setVisibility(View.VISIBLE);
        } else {
            payBtnActivate.setVisibility(View.GONE);
            payUnderline.setVisibility(View.GONE);
        }

        animLayer = view.findViewById(R.id.media_more_content_list_anim_layer);
        // The empty listener makes the panel clickable, so taps inside it are consumed there and
        // never reach the root view's listener, which closes the dialog.
        animLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // slideIn only schedules its work, so the popup is created and shown below before the
        // animation reads the panel's height.
        slideIn();

        // Overriding dismiss makes every close path animate first. That covers cancel, backdrop,
        // root tap, closeDialog, and PopupWindow's own outside-touch and back handling. The real
        // dismissal runs only from the animation's end callback.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true) {
            // Inside the nested Runnable and listener, super would refer to those classes; this
            // helper gives them PopupWindow's own dismiss.
            private void finishDismiss() {
                super.dismiss();
            }

            @Override
            public void dismiss() {
                animLayer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animLayer.clearAnimation();
                        // The reverse of slideIn: the panel moves from its place down by its full
                        // height over 250 ms.
                        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, animLayer.getHeight());
                        anim.setDuration(250);
                        anim.setFillAfter(true);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                finishDismiss();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        // Forces visibility in case dismiss runs before slideIn's delayed runnable
                        // has made the panel visible.
                        animLayer.setVisibility(View.VISIBLE);
                        animLayer.startAnimation(anim);
                    }
                }, 30);
            }
        };
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // A translucent black backdrop with alpha 0x33, about 20 percent opacity, drawn behind the
        // content.
        ColorDrawable dw = new ColorDrawable(0x33000000);
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);

        // Taps that no child consumes land on the root view and close the dialog.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
    }
}
