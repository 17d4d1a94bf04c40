/*
 * Shows the feedback form, and the send button posts its trimmed text through FeedBack together
 * with the device id and the stored WeChat union id and nickname. onCreate wires the button to
 * send. send checks the text, builds the record and saves it, and the save callback chooses
 * between a failure toast and closing the screen.
 */
package com.evtavan.celloplayer.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evtavan.celloplayer.R;

import app.context.AppContextHolder;
import lib.common.core.account.AppSettings;
import lib.common.core.util.analytics.ResultCallback;

/**
 * The feedback screen of the account panel: the text is sent through FeedBack with the device
 * and WeChat account.
 */
public class FeedbackActivity extends AppCompatActivity {

    private void send() {
        String content = ((EditText) findViewById(R.id.feedback_content)).getText().toString().trim();
        // Whitespace-only text trims to empty and is refused here, before any request is made.
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
            return;
        }
        FeedBack feedBack = new FeedBack();
        feedBack.setDeviceId(AppContextHolder.getContext().getDeviceInfo().getDeviceId());
        feedBack.setContent(content);
        // Union id and nickname are read straight from AppSettings, so both are null when no
        // WeChat account is stored.
        feedBack.setWxunid(AppSettings.getInstance().getWxUnionId());
        feedBack.setNickName(AppSettings.getInstance().getNickname());
        feedBack.save(new ResultCallback() {
            @Override
            public void onResult(String result, Throwable error) {
                // Success is judged only by a non-empty result; the error argument is not looked
                // at, so an empty result with no error still shows the failure toast.
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(FeedbackActivity.this, "反馈发送失败，请稍后再试", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(FeedbackActivity.this, "反馈已发送，谢谢！", Toast.LENGTH_SHORT).show();
                    // Only a success closes the screen, so after a failure the typed text stays
                    // for another try.
                    finish();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }
}
