/*
 * Shows one web page under a title bar. The left button finishes at once, while the back key first
 * steps back through the page history.
 */
package com.galveren.ienglish.book.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galveren.ienglish.book.R;

/**
 * The book's web pages (FAQ, about): the "url" extra under the "title" extra.
 */
public class WebViewActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ienglish_activity_webview);
        ((TextView) findViewById(R.id.ienglish_web_title)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.llLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.ienglish_web);
        // A plain WebViewClient keeps followed links inside this WebView instead of passing them
        // to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // Back leaves the screen only when there is no earlier page in this WebView's history.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
