package com.zalrebex.teamchatsdk.sdk;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JavaScript bridge a downloaded web archive's page reaches as "JsHandler": it can ask who
 * the signed-in user is and close its screen.
 */
public class JsHandler {

    private final Activity mActivity;
    private final WebView mWebView;
    private final Context mContext;

    public JsHandler(Activity activity, WebView webView, Context context) {
        mActivity = activity;
        mWebView = webView;
        mContext = context;
    }

    /**
     * @return {"userid", "name", "email"} of the signed-in user
     */
    @JavascriptInterface
    public String getUserInfo() {
        JSONObject user = new JSONObject();
        try {
            user.put("userid", CurrentUserInfo.currentUserID(mContext));
            user.put("name", CurrentUserInfo.currentUserProfileName(mContext));
            user.put("email", CurrentUserInfo.currentUserEmailAddress(mContext));
        } catch (JSONException e) {
            DebugUtility.printStackTrace(e);
        }
        return user.toString();
    }

    /**
     * Closes the screen showing the page. Called on the bridge's thread, so the finish is posted
     * to the web view's (the main) thread.
     */
    @JavascriptInterface
    public void closeWindow() {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mActivity.finish();
            }
        });
    }
}
