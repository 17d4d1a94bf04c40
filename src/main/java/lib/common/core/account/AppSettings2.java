/*
 * Read-side view of the app's settings that the service registry hands out;
 * AppSettings.getInstance looks the object up by this interface and casts it to AppSettings.
 * setSensitivity is the only setter it declares.
 */
package lib.common.core.account;

import com.evtavan.celloplayer.tuner.tuning.TuningPreset;

/**
 * The app's settings as registered in the service registry.
 */
public interface AppSettings2 {
    boolean isLandscape();

    boolean isEasyMode();

    String getWechatId();

    String getOpenId();

    String getNickname();

    String getWechatNickname();

    String getWechatAvatar();

    boolean isActivated();

    boolean isPayEnabled();

    boolean isPaymentEnabled();

    boolean isAlipayEnabled();

    boolean isWeChatPayEnabled();

    float getPrice();

    TuningPreset getTuningPreset();

    int getModeIndex();

    int getReferenceFreq();

    int getSensitivity();

    void setSensitivity(int period);
}
