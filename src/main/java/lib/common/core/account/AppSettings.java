/*
 * Reads and writes the account, licence, server-config, player and tuner settings, each a typed
 * value in the PreferenceStore singleton under a private key constant. Several getters are aliases
 * that read the same key, so the AppSettings2 and ConfigSettings methods share storage with the
 * plain setters. A trial is started by initTrial followed by saveTrialState; isTrialOver and
 * getRemainingHours then measure from the stored start, and a stored last-check time catches a
 * clock set back. Activation and the pending-payment flag are set together and dropped together.
 */
package lib.common.core.account;

import com.evtavan.celloplayer.tuner.tuning.TuningPreset;
import com.evtavan.celloplayer.tuner.tuning.TuningRepository;

import java.util.ArrayList;
import java.util.List;

import android.util.Pair;

import app.context.AppContextHolder;
import app.util.PreferenceStore;

/**
 * Every value is kept in PreferenceStore under one key, whichever name a caller reads it by.
 * The trial and activation values are the licence check.
 */
public class AppSettings implements AppSettings2, ConfigSettings {
    /** How long the trial lasts from initTrial. */
    public static final int TRIAL_HOURS = 72;
    /**
     * One hour in milliseconds; TRIAL_HOURS * HOUR_MS is 259,200,000 ms, computed as a long.
     */
    private static final long HOUR_MS = 60L * 60L * 1000L;

    private static final String WX_UNION_ID = "wx_union_id";
    private static final String NICKNAME = "wx_nickname";
    private static final String AVATAR_URL = "wx_avatar_url";
    private static final String ACTIVATED = "activated";
    private static final String PENDING_PAYMENT = "pending_payment";
    private static final String TRIAL_START = "trial_start";
    private static final String TRIAL_LAST_CHECK = "trial_last_check";
    private static final String TRIAL_ENABLED = "trial_enabled";
    private static final String ALIPAY_ENABLED = "alipay_enabled";
    private static final String WXPAY_ENABLED = "wxpay_enabled";
    private static final String PRICE = "price";
    private static final String CHANGE_DEVICE_ENABLED = "change_device_enabled";
    private static final String RETRY_COUNT = "config_retry_count";
    private static final String LANDSCAPE = "player_landscape";
    private static final String EASY_MODE = "player_easy_mode";
    private static final String MODE_INDEX = "tuner_mode_index";
    private static final String REFERENCE_FREQ = "tuner_reference_freq";
    private static final String SENSITIVITY = "tuner_sensitivity";

    /**
     * In-memory start time; it is 0 until initTrial runs on this instance and is only stored by
     * saveTrialState.
     */
    private long trialStart;

    public static AppSettings getInstance() {
        // Takes the object registered under AppSettings2 in the app context's registry; the cast
        // throws ClassCastException if that object is some other AppSettings2.
        return (AppSettings) AppContextHolder.getContext().getService(AppSettings2.class);
    }

    private static PreferenceStore store() {
        return PreferenceStore.getInstance();
    }

    // WeChat account

    public String getWxUnionId() {
        // Null when no union id is stored, for example after logout.
        return store().getString(WX_UNION_ID, null);
    }

    public void setWxUnionId(String unionId) {
        store().putString(WX_UNION_ID, unionId);
    }

    @Override
    public String getWechatId() {
        return getWxUnionId();
    }

    @Override
    public String getOpenId() {
        // Reads the same stored value as getWxUnionId; there is no separate open id key.
        return getWxUnionId();
    }

    @Override
    public String getNickname() {
        return store().getString(NICKNAME, null);
    }

    public void setNickname(String nickname) {
        store().putString(NICKNAME, nickname);
    }

    @Override
    public String getWechatNickname() {
        return getNickname();
    }

    public String getAvatarUrl() {
        return store().getString(AVATAR_URL, null);
    }

    public void setAvatarUrl(String url) {
        store().putString(AVATAR_URL, url);
    }

    @Override
    public String getWechatAvatar() {
        return getAvatarUrl();
    }

    /**
     * Removes only the three account keys, so activation, trial and config values survive a
     * logout.
     */
    public void logout() {
        store().remove(WX_UNION_ID);
        store().remove(NICKNAME);
        store().remove(AVATAR_URL);
    }

    // Activation and trial

    @Override
    public boolean isActivated() {
        return store().getBoolean(ACTIVATED, false);
    }

    /**
     * The activation stays pending until the server confirms it; a "false" from the pay sync
     * drops it through clearPendingPayment.
     */
    public void markActivated() {
        // Writing both flags lets clearPendingPayment later undo exactly this activation.
        store().putBoolean(ACTIVATED, true);
        store().putBoolean(PENDING_PAYMENT, true);
    }

    public boolean hasPendingPayment() {
        return store().getBoolean(PENDING_PAYMENT, false);
    }

    /**
     * Drops an activation that the server has not confirmed.
     */
    public void clearPendingPayment() {
        // Without the pending flag nothing changes, so an ACTIVATED true that has no
        // PENDING_PAYMENT survives this call.
        if (hasPendingPayment()) {
            store().putBoolean(ACTIVATED, false);
            store().remove(PENDING_PAYMENT);
        }
    }

    public boolean hasTrialStarted() {
        // Checks presence, not value: a stored start of 0 still counts as started.
        return store().contains(TRIAL_START);
    }

    public void initTrial() {
        // Only sets the field; hasTrialStarted stays false until saveTrialState stores it.
        trialStart = System.currentTimeMillis();
    }

    public void saveTrialState() {
        store().putLong(TRIAL_START, trialStart);
        // Seeds the last-check mark with the start, so a clock later set back before the start
        // already reads as over.
        setLastTrialCheck(trialStart);
    }

