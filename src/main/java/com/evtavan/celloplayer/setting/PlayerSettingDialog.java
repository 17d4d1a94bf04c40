/*
 * Shows a popup with two player switches, landscape and easy mode, sets each from AppSettings2,
 * and reports changes through a PlayerSettingListener; the code shown here never writes the
 * settings. The panel animLayer fades and stretches in vertically on show, and it turns between 0
 * and 90 degrees when the landscape switch changes. An overridden dismiss fades and shrinks the
 * panel and completes the real dismissal only after that animation. showDialog must run before
 * closeDialog, which needs the popup it creates.
 */
package com.evtavan.celloplayer.setting;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.evtavan.celloplayer.R;
import com.evtavan.celloplayer.widget.ShadowLayout;

import app.util.ScreenUtils;
import lib.common.core.account.AppSettings2;
import app.context.AppContextHolder;

public final class PlayerSettingDialog {

    /**
     * Each method receives the switch's new checked state. Neither fires for the initial values
     * that showDialog sets.
     */
    public interface PlayerSettingListener {
        void onLandscapeChanged(boolean checked);

        void onEasyModeChanged(boolean checked);
    }


    private PopupWindow popupWindow;
    /**
     * Assigned in showDialog and read by the fade, rotation and dismiss animators after their
     * listeners are created.
     */
    private ShadowLayout animLayer;

    private AppSettings2 settings;

    private Context context;

    private Switch easyModeSwitch;

    public PlayerSettingDialog(Context context) {
        this.context = context;
        settings = AppContextHolder.getContext().getService(AppSettings2.class);
    }

