/*
 * Checks the startup screen's two paths with Robolectric. On a first launch, a privacy dialog with
 * two links appears after a short delay, and agreeing to it stores the agreement flag and hands
 * over to the main screen. Refusing twice finishes the app. A later launch with the flag already
 * stored unpacks audio files and opens the main screen a single time. setUp clears the
 * PreferenceStore singleton so that each test starts without a stored agreement, and every test
 * calls launch so that tearDown always has a controller to shut down.
 */
package com.evtavan.celloplayer.startup;

import static testsupport.AppTestSupport.idle;
import static testsupport.Windows.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.evtavan.celloplayer.R;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import javax.sound.midi.MidiSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.context.AppContextHolder;
import app.util.PreferenceStore;
import testsupport.AppTestSupport;
import testsupport.Windows;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private ActivityController<LingXinStartupActivity> controller;
    private LingXinStartupActivity activity;

    @Before
    public void setUp() throws Exception {
        // Without this, a flag stored by an earlier test in the same sandbox would skip the dialog
        // in the first two tests.
        AppTestSupport.resetSingletons();
    }

    @After
    public void tearDown() {
        // This is safe without a null check only because every test here calls launch first.
        controller.pause().stop().destroy();
    }


    private void launch() {
        // setup() runs the activity through create, start, resume and visible, so the screen's
        // delayed work is queued on the main looper before the test idles it.
        controller = Robolectric.buildActivity(LingXinStartupActivity.class).setup();
        activity = controller.get();
    }


    @Test
    public void firstLaunchAgreementOpensTheMainScreen() {
        launch();
        // The dialog is posted with a delay: after 100 ms of looper time no popup holds
        // privacy_tips, and after another 200 ms (300 in total) it does.
        idle(100);
        assertNull(Windows.popupWith(R.id.privacy_tips));
        idle(200);
        TextView tips = Windows.popupWith(R.id.privacy_tips).findViewById(R.id.privacy_tips);
        assertEquals(View.VISIBLE, Windows.popupWith(R.id.privacy_tips).findViewById(R.id.confirm_dialog_anim_bg).getVisibility());
        ClickableSpan[] links = ((Spanned) tips.getText()).getSpans(0, tips.getText().length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // The first of the two links is the agreement page; clicking it starts a view intent
        // rather than changing the dialog.
        links[0].onClick(tips);
        // getNextStartedActivity removes the intent it returns, so the later check at the OK click
        // sees the main screen's intent and not this link's.
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("http://service.example/violinplayer/agreement1.html"), link.getData());
        // back is swallowed while the dialog shows
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        click(R.id.media_more_ok);
        // The key is read with its spelling as the app stores it, so it must match the name the
        // activity writes.
        assertTrue(PreferenceStore.getInstance().getBoolean("lingxintech_violin_tuner_privacy_agreemment", false));
        assertEquals(LingXinMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Agreeing both starts the main screen and finishes the startup screen, so back navigation
        // cannot return to it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusingThenQuittingFinishes() {
        launch();
        idle(300);
        // The first refusal does not quit: it replaces the text with a second prompt that still
        // carries two links and the animated background.
        click(R.id.media_more_cancel);
        TextView tips = Windows.popupWith(R.id.privacy_tips).findViewById(R.id.privacy_tips);
        assertTrue(tips.getText().toString().contains("《掌上小提琴隐私协议》"));
        assertEquals(View.VISIBLE, Windows.popupWith(R.id.privacy_tips).findViewById(R.id.confirm_dialog_anim_bg).getVisibility());
        assertEquals(2, ((Spanned) tips.getText()).getSpans(0, tips.getText().length(), ClickableSpan.class).length);
        click(R.id.media_more_cancel);
        assertTrue(activity.isFinishing());
        // Null here means that neither refusal started anything, not even a link page.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void laterLaunchUnpacksTheAudioAndOpensTheMainScreenOnce() throws Exception {
        // With the flag preset, no dialog is shown, and the screen goes straight to unpacking and
        // the main screen.
        PreferenceStore.getInstance().putBoolean("lingxintech_violin_tuner_privacy_agreemment", true);
        // a phone language that writes numbers in other digits
        Locale.setDefault(Locale.forLanguageTag("ar"));
        launch();
        View root = activity.findViewById(R.id.entire_view);
        // Three clicks on the root view copy nothing; the fourth puts the device ID on the
        // clipboard, as the next lines check.
        for (int i = 0; i < 3; i++) {
            root.performClick();
        }
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertFalse(clipboard.hasPrimaryClip());
        root.performClick();
        assertEquals(AppContextHolder.getContext().getDeviceInfo().getDeviceId(), clipboard.getText().toString());

        // Unpacking runs off the main thread, so this polls in real time for up to 8 s until the
        // activity finishes.
        AppTestSupport.idleUntil(activity::isFinishing, 8000);
        assertEquals(LingXinMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Six more seconds of looper time with no further intent shows that the main screen is
        // started only once, even if a delayed start is also queued.
        idle(6000);
        assertNull(shadowOf(activity).getNextStartedActivity());

        File files = activity.getFilesDir();
        // d.mp3 must parse as a MIDI soundbank with exactly one instrument, so its bytes are
        // unpacked intact; the other two files are only checked for being non-empty.
        assertEquals(1, MidiSystem.getSoundbank(new File(files, "d.mp3")).getInstruments().length);
        assertTrue(new File(files, "g.mp3").length() > 0);
        assertTrue(new File(files, "a.mp3").length() > 0);
    }
}
