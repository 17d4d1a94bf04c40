/*
 * Checks the main screen's entries, config sync, account panel, loading dialog, feedback screen
 * and web page screen, using MainScreenCase for open() and the recorded server. Started screens
 * are read through nextStarted, which removes each intent it returns from the activity's queue, so
 * a test drains the queue before clicking and expects null when nothing was started. Popups are
 * found through Windows by their text or by a view id, and clicks inside them go through
 * Windows.click. idle(600) after opening a panel gives its popup time to show before it is
 * searched.
 */
package com.evtavan.celloplayer.startup;

import static org.junit.Assert.assertEquals;
import static testsupport.AppTestSupport.idle;
import static testsupport.Windows.click;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evtavan.celloplayer.R;
import com.evtavan.celloplayer.player.LingXinPlayerActivity;
import com.evtavan.celloplayer.setting.FeedbackActivity;
import com.evtavan.celloplayer.tuner.LingXinTunerActivity;
import com.evtavan.celloplayer.widget.LoadingDialog;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.context.AppContextHolder;
import app.util.PreferenceStore;
import lib.common.core.account.AppSettings;
import testsupport.AppTestSupport;
import testsupport.MainScreenCase;
import testsupport.Windows;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends MainScreenCase {
    /**
     * Returns null when the activity has started nothing since the last call.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void entriesOpenTheirScreensUntilTheTrialIsOver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The tuner entry starts its screen only with the microphone permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open();
        // Discards intents started during open so the next call sees only the click's.
        nextStarted();
        activity.findViewById(R.id.entry_player).performClick();
        assertEquals(LingXinPlayerActivity.class.getName(), nextStarted().getComponent().getClassName());
        activity.findViewById(R.id.entry_tuner).performClick();
        assertEquals(LingXinTunerActivity.class.getName(), nextStarted().getComponent().getClassName());

        // With the permission denied, the tuner entry starts nothing and asks for the microphone
        // permission in a popup.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        activity.findViewById(R.id.entry_tuner).performClick();
        idle(600);
        assertNull(nextStarted());
        assertTrue(Windows.popupTexts().contains("需要麦克风权限"));

        // Moves the trial start TRIAL_HOURS + 1 hours back, one hour past the trial's end.
        PreferenceStore.getInstance().putLong("trial_start", System.currentTimeMillis() - (AppSettings.TRIAL_HOURS + 1) * 3600_000L);
        Thread.sleep(350); // the paywall ignores a second call within 300 ms
        activity.findViewById(R.id.entry_player).performClick();
        idle(600);
        assertNull(nextStarted());
        assertTrue(Windows.popupTexts().stream().anyMatch(t -> t.startsWith("您的剩余试用时长已结束")));
        // Even with the permission granted again, the tuner stays blocked once the trial is over.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.findViewById(R.id.entry_tuner).performClick();
        idle(600);
        assertNull(nextStarted());
    }

    @Test
    public void configSyncStoresTheServerSettingsAndShowsAPromotionOnce() throws Exception {
        open();
        AppSettings settings = AppSettings.getInstance();
        // Pay and both pay methods are enabled by the synced config.
        assertTrue(settings.isPayEnabled());
        assertTrue(settings.isAlipayEnabled());
        assertTrue(settings.isWeChatPayEnabled());
        // The synced promotion shows on the first open.
        assertTrue(Windows.popupTexts().contains("新曲谱上线"));
        controller.pause().stop().destroy();
        List<View> earlier = Windows.roots();

        // the next sync brings the same promotion: it is not shown again
        PreferenceStore.getInstance().putLong("lingxintech_last_sync", 0L);
        open();
        // One config request per open, the second forced by the reset sync time.
        assertEquals(2, standIn.server.received("get_config.php").size());
        assertFalse(Windows.popupTextsSince(earlier).contains("新曲谱上线"));
    }

    @Test
    public void accountPanelLogsOutAndHiddenTapsShowUserInfo() throws Exception {
        // The device id shown below is built from this android_id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", "abc");
        AppSettings.getInstance().setWxUnionId("union1");
        AppSettings.getInstance().setNickname("nick");
        open();

        activity.findViewById(R.id.main_btn_user).performClick();
        idle(600);
        // The account panel shows the stored nickname as its title.
        View panel = Windows.popupWith(R.id.wx_bing_btn);
        assertEquals("nick", ((TextView) panel.findViewById(R.id.wx_bind_title)).getText().toString());
        // Five taps on the bind button of a bound account open the user info popup.
        for (int i = 0; i < 5; i++) {
            panel.findViewById(R.id.wx_bing_btn).performClick();
        }
        idle(600);
        View info = Windows.popupWith(R.id.userinfo_deviceid_tv);
        assertEquals("#abc", ((TextView) info.findViewById(R.id.userinfo_deviceid_tv)).getText().toString());
        assertEquals("union1", ((TextView) info.findViewById(R.id.userinfo_openid_tv)).getText().toString());
        // Closing the info popup copies both values to the clipboard.
        click(R.id.media_more_cancel);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("union1##abc", clipboard.getText().toString());

        activity.findViewById(R.id.main_btn_user).performClick();
        idle(600);
        // Logging out needs a confirmation click before anything is cleared.
        click(R.id.setting_quit_login);
        click(R.id.media_more_ok_tv);
        assertNull(AppSettings.getInstance().getWxUnionId());
        assertNull(AppSettings.getInstance().getNickname());
        // The signed-out icon returns and the signed-in one is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_btn_user_if).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_btn_user_ic).getVisibility());
    }

    /**
     * Opens the account panel, reads the pay row's status text, or "hidden" when the row is not
     * VISIBLE, and closes the panel again so the next call starts clean.
     */
    private String payRow() {
        activity.findViewById(R.id.main_btn_user).performClick();
        idle(600);
        View panel = Windows.popupWith(R.id.setting_pay);
        String state = panel.findViewById(R.id.setting_pay).getVisibility() == View.VISIBLE
                ? ((TextView) panel.findViewById(R.id.setting_pay_status)).getText().toString() : "hidden";
        click(R.id.media_more_cancel);
        return state;
    }

    @Test
    public void payRowFollowsActivationAndQuitFinishes() throws Exception {
        open();
        assertEquals("未激活", payRow());
        // With the trial switched off the pay row is hidden.
        AppSettings.getInstance().setTrialEnabled(false);
        assertEquals("hidden", payRow());
        // Activation shows the row again with the activated status.
        AppSettings.getInstance().markActivated();
        assertEquals("已激活", payRow());

        activity.findViewById(R.id.main_btn_user).performClick();
        idle(600);
        // Quitting also needs confirmation, then finishes the activity.
        click(R.id.setting_quit);
        click(R.id.media_more_ok_tv);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadingDialogBelongsToTheOpenScreenAndBackCancelsIt() throws Exception {
        open();
        // Creates a dialog for the first activity, which is then destroyed.
        LoadingDialog.getInstance(activity);
        controller.pause().stop().destroy();
        open();
        LoadingDialog dialog = LoadingDialog.getInstance(activity);
        // The dialog's context wraps the activity, so the base context is compared; it must be the
        // new activity, not the destroyed one.
        assertEquals(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());

        boolean[] cancelled = {false};
        // Shows a message with a cancel callback.
        dialog.showMessageWithCancel("正在启动支付宝...", d -> cancelled[0] = true);
        // Back dismisses the dialog and runs the callback.
        dialog.onBackPressed();
        idle(100);
        assertFalse(dialog.isShowing());
        assertTrue(cancelled[0]);
    }

    @Test
    public void feedbackIsSentFromItsScreen() throws Exception {
        open();
        activity.findViewById(R.id.main_btn_user).performClick();
        idle(600);
        // Opens the feedback screen from the account panel.
        click(R.id.setting_fuck);
        Intent intent = nextStarted();
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());

        // The feedback screen is built from the intent the click started.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        feedback.findViewById(R.id.feedback_send).performClick();
        // Sending with empty content only shows a toast.
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("音色很好");
        feedback.findViewById(R.id.feedback_send).performClick();
        // Polls until the screen finishes after a successful send.
        AppTestSupport.idleUntil(feedback::isFinishing, 8000);
        assertEquals("反馈已发送，谢谢！", ShadowToast.getTextOfLatestToast());
        // Exactly one post: the empty attempt sent nothing.
        assertEquals(1, standIn.server.received("post_feedback.php").size());
        Map<String, String> sent = standIn.server.received("post_feedback.php").get(0);
        assertEquals("音色很好", sent.get("content"));
        assertEquals(AppContextHolder.getContext().getDeviceInfo().getDeviceId(), sent.get("deviceId"));
    }

    @Test
    public void webPageLoadsItsUrlAndItsBackArrowFinishes() {
        // The screen takes the page address and its title as extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LingXinWebViewActivity.class)
                .putExtra("url", "http://service.example/violinplayer/agreement.html").putExtra("title", "用户协议");
        LingXinWebViewActivity web = Robolectric.buildActivity(LingXinWebViewActivity.class, intent).setup().get();
        Toolbar toolbar = web.findViewById(R.id.toolbar);
        assertEquals("用户协议", toolbar.getTitle().toString());
        WebView page = web.findViewById(R.id.msg);
        // The WebView loads the address passed in.
        assertEquals("http://service.example/violinplayer/agreement.html", shadowOf(page).getLastLoadedUrl());
        // Clicks every ImageButton child of the toolbar; the back arrow is one of them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(web.isFinishing());
    }
}
