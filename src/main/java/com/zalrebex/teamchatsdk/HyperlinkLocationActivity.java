/*
 * Opens the link passed under Constants.LocationConstants.CALLER in a WebView with JavaScript
 * enabled. A progress indicator is shown from onCreate until the page finishes loading.
 */
package com.zalrebex.teamchatsdk;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrebex.teamchatsdk.utility.Constants;

public class HyperlinkLocationActivity extends PrivateBaseActivity {

    private String externalLink;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.embed_web_view_layout);
        setTitle(getString(R.string.location));
        setIntent();
        showProgress();
        setUpView();
    }

    private void setIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(Constants.LocationConstants.CALLER)) {
                externalLink = intent.getStringExtra(Constants.LocationConstants.CALLER);
            }
        }
    }

    private void setUpView() {
        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // This is the only place that clears the progress indicator, so it stays up until
                // a page finishes loading.
                hideProgress();
            }
        });
        mWebView.loadUrl(externalLink);
    }
}
