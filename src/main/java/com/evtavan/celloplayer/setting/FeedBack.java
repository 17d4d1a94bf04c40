/*
 * Collects a device id, feedback content, wxunid and nickname, then on save posts all four as
 * request parameters to a fixed endpoint in a background task and hands the response or error to
 * an optional callback. Setters must run before the task executes, since the fields are read
 * inside doInBackground, not captured when save is called.
 */
package com.evtavan.celloplayer.setting;

import app.context.AppContextHolder;
import app.util.Logger;
import lib.common.core.util.analytics.AnalyticsService;
import lib.common.core.util.analytics.ResultCallback;
import lib.common.core.util.task.BackgroundTask;
import lib.common.core.util.task.TaskManager;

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

    public void save(ResultCallback callback) {
        // The service is looked up on the calling thread and captured by the task for use in
        // doInBackground.
        AnalyticsService network = AppContextHolder.getContext().getService(AnalyticsService.class);
        // Posts the feedback in the background and reports the result to the callback
        AppContextHolder.getContext().getService(TaskManager.class).execute(new BackgroundTask<String>() {
            @Override
            protected void onResult(String result, Throwable error, boolean cancelled) {
                // A null callback is accepted, and the cancelled flag is not forwarded to it.
                if (null != callback) {
                    callback.onResult(result, error);
                }
            }

            @Override
            protected String doInBackground() {
                Map<String, String> params = new HashMap<>();
                params.put("deviceId", deviceId);
                params.put("content", content);
                // Every key is put into the map even when its value is null or empty.
                params.put("wxunid", wxunid);
                params.put("nickName", nickName);
                String response = network.postForString(FEED_BACK_URL, params);
                Logger.log("FeedBack " + response);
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
