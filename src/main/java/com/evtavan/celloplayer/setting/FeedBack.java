package com.evtavan.celloplayer.setting;

import com.evtavan.celloplayer.d.c_2;
import com.evtavan.celloplayer.e.e_2;
import com.evtavan.celloplayer.e.m.a_2;
import com.evtavan.celloplayer.e.m.d_2;

import java.util.HashMap;
import java.util.Map;

public class FeedBack {
    private static final String FEED_BACK_URL = "https://www.service.example/player/post_feedback.php";

    private String deviceId;
    private String content;
    private String wxunid;
    private String nickName;

    public String getContent() {
        return content;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void save(d_2 callback) {
        a_2 network = c_2.a().f(a_2.class);
        // Posts the feedback in the background and reports the result to the callback
        c_2.a().f(com.evtavan.celloplayer.e.o.c_2.class).b(new com.evtavan.celloplayer.e.o.a_2<String>() {
            @Override
            protected void c(String string, Throwable throwable, boolean b) {
                if (null != callback) {
                    callback.a(string, throwable);
                }
            }

            @Override
            protected String a() {
                Map<String, String> params = new HashMap<>();
                params.put("deviceId", deviceId);
                params.put("content", content);
                params.put("wxunid", wxunid);
                params.put("nickName", nickName);
                String response = network.c(FEED_BACK_URL, params);
                e_2.a("FeedBack " + response);
                return response;
            }
        });
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setWxunid(String wxunid) {
        this.wxunid = wxunid;
    }
}
