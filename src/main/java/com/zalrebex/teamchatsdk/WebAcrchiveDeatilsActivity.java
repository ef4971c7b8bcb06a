/*
 * Opens a message's web archive in a WebView. The message id comes from the intent, the message
 * text is parsed as JSON to get its manifest, and the archive's local folder comes from the Asset
 * stored for the message's archive URL. The root file path is built from the manifest, checked to
 * lie inside that folder, and then loaded as a file URL with JavaScript, DOM storage and a
 * JsHandler bridge enabled.
 */
package com.zalrebex.teamchatsdk;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zalrebex.teamchatsdk.dao.Asset;
import com.zalrebex.teamchatsdk.dao.Message;
import com.zalrebex.teamchatsdk.sdk.JsHandler;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAcrchiveDeatilsActivity extends BaseActivity {
    private Message mMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_web_acrchive_deatils);
        JSONObject manifest = null;
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("compose_chatlet_message")) {
            String messageId = intent.getStringExtra("compose_chatlet_message");
            mMessage = Message.messageWithID(this, messageId);
            try {
                // Invalid JSON or a missing manifest key leaves manifest null. The optString call
                // below then throws, and its catch ends setup with nothing loaded.
                JSONObject dictionary = new JSONObject(mMessage.getText());
                if (dictionary.has("manifest")) {
                    manifest = dictionary.getJSONObject("manifest");
                    Log.d("LMS", "manifest:" + manifest.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        WebView webArchive = (WebView) findViewById(R.id.web_archive);
        webArchive.setWebChromeClient(new WebChromeClient());
        WebSettings webSettings = webArchive.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        final JsHandler handler = new JsHandler(this, webArchive, this);
        // Page scripts reach the handler under the name JsHandler.
        webArchive.addJavascriptInterface(handler, "JsHandler");
        String remoteUrl = mMessage.webArchiveURLString();
        Asset asset = Asset.assetWithRemoteURL(this, remoteUrl);
        String path = asset.getLocalURL();
        File file = new File(path);
        String rootFile = null;
        try {
            String packageName = manifest.optString("packagename");
            // Example: folder /data/a with rootfile index.html gives /data/a/index.html; adding
            // packagename pkg gives /data/a/pkg/web/index.html.
            if (TextUtils.isEmpty(packageName)) {
                rootFile = file.getPath() + "/" + manifest.getString("rootfile");
            } else {
                rootFile = file.getPath() + "/" + packageName + "/web/" + manifest.getString("rootfile");
            }
            Log.d("LMS", "web " + rootFile);
            // A root file that resolves outside the archive folder is logged and not loaded.
            if (!isInsideFolder(file, new File(rootFile))) {
                Log.d("LMS", "root file outside archive: " + rootFile);
                return;
            }
            webArchive.loadUrl("file:///" + rootFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, so .. segments and symlinks are resolved first. The trailing
     * separator stops a sibling such as /data/ab from matching the folder /data/a.
     */
    private static boolean isInsideFolder(File folder, File target) throws java.io.IOException {
        String base = folder.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.getCanonicalPath().startsWith(prefix);
    }

    @Override
    protected void onDestroy() {
        WebView webArchive = (WebView) findViewById(R.id.web_archive);
        // Loading a blank page before teardown replaces the archive page while the WebView still
        // exists.
        webArchive.loadUrl("about:blank");
        super.onDestroy();
    }
}
