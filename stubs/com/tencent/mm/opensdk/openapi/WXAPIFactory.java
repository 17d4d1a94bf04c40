/*
 * Stand-in for the WeChat OpenSDK, a sign-in and payment service. The served SDK
 * (com.tencent.mm.opensdk:wechat-sdk-android) is built for Android's runtime only: its classes
 * fail the JVM's bytecode verifier under Robolectric. This one answers as the SDK does on a phone:
 * it reaches WeChat only when the WeChat app (package com.tencent.mm) is installed. sendReq then
 * starts the WeChat app with the request (extras wx_command_type and wx_app_package); the WeChat
 * app answers by starting the app's wxapi screen with the extras wx_command_type, wx_err_code and,
 * for a sign-in, wx_auth_code, which handleIntent reads.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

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
                // without the WeChat app nothing can take the request
                if (!isWXAppInstalled()) {
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setPackage(WECHAT_PACKAGE);
                intent.putExtra("wx_command_type", req.getType());
                intent.putExtra("wx_app_package", context.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                BaseResp resp;
                switch (intent.getIntExtra("wx_command_type", 0)) {
                    case ConstantsAPI.COMMAND_SENDAUTH:
                        SendAuth.Resp auth = new SendAuth.Resp();
                        auth.code = intent.getStringExtra("wx_auth_code");
                        resp = auth;
                        break;
                    case ConstantsAPI.COMMAND_PAY_BY_WX:
                        resp = new PayResp();
                        break;
                    default:
                        return false;
                }
                resp.errCode = intent.getIntExtra("wx_err_code", 0);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
