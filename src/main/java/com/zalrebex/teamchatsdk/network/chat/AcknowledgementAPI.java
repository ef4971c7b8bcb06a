package com.zalrebex.teamchatsdk.network.chat;

import android.content.Context;
import android.text.TextUtils;

import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.dao.Message;
import com.zalrebex.teamchatsdk.network.BaseAPI;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST ackURL with {"refId": formId, "isSM": bool, "status": "delivered"|"read"}: tells the server
 * that the signed-in user received or read a message. The server answers {"successful":true}, or
 * a Failure whose reason holds "Invalid RefId" for a message it does not know. Once every other
 * member has acknowledged, the poster gets a msgDelivered / msgRead event.
 */
public class AcknowledgementAPI extends BaseAPI {

    private final String mRefId;
    private final Message.TCMessageAcknowledgementStatus mStatus;

    public AcknowledgementAPI(Context context, boolean isSmartMessage, String formId,
                              Message.TCMessageAcknowledgementStatus status, OnAPIResponseListener listener) {
        super(context, listener);
        mRefId = formId;
        mStatus = status;
        // Acknowledgements are background work, so failures are not shown.
        showErrorMessage(false);
        mMethod = "POST";
        mUrl = AppConfiguration.currentConfiguration(context).getURL("ackURL");
        JSONObject body = new JSONObject();
        try {
            body.put("refId", formId);
            body.put("isSM", isSmartMessage);
            body.put("status", status == Message.TCMessageAcknowledgementStatus.TCMessageAcknowledgementStatusRead ? "read" : "delivered");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mJsonBody = body;
    }

    /**
     * Only Delivered and Read can be sent, and only for a message the server has given an id.
     *
     * @throws IllegalArgumentException for any other status or an empty formId
     */
    @Override
    public void start() {
        if (TextUtils.isEmpty(mRefId)) {
            throw new IllegalArgumentException("no refId to acknowledge");
        }
        if (mStatus != Message.TCMessageAcknowledgementStatus.TCMessageAcknowledgementStatusDelivered
                && mStatus != Message.TCMessageAcknowledgementStatus.TCMessageAcknowledgementStatusRead) {
            throw new IllegalArgumentException("cannot acknowledge status " + mStatus);
        }
        super.start();
    }
}
