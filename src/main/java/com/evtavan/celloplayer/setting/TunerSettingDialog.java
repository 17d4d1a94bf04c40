/*
 * Shows a bottom popup of tuner settings with a draggable sensitivity slider, a mode row, a
 * reference-frequency row and a help row; the rows forward taps to TunerActions. The constructor
 * turns the stored sensitivity into volumeLevel. animateVolumeOnOpen places the slider from
 * volumeLevel once the track has been measured. Each drag move writes a new level straight back to
 * the settings through setVolumeLevel. The panel slides up on show and down through an overridden
 * dismiss, and showDialog must run before closeDialog.
 */
package com.evtavan.celloplayer.setting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtavan.celloplayer.R;
import com.evtavan.celloplayer.tuner.tuning.TuningPreset;

import java.util.Locale;

import app.context.AppContextHolder;
import app.util.ScreenUtils;
import lib.common.core.account.AppSettings2;

/**
 * Tuner popup with a draggable sensitivity slider. Slider position, volumeLevel from 0 to 100 and
 * the stored sensitivity are kept in step.
 */
public final class TunerSettingDialog {

    /**
     * onDragEnd fires when the finger lifts or the gesture is cancelled. By then every move has
     * already stored its sensitivity.
     */
    public interface TunerActions {
        void onModeClick();

        void onStandHzClick();

        void onHelpClick();

        void onDragEnd();
    }

    private Context context;
    private PopupWindow popupWindow;
    private AppSettings2 settings;

    private View animLayer;

    /**
     * The track. Its measured width minus 24 dp gives maxVolume, the largest left margin the thumb
     * may take.
     */
    private RelativeLayout volumeLayer;
    /**
     * The filled bar, whose width follows the thumb position.
     */
    private View volumeValue;
    /**
     * The draggable thumb, positioned by its RelativeLayout left margin.
     */
    private View volumeButton;
    /**
     * The level, 0 to 100, shared between the constructor, the open animation and the drag
     * handler.
     */
    private int volumeLevel;

    public TunerSettingDialog(Context context) {
        this.context = context;
        settings = AppContextHolder.getContext().getService(AppSettings2.class);
        // stored value runs from 800 (level 0) down to 100 (level 100)
        volumeLevel = (int) ScreenUtils.mapRange(settings.getSensitivity(), 800, 100, 0, 100);
    }

