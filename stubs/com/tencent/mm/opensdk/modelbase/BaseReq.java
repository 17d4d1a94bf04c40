/*
 * Stand-in for the WeChat OpenSDK's request base (see openapi.WXAPIFactory).
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    /** One of ConstantsAPI's COMMAND_ values. */
    public abstract int getType();
}
