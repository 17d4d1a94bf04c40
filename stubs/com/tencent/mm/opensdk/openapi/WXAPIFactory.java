/*
 * Stand-in for the WeChat OpenSDK, a sign-in and payment service. The served SDK
 * (com.tencent.mm.opensdk:wechat-sdk-android) is built for Android's runtime only: its classes
 * fail the JVM's bytecode verifier under Robolectric. This one answers as the SDK does on a phone:
 * it can reach WeChat only when the WeChat app is installed, which here it is not.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXAPIFactory {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, true);
    }

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean registerApp(String appId) {
                return isWXAppInstalled();
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // the request would go to the WeChat app; without it nothing can take it
                return false;
            }
        };
    }
}
