/*
 * Supplies Android-backed device facts: a distribution channel from manifest meta-data, the
 * version code and name from the package manager, a debuggable flag, and a device id. The device
 * id comes from a fallback chain of platform identifiers. It is computed once, stored in
 * PreferenceStore, and read from there on later calls. The package and flag lookups catch their
 * own exceptions and return a fixed default instead of throwing.
 */
package app.context;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.util.PreferenceStore;

public class AndroidDeviceInfo extends DeviceInfo {
    private Context context;

    public AndroidDeviceInfo(Context context) {
        this.context = context;
    }

    /**
     * Returns "" when the settings read throws, so the emptiness check in the caller treats it as
     * absent.
     */
    private static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), "android_id");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // Tries the Android id, then phone identifiers, then a per-install id, then the current time
    private String getDeviceIdentifier(Context context) {
        try {
            String androidId = getAndroidId(context);
            // The Android id is rejected when it is empty, when it parses to integer zero, or when
            // it equals one fixed value. Otherwise the prefix records which source produced the
            // id.
            if (!(TextUtils.isEmpty(androidId) || isInvalidId(androidId) || TextUtils.equals(androidId, "9774d56d682e549c"))) {
                return "androidId_" + androidId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If this comes back null, the first call on it throws inside the try below, and the chain
        // moves on to the install id.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
        try {
            // Phone identifiers are read only if READ_PHONE_STATE is granted.
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                String subscriberId = telephonyManager.getSubscriberId();
                // The IMSI must also contain a non-zero digit. Removing every "0" must leave some
                // text, so "000100" passes but "0000" fails.
                if (!TextUtils.isEmpty(subscriberId) && !isInvalidId(subscriberId) && !TextUtils.equals(subscriberId, "000000000000000") && !TextUtils.isEmpty(subscriberId.replace("0", ""))) {
                    return "imsi_" + subscriberId;
                }
                String deviceId = telephonyManager.getDeviceId();
                if (!TextUtils.isEmpty(deviceId) && !isInvalidId(deviceId)) {
                    return "imei_" + deviceId;
                }
                String simSerialNumber = telephonyManager.getSimSerialNumber();
                if (!TextUtils.isEmpty(simSerialNumber) && !isInvalidId(simSerialNumber)) {
                    return "simNo_" + simSerialNumber;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no phone identifier qualified or the permission is missing. The install id
        // is a UUID kept in a file and is returned without a prefix.
        try {
            String installId = InstallId.getInstallId(context);
            if (!(TextUtils.isEmpty(installId) || isInvalidId(installId))) {
                return installId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is the last resort. getDeviceId stores whatever is returned, so this value stays
        // the same on later calls.
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * True only when the whole string parses as an int equal to zero, such as "0" or "0000". Text
     * such as "abc", or numbers beyond int range, fail to parse and count as valid.
     */
    private boolean isInvalidId(String id) {
        try {
            return Integer.parseInt(id) == 0;
        } catch (NumberFormatException unused) {
            return false;
        }
    }

    @Override
    public String getChannel() {
        try {
            // A missing entry falls into the catch and gives "UnKnow".
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL");
        } catch (Exception e) {
            e.printStackTrace();
            return "UnKnow";
        }
    }

    @Override
    public String getDeviceId() {
        // The cached value wins, so the fallback chain runs only until an id has been stored.
        // PreferenceStore needs AppContextHolder to be set, with a SettingsStore service
        // registered.
        String cached = PreferenceStore.getInstance().getString("key_device_id_cache", null);
        if (!TextUtils.isEmpty(cached)) {
            return cached;
        }
        String deviceIdentifier = getDeviceIdentifier(context);
        PreferenceStore.getInstance().putString("key_device_id_cache", deviceIdentifier);
        return deviceIdentifier;
    }

    @Override
    public int getVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public String getVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit in the application flags. It also gives false if reading the
     * flags throws.
     */
    public boolean isDebuggable() {
        try {
            return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception unused) {
            return false;
        }
    }
}
