/*
 * Exercises the trial, activation and payment flows of the main screen against the server at
 * standIn.server, which records each request's parameters by script name. open(), controller and
 * activity come from MainScreenCase. WeChat is played in halves: installWeChat registers its
 * package, weChatRequest waits for the intent the app starts toward it, and weChatAnswers replays
 * its reply by starting the app's wxapi screen with the answer as extras. PayTask's answer is
 * switched per test and set back to unpaid after each one. Most checks poll with
 * AppTestSupport.idleUntil for up to 8000 ms, since results do not appear at once after a click.
 */
package com.evtavan.celloplayer.startup;

import static org.junit.Assert.assertEquals;
import static testsupport.AppTestSupport.idle;
import static testsupport.Windows.click;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.evtavan.celloplayer.R;
import com.evtavan.celloplayer.wxapi.WXEntryActivity;
import com.evtavan.celloplayer.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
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
public class ActivationTest extends MainScreenCase {
    @After
    public void answerUnpaid() {
        // Puts PayTask back to reporting unpaid, so a test that switched it to paid does not carry
        // that into the next test.
        PayTask.answerPaidForTest(false);
    }

    private static boolean showing(String prefix) {
        // Matches by prefix, so texts with a variable tail, such as the remaining hours, still
        // count.
        return Windows.popupTexts().stream().anyMatch(t -> t.startsWith(prefix));
    }

    private static void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Registers a package under WeChat's package name; without it the app shows an install
        // prompt, as signInThroughWeChatStoresTheAccountAndOpensThePayDialog checks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }

