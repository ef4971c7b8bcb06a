package com.zalrebex.teamchatsdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.Message;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;
import com.zalrebex.teamchatsdk.network.chat.GeneralAPI;
import com.zalrebex.teamchatsdk.utility.Constants;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import garvevia.SmartMessageWebViewClient;

/**
 * Details of one message, in one of two forms:
 * <ul>
 * <li>"ReadReciept" = formId (the receipt icon of a chat row): each other member of the room with
 * whether the message was delivered to or read by them, from the "acks" array
 * [{userId, name, email, delivered, read}] of GET roomsURL + roomId + "/messages/" + formId.</li>
 * <li>"compose_chatlet_message" = messageId with "path", "formid" and optional "type" = "comment"
 * (a chatlet's detail or comment link): the replies or comments page the server renders at the
 * load-more-replies URL, in a WebView whose links are handled like those of the chat rows.</li>
 * </ul>
 */
public class DetailActivity extends PrivateBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.message_detail_layout);
        setHomeButtonEnable(false);
        Intent intent = getIntent();
        if (intent.hasExtra(Constants.READ_RECIEPT)) {
            setTitle(getString(R.string.read_receipts_title));
            showReadReceipts(intent.getStringExtra(Constants.READ_RECIEPT));
        } else {
            setTitle(getString(R.string.message_details_title));
            showChatletDetails(intent);
        }
    }

    private void showReadReceipts(String formId) {
        final Message message = Message.messageWithFormID(this, formId);
        if (message == null) {
            finish();
            return;
        }
        TextView messageTextView = (TextView) findViewById(R.id.detail_message_text);
        messageTextView.setText(message.isTextMessage() ? message.getText() : message.getDisplayName());
        messageTextView.setVisibility(View.VISIBLE);

        showProgress();
        String url = AppConfiguration.currentConfiguration(this).getRoomsURL() + message.getRoomId() + "/messages/" + Uri.encode(formId);
        new GeneralAPI(this, url, new OnAPIResponseListener() {
            @Override
            public void onLoadingStart() {
            }

            @Override
            public void onSuccess(Object dataModel) {
                hideProgress();
                JSONArray acknowledgements = dataModel instanceof JSONObject ? ((JSONObject) dataModel).optJSONArray("acks") : null;
                showMemberStatuses(acknowledgements != null ? acknowledgements : new JSONArray());
            }

            @Override
            public void onError(Object dataModel) {
                hideProgress();
            }

            @Override
            public void onFailure(Object dataModel) {
                hideProgress();
            }

            @Override
            public void onCancel() {
                hideProgress();
            }

            @Override
            public void onConnectionFailure() {
                hideProgress();
            }
        }).start();
    }

    /**
     * One row per member: name (or email) and whether the message was read, delivered or only
     * sent to them.
     */
    private void showMemberStatuses(JSONArray acknowledgements) {
        ArrayList<Map<String, String>> rows = new ArrayList<>();
        for (int i = 0; i < acknowledgements.length(); i++) {
            JSONObject acknowledgement = acknowledgements.optJSONObject(i);
            if (acknowledgement == null) {
                continue;
            }
            Map<String, String> row = new HashMap<>();
            String name = acknowledgement.optString("name");
            row.put("name", !TextUtils.isEmpty(name) && !"null".equals(name) ? name : acknowledgement.optString("email"));
            row.put("status", getString(acknowledgement.optBoolean("read") ? R.string.receipt_status_read
                    : acknowledgement.optBoolean("delivered") ? R.string.receipt_status_delivered : R.string.receipt_status_sent));
            rows.add(row);
        }
        ListView receiptList = (ListView) findViewById(R.id.detail_receipt_list);
        receiptList.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "status"}, new int[]{android.R.id.text1, android.R.id.text2}));
        receiptList.setVisibility(View.VISIBLE);
    }

    private void showChatletDetails(Intent intent) {
        Message message = Message.messageWithID(this, intent.getStringExtra("compose_chatlet_message"));
        String formId = intent.getStringExtra("formid");
        if (TextUtils.isEmpty(formId) && message != null) {
            formId = message.getFormId();
        }

        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("path", intent.getStringExtra("path"));
        if (intent.hasExtra("type")) {
            builder.appendQueryParameter("type", intent.getStringExtra("type"));
        }
        builder.appendQueryParameter("msgid", formId);
        builder.appendQueryParameter("userid", "" + CurrentUserInfo.currentUserID(this));
        builder.appendQueryParameter("sid", CurrentUserInfo.currentUserGupshupToken(this));
        String url = AppConfiguration.currentConfiguration(this).getLoadMoreRepliesURL() + builder.toString();
        DebugUtility.debugLog("details url " + url);

        WebView webView = (WebView) findViewById(R.id.detail_web_view);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.detail_progress);
        progressBar.setVisibility(View.VISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        if (message != null) {
            webView.setWebViewClient(new SmartMessageWebViewClient(this, message, message.getRoomId(), progressBar));
        }
        webView.loadUrl(url);
    }

    /**
     * A reply or comment posted from a link on this page closes it too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Constants.RESULT_CODE_CHATLET_POSTED) {
            setResult(resultCode, data);
            finish();
        }
    }
}
