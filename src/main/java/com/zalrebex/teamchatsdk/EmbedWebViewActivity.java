/*
 * Shows one of two bundled HTML pages, the terms page or the privacy page, in a WebView. The page
 * is chosen by the "intent_web_view" extra. onCreate shows a progress indicator, reads the extra
 * to set the title and the asset URL, and then builds the WebView. The progress indicator is
 * hidden when the page finishes loading. Any mailto link tapped inside the page goes to the mail
 * helper instead of being loaded.
 */
package com.zalrebex.teamchatsdk;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zalrebex.teamchatsdk.utility.NativeMessageUtil;

public class EmbedWebViewActivity extends BaseActivity {

    private WebView mWebView;
    /**
     * Raw value of the "intent_web_view" extra. It selects both the title and the asset file.
     */
    private String mViewToLoad;
    private String mFileName;
    private String mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.embed_web_view_layout);
        showProgress();
        setHomeButtonEnable(false);
        showProgress();
        initParams();
        setTitle(mTitle);
        setUpView();
    }

    private void initParams() {
        Intent intent = getIntent();
        if ((intent != null) && intent.hasExtra("intent_web_view")) {
            mViewToLoad = intent.getStringExtra("intent_web_view");
        }

        // Matching ignores case, so "privacy policy" also selects privacy.html. Any other value,
        // or no extra, leaves the title and file name unset.
        if ("Terms and Conditions".equalsIgnoreCase(mViewToLoad)) {
            mTitle = getString(R.string.terms_conditions);
            mFileName = "file:///android_asset/tnc.html";
        }
        else if ("Privacy Policy".equalsIgnoreCase(mViewToLoad)) {
            mTitle = getString(R.string.privacy_policy);
            mFileName = "file:///android_asset/privacy.html";
        }
    }

    private void setUpView() {

        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the progress indicator shown in onCreate once the asset has loaded.
                hideProgress();
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result = false;
                // Everything after the first colon is taken as the address. Returning true keeps
                // the WebView from trying to load the mailto link itself.
                if(url.startsWith("mailto:")) {
                    int indexOfColon = url.indexOf(":");
                    String contactEmailAddress = url.substring(indexOfColon + 1);
                    emailContacts(contactEmailAddress);
                    result = true;
                } else {
                    // Every other link keeps the WebView's default handling.
                    result = super.shouldOverrideUrlLoading(view, url);
                }
                return result;
            }
        });
        mWebView.loadUrl(mFileName);
    }

    private void emailContacts(String contactEmailAddress) {
        // If the mail helper throws, the user sees a short toast and the exception goes no
        // further.
        try {
            NativeMessageUtil.sendEmail(contactEmailAddress, "", "", context);
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), getString(R.string.about_email_exception),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
