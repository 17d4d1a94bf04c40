/*
 * Drives the tuner screen through Robolectric, with a Microphone helper feeding the app a chosen
 * frequency. hear plays a tone and polls until the status text and the shown frequency agree with
 * it. The tests cover automatic and fixed-string detection, string keys that play a reference tone
 * (captured through AudioCapture), the wake lock, the pitch and tuning menus, the sensitivity
 * slider, phone-call pauses and the missing-permission dialog. Detection runs on a capture thread
 * that posts to the main looper, so the waits mix looper idling with real sleeps. setUp resets the
 * singletons and installs a fresh microphone for each test, and tearDown removes it.
 */
package com.evtavan.celloplayer.tuner;

import static testsupport.AppTestSupport.idle;
import static testsupport.Windows.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtavan.celloplayer.R;
import com.evtavan.celloplayer.tuner.tone.SampleRateFinder;
import com.evtavan.celloplayer.tuner.tone.TonePlayer;
import com.evtavan.celloplayer.widget.TunerKeyView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPowerManager;

import lib.common.core.account.AppSettings;
import testsupport.AppTestSupport;
import testsupport.AudioCapture;
import testsupport.Microphone;
import testsupport.Touch;
import testsupport.Windows;

@RunWith(RobolectricTestRunner.class)
public class TunerTest {
    /**
     * Installed per test in setUp and removed in tearDown, so a tone set by one test never reaches
     * the next.
     */
    private Microphone mic;
    private ActivityController<LingXinTunerActivity> controller;
    private LingXinTunerActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        mic = Microphone.install();
    }

    @After
    public void tearDown() {
        // One test drives TonePlayer directly and never opens the activity, so the controller can
        // be null here.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Microphone.remove();
    }

    private void open(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is set before the activity is built, so its create step already sees the
        // grant or the denial.
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        }
        controller = Robolectric.buildActivity(LingXinTunerActivity.class).setup();
        activity = controller.get();
        // The 400 ms of looper time lets the screen's delayed start-up work, such as starting
        // capture or showing the permission dialog, run before the test acts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The shown frequency is parsed by stripping "Hz"; it must lie within 1.5 Hz of the played
     * tone. For example, hear(224, …) passes once the screen reads "223.8Hz", since 0.2 < 1.5.
     * Each poll advances 20 ms of looper time and then sleeps 20 ms of real time for the capture
     * thread, for up to 8 s.
     */
    private void hear(double hz, String status) throws Exception {
        mic.play(hz);
        AppTestSupport.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return text(R.id.frequency).equals(status) && !text(R.id.freq).isEmpty()
                    && Math.abs(Float.parseFloat(text(R.id.freq).replace("Hz", "")) - hz) < 1.5;
        }, 8000);
    }

    private boolean lit(int id) {
        // A key counts as lit when its key_bgpress layer is visible; the key views keep that child
        // under the same ID.
        return activity.findViewById(id).findViewById(R.id.key_bgpress).getVisibility() == View.VISIBLE;
    }

    @Test
    public void autoModeNamesTheStringAndHowItIsTuned() throws Exception {
        open(true);
        hear(220, "正常");
        assertEquals("1弦", text(R.id.key));
        assertTrue(lit(R.id.tuner_string1));
        // 224 Hz is 4 Hz above the in-tune 220 Hz reading, so string 1 is still chosen, and the
        // guide tip asks for it to be loosened.
        hear(224, "高了");
        assertEquals("请拧松1弦", text(R.id.guide_tips));
        hear(96.5, "低了");
        assertEquals("3弦", text(R.id.key));
        assertTrue(lit(R.id.tuner_string3));

        // silence: back to no signal
        mic.play(0);
        // The poll uses 50 ms steps with no frequency check, because after silence the freq text
        // is empty and would not parse.
        AppTestSupport.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return text(R.id.frequency).equals("未知");
        }, 8000);
        assertEquals("空弦", text(R.id.key));
        assertEquals("", text(R.id.freq));
    }

    @Test
    public void stringModeMeasuresTheChosenString() throws Exception {
        open(true);
        View stringMode = activity.findViewById(R.id.tuner_mode_string);
        // Three clicks move the mode button to the third string's label; the string mode then
        // holds detection to that string.
        stringMode.performClick();
        stringMode.performClick();
        stringMode.performClick();
        assertEquals("三弦", text(R.id.tuner_mode_string));
        hear(98, "正常");
        assertEquals("3弦", text(R.id.key));
        hear(100, "高了");
        // the A string's note, heard in G string mode, is far too high for it
        hear(220, "高了");
        assertEquals("3弦", text(R.id.key));
        hear(96.5, "低了");
    }

    @Test
    public void stringKeyPlaysItsToneAndSelectsTheString() throws Exception {
        // Started before the activity opens, so every byte the tone writes is captured from its
        // first write.
        AudioCapture audio = new AudioCapture().start();
        try {
            open(true);
            activity.findViewById(R.id.tuner_string2).performClick();
            AppTestSupport.idleUntil(() -> audio.size() > 0, 5000);
            assertTrue(AudioCapture.peak(audio.samples()) > 10000);
            // the looped clip repeats at the D string's own pitch
            double repeat = (double) SampleRateFinder.getSampleRate() / audio.samples().length;
            assertEquals(146.83, repeat, 146.83 * 0.01);
            assertTrue(lit(R.id.tuner_string2));
            // Pressing a string key also switches the string mode to that string, as its label
            // shows.
            assertEquals("二弦", text(R.id.tuner_mode_string));
        } finally {
            audio.stop();
        }
    }

    @Test
    public void toneStoppedRightAfterItStartsPlaysNoLonger() throws Exception {
        // The listener runs on audio threads while the test thread reads the list, hence a
        // copy-on-write list. An entry is added per write, not per track.
        List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener tracked = (track, data, format) -> tracks.add(track);
        ShadowAudioTrack.addAudioDataListener(tracked);
        try {
            TonePlayer tone = new TonePlayer();
            tone.play(110);
            tone.play(73.4);
            tone.stop();
            Thread.sleep(300);
            // Two entries mean exactly two writes in all, one per play call, and both tracks must
            // be stopped after stop() even though the second play came right after the first.
            assertEquals(2, tracks.size());
            for (AudioTrack track : tracks) {
                assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
            }
        } finally {
            ShadowAudioTrack.removeAudioDataListener(tracked);
        }
    }

    @Test
    public void screenIsKeptOnOnlyWhileTheTunerIsInFront() {
        open(true);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // getLatestWakeLock returns the lock the activity created, and the same object is checked
        // after pause and resume, so the activity reuses it rather than creating a new one.
        assertTrue(lock.isHeld());
        controller.pause();
        assertFalse(lock.isHeld());
        controller.resume();
        assertTrue(lock.isHeld());
    }

    private static ViewGroup menuItems() {
        // Both menus are built as popups whose operator panel holds one child per row, so the
        // latest popup's panel gives the rows of whichever menu was opened last.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return menu.getContentView().findViewById(R.id.confirm_dilog_oprator_panel);
    }

    @Test
    public void pickerAndModeMenuStoreTheirChoices() throws Exception {
        open(true);
        activity.findViewById(R.id.tuner_stand_freq).performClick();
        ViewGroup pitches = menuItems();
        assertEquals(26, pitches.getChildCount());
        // The eighth of the 26 rows stores 442 Hz, and the picker's button label follows it.
        pitches.getChildAt(7).findViewById(R.id.confirm_dialog_operator_item).performClick();
        assertEquals(442, AppSettings.getInstance().getReferenceFreq());
        assertEquals("442Hz", text(R.id.tuner_stand_freq));

        activity.findViewById(R.id.tiaoyinqi_btn_set).performClick();
        PopupWindow settings = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The settings dialog reads the stored reference pitch, so it shows the value picked a
        // moment before.
        assertEquals("442Hz", ((TextView) settings.getContentView().findViewById(R.id.setting_standhz_status)).getText().toString());
        settings.getContentView().findViewById(R.id.setting_mode).performClick();
        ViewGroup modes = menuItems();
        assertEquals(15, modes.getChildCount());
        // Mode row 1 is the G-D-A-E tuning, which puts E on string 1 and G on string 4.
        modes.getChildAt(1).findViewById(R.id.confirm_dialog_operator_item).performClick();
        assertEquals(1, AppSettings.getInstance().getModeIndex());
        assertEquals("E", ((TunerKeyView) activity.findViewById(R.id.tuner_string1)).getKeyName());
        assertEquals("G", ((TunerKeyView) activity.findViewById(R.id.tuner_string4)).getKeyName());
        // the G-D-A-E tuning's first string is e1
        hear(329.6, "正常");
        assertEquals("1弦", text(R.id.key));

        // the octave digits of "♯F1-♯C-♯G-♯D" are not shown
        activity.findViewById(R.id.tiaoyinqi_btn_set).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.setting_mode).performClick();
        menuItems().getChildAt(13).findViewById(R.id.confirm_dialog_operator_item).performClick();
        // The key name puts the sharp as "#" after the letter and drops the octave digit, so "♯F1"
        // shows as "F#".
        assertEquals("F#", ((TunerKeyView) activity.findViewById(R.id.tuner_string4)).getKeyName());
    }

    @Test
    public void sliderStoresTheRefreshPeriodAndHelpShowsPayTextOnlyWhenPayIsOn() throws Exception {
        open(true);
        activity.findViewById(R.id.tiaoyinqi_btn_set).performClick();
        idle(200);
        View settings = Windows.popupWith(R.id.media_more_volume_layer_btn);
        View knob = settings.findViewById(R.id.media_more_volume_layer_btn);
        // The free travel is the layer's measured width minus the knob's width; moving by that
        // much from the knob's left margin takes it to the far end.
        int track = settings.findViewById(R.id.media_more_volume_layer).getMeasuredWidth() - knob.getWidth();
        int x = ((ViewGroup.MarginLayoutParams) knob.getLayoutParams()).leftMargin;
        // Raw touch events reach the knob's own touch handling, which a performClick would bypass.
        Touch.sendRaw(knob, MotionEvent.ACTION_DOWN, x);
        Touch.sendRaw(knob, MotionEvent.ACTION_MOVE, x + track);
        Touch.sendRaw(knob, MotionEvent.ACTION_UP, x + track);
        // the far end is the shortest period
        assertEquals(100, AppSettings.getInstance().getSensitivity());

        click(R.id.setting_help);
        // The resource holds <br/> tags, which are removed so the string can be matched inside the
        // popup's shown text.
        String help = RuntimeEnvironment.getApplication().getString(R.string.tips_auto_mode_help_desc_pay_enable_append).replace("<br/>", "");
        assertFalse(Windows.popupTexts().stream().anyMatch(t -> t.contains(help)));
        AppSettings.getInstance().setTrialEnabled(true);
        // The settings dialog is reopened after the trial flag changes, so the help dialog built
        // from it reads the new value.
        activity.findViewById(R.id.tiaoyinqi_btn_set).performClick();
        idle(200);
        click(R.id.setting_help);
        assertTrue(Windows.popupTexts().stream().anyMatch(t -> t.contains(help)));
    }

    @Test
    public void phoneCallStopsRecordingAndIdleRestartsIt() throws Exception {
        open(true);
        hear(220, "正常");
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(100);
        // The real-time sleep lets any read already in progress finish before the count is
        // sampled; an unchanged count over the next 300 ms shows capture has stopped.
        Thread.sleep(200);
        long read = mic.samplesRead();
        Thread.sleep(300);
        idle(300);
        assertEquals(read, mic.samplesRead());
        // nothing is heard: the old reading gives way to no signal
        assertEquals("未知", text(R.id.frequency));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Going idle again restarts capture, so a new tone is heard without reopening the screen.
        hear(98, "正常");

        // a call that ends while the tuner is in the background does not restart it
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        controller.pause();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(600);
        Thread.sleep(200);
        read = mic.samplesRead();
        Thread.sleep(300);
        // With the activity paused, the idle call state must not restart capture, so the read
        // count stays the same.
        assertEquals(read, mic.samplesRead());
    }

    @Test
    public void readingsQueuedBeforeLeavingAreDropped() throws Exception {
        open(true);
        hear(146.8, "正常");
        // the capture thread hands on readings while the main looper does not run
        Thread.sleep(300);
        controller.pause();
        idle(400);
        // Even after idling, the queued readings do not reach the display, because pausing leaves
        // the status at "未知".
        assertEquals("未知", text(R.id.frequency));
    }

    @Test
    public void deniedPermissionShowsTheDialogAndTheTipsLine() throws Exception {
        open(false);
        PopupWindow dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(dialog.isShowing());
        View content = dialog.getContentView();
        // The dialog's title and its button text both come from the permission prompt, with the
        // button leading to the system settings.
        assertEquals("需要麦克风权限", ((TextView) content.findViewById(R.id.confirm_dilog_title)).getText().toString());
        assertEquals("去系统设置", ((TextView) content.findViewById(R.id.media_more_cancel_tv)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.permission_tips).getVisibility());
    }
}
