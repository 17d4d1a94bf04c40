/*
 * Drives a four-string tuner screen: microphone audio is captured on a background thread, pitch is
 * estimated for each buffer, and the latest accepted frequency is kept in currentFrequency. A
 * fixed-rate timer, whose period comes from the sensitivity setting, reads that value on the UI
 * thread and either redraws the note, status, highlighted string and needle, or schedules the
 * no-signal state. Capture is started only after the record permission check succeeds, is stopped
 * in onPause and on any non-idle call state, and is requested again by the timer when the capture
 * thread has ended. In auto mode (mode 0) the string is inferred from the detected note; in modes
 * 1 to 4 the chosen string is the target, and tapping a string also plays its reference tone.
 */
package com.evtavan.celloplayer.tuner;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import app.context.AppContextHolder;
import lib.common.core.account.AppSettings;
import lib.common.core.account.AppSettings2;
import app.util.ScreenUtils;
import lib.common.core.util.task.MainThread;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.AudioEvent;
import be.tarsos.dsp.io.android.AudioDispatcherFactory;
import be.tarsos.dsp.pitch.PitchDetectionHandler;
import be.tarsos.dsp.pitch.PitchDetectionResult;
import be.tarsos.dsp.pitch.PitchProcessor;

import com.evtavan.celloplayer.R;
import com.evtavan.celloplayer.setting.TunerSettingDialog;
import com.evtavan.celloplayer.startup.BaseActivity;
import com.evtavan.celloplayer.tuner.pitch.PitchTable;
import com.evtavan.celloplayer.tuner.tone.TonePlayer;
import com.evtavan.celloplayer.tuner.tuning.TuningPreset;
import com.evtavan.celloplayer.widget.ConfirmDialog;
import com.evtavan.celloplayer.widget.PopupMenuDialog;
import com.evtavan.celloplayer.widget.TunerKeyView;
import com.qw.soul.permission.SoulPermission;
import com.qw.soul.permission.bean.Permission;
import com.qw.soul.permission.callbcak.CheckRequestPermissionListener;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LingXinTunerActivity extends BaseActivity {

    private TextView tvFrequency;
    private TextView tvNote;
    private TextView tvGuide;
    private TextView tvStatus;
    private TextView tvStringName;
    private TextView tvAutoMode;
    private TextView tvStringMode;
    private ImageView qintou;
    private TextView tvPermissionTips;
    private TextView tvStandFreq;
    private TunerKeyView tunerString1;
    private TunerKeyView tunerString2;
    private TunerKeyView tunerString3;
    private TunerKeyView tunerString4;
    private View needleView;
    private AudioDispatcher dispatcher;
    private Timer timer;
    private TimerTask timerTask;
    private int keyIndex;
    /**
     * 0 is auto mode; 1 to 4 select a string and match the tunerString1..4 views and the modeLabel
     * values.
     */
    private int mode = 0;
    /**
     * String last selected, 1 to 4. It starts at 1, so the first press of the string-mode button
     * while in auto mode picks the first string.
     */
    private int lastMode = 1;
    /**
     * Reference pitch in Hz passed to every PitchTable lookup; replaced from settings in onCreate
     * and after the frequency picker.
     */
    private float referenceFreq = 440f;
    /**
     * Last needle value on the -90..90 scale that animateNeedle spreads across the screen. Values
     * beyond ±90 park the needle just off screen, so the start value of -100 hides it on the left.
     */
    private float matchingNeedleRotation = -100f;
    /**
     * Timer period in milliseconds, clamped to 100..800 by loadSensitivity; it also sets needle
     * animation lengths and the signal hold time.
     */
    private int refreshPeriod;
    private ConfirmDialog dialog;
    /**
     * Readings with a positive pitch below this probability or below minFrequency are dropped;
     * both defaults are replaced by loadSensitivity in onCreate.
     */
    private float minProbability = 0.5f;
    private float minFrequency = 60f;
    /**
     * Resolved string notes per key index, filled on first use by getStringNotes and kept for the
     * life of the activity.
     */
    private HashMap<Integer, List<String>> stringNotesCache = new HashMap<>();
    /**
     * Latest accepted pitch in Hz. A positive value is drawn on each timer tick; a tick with 0 or
     * less schedules noSignal, which acts only when the value is negative.
     */
    private float currentFrequency = 0;
    private int frequencyUnselectColor;
    private int frequencySelectColor;
    private int frequencyUnknownColor;
    private Thread audioThread;
    /**
     * Posted 300 ms after a tick without a positive frequency and removed by cancelNoSignal when
     * one arrives; it checks the value again when it runs.
     */
    Runnable noSignal = new Runnable() {
        @Override
        public void run() {
            // 如果300ms还没有频率信号，则自动回到未检测到信号状态
            if (currentFrequency < 0) {
                showNoSignal();
            }
        }
    };
    /**
     * Running needle animation; each new animateNeedle call cancels it, so one animation at a time
     * moves the needle.
     */
    private ValueAnimator needleRotateAnim;
    /**
     * True between onResume and onPause, and cleared on a non-idle call state; retryRecording acts
     * only while it is set.
     */
    private boolean resumed;
    private PowerManager.WakeLock wakeLock;
    private PhoneStateListener phoneStateListener;
    private PowerManager powerManager;
    private AppSettings2 appSettings;
    private TonePlayer tonePlayer;
    /**
     * Pending automatic stop of the current tone, posted on tvGuide so stopTone can remove it.
     */
    private Runnable stopToneTask;
    /**
     * Time of the last positive reading, used by the signal hold in onFrequencyDetected; each
     * timer tick that draws a frequency resets it to 0.
     */
    private long lastSignalTime = 0;

    /**
     * Stops playback and removes the pending 1.5 s stop task. Both steps check for null, so it can
     * run before any tone was played; exceptions are only logged.
     */
    private void stopTone() {
        try {
            if (tonePlayer != null) tonePlayer.stop();
            if (stopToneTask != null) {
                tvGuide.removeCallbacks(stopToneTask);
                stopToneTask = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One tone at a time: the previous tone and its stop task are cleared first, the player is
     * created on first use, and a new stop task ends this tone after 1500 ms unless another tap
     * replaces it.
     */
    private void playTone(float frequency) {
        stopTone();
        if (tonePlayer == null) tonePlayer = new TonePlayer();
        tonePlayer.play(frequency);
        stopToneTask = new Runnable() {
            @Override
            public void run() {
                stopTone();
            }
        };
        tvGuide.postDelayed(stopToneTask, 1500);
    }

    private void cancelNoSignal() {
        tvGuide.removeCallbacks(noSignal);
    }

    /**
     * Set while a permission request is outstanding, so the timer, onResume, the call listener and
     * the tips view cannot start a second one; both listener callbacks clear it.
     */
    private boolean permissionRequesting = false;

    private void requestRecordPermission() {
        if (permissionRequesting) return;
        permissionRequesting = true;
        // Request start time. A denial within 150 ms of it gets the settings variant of the tips
        // dialog; a later denial gets the retry variant.
        final long ts = System.currentTimeMillis();
        SoulPermission.getInstance().checkAndRequestPermission(
                "android.permission.RECORD_AUDIO",
                new CheckRequestPermissionListener() {
                    @Override
                    public void onPermissionDenied(Permission permission) {
                        permissionRequesting = false;
                        if (System.currentTimeMillis() - ts < 150) {
                            // 立即点拒绝，直接显示“去系统设置”
                            showPermissionTips(true);
                        } else {
                            showPermissionTips(false);
                        }
                    }
                    @Override
                    public void onPermissionOk(Permission permission) {
                        permissionRequesting = false;
                        // Capture starts 300 ms later through resumeAudioDelayed, not here.
                        resumeAudioDelayed();
                        setPermissionTipsVisible(false);
                    }
                }
        );
    }

    /**
     * Moves the needle horizontally from the last value to the new one. Values in -90..90 are
     * mapped by ScreenUtils.mapRange onto the screen width less a 10 dp margin on each side, so
     * -90 lands at the left margin and 90 at the right one. Values outside that range park the
     * needle 10 px past an edge: -10 on the left, width + 10 on the right. The start point comes
     * from matchingNeedleRotation, which callers update after this call.
     */
    private void animateNeedle(final float value, int duration) {
        int padding = ScreenUtils.dpToPx(10);
        float src = ScreenUtils.mapRange(this.matchingNeedleRotation, -90, 90, padding, getScreenWidth() - padding);
        float dst = ScreenUtils.mapRange(value, -90, 90, padding, getScreenWidth() - padding);
        if (matchingNeedleRotation < -90) src = -10;
        if (value < -90) dst = -10;
        if (matchingNeedleRotation > 90) src = getScreenWidth() + 10;
        if (value > 90) dst = getScreenWidth() + 10;

        // A new animation always starts from the computed start value, not from where a cancelled
        // one had reached.
        if (needleRotateAnim != null) needleRotateAnim.cancel();
        needleRotateAnim = ValueAnimator.ofFloat(src, dst);
        needleRotateAnim.setDuration(duration);
        needleRotateAnim.setInterpolator(new DecelerateInterpolator());
        needleRotateAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float translationX = (float) animation.getAnimatedValue();
                needleView.setTranslationX(translationX);
            }
        });
        needleRotateAnim.start();
    }

    /**
     * Resets the screen to waiting for a signal. In string mode the selected string stays lit with
     * a prompt naming it; in auto mode a generic prompt is shown. The needle leaves on the side it
     * was last on: a negative value sends it off the left edge and any other value off the right.
     * The move is animated over 200 ms unless the needle is already parked there, and
     * matchingNeedleRotation is then set to -100 or 100.
     */
    private void showNoSignal() {
        // 清空所有音弦
        tunerString1.release();
        tunerString2.release();
        tunerString3.release();
        tunerString4.release();
        if (getMode() != 0) {
            int mode = getMode();
            if (mode == 1) {
                tunerString1.press();
            } else if (mode == 2) {
                tunerString2.press();
            } else if (mode == 3) {
                tunerString3.press();
            } else if (mode == 4) {
                tunerString4.press();
            }
            setQintouImage(mode);
            tvGuide.setText("请拉响" + modeLabel(mode));
        } else {
            tvGuide.setText("请拉响任意一根琴弦");
            setQintouImage(0);
        }
        tvStringName.setText("空弦");
        tvStatus.setText("未知");
        tvStatus.setTextColor(frequencyUnknownColor);
        needleView.setBackgroundColor(frequencyUnknownColor);
        tvFrequency.setText("");
        if (matchingNeedleRotation < 0) {
            if (matchingNeedleRotation < -90) {
                needleView.setTranslationX(-10);
            } else {
                animateNeedle(-100, 200);
            }
            matchingNeedleRotation = -100;
        } else {
            if (matchingNeedleRotation > 90) {
                needleView.setTranslationX(getScreenWidth() + 10);
            } else {
                animateNeedle(100, 200);
            }
            matchingNeedleRotation = 100;
        }
    }

    /**
     * Picks the qintou image for strings 1 to 4. Any other value, including 0 and the -1 that
     * indexOfString can return, uses the plain image.
     */
    private void setQintouImage(int mode) {
        if (mode == 1) {
            qintou.setImageResource(R.drawable.qintou1);
        } else if (mode == 2) {
            qintou.setImageResource(R.drawable.qintou2);
        } else if (mode == 3) {
            qintou.setImageResource(R.drawable.qintou3);
        } else if (mode == 4) {
            qintou.setImageResource(R.drawable.qintou4);
        } else {
            qintou.setImageResource(R.drawable.qintou);
        }
    }

    /**
     * Switches between auto mode (0) and a string mode (1 to 4). All four string views are
     * released before the selected one is pressed, the two mode buttons swap their highlight, and
     * the string-mode button shows the chosen string. When auto is chosen, that label keeps its
     * last text. A positive current frequency is redrawn at once, so the new target applies before
     * the next tick.
     */
    private void setMode(int mode) {
        this.mode = mode;
        // The string-mode button cycles on from the string chosen last, by key or by button.
        if (mode != 0) {
            lastMode = mode;
        }
        tunerString1.release();
        tunerString2.release();
        tunerString3.release();
        tunerString4.release();
        boolean autoModeTurned = mode == 0;
        if (autoModeTurned) {
            tvAutoMode.setBackgroundResource(R.drawable.shape_check);
            tvStringMode.setBackgroundResource(R.color.transparent);
        } else {
            tvStringMode.setBackgroundResource(R.drawable.shape_check);
            tvAutoMode.setBackgroundResource(R.color.transparent);
        }
        if (mode == 1) {
            tunerString1.press();
            tvStringMode.setText("一弦");
        } else if (mode == 2) {
            tunerString2.press();
            tvStringMode.setText("二弦");
        } else if (mode == 3) {
            tunerString3.press();
            tvStringMode.setText("三弦");
        } else if (mode == 4) {
            tunerString4.press();
            tvStringMode.setText("四弦");
        }
        setQintouImage(mode);
        if (currentFrequency > 0) {
            updateDisplay(currentFrequency);
        }
    }

    /**
     * Starts microphone capture on a new dispatcher, stopping any previous one first. The
     * dispatcher runs on its own thread, which retryRecording watches; an exception is reported to
     * the crash reporter and capture stays off until a later retry.
     */
    private void startAudio() {
        if (dispatcher != null) {
            stopAudio();
        }
        try {
            // Buffers of 1024 samples at 22050 Hz with no overlap, so about 46 ms of audio per
            // pitch result.
            dispatcher = AudioDispatcherFactory.fromDefaultMicrophone(22050, 1024, 0);
            final AudioDispatcher source = dispatcher;
            PitchDetectionHandler pdh = new PitchDetectionHandler() {
                @Override
                public void handlePitch(final PitchDetectionResult result, AudioEvent event) {
                    final float freq = result.getPitch();

                    // Detection runs on the audio thread, so results are handed to the UI thread.
                    // The result object is read there. A reading that arrives after its capture
                    // was stopped is dropped.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dispatcher == source) {
                                onFrequencyDetected(freq, result.getProbability());
                            }
                        }
                    });
                }
            };

            // The YIN pitch processor is given the same sample rate and buffer size as the
            // dispatcher that feeds it.
            PitchProcessor pitchProcessor = new PitchProcessor(PitchProcessor.PitchEstimationAlgorithm.FFT_YIN, 22050, 1024, pdh);
            dispatcher.addAudioProcessor(pitchProcessor);
            audioThread = new Thread(dispatcher, "Audio Dispatcher");
            audioThread.start();
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
        }
    }

    /**
     * Stops the dispatcher and interrupts its thread, then clears both fields. Results still
     * queued from the old dispatcher then fail the identity check in the startAudio handler, and
     * retryRecording sees capture as stopped.
     */
    private void stopAudio() {
        try {
            if (dispatcher != null) {
                dispatcher.stop();
                dispatcher = null;
            }
            if (audioThread != null) {
                audioThread.interrupt();
                audioThread = null;
            }
            // Nothing is heard any more: the timer goes back to no signal.
            currentFrequency = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each tick without a positive frequency posts the same Runnable again; cancelNoSignal removes
     * every pending copy at once.
     */
    private void postNoSignal() {
        tvGuide.postDelayed(noSignal, 300);
    }

    /**
     * Redraws for one frequency. PitchTable.nearestNote gives the nearest note name and a
     * deviation that becomes the needle value. In auto mode the string is the preset note fewest
     * semitones from that note; in string mode it is the selected string. When the nearest note is
     * not the string's own note, the needle is pinned at 90 if the frequency is above the string's
     * frequency and at -90 otherwise. The needle value then sets the status: above 25 is high,
     * below -25 is low, anything else is in tune.
     */
    private void updateDisplay(final float frequency) {
        float rotation = 0;
        // Copied because auto mode sorts it, and the cached list must keep preset order for
        // indexOfString.
        final List<String> stringNotes = new ArrayList<>(getStringNotes());
        final Pair<String, Float> nearest = PitchTable.getInstance().nearestNote(frequency, referenceFreq);
        rotation = nearest.second;
        final boolean autoModeTurned = getMode() == 0;
        int stringIndex;
        if (autoModeTurned) {
            // Collections.sort is stable, so when two string notes are equally far from the
            // detected note, the one earlier in the preset wins.
            Collections.sort(stringNotes, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    int d1 = PitchTable.getInstance().semitoneDistance(o1, nearest.first);
                    int d2 = PitchTable.getInstance().semitoneDistance(o2, nearest.first);
                    if (d1 > d2) {
                        return 1;
                    } else if (d1 < d2) {
                        return -1;
                    }
                    return 0;
                }
            });
            // 自动调音模式，将现有的琴弦全部置灰
            tunerString1.release();
            tunerString2.release();
            tunerString3.release();
            tunerString4.release();
            // The closest note is looked up in the cached list to get its 1-based string number,
            // or -1 if it is not found.
            stringIndex = indexOfString(stringNotes.get(0)); // 估算当前是哪一根弦
            setQintouImage(stringIndex);
            // This return skips the frequency text, the status and the needle, so they keep their
            // previous values.
            if (stringIndex <= 0) { // 没有估算出来！
                tvStringName.setText("空弦");
                tvGuide.setText("请拉响任意一根琴弦");
                return;
            }
            // 点亮当前正在调节的那一根琴弦
            if (stringIndex == 1) {
                tunerString1.press();
            } else if (stringIndex == 2) {
                tunerString2.press();
            } else if (stringIndex == 3) {
                tunerString3.press();
            } else if (stringIndex == 4) {
                tunerString4.press();
            }
            tvStringName.setText(modeLabel(stringIndex));
            if (!TextUtils.equals(stringNotes.get(0), nearest.first)) {
                if (frequency > PitchTable.getInstance().frequencyOf(stringNotes.get(0), referenceFreq)) {
                    rotation = 90;  // 该弦频率超出最大范围，无法测量准确度
                } else {
                    rotation = -90; // 该弦频率过低，无法测量准确度
                }
            }
        } else {
            // With a preset that has a pitches list, getTargetNote returns the key's single pitch
            // whatever string is selected, so every string mode compares against it.
            String flatNote = PitchTable.getInstance().resolveFlat(getTargetNote()); // 当前选中弦返回的note
            if (!TextUtils.equals(flatNote, nearest.first)) {
                if (frequency > PitchTable.getInstance().frequencyOf(flatNote, referenceFreq)) {
                    rotation = 90;//该弦频率超出最大范围，无法测量准确度
                } else {
                    rotation = -90;//该弦频率过低，无法测量准确度
                }
            }

            tunerString1.release();
            tunerString2.release();
            tunerString3.release();
            tunerString4.release();
            stringIndex = getMode();
            setQintouImage(stringIndex);
            if (stringIndex == 1) {
                tunerString1.press();
            } else if (stringIndex == 2) {
                tunerString2.press();
            } else if (stringIndex == 3) {
                tunerString3.press();
            } else if (stringIndex == 4) {
                tunerString4.press();
            }
            tvStringName.setText(modeLabel(stringIndex));
        }

        // One decimal place; for example 98.04 Hz is shown as 98.0Hz.
        tvFrequency.setText(String.format("%.1fHz", frequency));

        if (rotation > 25) {
            tvStatus.setText("高了");
            tvStatus.setTextColor(frequencyUnselectColor);
            tvGuide.setText("请拧松" + modeLabel(stringIndex));
            needleView.setBackgroundColor(frequencyUnselectColor);
        } else if (rotation < -25) {
            tvStatus.setText("低了");
            tvStatus.setTextColor(frequencyUnselectColor);
            tvGuide.setText("请拧紧" + modeLabel(stringIndex));
            needleView.setBackgroundColor(frequencyUnselectColor);
        } else {
            tvStatus.setText("正常");
            tvStatus.setTextColor(frequencySelectColor);
            tvGuide.setText("已调好" + modeLabel(stringIndex));
            needleView.setBackgroundColor(frequencySelectColor);
        }
        // Needle timing depends on the zone between -50 and 0, both excluded. Leaving the zone
        // takes refreshPeriod clamped to 300..800 ms, entering it from outside takes 200 ms,
        // moving within it takes 300 ms, and any other move takes the clamped period. For example,
        // with refreshPeriod 100 the clamped duration is 300 ms.
        if (matchingNeedleRotation < 0 && matchingNeedleRotation > -50 && (rotation > 0 || rotation < -50)) {
            animateNeedle(rotation, (int) Math.min(800, Math.max(this.refreshPeriod, 300)));
        } else if ((matchingNeedleRotation > 0 || matchingNeedleRotation < -50) && rotation < 0 && rotation > -50) {
            // 指针在右侧，从右侧调向左侧快速调节
            animateNeedle(rotation, 200);

        } else if (matchingNeedleRotation < 0 && matchingNeedleRotation > -50 && rotation < 0 && rotation > -50) {
            animateNeedle(rotation, 300);
        } else {
            animateNeedle(rotation, (int) Math.min(800, Math.max(this.refreshPeriod, 300)));
        }
        // Stored after the animation starts, because animateNeedle reads the previous value as its
        // start point.
        matchingNeedleRotation = rotation;
    }

    /**
     * Returns the notes of the current key group in preset order, each passed through
     * PitchTable.resolveFlat, and caches the list under keyIndex. A group whose list is null
     * yields an empty list. The cached list itself is returned, so a caller that reorders it must
     * copy it first.
     */
    private List<String> getStringNotes() {
        int keyIndex = getKeyIndex();
        if (stringNotesCache.containsKey(keyIndex)) {
            return stringNotesCache.get(keyIndex);
        }
        if (appSettings == null) {
            appSettings = AppContextHolder.getContext().getService(AppSettings2.class);
        }
        List<Pair<String, String>> keys = appSettings.getTuningPreset().keyGroups.get(keyIndex).second;
        List<String> list = new ArrayList<String>();
        for (int i = 0; keys != null && i < keys.size(); i++) {
            list.add(PitchTable.getInstance().resolveFlat(keys.get(i).second));
        }
        stringNotesCache.put(keyIndex, list);
        return list;
    }

    /**
     * Returns the note of the selected string for the current key group: modes 1..4 map to indexes
     * 0..3, and auto mode also maps to index 0. When the preset has any pitches, the pitch at
     * keyIndex is returned instead, whatever the mode. Otherwise the result is null when keyIndex
     * or the string index is outside keyGroups.
     */
    private String getTargetNote() {
        if (appSettings == null) {
            appSettings = AppContextHolder.getContext().getService(AppSettings2.class);
        }
        TuningPreset preset = appSettings.getTuningPreset();
        int keyIndex = getKeyIndex();// 0,1,2,3,4 ...
        int mode = Math.max(getMode() - 1, 0);

        if (preset.pitches.size() > 0) {
            return preset.pitches.get(keyIndex).second;
        } else if (keyIndex < preset.keyGroups.size() && mode < preset.keyGroups.get(keyIndex).second.size()) {
            return preset.keyGroups.get(keyIndex).second.get(mode).second;
        }
        return null;
    }

    private String trimKeyName(String key) {
        if (TextUtils.isEmpty(key)) return key;
        // The trailing octave digits are removed, so "G1" is shown as "G" and "♯F1" as "♯F".
        return key.replaceAll("[0-9]+$", "");
    }

    /**
     * Window width in pixels from the default display, or 0 if any step throws.
     */
    private int getScreenWidth() {
        try {
            Activity activity = getActivity();
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            return dm.widthPixels;
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return 0;
    }

    /**
     * Matches with TextUtils.equals against the resolved preset notes and returns the first match
     * as a 1-based string number, or -1.
     */
    private int indexOfString(String note) {
        List<String> stringNotes = getStringNotes();
        for (int i = 0; i < stringNotes.size(); i++) {
            if (TextUtils.equals(note, stringNotes.get(i))) {
                return i + 1;// indexOf模式,所以这里要加1
            }
        }
        return -1;
    }

    /**
     * Tries a vendor-specific permission manager screen first. If starting it throws, for example
     * because that component is not installed, it falls back to this app's details page in the
     * system settings.
     */
    private void openPermissionSettings() {
        try {
            Intent i = new Intent(getPackageName());
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity"));// 华为权限管理
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
            openAppSettings();
        }
    }

    /**
     * Opens the system details page for this package, where its permissions can be changed.
     */
    private void openAppSettings() {
        try {
            // 跳转到应用的系统设置页面
            Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            localIntent.setData(Uri.fromParts("package", this.getPackageName(), null));
            startActivity(localIntent);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Reads the active key group; getStringNotes, getTargetNote and updateKeyStrings all index the
     * tuning preset with it.
     */
    private void loadKeyIndex() {
        if (appSettings == null) {
            appSettings = AppContextHolder.getContext().getService(AppSettings2.class);
        }
        keyIndex = appSettings.getModeIndex();
    }

    /**
     * Turns the sensitivity setting into the refresh period and the detection filters. The value
     * is clamped to 100..800 ms and then mapped from that range onto a minimum probability of
     * 0.5..0.9 and a minimum frequency of 10..60 Hz, so 100 gives 0.5 and 10 Hz, and 800 gives 0.9
     * and 60 Hz. A setting of 50 is raised to 100 and one of 2000 is lowered to 800.
     */
    private void loadSensitivity() {
        if (appSettings == null) {
            appSettings = AppContextHolder.getContext().getService(AppSettings2.class);
        }
        this.refreshPeriod = appSettings.getSensitivity();
        this.refreshPeriod = Math.min(this.refreshPeriod, 800);
        this.refreshPeriod = Math.max(this.refreshPeriod, 100);
        this.minProbability = ScreenUtils.mapRange(this.refreshPeriod, 100, 800, 0.5f, 0.9f);
        this.minFrequency = ScreenUtils.mapRange(this.refreshPeriod, 100, 800, 10f, 60f);
    }

    /**
     * Creates the full wake lock that keeps the screen on while tuning; onResume acquires it and
     * onPause releases it. A failure leaves wakeLock null, which both callers check.
     */
    private void initWakeLock() {
        try {
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "com.example.violinplayer:MyLock");
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Tightens the layout on screens whose height-to-width ratio is below 1.8333334 and where one
     * dp is more than 2 px. kedu_layout is moved up and shortened, the guide and string views get
     * smaller margins, and the qintou image gets 72 dp side margins. The reference frequency and
     * mode views are aligned to the top of qintou_layout instead of sitting above it. For example,
     * 1080 by 1920 at 3 px per dp gives a ratio of about 1.78 and takes this path.
     */
    private void adjustLayout() {
        float screenWidth = ScreenUtils.getScreenWidth(LingXinTunerActivity.this);
        int screenHeight = ScreenUtils.getScreenHeight(LingXinTunerActivity.this);
        // screenWidth is a float, so this divides in floating point instead of truncating to an
        // integer.
        float ratio = screenHeight / screenWidth;
        int ONE_DP = ScreenUtils.dpToPx(1);
        if (ratio < 1.8333334f && ONE_DP > 2) {

            View kedu = findViewById(R.id.kedu_layout);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) kedu.getLayoutParams();
            params.topMargin = ScreenUtils.dpToPx(72);
            params.height = ScreenUtils.dpToPx(112);
            kedu.setLayoutParams(params);

            View guideTips = findViewById(R.id.tuner_guide);
            params = (ViewGroup.MarginLayoutParams) guideTips.getLayoutParams();
            params.topMargin = ScreenUtils.dpToPx(10);
            guideTips.setLayoutParams(params);

            int dimenValue = ScreenUtils.dpToPx(72);
            View qintou = findViewById(R.id.qintou_iv);
            params = (ViewGroup.MarginLayoutParams) qintou.getLayoutParams();
            params.leftMargin = dimenValue;
            params.rightMargin = dimenValue;
            params.setMarginStart(dimenValue);
            params.setMarginEnd(dimenValue);
            qintou.setLayoutParams(params);

            View stringLeft = findViewById(R.id.string_left);
            params = (ViewGroup.MarginLayoutParams) stringLeft.getLayoutParams();
            params.topMargin = ScreenUtils.dpToPx(30);
            stringLeft.setLayoutParams(params);

            View stringRight = findViewById(R.id.string_right);
            params = (ViewGroup.MarginLayoutParams) stringRight.getLayoutParams();
            params.bottomMargin = 0;
            stringRight.setLayoutParams(params);

            RelativeLayout.LayoutParams layParams = (RelativeLayout.LayoutParams) tvStandFreq.getLayoutParams();
            layParams.addRule(RelativeLayout.ALIGN_TOP, R.id.qintou_layout);
            layParams.removeRule(RelativeLayout.ABOVE);
            layParams.bottomMargin = 0;
            layParams.topMargin = ScreenUtils.dpToPx(30);
            tvStandFreq.setLayoutParams(layParams);

            View mode = findViewById(R.id.tuner_mode);
            layParams = (RelativeLayout.LayoutParams) mode.getLayoutParams();
            layParams.addRule(RelativeLayout.ALIGN_TOP, R.id.qintou_layout);
            layParams.removeRule(RelativeLayout.ABOVE);
            layParams.bottomMargin = 0;
            layParams.topMargin = ScreenUtils.dpToPx(30);
            mode.setLayoutParams(layParams);
        }
    }

    /**
     * Stores the value only; refreshReferenceFreq also updates the label.
     */
    private void loadReferenceFreq() {
        if (appSettings == null) {
            appSettings = AppContextHolder.getContext().getService(AppSettings2.class);
        }
        referenceFreq = appSettings.getReferenceFreq();
    }

    private void listenPhoneState() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // When the phone becomes idle while the tuner is in front, capture is restarted
                // through the permission check, which calls resumeAudioDelayed on success. Any
                // other call state stops capture.
                if (state == TelephonyManager.CALL_STATE_IDLE) {  //电话空闲时重新检查权限并恢复录音
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        requestRecordPermission();
                    }
                } else {
                    resumed = false;
                    stopAudio();
                }
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);// 监听电话服务状态
    }

    /**
     * Schedules the display loop every refreshPeriod ms, with the first run at once. The TimerTask
     * runs on the Timer's thread and only posts work to the UI thread, where currentFrequency and
     * the views are read. The period must be positive, which loadSensitivity ensures. Each call
     * creates a new task, and stopRefresh cancels the old timer before calling this.
     */
    private void startRefreshTimer() {
        // 启动子线程定时拉取频率
        if (timer == null) {
            timer = new Timer();
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentFrequency > 0) {
                            cancelNoSignal();
                            updateDisplay(currentFrequency);
                            // Clearing it means a loss reported before any newer positive reading
                            // is accepted at once instead of held.
                            lastSignalTime = 0;
                        } else {
                            postNoSignal();
                        }
                        // No retry is made while the permission tips view is visible.
                        if (!isPermissionTipsVisible()) {
                            // 定时检查麦克风录制线程是否崩溃
                            retryRecording();
                        }
                    }
                });
            }
        };
        timer.purge();
        timer.scheduleAtFixedRate(timerTask, 0, this.refreshPeriod);
    }

    /**
     * Looks up the views and attaches their click handlers. onCreate calls it before
     * updateKeyStrings, refreshReferenceFreq and startRefreshTimer, which all touch views.
     */
    private void bindViews() {
        findViewById(R.id.tiaoyinqi_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tiaoyinqi_btn_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettings();
            }
        });
        qintou = (ImageView) findViewById(R.id.qintou_iv);
        tvStandFreq = (TextView) findViewById(R.id.tuner_stand_freq);
        tvStandFreq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFreqPicker();
            }
        });
        tvFrequency = (TextView) findViewById(R.id.freq);
        needleView = findViewById(R.id.kedu);
        tvGuide = (TextView) findViewById(R.id.guide_tips);
        tvStatus = (TextView) findViewById(R.id.frequency);
        tvStringName = (TextView) findViewById(R.id.key);
        tvAutoMode = (TextView) findViewById(R.id.tuner_mode_auto);
        tvAutoMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(0);
            }
        });
        tvStringMode = (TextView) findViewById(R.id.tuner_mode_string);
        tvStringMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode != 0) {
                    // Steps 1, 2, 3, 4 and back to 1: (4 + 1) % 5 is 0, which Math.max raises to
                    // 1.
                    lastMode = Math.max(1, (lastMode + 1) % 5); // 1,2,3,4
                }
                setMode(lastMode);
            }
        });
        tunerString1 = (TunerKeyView) findViewById(R.id.tuner_string1);
        tunerString2 = (TunerKeyView) findViewById(R.id.tuner_string2);
        tunerString3 = (TunerKeyView) findViewById(R.id.tuner_string3);
        tunerString4 = (TunerKeyView) findViewById(R.id.tuner_string4);
        tvPermissionTips = (TextView) findViewById(R.id.permission_tips);
        tvPermissionTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long ts = System.currentTimeMillis();
                // Taps closer than 500 ms apart are ignored. The stored time also holds off
                // onResume for 3 s and retryRecording for 5 s.
                if (ts - lastPermissionRequestTime > 500) {
                    lastPermissionRequestTime = ts;
                    requestRecordPermission();
                }
            }
        });
        tunerString1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the string's note from the preset, set by updateKeyStrings; the key
                // name is the displayed name without octave digits.
                String tag = tunerString1.getTag().toString();
                tag = PitchTable.getInstance().resolveFlat(tag);
                // Half the table frequency, with fixed per-key offsets applied below: TonePlayer
                // loops half a period of it, which doubles it back to the string's own pitch.
                float pitch = PitchTable.getInstance().frequencyOf(tag, referenceFreq) / 2;
                String keyName = tunerString1.getKeyName();
                if (TextUtils.equals("E", keyName)) {
                    pitch -= .1f;
                } else {
                    pitch -= 1.5756f;
                }
                playTone(pitch);
                setMode(1);
            }
        });
        tunerString2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = tunerString2.getTag().toString();
                tag = PitchTable.getInstance().resolveFlat(tag);
                // Strings 2 and 4 play the halved table frequency with no offset.
                float pitch = PitchTable.getInstance().frequencyOf(tag, referenceFreq) / 2;
                playTone(pitch);
                setMode(2);
            }
        });
        tunerString3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = tunerString3.getTag().toString();
                tag = PitchTable.getInstance().resolveFlat(tag);
                float pitch = PitchTable.getInstance().frequencyOf(tag, referenceFreq) / 2;
                String keyName = tunerString3.getKeyName();
                // On string 3, only an A key name gets an offset.
                if (TextUtils.equals("A", keyName)) {
                    pitch -= 0.4779892f;
                }
                playTone(pitch);
                setMode(3);
            }
        });
        tunerString4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = tunerString4.getTag().toString();
                tag = PitchTable.getInstance().resolveFlat(tag);
                float pitch = PitchTable.getInstance().frequencyOf(tag, referenceFreq) / 2;
                playTone(pitch);
                setMode(4);
            }
        });
    }

    /**
     * Resolved once. The three colors mark in tune, out of tune and no signal on both tvStatus and
     * the needle.
     */
    private void loadColors() {
        frequencySelectColor = getActivity().getResources().getColor(R.color.tuner_right);
        frequencyUnselectColor = getActivity().getResources().getColor(R.color.tuner_wrong);
        frequencyUnknownColor = getActivity().getResources().getColor(R.color.tuner_unknown);
    }

    /**
     * Offers 435 to 460 Hz as 26 entries, so a chosen index maps back by adding 435; index 5 is
     * 440 Hz. Cancelling the menu stores 440 Hz. The value is written through AppSettings, and
     * refreshReferenceFreq then reads it from the AppSettings2 service.
     */
    private void showFreqPicker() {
        List<String> pickers = new ArrayList<>();
        for (int i = 435; i <= 460; i++) {
            pickers.add(String.format(Locale.getDefault(), "%dHz", i));
        }
        String rate = String.format(Locale.getDefault(), "%dHz", AppSettings.getInstance().getReferenceFreq());
        PopupMenuDialog popupMenu = new PopupMenuDialog(tvAutoMode);
        popupMenu.showMenu("请选择标准音频率", pickers, rate, new PopupMenuDialog.MenuItemListener() {
            @Override
            public void onItemSelected(View itemView, int index) {
                AppSettings.getInstance().setReferenceFreq(index + 435);
                refreshReferenceFreq();
            }

            @Override
            public void onCancel() {
                AppSettings.getInstance().setReferenceFreq(440);
                refreshReferenceFreq();
            }
        });
    }

    /**
     * Replaces any open dialog with the auto mode help; the extra paragraph is appended only when
     * AppSettings reports payment enabled.
     */
    private void showHelp() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = new ConfirmDialog(LingXinTunerActivity.this, tvGuide);
        String title = ScreenUtils.getString(R.string.tips_auto_mode_help_title);
        String content = ScreenUtils.getString(R.string.tips_auto_mode_help_desc_dis_pay);
        if (AppSettings.getInstance().isPayEnabled()) {
            content += ScreenUtils.getString(R.string.tips_auto_mode_help_desc_pay_enable_append);
        }
        String button = ScreenUtils.getString(R.string.instrument_play_more_ok);
        dialog.show(title, content, button, null);
    }

    /**
     * Shared throttle timestamp. Tips taps wait 500 ms, onResume 3 s and retryRecording 5 s after
     * the last value written here.
     */
    long lastPermissionRequestTime;
    /**
     * Limits the retry variant of the permission dialog to one per second; the settings variant is
     * not limited.
     */
    private long lastPermissionDialogTime = 0;

    /**
     * Shows the permission dialog in one of two variants. The settings variant's button opens a
     * permission screen; the retry variant's button asks again.
     */
    private void showPermissionTips(final boolean jumpToSettings) {
        long ts = System.currentTimeMillis();
        if (ts - lastPermissionDialogTime < 1000 && !jumpToSettings) {
            return;
        }
        lastPermissionDialogTime = ts;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new ConfirmDialog(LingXinTunerActivity.this, tvGuide);
        String title = ScreenUtils.getString(R.string.request_record_permission_refuse_title);
        String content = ScreenUtils.getString(jumpToSettings ? R.string.request_record_permission_refuse_msg2 : R.string.request_record_permission_refuse_msg);
        String button = ScreenUtils.getString(jumpToSettings ? R.string.request_record_permission_refuse_btn2 : R.string.request_record_permission_refuse_btn);
        dialog.show(title, content, button, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(View view) {
                if (jumpToSettings) {
                    openPermissionSettings();
                } else {
                    // Updating the shared timestamp keeps retryRecording from issuing another
                    // request for 5 s.
                    lastPermissionRequestTime = System.currentTimeMillis();
                    requestRecordPermission();
                }
            }
        });
        //停留300ms显示
        MainThread.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                setPermissionTipsVisible(true);
            }
        }, 300);
    }

    /**
     * Opens the settings dialog. Its drag-end action restarts the refresh loop so a new
     * sensitivity takes effect. The mode action opens a key group menu; choosing an item stores
     * its index, cancelling stores 0, and either way the string names are reloaded.
     */
    private void showSettings() {
        final TunerSettingDialog tunerSettingDialog = new TunerSettingDialog(LingXinTunerActivity.this);
        tunerSettingDialog.showDialog(new TunerSettingDialog.TunerActions() {
            @Override
            public void onStandHzClick() {
                showFreqPicker();
                tunerSettingDialog.closeDialog();
            }

            @Override
            public void onDragEnd() {
                stopRefresh();
            }

            @Override
            public void onModeClick() {
                final List<String> modeNames = AppSettings.getInstance().getModeNames();
                PopupMenuDialog popupMenu = new PopupMenuDialog(tvAutoMode);
                popupMenu.showMenu("请选择调音模式", modeNames, modeNames.get(AppSettings.getInstance().getModeIndex()), new PopupMenuDialog.MenuItemListener() {
                    @Override
                    public void onItemSelected(View itemView, int index) {
                        AppSettings.getInstance().setModeIndex(index);
                        tunerSettingDialog.closeDialog();
                        reloadKey();
                    }

                    @Override
                    public void onCancel() {
                        AppSettings.getInstance().setModeIndex(0);
                        tunerSettingDialog.closeDialog();
                        reloadKey();
                    }
                });
                // The settings dialog closes as soon as the menu is shown; the menu handlers call
                // closeDialog again.
                tunerSettingDialog.closeDialog();
            }

            @Override
            public void onHelpClick() {
                showHelp();
                tunerSettingDialog.closeDialog();
            }
        });
    }

    /**
     * Re-reads the reference frequency and shows it as whole hertz; the cast truncates, so 442.7
     * is shown as 442Hz.
     */
    public void refreshReferenceFreq() {
        if (appSettings == null) {
            appSettings = AppContextHolder.getContext().getService(AppSettings2.class);
        }
        this.referenceFreq = appSettings.getReferenceFreq();
        tvStandFreq.setText(String.format("%dHz", (int) (referenceFreq)));
    }

    /**
     * Call after the mode index changes: the key index is re-read, then the string labels and tags
     * are rebuilt. The cached note lists per index are left as they are.
     */
    public void reloadKey() {
        loadKeyIndex();
        updateKeyStrings();
    }

    /**
     * Receives each pitch result on the UI thread and decides what the timer will show. A positive
     * pitch is dropped if its probability is under minProbability or the pitch is under
     * minFrequency. A zero or negative pitch passes this filter and stands for a lost signal.
     */
    public void onFrequencyDetected(final float frequency, float probability) {
        if (frequency > 0) {
            if (probability < minProbability || frequency < minFrequency) {
                return;//过滤低频或者低质量信号
            }
        }
        // The hold only applies when minFrequency is under 30, which with the 100..800 mapping
        // means refreshPeriod below 380 ms. For example, at 100 ms the bound is 10 Hz and a lost
        // signal is ignored for 200 ms.
        if (minFrequency < 30) {
            // 信号消失后的两个刷新周期内保留上一次的频率
            if (frequency > 0) {
                lastSignalTime = System.currentTimeMillis();
            } else {
                long ts = System.currentTimeMillis() - lastSignalTime;
                if (ts < refreshPeriod * 2) {
                    return;
                }
            }
        }
        currentFrequency = frequency;
    }

    public void setPermissionTipsVisible(boolean visible) {
        if (tvPermissionTips != null) {
            tvPermissionTips.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Restarts the loop rather than only stopping it: the timer and task are cancelled,
     * sensitivity is reloaded, and a new timer runs with the new period.
     */
    public void stopRefresh() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        loadSensitivity();
        startRefreshTimer();
    }

    /**
     * True from resumeAudioDelayed until its delayed start runs; retryRecording does nothing while
     * it is set.
     */
    private boolean audioRestarting = false;

    public void retryRecording() {
        // A null or ended audioThread means capture is not running. A retry is made only while
        // resumed, with no dialog open and no restart pending, and at most once every 5 s.
        if ((audioThread == null || !audioThread.isAlive()) && resumed) {
            if (dialog != null && dialog.isShowing()) {
                return;//弹框等待用户确认
            }
            if (audioRestarting) {
                return;//正在重启
            }
            long ts = System.currentTimeMillis();
            if (ts - lastPermissionRequestTime > 5000) {
                lastPermissionRequestTime = ts;
                requestRecordPermission();//检查权限并重新拉起麦克风采集
            }
        }
    }

    public boolean isPermissionTipsVisible() {
        return tvPermissionTips != null && tvPermissionTips.getVisibility() == View.VISIBLE;
    }

    /**
     * Marks a restart as pending and starts capture 300 ms later. The start is posted on tvGuide,
     * so bindViews must have run.
     */
    public void resumeAudioDelayed() {
        audioRestarting = true;
        if (tvGuide != null) {
            tvGuide.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (audioRestarting) {
                        startAudio();
                        audioRestarting = false;
                    }
                }
            }, 300);
        }
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public int getMode() {
        return mode;
    }

    /**
     * 在设置页里面调整了音弦配置，所以这里需要刷新显示到 UI
     */
    public void updateKeyStrings() {
        if (appSettings == null) {
            appSettings = AppContextHolder.getContext().getService(AppSettings2.class);
        }
        TuningPreset preset = appSettings.getTuningPreset();
        // The group name is cut before the first "(" and split on "-". Its pieces label the
        // strings in reverse order: the first piece goes to tunerString4 and the fourth to
        // tunerString1. The tags take the group's notes in list order, with index 0 on
        // tunerString1. With a name such as C2-G2-D3-A3, string 4 shows C and string 1 shows A.
        String keyStr = preset.keyGroups.get(keyIndex).first;
        if (keyStr.contains("(")) {
            keyStr = keyStr.substring(0, keyStr.indexOf("("));
        }
        String keys[] = keyStr.split("-");
        // If the name has fewer than four pieces or the list has fewer than four notes, this block
        // throws; the exception is logged and the remaining labels and tags keep their old values.
        try {
            // 刷新主界面
            tunerString4.setKeyName(trimKeyName(keys[0]));
            tunerString3.setKeyName(trimKeyName(keys[1]));
            tunerString2.setKeyName(trimKeyName(keys[2]));
            tunerString1.setKeyName(trimKeyName(keys[3]));

            tunerString1.setTag(preset.keyGroups.get(keyIndex).second.get(0).second);
            tunerString2.setTag(preset.keyGroups.get(keyIndex).second.get(1).second);
            tunerString3.setTag(preset.keyGroups.get(keyIndex).second.get(2).second);
            tunerString4.setTag(preset.keyGroups.get(keyIndex).second.get(3).second);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Order matters here. The key index and colors are loaded before the views are bound and
     * filled, and sensitivity is loaded before the timer so its period is positive, since Timer
     * rejects a period of 0. Audio does not start here; the permission check in onResume starts
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuner_layout);
        appSettings = AppContextHolder.getContext().getService(AppSettings2.class);
        loadKeyIndex();
        loadColors();
        bindViews();
        loadReferenceFreq();
        updateKeyStrings();
        loadSensitivity();
        startRefreshTimer();
        listenPhoneState();
        initWakeLock();
        refreshReferenceFreq();
        adjustLayout();
    }

    /**
     * Unregisters the call listener and stops the timer; capture and tone are stopped in onPause.
     */
    @Override
    public void onDestroy() {
        try {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing resumed keeps retryRecording from restarting capture while paused.
        resumed = false;
        try {
            stopTone();
            stopAudio();
            // onResume takes the wake lock again.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        try {
            // Capture restarts only through the permission check, and only if no request was made
            // in the last 3 s. Otherwise the timer's retryRecording takes over once 5 s have
            // passed.
            long ts = System.currentTimeMillis();
            if (ts - lastPermissionRequestTime > 3000) {
                lastPermissionRequestTime = ts;
                requestRecordPermission();
            }
            if (wakeLock != null) {
                // Released in onPause; it would also time out after 2 hours (7200000 ms).
                wakeLock.acquire(7200000);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    private Activity getActivity() {
        return this;
    }

    /**
     * Label for strings 1 to 4. Any other value, including auto mode's 0, gives an empty string,
     * so prompts then carry no string name.
     */
    private String modeLabel(int mode) {
        switch (mode) {
            case 1:
                return "1弦";
            case 2:
                return "2弦";
            case 3:
                return "3弦";
            case 4:
                return "4弦";
            default:
                return "";
        }
    }
}
