/*
 * Drives the player screen through Robolectric and judges what it plays by listening to captured
 * audio rather than by reading internal state. Each test opens the activity with open(), sends
 * touches to the violin panel through Touch, skips a short stretch of samples so the note's onset
 * is not measured, and then compares peak levels or the power at note frequencies that freq
 * computes. Key highlights are checked through lit. The audio capture runs from setUp to tearDown,
 * and tearDown takes the activity down only when a test opened it.
 */
package com.evtavan.celloplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.evtavan.celloplayer.R;
import com.evtavan.celloplayer.widget.ViolinKeyView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import javax.sound.midi.MidiSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import lib.common.core.account.AppSettings;
import testsupport.AppTestSupport;
import testsupport.AudioCapture;
import testsupport.Touch;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Samples per second assumed when measuring power: at this rate 4410 samples are a tenth of a
     * second, 8820 are 0.2 s, 17640 are 0.4 s and 44100 are one second.
     */
    private static final double RATE = 44100;
    /**
     * One capture per test instance, started in setUp and stopped in tearDown only after the
     * activity has been destroyed.
     */
    private final AudioCapture audio = new AudioCapture();
    /**
     * Stays null until open() runs, which lets tearDown skip the lifecycle calls for a test that
     * never built the activity.
     */
    private ActivityController<LingXinPlayerActivity> controller;
    private LingXinPlayerActivity activity;
    private View panel;

    @Before
    public void setUp() throws Exception {
        // Shared singletons are reset before capture starts, so each test begins from the same
        // state.
        AppTestSupport.resetSingletons();
        audio.start();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Walks the activity through pause, stop and destroy in lifecycle order before the
            // capture is stopped.
            controller.pause().stop().destroy();
        }
        audio.stop();
    }

    private void open() {
        controller = Robolectric.buildActivity(LingXinPlayerActivity.class).setup();
        activity = controller.get();
        // Runs the tasks posted during setup before the panel is looked up and touched.
        shadowOf(Looper.getMainLooper()).idle();
        panel = activity.findViewById(R.id.violin_panel);
    }

    private int[] key(int id) {
        // Coordinates are whatever Touch.centreIn gives for the key's view taken against the panel
        // that receives the events.
        return Touch.centreIn(activity.findViewById(id), panel);
    }

    /** The sound font's sample is 441 Hz at note 69. */
    private static double freq(int note) {
        // Each semitone multiplies by 2^(1/12) from the 441 Hz reference, so note 57 gives 441 ×
        // 2^-1 = 220.5 Hz and note 45 gives 441 × 2^-2 = 110.25 Hz.
        return 441 * Math.pow(2, (note - 69) / 12.0);
    }

    private static boolean lit(ViolinKeyView key) {
        // A key counts as lit only while its key_bgpress child is VISIBLE; GONE and INVISIBLE both
        // count as unlit.
        return key.findViewById(R.id.key_bgpress).getVisibility() == View.VISIBLE;
    }

    @Test
    public void touchedKeySoundsAndFallsSilentOnLift() throws Exception {
        open();
        // Before any touch, a tenth of a second must stay near silence, with a peak below 50.
        assertTrue(AudioCapture.peak(audio.next(4410)) < 50);
        Touch.send(panel, MotionEvent.ACTION_DOWN, key(R.id.string2pos3));
        // Drops the first tenth of a second after the touch so the onset is not part of the
        // measured 0.2 s.
        audio.next(4410);
        short[] sound = audio.next(8820);
        assertTrue(AudioCapture.peak(sound) > 1000);
        // string2pos3 is note 45
        assertTrue(AudioCapture.power(sound, freq(45), RATE) > 10 * AudioCapture.power(sound, freq(52), RATE));
        assertTrue(lit(activity.findViewById(R.id.string2pos3)));

        Touch.send(panel, MotionEvent.ACTION_UP, key(R.id.string2pos3));
        // the synthesizer's reverb fades out within a second
        audio.next(44100);
        // After a full second of release the peak must fall below a twentieth of the held peak; a
        // held peak of 8000, for example, allows at most 399.
        assertTrue(AudioCapture.peak(audio.next(4410)) < AudioCapture.peak(sound) / 20);
        assertFalse(lit(activity.findViewById(R.id.string2pos3)));
    }

    @Test
    public void fingersOnTwoStringsSoundTogetherAndOneStringKeepsTheHigherKey() throws Exception {
        open();
        Touch.send(panel, MotionEvent.ACTION_DOWN, key(R.id.string2pos1));
        // ACTION_POINTER_DOWN with index 1 in the pointer-index bits marks a second finger going
        // down; the event carries both positions, the first finger still on string2pos1.
        Touch.send(panel, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                key(R.id.string2pos1), key(R.id.string4pos1));
        audio.next(4410);
        // 0.4 s holds about 39 cycles of the lowest note measured here, note 43 at about 98.2 Hz.
        short[] both = audio.next(17640);
        // Note 50 is played by neither key, so its power serves as the noise floor for both checks
        // that follow.
        double noise = AudioCapture.power(both, freq(50), RATE);
        assertTrue(AudioCapture.power(both, freq(43), RATE) > 10 * noise);
        assertTrue(AudioCapture.power(both, freq(57), RATE) > 10 * noise);
        // Lifting ends this gesture before the next test step starts a new one.
        Touch.send(panel, MotionEvent.ACTION_UP, key(R.id.string2pos1));

        // two fingers on string 1: only the higher key (note 40) counts; sliding moves the note
        Touch.send(panel, MotionEvent.ACTION_DOWN, key(R.id.string1pos2));
        // The second finger lands on string1pos5 while the first stays on string1pos2, both on
        // string 1.
        Touch.send(panel, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                key(R.id.string1pos2), key(R.id.string1pos5));
        audio.next(4410);
        short[] one = audio.next(17640);
        // Note 40 is about 82.6 Hz and the lower key's note 37 about 69.5 Hz; the higher key must
        // dominate tenfold.
        assertTrue(AudioCapture.power(one, freq(40), RATE) > 10 * AudioCapture.power(one, freq(37), RATE));
        assertFalse(lit(activity.findViewById(R.id.string1pos2)));
        assertTrue(lit(activity.findViewById(R.id.string1pos5)));

        // A move carrying one position slides the held finger to string1pos7, which plays note 42.
        Touch.send(panel, MotionEvent.ACTION_MOVE, key(R.id.string1pos7));
        // the old note's release fades within half a second
        audio.next(22050);
        short[] slid = audio.next(17640);
        // The new note must dominate the old one tenfold once the skipped half second has let the
        // old release fade.
        assertTrue(AudioCapture.power(slid, freq(42), RATE) > 10 * AudioCapture.power(slid, freq(40), RATE));
        assertFalse(lit(activity.findViewById(R.id.string1pos5)));
    }

    @Test
    public void settingSwitchesApplyAndAreReadBack() throws Exception {
        open();
        // Opens the settings popup, which is then read as the application's latest popup window.
        activity.findViewById(R.id.tiaoyinqi_btn_set).performClick();
        PopupWindow dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        dialog.getContentView().findViewById(R.id.switch_land).performClick();
        dialog.getContentView().findViewById(R.id.switch_easymode).performClick();
        // Advances the main looper 500 ms so work posted by the two switches has run before the
        // views are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ViolinKeyView key = activity.findViewById(R.id.string1pos1);
        // Landscape turns each key's name by 90 degrees.
        assertEquals(90f, key.findViewById(R.id.key_name).getRotation(), 0.01f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tiaoyinqi_btn_back_land).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_layout2).getVisibility());
        // Both switches are stored in AppSettings as well as applied to the views.
        assertTrue(AppSettings.getInstance().isLandscape());
        assertTrue(AppSettings.getInstance().isEasyMode());

        // easy mode: touching a string on the bottom panel while its key is held starts shaking
        // that string's lines only (this host shows the shake's first frame, 3 px to the left)
        View bottom = activity.findViewById(R.id.panel_layout2);
        ViolinKeyView last = activity.findViewById(R.id.string1pos8);
        Touch.send(panel, MotionEvent.ACTION_DOWN, key(R.id.string1pos3));
        Touch.send(bottom, MotionEvent.ACTION_DOWN, Touch.centreIn(activity.findViewById(R.id.string1pos9), bottom));
        // Only 30 ms of looper time, so the shake is still in progress when the line is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        assertEquals(-3f, last.getBottomLineView().getTranslationX(), 0.001f);
        // A tolerance of 0 demands exactly zero: string 2's line must not move at all.
        assertEquals(0f, ((ViolinKeyView) activity.findViewById(R.id.string2pos8)).getBottomLineView().getTranslationX(), 0f);
        Touch.send(bottom, MotionEvent.ACTION_UP, Touch.centreIn(activity.findViewById(R.id.string1pos9), bottom));
        // Lifting the bottom-panel finger resets the line at once, with no looper time passing.
        assertEquals(0f, last.getBottomLineView().getTranslationX(), 0f);

        // A fresh activity must rebuild landscape and easy mode from stored settings, not from the
        // old views.
        controller.pause().stop().destroy();
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tiaoyinqi_btn_back_land).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_layout2).getVisibility());
        // Checks a different key of the rebuilt panel for the same rotation.
        assertEquals(90f, activity.findViewById(R.id.string3pos3).findViewById(R.id.key_name).getRotation(), 0.01f);
    }

    @Test
    public void leavingReleasesTheSynthesizerAndComingBackLoadsItAgain() throws Exception {
        open();
        Touch.send(panel, MotionEvent.ACTION_DOWN, key(R.id.string2pos3));
        audio.next(4410);
        // Pause and stop without destroy, so the same activity can be resumed below.
        controller.pause().stop();
        int written = audio.size();
        Thread.sleep(300);
        // No samples are added during 300 ms after stopping: nothing writes audio while the screen
        // is stopped.
        assertEquals(written, audio.size());

        controller.start().resume();
        // Runs the tasks posted on resume before touching again.
        shadowOf(Looper.getMainLooper()).idle();
        Touch.send(panel, MotionEvent.ACTION_DOWN, key(R.id.string2pos3));
        audio.next(4410);
        // A fresh touch after resuming must sound again, peak above 1000.
        assertTrue(AudioCapture.peak(audio.next(4410)) > 1000);

        activity.findViewById(R.id.tiaoyinqi_btn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreadableSoundFontIsUnpackedAgain() throws Exception {
        // The sound font's file in the application's files directory.
        File font = new File(RuntimeEnvironment.getApplication().getFilesDir(), "d.mp3");
        try (FileOutputStream out = new FileOutputStream(font)) {
            // Plain text bytes in place of a sound font.
            out.write("not a sound font".getBytes());
        }
        open();
        // After open, the file parses as a sound bank with exactly one instrument, so the
        // unreadable content was replaced.
        assertEquals(1, MidiSystem.getSoundbank(font).getInstruments().length);
        Touch.send(panel, MotionEvent.ACTION_DOWN, key(R.id.string3pos1));
        audio.next(4410);
        // The replaced sound font plays: peak above 1000.
        assertTrue(AudioCapture.peak(audio.next(4410)) > 1000);
    }

    @Test
    public void soundFontThatCannotBeUnpackedLeavesNoSynthesizerRunning() throws Exception {
        // a folder where the archive is to be copied: the sound font can't be unpacked
        File blocked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "b.mp3");
        // mkdirs turns b.mp3 into a directory holding x, which a file can't be written over.
        assertTrue(new File(blocked, "x").mkdirs());
        open();
        Touch.send(panel, MotionEvent.ACTION_DOWN, key(R.id.string2pos3));
        // Runs what open and the touch posted, including any handling of the failed unpacking.
        shadowOf(Looper.getMainLooper()).idle();
        Touch.send(panel, MotionEvent.ACTION_UP, key(R.id.string2pos3));
        // Waits 200 ms after the lift, then requires that no samples are added in the next 300 ms.
        Thread.sleep(200);
        int written = audio.size();
        Thread.sleep(300);
        assertEquals(written, audio.size());
    }
}
