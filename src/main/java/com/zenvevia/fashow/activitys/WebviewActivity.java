/*
 * Shows a web page whose address and heading come from the "url" and "title" extras of the
 * launching intent. onCreate reads the extras, sets the heading, then configures the WebView with
 * JavaScript and DOM storage enabled. Link clicks stay inside the view, and a progress bar is
 * shown until loading reaches 100. onDestroy clears the WebView cache. Both the back row and the
 * back key close the screen with a bottom slide animation.
 */
package com.zenvevia.fashow.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.ui.StatusBarUtils;

public class WebviewActivity extends Activity implements View.OnClickListener {
    private RelativeLayout backLayout;
    private ProgressBar progressBar;
    private TextView titleView;
    private WebView webView;
    /**
     * These empty defaults are overwritten in onCreate by the intent extras.
     */
    private String url = "";
    private String title = "";


    private void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        progressBar = (ProgressBar) findViewById(R.id.ProgressBar1);
        webView = (WebView) findViewById(R.id.webView_seting);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(title);
    }


    private void loadPage() {
        // With an empty url the WebView is neither configured nor loaded, so the page stays blank.
        if (!url.equals("")) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }

            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // The bar hides only at exactly 100. Any lower value shows it again with that
                    // progress, so a new navigation brings it back.
                    if (newProgress == 100) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(newProgress);
                    }
                }
            });
            webView.loadUrl(url);
        }
    }

    private void setListeners() {
        backLayout.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_bottom_close);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_bottom_close);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        StatusBarUtils.setStatusBarColor(this, R.color.top_bg);

        // The extras are read before initViews and loadPage, because those methods use title and
        // url.
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");

        initViews();
        loadPage();
        setListeners();
    }


    @Override
    protected void onDestroy() {
        // Passing true also deletes the disk cache files, not only the in-memory cache.
        webView.clearCache(true);
        super.onDestroy();
    }

}
