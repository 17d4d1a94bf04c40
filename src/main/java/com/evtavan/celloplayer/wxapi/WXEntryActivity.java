package com.evtavan.celloplayer.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

import app.context.AppContextHolder;

/**
 * The screen the WeChat app opens with its answer to a sign-in: the code of a successful one goes
 * to the main screen as WxBind_Handle; a refused or cancelled one sends nothing.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen has no view of its own and closes as soon as the answer is handed on.
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a sign-in answer with ERR_OK goes on. The type check is what lets the cast to
        // SendAuth.Resp hold.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            HashMap<String, String> extras = new HashMap<>();
            extras.put("WxBind_Code", ((SendAuth.Resp) resp).code);
            // The main screen reads the code under WxBind_Code.
            AppContextHolder.getContext().sendBroadcastWithExtras("WxBind_Handle", extras);
        }
    }
}
