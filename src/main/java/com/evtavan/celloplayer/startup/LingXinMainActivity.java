/*
 * Runs the app's entry screen. Two full-width tiles open the player and the tuner unless the trial
 * has ended, and a user button opens account actions. Around that screen it drives licensing:
 * syncConfig pulls remote flags for the trial switch, the payment methods and the price, while
 * startTrialIfNeeded and showPaywall gate use. Payment and WeChat login go out through a
 * background order or login request plus the WeChat or Alipay SDK, and WeChat results come back as
 * broadcasts caught by one receiver. syncPayStatus runs on resume while needsSync is set, and most
 * state lives in AppSettings and PreferenceStore so it outlives the activity.
 */
package com.evtavan.celloplayer.startup;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.evtavan.celloplayer.R;
import com.evtavan.celloplayer.player.LingXinPlayerActivity;
import com.evtavan.celloplayer.setting.AccountSettingDialog;
import com.evtavan.celloplayer.setting.FeedbackActivity;
import com.evtavan.celloplayer.setting.UserInfoDialog;
import com.evtavan.celloplayer.tuner.LingXinTunerActivity;
import com.evtavan.celloplayer.widget.ConfirmDialog;
import com.evtavan.celloplayer.widget.ImageLoadListener;
import com.evtavan.celloplayer.widget.LoadingDialog;
import com.evtavan.celloplayer.widget.PayActionDialog;
import com.evtavan.celloplayer.widget.PayTipsDialog;
import com.qw.soul.permission.SoulPermission;
import com.qw.soul.permission.bean.Permission;
import com.qw.soul.permission.callbcak.CheckRequestPermissionListener;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.context.AppContextHolder;
import lib.common.core.account.AppSettings;
import lib.common.core.account.ConfigSettings;
import app.payment.PayInfoSubmitter;
import com.evtavan.celloplayer.pay.bean.PromoteInfo;
import app.payment.Setting;
import app.payment.PayResult;
import app.util.AppInfo;
import app.util.ClipboardUtils;
import app.util.Md5Utils;
import app.util.ParamEncoder;
import app.util.PreferenceStore;
import app.util.ScreenUtils;
import lib.common.core.util.analytics.AnalyticsService;
import lib.common.core.util.analytics.ResultCallback;
import lib.common.core.util.task.BackgroundTask;
import lib.common.core.util.task.MainThread;
import lib.common.core.util.task.TaskManager;
import lib.common.core.util.immersive.ImmersiveHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LingXinMainActivity extends BaseActivity {
    /**
     * Created lazily from the app context by the first method that needs it; the order, login and
     * payment-status requests all go through this one instance.
     */
    private AnalyticsService httpClient;
    /**
     * Non-null only while a payment-method dialog exists; it is cleared when a method is chosen,
     * the dialog is cancelled or the paywall is dismissed, so showActivateDialog builds a fresh
     * one next time.
     */
    private PayActionDialog activateDialog;
    /**
     * Shared by the logout, exit and permission-denied prompts; each dismisses a showing one
     * before replacing it, so at most one of them is on screen.
     */
    private ConfirmDialog confirmDialog;
    /**
     * Created once and reused by handleUpdate for both promotion and update prompts.
     */
    private ConfirmDialog updateDialog;
    private View userButton;
    private ImageView userIcon;
    private View userIconAlt;
    /**
     * Stays null until the first WeChat login or payment; registerResultReceiver checks for a
     * non-null value so it never registers twice.
     */
    private BroadcastReceiver resultReceiver = null;
    /**
     * Written on the background thread from the order reply, then read by the Alipay result and by
     * the payment-success broadcast to queue the order report.
     */
    private String outTradeNo;//支付返回的订单号

    /**
     * Starts true so the first onResume checks payment status, and is set again when a payment
     * method is chosen so that returning from the payment app triggers another check.
     */
    private boolean needsSync = true;//状态同步标识
    //异步任务
    private BackgroundTask<?> payTask = null;
    /**
     * Remote trial switch set by the config sync; startTrialIfNeeded does nothing while it is
     * false.
     */
    private boolean trialEnabled;
    /**
     * Set after the first pass through startTrialIfNeeded, so the first-trial paywall appears at
     * most once per activity instance.
     */
    private boolean trialPromptShown;
    /**
     * Set when the paywall sends an unbound user to WeChat login; loginWithWxCode clears it and
     * opens the payment dialog if the server reports the account has not paid.
     */
    boolean awaitingWxBind = false;//是否正在等待微信登录获取绑定的微信账号
    /**
     * Kept so a new avatar fade can cancel one that is still running.
     */
    ValueAnimator fadeAnimator;
    /**
     * Time of the last accepted paywall open, used for a 300 ms debounce.
     */
    long lastClickTime;

    /**
     * 调起微信登录
     */
    private void startWeChatLogin() {
        // The third argument turns off the SDK's signature check for this instance; the login is
        // abandoned with a toast when the WeChat app is not installed.
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        if (!api.isWXAppInstalled()) {
            Toast.makeText(this, "请先安装微信", Toast.LENGTH_SHORT).show();
            return;
        }
        api.registerApp("YOUR_WECHAT_APP_ID");
        // The receiver must be listening before the request goes out, because the login result
        // arrives later as a "WxBind_Handle" broadcast carrying the auth code.
        registerResultReceiver();
        SendAuth.Req req = new SendAuth.Req();
        // The user-info scope lets loginWithWxCode later read a nickname, avatar URL and union id
        // from the server's reply to this code.
        req.scope = "snsapi_userinfo";
        req.state = "none";
        api.sendReq(req);
    }

    /**
     * 处理推广信息
     */
    private void handlePromotion(String promoteModel) {
        // Null or empty payloads are ignored.
        if (TextUtils.isEmpty(promoteModel))
            return;
        try {
            // The hash of the raw payload is used as a preference key, so each distinct payload is
            // handled once; changing any character of it produces a new key and shows it again.
            String md5 = Md5Utils.md5Bytes(promoteModel.getBytes());
            if (PreferenceStore.getInstance().getBoolean(md5, false))
                return;
            // Absent fields fall back to optString's empty string and optInt's 0, so a payload
            // without an action is treated as action 0, the update check.
            JSONObject reader = new JSONObject(promoteModel);
            PromoteInfo promotion = new PromoteInfo();
            promotion.setTitle(reader.optString("title"));
            promotion.setComments(reader.optString("comments"));
            promotion.setConfirm(reader.optString("confirm"));
            promotion.setAction(reader.optInt("action"));
            promotion.setVersion(reader.optInt("version"));
            promotion.setTargetUrl(reader.optString("target"));
            handleUpdate(promotion);
            // Marked handled once handleUpdate returns, even when it showed nothing because the
            // version was not newer; a JSON error skips this line, so a malformed payload is tried
            // again on each sync.
            PreferenceStore.getInstance().putBoolean(md5, true);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 显示支付对话框
     */
    private void showActivateDialog() {
        // Activated users never see the dialog, and a dialog that is already showing is left as it
        // is.
        if (AppSettings.getInstance().isActivated()){
            return;
        }
        if (activateDialog != null && activateDialog.isShowing()) {
            return;
        }
        // An instance that was built but is not showing is reused.
        if (activateDialog == null) {
            activateDialog = new PayActionDialog(this, userButton);
        }
        // Either payment choice drops the reference and sets needsSync, so onResume re-checks the
        // server after the payment app returns; cancelling only drops the reference.
        activateDialog.setListener(new PayActionDialog.PayActionListener() {
            @Override
            public void onWeChatPay() {
                startWeChatPayment();
                activateDialog = null;
                needsSync = true;
            }

            @Override
            public void onAlipay() {
                startAlipayPayment();
                activateDialog = null;
                needsSync = true;
            }

            @Override
            public void onCancel() {
                activateDialog = null;
            }
        });
        activateDialog.show();
    }

    /**
     * 使用支付宝支付
     */
    private void startAlipayPayment() {
        // Alipay receives the price as the float's decimal text, so a price of 12.5 is sent as
        // "12.5", while the WeChat path sends an integer amount multiplied by 100.
        final String totalAmount = String.valueOf(AppSettings.getInstance().getPrice());
        final String subject = ScreenUtils.getString(R.string.app_name);

        if (httpClient == null)
            httpClient = AppContextHolder.getContext().getService(AnalyticsService.class);
        // Only one payment task runs at a time; starting another cancels the previous one, whose
        // onResult then returns early.
        if (payTask != null)
            payTask.cancel(true);
        LoadingDialog.getInstance(this).showMessage("正在启动支付宝...");
        payTask = new BackgroundTask<PayResult>() {
            @Override
            protected PayResult doInBackground() throws JSONException {
                Map<String, String> params = new HashMap<>();
                params.put("total_amount", totalAmount);
                // The passback carries the device id and any bound union id, built by
                // buildPassbackParams and encoded by ParamEncoder.
                params.put("passback_params", ParamEncoder.encode(buildPassbackParams()));
                params.put("client_time", String.valueOf(System.currentTimeMillis()));
                params.put("subject", subject);

                // If the reply lacks pay_param or out_trade_no, getString throws JSONException,
                // the task ends with no result, and onResult shows the failure toast.
                JSONObject reader = httpClient.post("http://service.example/celloplayer/alipay_gen_order.php", params);
                String payParam = reader.getString("pay_param");
                outTradeNo = reader.getString("out_trade_no");
                // The loading dialog is closed 300 ms after the order reply, shortly before payV2
                // opens the Alipay screen.
                MainThread.getInstance().postDelayed(new Runnable() {
                    public void run() {
                        LoadingDialog.getInstance(LingXinMainActivity.this)
                                .cancel();
                    }
                }, 300);
                PayTask alipay = new PayTask(LingXinMainActivity.this);
                // payV2 blocks this background thread until the Alipay flow returns; false asks
                // the SDK not to show its own loading indicator.
                Map<String, String> alipayResult = alipay.payV2(payParam, false);
                return new PayResult(alipayResult);
            }

            @Override
            protected void onResult(PayResult result, Throwable error, boolean isCancelled) {
                LoadingDialog.getInstance(LingXinMainActivity.this).cancel();
                if (isCancelled) {
                    return;
                }
                // Only result status "9000" counts as success; the app is then activated locally,
                // trial state is cleared, and the order number is stored and queued for reporting.
                if (result != null && TextUtils.equals(result.getResultStatus(), "9000")) {
                    AppSettings.getInstance().markActivated();
                    AppSettings.getInstance().clearTrialState();
                    savePendingPayInfo(outTradeNo);
                    showToast("应用激活成功！");
                } else {
                    showToast("支付失败！");
                }
            }
        };
        AppContextHolder.getContext().getService(TaskManager.class).execute(payTask);
    }

    /**
     * 退出登录
     */
    private void confirmLogout() {

        // An open prompt is dismissed first, so the new one replaces it instead of stacking.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        confirmDialog = new ConfirmDialog(this, userButton);
        confirmDialog.showDetailed("退出提示"
                , "确定要退出登录状态吗？"
                , "确定"
                , "取消"
                , true
                , new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(View v) {
                        // After logout, refreshUserAvatar redraws the button from whatever avatar
                        // URL AppSettings now returns.
                        AppSettings.getInstance().logout();
                        refreshUserAvatar();
                    }
                });
    }

    /**
     * 退出本软件
     */
    private void confirmExit() {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        confirmDialog = new ConfirmDialog(this, userButton);
        confirmDialog.showDetailed("退出提示"
                , "您确定要退出掌上大提琴吗？"
                , "退出"
                , "取消"
                , true
                , new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(View v) {
                        // Confirming closes only this activity.
                        finish();
                    }
                });
    }

    /**
     * 使用微信支付
     */
    private void startWeChatPayment() {
        // WeChat takes an integer amount of price times 100, so a price of 12.5 becomes 1250; the
        // int cast drops any fraction left by the float multiply.
        final String totalAmount = String.valueOf((int) (AppSettings.getInstance().getPrice() * 100f));
        // Unlike the login path, this instance keeps the SDK's default signature-check setting.
        final IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        final String subject = ScreenUtils.getString(R.string.app_name);

        api.registerApp("YOUR_WECHAT_APP_ID");

        if (httpClient == null)
            httpClient = AppContextHolder.getContext().getService(AnalyticsService.class);
        if (payTask != null)
            payTask.cancel(true);
        LoadingDialog.getInstance(this).showMessage("正在启动微信...");
        payTask = new BackgroundTask<Void>() {
            @Override
            protected Void doInBackground() throws JSONException {
                Map<String, String> params = new HashMap<>();
                params.put("total_amount", totalAmount);
                params.put("passback_params", ParamEncoder.encode(buildPassbackParams()));
                params.put("client_time", String.valueOf(System.currentTimeMillis()));
                params.put("subject", subject);

                JSONObject reader = httpClient.post("http://service.example/celloplayer/wxpay_gen_order.php", params);
                // The server nests the signed request fields under pay_param, and each one is
                // copied into the PayReq unchanged; any absent key throws and ends the task.
                JSONObject payParam = reader.getJSONObject("pay_param");
                outTradeNo = reader.getString("out_trade_no");
                PayReq req = new PayReq();
                req.appId = payParam.getString("appid");
                req.partnerId = payParam.getString("partnerid");
                // The prepay id is accepted under either "prepay_id" or "prepayid".
                if (payParam.has("prepay_id"))
                    req.prepayId = payParam.getString("prepay_id");
                else
                    req.prepayId = payParam.getString("prepayid");
                req.packageValue = payParam.getString("package");
                req.nonceStr = payParam.getString("noncestr");
                req.timeStamp = payParam.getString("timestamp");
                req.sign = payParam.getString("sign");
                // sendReq only hands off to WeChat; the outcome returns later as a broadcast, so
                // this task returns nothing and onResult just closes the loading dialog.
                api.sendReq(req);
                return null;
            }

            @Override
            protected void onResult(Void result, Throwable error, boolean isCancelled) {
                LoadingDialog.getInstance(LingXinMainActivity.this).cancel();
            }
        };
        AppContextHolder.getContext().getService(TaskManager.class).execute(payTask);
        // The receiver catches "wxqqpay_result_success" to queue the order report and
        // "wxqqpay_result_notify" to close the loading dialog.
        registerResultReceiver();
    }

    /**
     * Returns the first item whose key matches ignoring case, so "alipay" matches an item named
     * "AliPay"; a null list, a null key or no match gives null.
     */
    private Setting findConfigItem(List<Setting> configItemList, String key) {
        if (configItemList == null || key == null)
            return null;
        for (Setting item : configItemList) {
            if (key.equalsIgnoreCase(item.getKey()))
                return item;
        }
        return null;
    }

    /**
     * Produces JSON such as {"deviceId":"…","wxunid":"…"}, leaving out wxunid when no WeChat
     * account is bound.
     */
    private String buildPassbackParams() {
        String deviceId = AppContextHolder.getContext().getDeviceInfo().getDeviceId();
        String wxunid = AppSettings.getInstance().getWxUnionId();
        try {
            JSONObject writer = new JSONObject();
            writer.put("deviceId", deviceId);
            if (!TextUtils.isEmpty(wxunid))
                writer.put("wxunid", wxunid);
            return writer.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Used only if building the JSON throws; it carries the device id alone.
        return String.format("{\"deviceId\":\"%s\"}", deviceId);
    }


    /**
     * 绑定微信
     */
    private void loginWithWxCode(final String code) {
        // Exchanges the WeChat auth code plus the device id for account and payment state; a null
        // reply, as after a failed request, is ignored without any message.
        if (httpClient == null)
            httpClient = AppContextHolder.getContext().getService(AnalyticsService.class);
        final String deviceId = AppContextHolder.getContext().getDeviceInfo().getDeviceId();

        AppContextHolder.getContext().getService(TaskManager.class).execute(new BackgroundTask<JSONObject>() {
            @Override
            protected JSONObject doInBackground() {
                Map<String, String> params = new HashMap<>();
                params.put("deviceId", deviceId);
                params.put("code", code);
                return httpClient.post("http://service.example/celloplayer/get_userinfo.php", params);
            }

            @Override
            protected void onResult(JSONObject result, Throwable error, boolean isCancelled) {
                if (result == null)
                    return;
                try {
                    String payStatus = result.optString("payStatus");
                    String unionid = result.optString("unionid");
                    String nickname = result.optString("nickname");
                    String headimgurl = result.optString("headimgurl");
                    String originWx = result.optString("originWx");
                    String originDevice = result.optString("originDevice");

                    // An empty union id means the code did not resolve to an account and is shown
                    // as a failed login; otherwise the profile is saved and the avatar redrawn
                    // before payStatus is read.
                    if (!TextUtils.isEmpty(unionid)) {
                        AppSettings.getInstance().setNickname(nickname);
                        AppSettings.getInstance().setAvatarUrl(headimgurl);
                        AppSettings.getInstance().setWxUnionId(unionid);
                        refreshUserAvatar();
                        // "success" activates the app, and an originWx that is non-empty and
                        // differs from this union id, such as "A" against "B", shows the
                        // account-changed notice; any payStatus other than success or fail only
                        // updates the profile.
                        if ("success".equalsIgnoreCase(payStatus)) {
                            if (!AppSettings.getInstance().isActivated())
                                showToast("应用激活成功！");
                            AppSettings.getInstance().markActivated();
                            if (!TextUtils.isEmpty(originWx) && !unionid.equals(originWx))
                                showWxChangeTip(true);
                            awaitingWxBind = false;
                        } else if ("fail".equalsIgnoreCase(payStatus)) {
                            // "fail" clears a pending-payment flag and may start the trial; if the
                            // paywall sent the user here to bind first, the payment dialog opens
                            // now that the account is bound.
                            if (AppSettings.getInstance().hasPendingPayment()) {
                                AppSettings.getInstance().clearPendingPayment();
                                startTrialIfNeeded();
                            }
                            if (awaitingWxBind) {
                                awaitingWxBind = false;
                                showActivateDialog();
                            }
                        }
                    } else {
                        showToast("登录失败！");
                    }
                } catch (Exception ex) {
                    showToast("登录失败！");
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Tries a vendor-specific permission manager screen first; if starting it throws, it falls
     * back to the standard app details page.
     */
    private void openPermissionManager() {
        try {
            Intent intent = new Intent(getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName comp = new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");//华为权限管理
            intent.setComponent(comp);
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            openAppSettings();
        }
    }

    private void openAppSettings() {
        try {
            // Opens this package's system details page, where permissions can be granted by hand.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initUserButton() {
        // The user button is also the anchor view for most dialogs in this class, so it must be
        // found before any of them is shown.
        userButton = findViewById(R.id.main_btn_user);
        userButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccountDialog();
            }
        });
        userIcon = (ImageView) findViewById(R.id.main_btn_user_ic);
        userIconAlt = findViewById(R.id.main_btn_user_if);
        // Runs after userIcon and userIconAlt are found, since refreshUserAvatar animates both
        // views.
        refreshUserAvatar();
        try {
            boolean hasCutout = ImmersiveHelper.getInstance().hasCutout(getWindow());
            // The top margin is the largest of 24 dp, the system status bar height and the cutout
            // height; for example, a 63 px status bar on a screen where 24 dp is 72 px keeps 72
            // px.
            int marginTop = ScreenUtils.dpToPx(24);
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                marginTop = Math.max(getResources().getDimensionPixelSize(resourceId), marginTop);
            }
            if (hasCutout) {
                int statusBarHeight = ImmersiveHelper.getInstance().getCutoutHeight(getWindow());
                marginTop = Math.max(marginTop, statusBarHeight);
            }
            // The cast assumes the button's parent is a FrameLayout; any exception here is logged
            // and the layout's own margin stays.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) userButton.getLayoutParams();
            params.topMargin = marginTop;
            userButton.setLayoutParams(params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void initEntryButtons() {
        View player = findViewById(R.id.entry_player);
        player.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both tiles check the trial first and show the paywall once it has ended.
                if (AppSettings.getInstance().isTrialOver()) {
                    showPaywall();
                    return;
                }
                Intent intent = new Intent(LingXinMainActivity.this, LingXinPlayerActivity.class);
                startActivity(intent);
            }
        });
        View tuner = findViewById(R.id.entry_tuner);
        tuner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.getInstance().isTrialOver()) {
                    showPaywall();
                    return;
                }
                // The tuner needs the microphone, so it opens only after the record permission is
                // granted.
                requestRecordPermission();
            }
        });
        int maxWidth = ScreenUtils.getScreenWidth(this);
        ViewGroup.MarginLayoutParams playerParams = (ViewGroup.MarginLayoutParams) player.getLayoutParams();
        playerParams.width = maxWidth;
        // Both tiles keep a 1080:624 aspect at full screen width; a 720 px wide screen gives 720 *
        // 624 / 1080 = 416 px height.
        playerParams.height = (maxWidth * 624) / 1080;
        player.setLayoutParams(playerParams);
        ViewGroup.MarginLayoutParams tunerParams = (ViewGroup.MarginLayoutParams) tuner.getLayoutParams();
        tunerParams.width = playerParams.width;
        tunerParams.height = playerParams.height;
        tuner.setLayoutParams(tunerParams);
    }

    private void startTrialIfNeeded() {
        // Nothing happens for activated users or while the remote trial switch is off.
        if (AppSettings.getInstance().isActivated())
            return;
        if (!trialEnabled)
            return;
        // The first call for a user who never started a trial initialises and saves trial state,
        // then shows the paywall with the remaining hours; any later call only stamps the last
        // trial check time.
        if (!AppSettings.getInstance().hasTrialStarted() && !trialPromptShown) {
            AppSettings.getInstance().initTrial();
            AppSettings.getInstance().saveTrialState();
            showPaywall();
        } else {
            AppSettings.getInstance().setLastTrialCheck(System.currentTimeMillis());
        }
        // Set on both branches, so even a call that only stamped the time closes the first-trial
        // path for the rest of this activity.
        trialPromptShown = true;
    }

    private void syncConfig() {
        long now = System.currentTimeMillis();
        long lastSyncConfigTime = PreferenceStore.getInstance().getLong("lingxintech_last_sync", 0L);
        // Activated users sync once a day (86400000 ms) and others once an hour (3600000 ms); a
        // non-activated user 30 minutes after the last sync returns here.
        long syncInterval = AppSettings.getInstance().isActivated() ? 86400000L : 3600000L;
        if (now - lastSyncConfigTime < syncInterval)
            return;
        // The time is saved before the request is sent, so a failed fetch still waits a full
        // interval before the next try.
        PreferenceStore.getInstance().putLong("lingxintech_last_sync", now);
        //后台发送同步数据的请求
        final String promoteKey = AppInfo.getChannelVersion();
        final ConfigSettings mSettings = AppContextHolder.getContext().getService(ConfigSettings.class);
        final AnalyticsService analyticsService = AppContextHolder.getContext().getService(AnalyticsService.class);
        AppContextHolder.getContext().getService(TaskManager.class).execute(new BackgroundTask<List<Setting>>() {
            @Override
            protected List<Setting> doInBackground() {
                try {
                    // Expects a JSON array of objects with name and value; an empty body or any
                    // parse error gives null.
                    String result = analyticsService.get("http://service.example/celloplayer/get_config.php");
                    if (TextUtils.isEmpty(result))
                        return null;
                    JSONArray reader = new JSONArray(result);
                    List<Setting> configItemList = new ArrayList<>();
                    for (int i = 0; i < reader.length(); i++) {
                        JSONObject jo = reader.getJSONObject(i);
                        Setting configItem = new Setting();
                        configItem.setKey(jo.getString("name"));
                        configItem.setValue(jo.getString("value"));
                        configItemList.add(configItem);
                    }
                    return configItemList;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onResult(List<Setting> list, Throwable error, boolean isCancelled) {
                try {
                    if (list == null || list.size() < 1) {
                        // With no config, the trial is switched on only once ConfigSettings
                        // reports 10 or more retries; this method does not change that count.
                        if (mSettings.getRetryCount() >= 10) {
                            trialEnabled = true;
                            mSettings.setTrialEnabled(true);
                            mSettings.commit();
                            startTrialIfNeeded();
                        }
                        return;
                    }
                    // The trial switch comes from the item keyed by this build's channel version,
                    // falling back to the "All" item.
                    Setting promote = findConfigItem(list, promoteKey);
                    if (promote == null)
                        promote = findConfigItem(list, "All");
                    if (promote != null) {
                        trialEnabled = promote.asBoolean();
                        mSettings.setTrialEnabled(promote.asBoolean());
                    }
                    promote = findConfigItem(list, "AliPay");
                    if (promote != null) {
                        mSettings.setAliPayEnabled(promote.asBoolean());
                    }
                    promote = findConfigItem(list, "WxPay");
                    if (promote != null) {
                        mSettings.setWxPayEnabled(promote.asBoolean());
                    }
                    promote = findConfigItem(list, "price");
                    // A price that is not a valid float throws into the catch below, skipping the
                    // promotion, the device-change flag, the avatar refresh and the trial start
                    // for this run.
                    if (promote != null)
                        mSettings.setPrice(Float.parseFloat(promote.getValue()));
                    promote = findConfigItem(list, "promote");
                    if (promote != null) {//处理促销
                        handlePromotion(promote.getValue());
                    }
                    promote = findConfigItem(list, "changedevice");
                    if (promote != null) {
                        mSettings.setChangeDeviceEnabled(promote.asBoolean());
                    }
                    // The trial start runs last, so it sees trialEnabled as just set from this
                    // config.
                    refreshUserAvatar();
                    //开启用户试用
                    startTrialIfNeeded();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void resendPendingPayInfo() {
        // Re-sends a stored order number on a later launch when no earlier report has cleared it.
        if (PreferenceStore.getInstance().contains("POST_PAYINFO")) {
            final int count = PreferenceStore.getInstance().getInt("POST_PAYINFO_COUNT", 0);
            // Count 0 and count 1 each schedule one more send and count 2 stops; the count rises
            // only when the scheduled send actually runs, 10 minutes later.
            if (count > 1)//最多发三次
                return;
            final String payInfo = PreferenceStore.getInstance().getString("POST_PAYINFO", null);
            if (TextUtils.isEmpty(payInfo))
                return;

            AppContextHolder.getContext().getService(TaskManager.class).schedule(new Runnable() {
                @Override
                public void run() {
                    postPayInfo(payInfo);
                    PreferenceStore.getInstance().putInt("POST_PAYINFO_COUNT", count + 1);
                }
            }, 10 * 60 * 1000);
        }
    }

    /**
     * 发送支付成功事件
     */
    private void savePendingPayInfo(final String payInfo) {
        // The order number is stored before the 30-minute delayed send, so it survives a restart
        // and resendPendingPayInfo can retry it; postPayInfo removes it after a non-empty reply.
        PreferenceStore.getInstance().putString("POST_PAYINFO", payInfo);
        AppContextHolder.getContext().getService(TaskManager.class).schedule(new Runnable() {
            @Override
            public void run() {
                postPayInfo(payInfo);
            }
        }, 30 * 60 * 1000);
    }

    private void postPayInfo(final String payInfo) {
        // An empty order number is skipped; otherwise the order is reported with the device id and
        // the bound union id.
        if (TextUtils.isEmpty(payInfo))
            return;
        String deviceId = AppContextHolder.getContext().getDeviceInfo().getDeviceId();
        PayInfoSubmitter payInfoSubmitter = new PayInfoSubmitter();
        payInfoSubmitter.setDeviceId(deviceId);
        payInfoSubmitter.setWxUnid(AppSettings.getInstance().getWxUnionId());
        payInfoSubmitter.setOrderNumber(payInfo);
        payInfoSubmitter.submit(new ResultCallback() {
            @Override
            public void onResult(String result, Throwable error) {
                // Only a non-empty reply clears the stored order; the resend counter is left
                // unchanged.
                if (!TextUtils.isEmpty(result))
                    PreferenceStore.getInstance().remove("POST_PAYINFO");
            }
        });
    }

    /**
     * 显示权限被拒绝对话框
     * @param jumpToSettings 是否被禁用了（比如华为机型）
     */
    private void showPermissionDeniedDialog(boolean jumpToSettings) {
        // When jumpToSettings is true the text and button point to the permission manager;
        // otherwise confirming asks for the permission again.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        // Anchored to the avatar icon, unlike the other prompts, which use the user button.
        confirmDialog = new ConfirmDialog(this, userIcon);
        String title = ScreenUtils.getString(R.string.request_record_permission_refuse_title);
        String content = ScreenUtils.getString(jumpToSettings ? R.string.request_record_permission_refuse_msg2 : R.string.request_record_permission_refuse_msg);
        String button = ScreenUtils.getString(jumpToSettings ? R.string.request_record_permission_refuse_btn2 : R.string.request_record_permission_refuse_btn);
        confirmDialog.show(title
                , content
                , button
                , new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(View v) {
                        if (jumpToSettings) {
                            openPermissionManager();
                        } else {
                            requestRecordPermission();
                        }
                    }
                });
    }

    /**
     * 显示账户设置对话框
     */
    private void showAccountDialog() {
        AccountSettingDialog dialog = new AccountSettingDialog(this);
        // Each action closes the account dialog and then starts its follow-up, except activation,
        // which shows the paywall before closing.
        dialog.showDialog(new AccountSettingDialog.AccountActions() {
            @Override
            public void onQuitLogin() {
                dialog.closeDialog();
                confirmLogout();
            }

            @Override
            public void onAgreement() {
                dialog.closeDialog();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://service.example/violinplayer/agreement1.html"));
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showToast("没有找到浏览器");
                }
            }

            @Override
            public void onBind() {
                dialog.closeDialog();
                startWeChatLogin();
            }

            @Override
            public void onActivate() {
                showPaywall();
                dialog.closeDialog();
            }

            @Override
            public void onPrivacy() {
                dialog.closeDialog();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://service.example/violinplayer/agreement.html"));
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showToast("没有找到浏览器");
                }
            }

            @Override
            public void onFeedbackQq() {
                //复制用户服务QQ号
                ClipboardUtils.copyToClipboard("100000000", LingXinMainActivity.this);
                // The number copied above is a fixed value set in code.
                showToast("已复制客服QQ号");
                dialog.closeDialog();
            }

            @Override
            public void onFeedback() {
                startActivity(new Intent(LingXinMainActivity.this, FeedbackActivity.class));
                dialog.closeDialog();
            }

            @Override
            public void onShowUserInfo() {
                dialog.closeDialog();
                showUserInfoDialog();
            }

            @Override
            public void onQuit() {
                dialog.closeDialog();
                confirmExit();
            }
        });
    }

    private void showPaywall() {
        long now = System.currentTimeMillis();
        // Calls within 300 ms of the last accepted one are dropped, so a double tap opens one
        // prompt.
        if (now - lastClickTime < 300)
            return;
        lastClickTime = now;
        // Whether a union id is stored decides both the text and what the confirm button does.
        boolean hasUnionId = !TextUtils.isEmpty(AppSettings.getInstance().getWxUnionId());//是否已经绑定过微信

        PayTipsDialog tipsDialog = new PayTipsDialog(this, userButton);
        String desc;
        // After the trial the text explains payment; during it the text shows the remaining hours
        // in bold, e.g. 5 remaining hours appear as 5.
        if (AppSettings.getInstance().isTrialOver()) {
            desc = "您的剩余试用时长已结束<br/>如果您想继续使用本软件，可以点击下方按钮支付激活。支付后即可自动激活本软件，解锁所有功能并永久使用。";
        } else {
            int remainingHours = AppSettings.getInstance().getRemainingHours();
            desc = String.format(Locale.getDefault(), "剩余试用时长：<b> %d小时</b>", remainingHours)
                    + "<br/>您可以点击下方按钮支付激活，支付后可解锁所有功能并永久使用。";
        }
        // Users without a bound union id get an extra paragraph and a bind button, because payment
        // stays locked until binding.
        tipsDialog.showTips("支付激活，解锁所有功能并永久使用"
                , !hasUnionId ? (desc + "<h5></h5>为避免您更换手机后再次激活，您需要绑定微信后方能进行下一步操作。点击下方按钮绑定微信后继续激活。") : desc
                , hasUnionId ? "立即激活" : "绑定微信后激活"
                , new PayTipsDialog.TipsListener() {
                    @Override
                    public void onConfirm(View v) {
                        // Bound users go straight to the method dialog; others start WeChat login
                        // with awaitingWxBind set, and loginWithWxCode opens the method dialog
                        // once the server reports no payment.
                        if (hasUnionId) {
                            showActivateDialog();
                        } else {
                            awaitingWxBind = true;
                            startWeChatLogin();
                        }
                    }

                    @Override
                    public void onDismiss() {
                        // Closing the prompt, whichever way it happens, shows the activation notes
                        // and drops the stored payment dialog.
                        showActivationTips();
                        activateDialog = null;
                    }
                });
    }

    private void showActivationTips() {
        ConfirmDialog confirmDialog = new ConfirmDialog(this, userButton);
        String content = ScreenUtils.getString(R.string.tips_payaction_desc);
        // Shows static activation notes; confirming only closes the dialog.
        confirmDialog.show("激活说明", content, "我知道了", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(View v) {
            }
        });
    }

    /**
     * 处理更新
     */
    private void handleUpdate(final PromoteInfo result) {
        // A null payload does nothing.
        if (result == null)
            return;
        // Action 0 is an update notice shown only when the offered version is newer than the
        // installed versionCode; offered 12 against installed 12 returns here. Other actions
        // always show.
        if (result.getAction() == 0) {
            int versionCode = AppInfo.getVersionCode();
            if (result.getVersion() <= versionCode)
                return;
        }
        if (updateDialog == null)
            updateDialog = new ConfirmDialog(this, userButton);
        // A call while the dialog is showing only closes it and shows nothing new.
        if (updateDialog.isShowing()) {
            updateDialog.dismiss();//取消对话框
        } else {
            String title = result.getTitle();
            // An empty title, message or button text falls back to the built-in update strings.
            if (TextUtils.isEmpty(title)) {
                title = ScreenUtils.getString(R.string.check_update_new_title);
            }
            String content = result.getComments();
            if (TextUtils.isEmpty(content)) {
                content = ScreenUtils.getString(R.string.check_update_new_msg);
            }
            String button = result.getConfirm();
            if(TextUtils.isEmpty(button)){
                button = ScreenUtils.getString(R.string.check_update_new_ok);
            }
            updateDialog.show(title
                    , content
                    , button
                    , new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm(View v) {
                            // Action 0 opens the store page, action 1 opens the target URL, and
                            // any other action only closes the dialog.
                            if (result.getAction() == 0) {//更新
                                openMarketPage();
                            } else if(result.getAction() == 1){//打开链接
                                Intent intent = new Intent();
                                intent.setData(Uri.parse(result.getTargetUrl()));
                                intent.setAction("android.intent.action.VIEW");
                                startActivity(intent);
                            }
                        }
                    });
        }
    }

    /**
     * 注册结果广播
     */
    private void registerResultReceiver() {
        // The receiver is registered at most once per activity, on the application context, and
        // removed in onDestroy.
        if (resultReceiver != null)
            return;
        IntentFilter filter = new IntentFilter();
        filter.addAction("wxqqpay_result_success");
        filter.addAction("wxqqpay_result_notify");
        filter.addAction("WxBind_Handle");
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "wxqqpay_result_success":
                        // A successful WeChat payment queues the order report only when an order
                        // number was received.
                        if (!TextUtils.isEmpty(outTradeNo)) {
                            savePendingPayInfo(outTradeNo);
                        }
                        break;
                    case "WxBind_Handle":
                        Bundle bundle = intent.getExtras();
                        // The auth code is read from the extras under "WxBind_Code"; absent extras
                        // or an empty code are ignored.
                        String bindCode = (bundle != null) ? bundle.getString("WxBind_Code") : null;
                        if (!TextUtils.isEmpty(bindCode)) {
                            loginWithWxCode(bindCode);
                        }
                        break;
                    case "wxqqpay_result_notify":
                        // This action only closes the loading dialog.
                        LoadingDialog.getInstance(LingXinMainActivity.this).cancel();
                        break;
                    default:
                        break;
                }
            }
        };
        AppContextHolder.getContext().registerReceiver(resultReceiver, filter);
    }

    /**
     * 请求录音权限
     */
    private void requestRecordPermission() {
        // Timing the request separates a denial that came back at once from one the user made in
        // the system prompt.
        final long start = System.currentTimeMillis();
        SoulPermission.getInstance().checkAndRequestPermission(Manifest.permission.RECORD_AUDIO, new CheckRequestPermissionListener() {
            @Override
            public void onPermissionDenied(Permission permissionBean) {
                // A denial within 150 ms (15 * 10) is treated as blocked, so the dialog offers the
                // permission manager; a slower denial offers to ask again.
                if(System.currentTimeMillis() - start < 15 * 10){
                    showPermissionDeniedDialog(true);//显示被禁用的麦克风权限
                }else{
                    showPermissionDeniedDialog(false);//显示被禁用的麦克风权限
                }
            }

            @Override
            public void onPermissionOk(Permission permissionBean) {
                // A granted permission opens the tuner directly.
                startActivity(new Intent(LingXinMainActivity.this, LingXinTunerActivity.class));
            }
        });
    }

    /**
     * 显示微信变更提示
     */
    private void showWxChangeTip(boolean changeWx) {
        // With changeWx true the notice is only informational; with false its button starts WeChat
        // login again to rebind the account.
        new ConfirmDialog(this, userButton).show("微信变更提示", ScreenUtils.getString(changeWx ? R.string.tips_wxbind_change_wx : R.string.tips_wxbind_change_dev)
                , ScreenUtils.getString(changeWx ? R.string.instrument_play_more_ok : R.string.instrument_play_more_login_rebind)
                , new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(View v) {
                        if (!changeWx) {
                            startWeChatLogin();
                        }
                    }
                });
    }

    /**
     * Display a message
     */
    private void showToast(final String message) {
        // Posting to the main thread lets background results and broadcast handlers call this
        // method.
        MainThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LingXinMainActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showUserInfoDialog() {
        new UserInfoDialog(this).show();
    }

    public void openMarketPage() {
        try {
            // Opens this package's page in a store app via the market scheme; if no app handles
            // it, a toast is shown instead.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(this, "本机未安装应用市场", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 同步支付状态
     */
    private void syncPayStatus() {
        //已激活时每天最多同步一次支付信息
        long lastSyncTime = PreferenceStore.getInstance().getLong("last_sync_payinfo", 0L);
        long now = System.currentTimeMillis();
        // Activated users check at most once per 24 hours; others check on every call, which
        // happens on a resume while needsSync is set.
        if (AppSettings.getInstance().isActivated() && (now - lastSyncTime) < 24 * 60 * 60 * 1000)
            return;
        if (httpClient == null)
            httpClient = AppContextHolder.getContext().getService(AnalyticsService.class);
        String deviceId = AppContextHolder.getContext().getDeviceInfo().getDeviceId();
        AppContextHolder.getContext().getService(TaskManager.class).execute(new BackgroundTask<String>() {
            @Override
            protected String doInBackground() {
                Map<String, String> params = new HashMap<>();
                params.put("deviceId", deviceId);
                // The union id is sent only when an account is bound.
                if (!TextUtils.isEmpty(AppSettings.getInstance().getWxUnionId())) {
                    params.put("wxunid", AppSettings.getInstance().getWxUnionId());
                }
                return httpClient.postForString("http://service.example/celloplayer/get_payinfo.php", params);
            }

            @Override
            protected void onResult(String result, Throwable error, boolean isCancelled) {
                // A "true" reply closes any open payment dialog, activates the app and stamps the
                // sync time; this is the only branch that updates the stamp.
                if ("true".equalsIgnoreCase(result)) {//当前设备已经付费了
                    try {
                        if (activateDialog != null) {
                            activateDialog.dismiss();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (!AppSettings.getInstance().isActivated())
                        showToast("应用激活成功！");
                    AppSettings.getInstance().markActivated();
                    PreferenceStore.getInstance().putLong("last_sync_payinfo", now);
                } else if ("false".equalsIgnoreCase(result)) {//当前设备尚未付费
                    // "false" clears a pending payment and may start the trial.
                    if (AppSettings.getInstance().hasPendingPayment()) {
                        AppSettings.getInstance().clearPendingPayment();
                        startTrialIfNeeded();
                    }
                } else if ("logout".equalsIgnoreCase(result)) {//账号不一致，重新绑定
                    // "logout" clears pending payment and login, redraws the avatar and asks the
                    // user to bind again; any other reply, including null after an error, changes
                    // nothing.
                    AppSettings.getInstance().clearPendingPayment();
                    AppSettings.getInstance().logout();
                    refreshUserAvatar();
                    showWxChangeTip(false);
                }
            }
        });
    }

    private void unregisterResultReceiver() {
        // Unregisters from the application context only if a receiver was ever registered.
        if (resultReceiver != null) {
            AppContextHolder.getContext().unregisterReceiver(resultReceiver);
        }
    }

    /**
     * 更新用户的头像
     */
    private void refreshUserAvatar() {
        View visibleView;
        View hiddenView;
        // With an avatar URL, the picture loads circle-cropped into userIcon, which fades in while
        // userIconAlt fades out; without one, userIcon fades out and userIconAlt fades in.
        if (!TextUtils.isEmpty(AppSettings.getInstance().getAvatarUrl())) {
            Glide.with(this).load(AppSettings.getInstance().getAvatarUrl())
                    .listener(new ImageLoadListener(this))
                    .circleCrop()
                    .into(userIcon);
            visibleView = userIconAlt;
            hiddenView = userIcon;
        } else {
            visibleView = userIcon;
            hiddenView = userIconAlt;
        }

        // Cancelling a running fade fires its end listener, and the visibility set just below
        // overrides whatever that listener hid.
        if (fadeAnimator != null)
            fadeAnimator.cancel();
        fadeAnimator = ValueAnimator.ofFloat(0, 1);
        fadeAnimator.setDuration(200);
        visibleView.setAlpha(1f);
        visibleView.setVisibility(View.VISIBLE);

        hiddenView.setAlpha(0f);
        // Both views are visible while the 200 ms fade runs; the end listener then hides the one
        // that faded out.
        hiddenView.setVisibility(View.VISIBLE);

        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = animation.getAnimatedFraction();
                visibleView.setAlpha(1f - f);
                hiddenView.setAlpha(f);
            }
        });
        fadeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                visibleView.setVisibility(View.GONE);
                hiddenView.setVisibility(View.VISIBLE);
            }
        });
        fadeAnimator.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_entry);
        // Views are set up before syncConfig and resendPendingPayInfo, because config results call
        // refreshUserAvatar on the views found here.
        initEntryButtons();
        initUserButton();
        syncConfig();
        resendPendingPayInfo();
        restoreWindow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver lives on the application context, so it has to be removed here or it would
        // outlive the activity.
        unregisterResultReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needsSync) {
            syncPayStatus();//同步支付状态
            // Cleared right after the check starts, so later resumes skip it until a payment
            // choice sets the flag again.
            needsSync = false;
        }
    }
}