    /**
     * The 100 ms delay lets the track be measured first; before that getMeasuredWidth is 0 and the
     * thumb would stay at the left.
     */
    private void animateVolumeOnOpen() {
        volumeButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                int maxVolume = volumeLayer.getMeasuredWidth() - ScreenUtils.dpToPx(24);
                // Example: with a track of 600 px and 24 dp equal to 72 px, maxVolume is 528, so
                // level 50 puts the thumb at 264.
                int vol = maxVolume * volumeLevel / 100;
                volumeValue.getLayoutParams().width = vol;
                // Below a quarter of the range, the bar's extra width grows from 0 to half of 24
                // dp; above it, the extra is fixed. With maxVolume 528 the quarter is 132. vol 66
                // gets 18 extra for a width of 84, and vol 264 gets 36 for a width of 300.
                if (vol < maxVolume / 4) {
                    volumeValue.getLayoutParams().width = (int) (vol + ScreenUtils.mapRange(vol, 0, maxVolume / 4.0f, 0, ScreenUtils.dpToPx(24) / 2.0f));
                } else {
                    volumeValue.getLayoutParams().width = (int) (vol + ScreenUtils.dpToPx(24) / 2.0f);
                }
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) volumeButton.getLayoutParams();
                layoutParams.leftMargin = vol;
                volumeButton.setLayoutParams(layoutParams);
                volumeLayer.invalidate();
            }
        }, 100);
    }

    /**
     * The inverse of the constructor's mapping: level 0 stores 800, 50 stores 450 and 100 stores
     * 100. The settings are written on every call, so dragging saves as it goes.
     */
    private void setVolumeLevel(int vol) {
        volumeLevel = vol;
        int volVal = (int) ScreenUtils.mapRange(volumeLevel, 0, 100, 800, 100) ;
        settings.setSensitivity(volVal);
    }

    /**
     * Waits 30 ms so the panel has a height, then slides it up from one height below over 250 ms
     * and keeps the end position.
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
                anim.setFillAfter(true);
                animLayer.setVisibility(View.VISIBLE);
                animLayer.startAnimation(anim);
            }
        }, 30);
    }

    public void closeDialog() {
        popupWindow.dismiss();
    }

    public void showDialog(TunerActions actions) {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.lingxintech_setting_tuner_dialog, null);

        volumeLayer = view.findViewById(R.id.media_more_volume_layer);
        volumeValue = view.findViewById(R.id.media_more_volume_layer_value);
        volumeButton = view.findViewById(R.id.media_more_volume_layer_btn);
        volumeButton.setOnTouchListener(new View.OnTouchListener() {
            // Offset between the finger's screen x and the thumb's left margin, taken on
            // touch-down so the thumb does not jump under the finger.
            private int _xDelta;

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Screen coordinates are used because getX is relative to the thumb, which moves
                // under the finger during the drag.
                final int X = (int) motionEvent.getRawX();
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        RelativeLayout.LayoutParams lParams =
                                (RelativeLayout.LayoutParams) v.getLayoutParams();
                        _xDelta = X - lParams.leftMargin;
                        break;
                    case MotionEvent.ACTION_UP:
                        actions.onDragEnd();
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int maxVolume = volumeLayer.getMeasuredWidth() - ScreenUtils.dpToPx(24);
                        int vol = X - _xDelta;
                        // Clamps the margin to 0 through maxVolume, so the thumb cannot leave the
                        // track.
                        vol = Math.min(maxVolume, Math.max(0, vol));
                        if (vol < maxVolume / 4) {
                            volumeValue.getLayoutParams().width = (int) (vol + ScreenUtils.mapRange(vol, 0, maxVolume / 4.0f, 0, ScreenUtils.dpToPx(24) / 2.0f));
                        } else {
                            volumeValue.getLayoutParams().width = (int) (vol + ScreenUtils.dpToPx(24) / 2.0f);
                        }
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        layoutParams.leftMargin = vol;
                        v.setLayoutParams(layoutParams);
                        // Integer math truncates: vol 264 of 528 gives level 50, and vol 263 gives
                        // 49.
                        setVolumeLevel(vol * 100 / maxVolume);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        actions.onDragEnd();
                        break;
                }
                // Runs after every event, down and up included. Returning true consumes the
                // gesture so the move events keep arriving.
                volumeLayer.invalidate();
                volumeLayer.requestLayout();
                view.requestLayout();
                return true;
            }
        });
        animateVolumeOnOpen();

        // An ARGB tint, translucent grey, applied to the three arrow icons.
        int arrowTint = Color.parseColor("#99666666");
        ((ImageView) view.findViewById(R.id.arrow1)).setColorFilter(arrowTint);
        ((ImageView) view.findViewById(R.id.arrow2)).setColorFilter(arrowTint);
        ((ImageView) view.findViewById(R.id.arrow3)).setColorFilter(arrowTint);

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

        View mode = view.findViewById(R.id.setting_mode);
        mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.onModeClick();
            }
        });

        TuningPreset preset = settings.getTuningPreset();
        TextView modeStatus = view.findViewById(R.id.setting_mode_status);
        // Reads the entry at the stored mode index from the preset's keyGroups and uses its first
        // value as the name; an index outside the list makes get throw.
        String modeName = preset.keyGroups.get(settings.getModeIndex()).first;
        // show the mode name without its bracketed suffix
        if (modeName.contains("(")) {
            // Keeps the text before the first "(", so "Name(extra)" shows as "Name".
            modeStatus.setText(modeName.substring(0, modeName.indexOf("(")));
        } else {
            modeStatus.setText(modeName);
        }

        View standHz = view.findViewById(R.id.setting_standhz);
        standHz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.onStandHzClick();
            }
        });

        TextView hzStatus = view.findViewById(R.id.setting_standhz_status);
        // %d needs an integer value; a stored 440 shows as "440Hz", with digits in the default
        // locale's style.
        hzStatus.setText(String.format(Locale.getDefault(), "%dHz", settings.getReferenceFreq()));


        View help = view.findViewById(R.id.setting_help);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.onHelpClick();
            }
        });

        animLayer = view.findViewById(R.id.media_more_content_list_anim_layer);
        // The empty listener consumes taps inside the panel so they do not reach the root view,
        // which closes the dialog.
        animLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        slideIn();

        // Every close path goes through this dismiss: the panel slides down by its full height
        // over 250 ms, and only its end callback calls PopupWindow's real dismiss through
        // finishDismiss.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true) {
            private void finishDismiss() {
                super.dismiss();
            }

            @Override
            public void dismiss() {
                animLayer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animLayer.clearAnimation();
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
                        // Forces visibility in case the dialog closes before slideIn's delayed
                        // runnable has shown the panel.
                        animLayer.setVisibility(View.VISIBLE);
                        animLayer.startAnimation(anim);
                    }
                }, 30);
            }
        };
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // A translucent black backdrop with alpha 0x33, about 20 percent opacity.
        ColorDrawable dw = new ColorDrawable(0x33000000);
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);

        // Taps outside the panel and the track land on the root view and close the dialog.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
    }
}