    /** The request the app started the WeChat app with. */
    private static Intent weChatRequest() throws Exception {
        // A one-element array lets the lambda store the intent it found.
        Intent[] started = new Intent[1];
        // Each poll takes the next intent from the application's started-activity queue, so an
        // intent started earlier in the test would be taken first and fail the package check.
        AppTestSupport.idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 8000);
        assertEquals("com.tencent.mm", started[0].getPackage());
        return started[0];
    }

    /** Plays the WeChat app answering: it starts the app's wxapi screen with its answer. */
    private static void weChatAnswers(Class<? extends Activity> screen, int type, int errCode, String code) {
        // The answer carries the command type, error code and auth code as extras.
        Intent answer = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("wx_command_type", type).putExtra("wx_err_code", errCode).putExtra("wx_auth_code", code);
        // The wxapi screen must finish right after setup, having handed the answer on.
        assertTrue(Robolectric.buildActivity(screen, answer).setup().get().isFinishing());
        // 100 ms of looper time lets the work posted by that screen run.
        idle(100);
    }

    /** The trial's paywall, then its button: with a bound account it opens the pay dialog. */
    private void openPayDialog() throws Exception {
        // The union id is set before opening, so the app starts with a bound account.
        AppSettings.getInstance().setWxUnionId("union1");
        open();
        assertTrue(showing("立即激活"));
        click(R.id.media_more_cancel);
    }

    @Test
    public void trialStartsOnceWithItsPaywall() throws Exception {
        open();
        // The first open starts the trial.
        assertTrue(AppSettings.getInstance().hasTrialStarted());
        // On first open the paywall shows the full TRIAL_HOURS as remaining time.
        assertTrue(showing("剩余试用时长： " + AppSettings.TRIAL_HOURS + "小时"));
        assertTrue(showing("绑定微信后激活"));
        // the tips icon copies the activation text and explains it
        click(R.id.pay_tips);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getText().toString().startsWith("支付激活后即可解锁所有功能"));
        assertTrue(showing("激活说明"));
        controller.pause().stop().destroy();

        // Windows already present are remembered, so only popups from the second open are
        // searched.
        List<View> earlier = Windows.roots();
        // A last sync time of 0 forces a sync on the next open.
        PreferenceStore.getInstance().putLong("lingxintech_last_sync", 0L);
        open();
        // The second open shows no remaining-time paywall: it appears only once.
        assertFalse(Windows.popupTextsSince(earlier).stream().anyMatch(t -> t.startsWith("剩余试用时长")));
    }

    @Test
    public void tenFailedSyncsStartTheTrial() throws Exception {
        // With the server stopped, the config sync at startup fails.
        standIn.server.stop();
        // Nine failures are already recorded, so this open's failure is the tenth.
        PreferenceStore.getInstance().putInt("config_retry_count", 9);
        controller = Robolectric.buildActivity(LingXinMainActivity.class).setup();
        activity = controller.get();
        // Polls until the trial has started after the failed sync.
        AppTestSupport.idleUntil(() -> AppSettings.getInstance().hasTrialStarted(), 8000);
        // Leaves 600 ms for the paywall popup to show.
        idle(600);
        // Pay is enabled even though no config came from the server.
        assertTrue(AppSettings.getInstance().isPayEnabled());
        assertTrue(showing("剩余试用时长"));
    }

    @Test
    public void unpaidAlipayLeavesTheAppUnactivated() throws Exception {
        openPayDialog();
        View pay = Windows.popupWith(R.id.pay_alipay);
        // 12.50 is shown with two decimals.
        assertEquals("支付12.50元，激活并永久使用", ((TextView) pay.findViewById(R.id.pay_price)).getText().toString());
        click(R.id.pay_alipay);
        // Polls until the failure toast appears.
        AppTestSupport.idleUntil(() -> "支付失败！".equals(ShadowToast.getTextOfLatestToast()), 8000);
        assertFalse(AppSettings.getInstance().isActivated());
        // passback_params of the first alipay_gen_order request is URL-encoded JSON.
        String passback = standIn.server.received("alipay_gen_order.php").get(0).get("passback_params");
        JSONObject params = new JSONObject(URLDecoder.decode(passback, StandardCharsets.UTF_8.name()));
        // It carries the bound union id and this device's id.
        assertEquals("union1", params.getString("wxunid"));
        assertEquals(AppContextHolder.getContext().getDeviceInfo().getDeviceId(), params.getString("deviceId"));

        // a whole price has no decimals; a switched-off pay row is hidden
        AppSettings.getInstance().setPrice(12f);
        AppSettings.getInstance().setWxPayEnabled(false);
        // A trial start 1 ms after the epoch puts the trial far past TRIAL_HOURS, so the player
        // entry shows the paywall instead of opening.
        PreferenceStore.getInstance().putLong("trial_start", 1L);
        Thread.sleep(350); // the paywall ignores a second call within 300 ms
        activity.findViewById(R.id.entry_player).performClick();
        idle(600);
        // Cancelling the paywall opens the pay dialog again, now built from the changed price and
        // pay switches.
        click(R.id.media_more_cancel);
        pay = Windows.popupWith(R.id.pay_alipay);
        assertEquals("支付12元，激活并永久使用", ((TextView) pay.findViewById(R.id.pay_price)).getText().toString());
        // The switched-off WeChat pay row is GONE, not merely invisible.
        assertEquals(View.GONE, pay.findViewById(R.id.pay_wxpy).getVisibility());
    }

    @Test
    public void paidAlipayActivatesAndPostsThePayInfo() throws Exception {
        // PayTask now reports a completed payment.
        PayTask.answerPaidForTest(true);
        openPayDialog();
        click(R.id.pay_alipay);
        AppTestSupport.idleUntil(() -> AppSettings.getInstance().isActivated(), 8000);
        // Activation clears the trial flag.
        assertFalse(AppSettings.getInstance().hasTrialStarted());
        // The order number is kept under POST_PAYINFO until the server has received it.
        String order = PreferenceStore.getInstance().getString("POST_PAYINFO", null);
        assertTrue(order.startsWith("order"));

        // Advances the main looper's clock 31 minutes so the scheduled post runs.
        idle(31 * 60 * 1000);
        // The key is removed once the post has gone through.
        AppTestSupport.idleUntil(() -> !PreferenceStore.getInstance().contains("POST_PAYINFO"), 8000);
        // The server receives the stored order number together with the bound union id.
        assertEquals(order, standIn.server.received("post_payinfo.php").get(0).get("orderNumber"));
        assertEquals("union1", standIn.server.received("post_payinfo.php").get(0).get("wxunid"));
    }

    @Test
    public void storedPayInfoIsSentAgainAtMostThreeTimes() throws Exception {
        // An order left from an earlier run, with one send already counted.
        PreferenceStore.getInstance().putString("POST_PAYINFO", "order9");
        PreferenceStore.getInstance().putInt("POST_PAYINFO_COUNT", 1);
        open();
        // Advances the looper's clock 11 minutes for the scheduled resend.
        idle(11 * 60 * 1000);
        AppTestSupport.idleUntil(() -> !PreferenceStore.getInstance().contains("POST_PAYINFO"), 8000);
        assertEquals("order9", standIn.server.received("post_payinfo.php").get(0).get("orderNumber"));
        // The count goes from 1 to 2 with this send.
        assertEquals(2, PreferenceStore.getInstance().getInt("POST_PAYINFO_COUNT", 0));
        controller.pause().stop().destroy();

        // The order is stored again while the count stays at 2.
        PreferenceStore.getInstance().putString("POST_PAYINFO", "order9");
        open();
        idle(11 * 60 * 1000);
        // Real time for any request still under way to reach the server before counting.
        Thread.sleep(500);
        // Still only the first request: this open sent nothing more.
        assertEquals(1, standIn.server.received("post_payinfo.php").size());
    }

    @Test
    public void weChatPayAnswerStoresTheOrderOnlyWhenPaid() throws Exception {
        // WeChat must be installed for the WeChat pay row to start a payment.
        installWeChat();
        openPayDialog();
        click(R.id.pay_wxpy);
        AppTestSupport.idleUntil(() -> standIn.server.received("wxpay_gen_order.php").size() == 1, 8000);
        // The price goes to the server in hundredths: 12.50 × 100 = 1250.
        assertEquals("1250", standIn.server.received("wxpay_gen_order.php").get(0).get("total_amount"));
        // WeChat is started with the pay command.
        assertEquals(ConstantsAPI.COMMAND_PAY_BY_WX, weChatRequest().getIntExtra("wx_command_type", 0));

        // A failed answer, error code -1, stores no order.
        weChatAnswers(WXPayEntryActivity.class, ConstantsAPI.COMMAND_PAY_BY_WX, -1, null);
        assertNull(PreferenceStore.getInstance().getString("POST_PAYINFO", null));
        // A successful answer stores the order number for posting.
        weChatAnswers(WXPayEntryActivity.class, ConstantsAPI.COMMAND_PAY_BY_WX, BaseResp.ErrCode.ERR_OK, null);
        assertTrue(PreferenceStore.getInstance().getString("POST_PAYINFO", "").startsWith("order"));
        // only the server's pay status activates
        assertFalse(AppSettings.getInstance().isActivated());
    }

    @Test
    public void signInThroughWeChatStoresTheAccountAndOpensThePayDialog() throws Exception {
        open();
        click(R.id.media_more_cancel);
        // Without WeChat installed, cancelling the paywall only shows the install prompt.
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        installWeChat();
        // Opens the account panel, whose bind button starts the sign-in.
        activity.findViewById(R.id.main_btn_user).performClick();
        idle(600);
        click(R.id.wx_bing_btn);
        // WeChat is started with the auth command.
        assertEquals(ConstantsAPI.COMMAND_SENDAUTH, weChatRequest().getIntExtra("wx_command_type", 0));

        // a cancelled sign-in sends nothing; a signed-in one brings its code to the server
        weChatAnswers(WXEntryActivity.class, ConstantsAPI.COMMAND_SENDAUTH, -2, "code0");
        weChatAnswers(WXEntryActivity.class, ConstantsAPI.COMMAND_SENDAUTH, BaseResp.ErrCode.ERR_OK, "code1");
        // Polls until the union id from the server's answer is stored.
        AppTestSupport.idleUntil(() -> AppSettings.getInstance().getWxUnionId() != null, 8000);
        idle(600);
        List<Map<String, String>> signIns = standIn.server.received("get_userinfo.php");
        // One request only: the cancelled answer sent nothing.
        assertEquals(1, signIns.size());
        assertEquals("code1", signIns.get(0).get("code"));
        // Nickname and avatar come from the server's answer.
        assertTrue(AppSettings.getInstance().getNickname().startsWith("user_"));
        assertTrue(AppSettings.getInstance().getAvatarUrl().contains("avatar.png"));
        // The signed-in user icon replaces the signed-out one.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_btn_user_ic).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_btn_user_if).getVisibility());
        // the stand-in's account has not paid: the user was binding to pay, so the pay dialog opens
        assertTrue(Windows.popupWith(R.id.pay_alipay) != null);
        assertFalse(AppSettings.getInstance().isActivated());
    }

    @Test
    public void paySyncFalseDropsAnUnconfirmedActivation() throws Exception {
        // Activated locally before the app can ask the server.
        AppSettings.getInstance().markActivated();
        open();
        // Waits for the pay-status request to reach the server.
        AppTestSupport.idleUntil(() -> standIn.server.received("get_payinfo.php").size() > 0, 8000);
        // The server's answer withdraws the local activation.
        AppTestSupport.idleUntil(() -> !AppSettings.getInstance().isActivated(), 8000);
        // The pending-payment flag and any stored order are cleared as well.
        assertFalse(AppSettings.getInstance().hasPendingPayment());
        assertNull(PreferenceStore.getInstance().getString("POST_PAYINFO", null));
    }
}
