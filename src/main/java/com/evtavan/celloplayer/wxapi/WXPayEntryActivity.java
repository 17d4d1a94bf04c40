package com.evtavan.celloplayer.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.context.AppContext;
import app.context.AppContextHolder;

/**
 * The screen the WeChat app opens with its answer to a payment: wxqqpay_result_success when it
 * succeeded, and wxqqpay_result_notify in every case (the main screen closes its loading dialog).
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID").handleIntent(getIntent(), this);
        // The screen has no view of its own and closes once the answer is handed on.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Answers of other types send nothing.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            AppContext context = AppContextHolder.getContext();
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                // Sent before the notify, so listeners learn of the success before the loading
                // dialog closes.
                context.sendAction("wxqqpay_result_success");
            }
            // Also sent on failure and cancel, so the loading dialog closes whatever the outcome.
            context.sendAction("wxqqpay_result_notify");
        }
    }
}