    /**
     * Keeps the latest time the trial was looked at; a clock turned back before it ends the trial.
     */
    public void setLastTrialCheck(long time) {
        // Only moves the mark forward; an earlier time is ignored, and with no mark yet the
        // default 0 lets any positive time through.
        if (time > store().getLong(TRIAL_LAST_CHECK, 0L)) {
            store().putLong(TRIAL_LAST_CHECK, time);
        }
    }

    public void clearTrialState() {
        // Removing both keys makes hasTrialStarted false and drops the clock-back mark as well.
        store().remove(TRIAL_START);
        store().remove(TRIAL_LAST_CHECK);
    }

    private long trialElapsedMs() {
        long now = System.currentTimeMillis();
        if (now < store().getLong(TRIAL_LAST_CHECK, 0L)) {
            // A current time before the last-check mark counts as the full trial length, which
            // makes isTrialOver true and getRemainingHours 0.
            return TRIAL_HOURS * HOUR_MS;
        }
        // With no stored start the default is now, which gives 0 elapsed.
        return now - store().getLong(TRIAL_START, now);
    }

    public boolean isTrialOver() {
        // Activation always wins, and a trial that never started is never over; a start exactly 72
        // h ago gives 259,200,000 ms elapsed, which is not below the limit, so the trial is over.
        return !isActivated() && hasTrialStarted() && trialElapsedMs() >= TRIAL_HOURS * HOUR_MS;
    }

    /**
     * Whole hours left, rounded up, never below zero.
     */
    public int getRemainingHours() {
        long left = TRIAL_HOURS * HOUR_MS - trialElapsedMs();
        // Rounds up: 90 min left is 5,400,000 ms, and (5,400,000 + 3,599,999) / 3,600,000 = 2,
        // while 1 ms left gives 1. It checks neither activation nor the start, so with no start it
        // returns 72.
        return left <= 0 ? 0 : (int) ((left + HOUR_MS - 1) / HOUR_MS);
    }

    // Server config

    @Override
    public void setTrialEnabled(boolean enabled) {
        store().putBoolean(TRIAL_ENABLED, enabled);
    }

    @Override
    public boolean isPayEnabled() {
        // Reads the key that setTrialEnabled writes; false until a config sync stores it.
        return store().getBoolean(TRIAL_ENABLED, false);
    }

    @Override
    public boolean isPaymentEnabled() {
        return isPayEnabled();
    }

    @Override
    public void setAliPayEnabled(boolean enabled) {
        store().putBoolean(ALIPAY_ENABLED, enabled);
    }

    @Override
    public boolean isAlipayEnabled() {
        // True until the server config stores a value.
        return store().getBoolean(ALIPAY_ENABLED, true);
    }

    @Override
    public void setWxPayEnabled(boolean enabled) {
        store().putBoolean(WXPAY_ENABLED, enabled);
    }

    @Override
    public boolean isWeChatPayEnabled() {
        // True until the server config stores a value.
        return store().getBoolean(WXPAY_ENABLED, true);
    }

    @Override
    public void setPrice(float price) {
        store().putFloat(PRICE, price);
    }

    @Override
    public float getPrice() {
        // 12 when no price has been stored.
        return store().getFloat(PRICE, 12f);
    }

    @Override
    public void setChangeDeviceEnabled(boolean enabled) {
        store().putBoolean(CHANGE_DEVICE_ENABLED, enabled);
    }

    @Override
    public int getRetryCount() {
        // Each call counts one more failure and stores it: with nothing stored the first call
        // returns 1, the next 2.
        int count = store().getInt(RETRY_COUNT, 0) + 1;
        store().putInt(RETRY_COUNT, count);
        return count;
    }

    /**
     * Each setter has already been written: PreferenceStore commits every value at once.
     */
    @Override
    public void commit() {
    }

    // Player

    @Override
    public boolean isLandscape() {
        return store().getBoolean(LANDSCAPE, false);
    }

    public void setLandscape(boolean landscape) {
        store().putBoolean(LANDSCAPE, landscape);
    }

    @Override
    public boolean isEasyMode() {
        return store().getBoolean(EASY_MODE, false);
    }

    public void setEasyMode(boolean easyMode) {
        store().putBoolean(EASY_MODE, easyMode);
    }

    // Tuner

    @Override
    public TuningPreset getTuningPreset() {
        return TuningRepository.instance.getPreset("ukelele");
    }

    public List<String> getModeNames() {
        List<String> names = new ArrayList<>();
        // Names follow the order of keyGroups, so a position in this list is a getModeIndex value.
        for (Pair<String, ?> group : getTuningPreset().keyGroups) {
            names.add(group.first);
        }
        return names;
    }

    /**
     * Index into the preset's keyGroups.
     */
    @Override
    public int getModeIndex() {
        // 0, the first key group, when nothing is stored.
        return store().getInt(MODE_INDEX, 0);
    }

    public void setModeIndex(int index) {
        store().putInt(MODE_INDEX, index);
    }

    /**
     * Reference pitch of a1 in Hz.
     */
    @Override
    public int getReferenceFreq() {
        // 440 Hz when nothing is stored.
        return store().getInt(REFERENCE_FREQ, 440);
    }

    public void setReferenceFreq(int hz) {
        store().putInt(REFERENCE_FREQ, hz);
    }

    /**
     * The tuner's refresh period in ms, 100 to 800.
     */
    @Override
    public int getSensitivity() {
        // 300 ms when nothing is stored; setSensitivity stores its value as given.
        return store().getInt(SENSITIVITY, 300);
    }

    @Override
    public void setSensitivity(int period) {
        store().putInt(SENSITIVITY, period);
    }
}
