/*
 * Stand-in for the WeChat OpenSDK's answer base (see openapi.WXAPIFactory).
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    public int errCode;

    /** One of ConstantsAPI's COMMAND_ values. */
    public abstract int getType();

    public interface ErrCode {
        int ERR_OK = 0;
    }
}
