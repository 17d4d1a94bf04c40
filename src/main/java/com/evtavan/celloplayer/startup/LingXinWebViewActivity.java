/*
 * Shows the URL from the launch intent in a WebView with JavaScript, DOM storage, databases, zoom
 * and file access turned off, under a toolbar titled by the intent's title extra whose back arrow
 * finishes the activity.
 */
package com.evtavan.celloplayer.startup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evtavan.celloplayer.R;

import java.util.Objects;

public class LingXinWebViewActivity extends AppCompatActivity {

    private void initView() {
        final Intent intent = getIntent();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(intent.getStringExtra("title"));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        WebView webView = findViewById(R.id.msg);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setDomStorageEnabled(false);
        webView.getSettings().setDatabaseEnabled(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setTextZoom(100);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        String url = intent.getStringExtra("url");
        // A missing url extra throws NullPointerException here, so onCreate fails instead of
        // showing a blank page.
        Objects.requireNonNull(url);
        webView.loadUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, which finds the toolbar and WebView by id.
        setContentView(R.layout.activity_web_view);
        initView();
    }
}