    /**
     * Alpha and vertical scale rise together from 0 to 1 over 200 ms. Setting alpha to 0 first
     * keeps the panel from showing at full opacity before the first frame.
     */
    private void fadeInShadow() {
        animLayer.setAlpha(0f);
        final ValueAnimator fadeIn = ValueAnimator.ofFloat(0, 1);
        fadeIn.setDuration(200);
        fadeIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // getAnimatedFraction returns the fraction after the animator's interpolator, so
                // the growth follows that easing curve rather than a straight line.
                float progress = animation.getAnimatedFraction();
                animLayer.setAlpha(progress);
                animLayer.setScaleY(progress);
            }
        });
        fadeIn.start();
    }

    /**
     * Turns the panel between 0 and 90 degrees over 150 ms. Passing true goes to 90, and false
     * returns to 0.
     */
    private void rotatePanel(boolean landscape) {
        // The rotation always starts from the opposite end, so it assumes the panel sits at the
        // other angle. That angle is set in showDialog and then by each earlier toggle.
        final ValueAnimator rotation = ValueAnimator.ofFloat(0, 1);
        rotation.setDuration(150);
        rotation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = animation.getAnimatedFraction();
                // Maps the fraction linearly. With landscape true, progress 0.5 gives 45 degrees.
                float angle = ScreenUtils.mapRange(
                        progress,
                        0, 1,
                        landscape ? 0 : 90,
                        landscape ? 90 : 0
                );
                animLayer.setRotation(angle);
            }
        });
        rotation.start();
    }

    public void closeDialog() {
        popupWindow.dismiss();
    }

    /**
     * The settings lookup is repeated here, so the switches reflect the service as it is when the
     * dialog opens.
     */
    public void showDialog(final PlayerSettingListener listener) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.lingxintech_setting_player_dialog, null);
        settings = AppContextHolder.getContext().getService(AppSettings2.class);


        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        // Landscape switch; the hint text depends on the stored orientation
        final TextView vibratoTips = view.findViewById(R.id.vibrato_tips);
        final Switch landscapeSwitch = view.findViewById(R.id.switch_land);
        // The initial state is set before the listener is attached, so it neither calls
        // onLandscapeChanged nor starts a rotation.
        landscapeSwitch.setChecked(settings.isLandscape());
        landscapeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Rotation runs only when a listener is present. The hint below reads
                // settings.isLandscape, not isChecked, so it matches the new choice only once the
                // listener has stored it.
                if (listener != null) {
                    listener.onLandscapeChanged(isChecked);
                    rotatePanel(isChecked);
                }

                if (settings.isLandscape()) {
                    vibratoTips.setText("\u5f00\u542f\u98a4\u97f3\u6a21\u5f0f\u540e\uff0c\u60a8\u53ef\u4ee5\u5728\u6309\u4e0b\u6307\u677f\u53f3\u4fa7\u7684\u7434\u952e\u6f14\u594f\u51fa\u98a4\u97f3\u7684\u6548\u679c\u3002");
                } else {
                    vibratoTips.setText("\u5f00\u542f\u98a4\u97f3\u6a21\u5f0f\u540e\uff0c\u60a8\u53ef\u4ee5\u5728\u6309\u4e0b\u6307\u677f\u5e95\u90e8\u7684\u7434\u952e\u6f14\u594f\u51fa\u98a4\u97f3\u7684\u6548\u679c\u3002");
                }
            }
        });
        // Chooses the same two hints once for the stored orientation when the dialog opens.
        if (settings.isLandscape()) {
            vibratoTips.setText("\u5f00\u542f\u98a4\u97f3\u6a21\u5f0f\u540e\uff0c\u60a8\u53ef\u4ee5\u5728\u6309\u4e0b\u6307\u677f\u53f3\u4fa7\u7684\u7434\u952e\u6f14\u594f\u51fa\u98a4\u97f3\u7684\u6548\u679c\u3002");
        } else {
            vibratoTips.setText("\u5f00\u542f\u98a4\u97f3\u6a21\u5f0f\u540e\uff0c\u60a8\u53ef\u4ee5\u5728\u6309\u4e0b\u6307\u677f\u5e95\u90e8\u7684\u7434\u952e\u6f14\u594f\u51fa\u98a4\u97f3\u7684\u6548\u679c\u3002");
        }

        easyModeSwitch = view.findViewById(R.id.switch_easymode);
        // As with the landscape switch, the initial state is set before the listener, so opening
        // the dialog reports no change.
        easyModeSwitch.setChecked(settings.isEasyMode());
        easyModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener != null) {
                    listener.onEasyModeChanged(isChecked);
                }
            }
        });

        View background = view.findViewById(R.id.media_more_content_list_bg);
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        animLayer = view.findViewById(R.id.media_more_content_list_anim_layer);
        // Starts the panel at the angle matching the stored orientation, which is where
        // rotatePanel later animates from.
        animLayer.setRotation(settings.isLandscape() ? 90 : 0);
        // The empty listener consumes taps inside the panel so they do not reach the root view's
        // closing listener.
        animLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // setCornerRadii takes an x and y radius for each of the four corners, so all eight
        // entries are the same 4 dp. The stroke width of 1 is in pixels.
        float rad = ScreenUtils.dpToPx(4);
        float[] rads = new float[]{rad, rad, rad, rad, rad, rad, rad, rad};
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(rads);
        gradientDrawable.setColor(Color.WHITE);
        gradientDrawable.setStroke(1, Color.parseColor("#333333"));
        animLayer.setBackground(gradientDrawable);
        // Unlike a slide, the fade needs no measured size, so it starts at once without a delay.
        fadeInShadow();

        // Overriding dismiss makes every close path play the fade-out. finishDismiss reaches
        // PopupWindow's real dismiss from inside the nested listener, where super would refer to
        // the listener.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true) {
            private void finishDismiss() {
                super.dismiss();
            }

            @Override
            public void dismiss() {
                final ValueAnimator fadeOut = ValueAnimator.ofFloat(0, 1);
                fadeOut.setDuration(200);
                fadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float progress = animation.getAnimatedFraction();
                        // Mirrors fadeInShadow: at progress 0.25 both alpha and vertical scale are
                        // 0.75.
                        animLayer.setAlpha(1 - progress);
                        animLayer.setScaleY(1 - progress);
                    }
                });
                fadeOut.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The popup is removed only when the animation ends, so until then it
                        // stays on screen and still receives touches.
                        finishDismiss();
                    }
                });
                fadeOut.start();
            }
        };
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        ColorDrawable dw = new ColorDrawable(0x33000000);
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);

        // Taps that no child consumes reach the root view and close the dialog.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
    }
}
