/*
 * Stand-in for the WeChat OpenSDK (sign-in service; see WXAPIFactory), with the members this app
 * calls.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean isWXAppInstalled();

    boolean registerApp(String appId);

    /** Hands the request to the WeChat app; false when it could not. */
    boolean sendReq(BaseReq req);

    /** Hands the answer that the WeChat app put in the Intent to the handler; false when there is none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
