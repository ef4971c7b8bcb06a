package com.zalrebex.teamchatsdk;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrebex.teamchatsdk.dao.Message;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the web page a smart message links to inside the app. Extras: "web", a JSON object
 * {"url", "title"}, and "compose_chatlet_message", the message's id, whose chatlet name is the
 * title when "web" has none. The page is from outside the app, so it gets no JsHandler bridge.
 */
public class NativeWebViewActivity extends PrivateBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.native_web_view_layout);
        setHomeButtonEnable(false);
        Intent intent = getIntent();
        WebView webView = (WebView) findViewById(R.id.native_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideProgress();
            }
        });
        try {
            JSONObject web = new JSONObject(intent.getStringExtra("web"));
            String title = web.optString("title");
            Message message = Message.messageWithID(this, intent.getStringExtra("compose_chatlet_message"));
            if (title.length() == 0 && message != null) {
                title = message.getDisplayName();
            }
            setTitle(title);
            showProgress();
            webView.loadUrl(web.getString("url"));
        } catch (JSONException e) {
            DebugUtility.printStackTrace(e);
        }
    }
}
