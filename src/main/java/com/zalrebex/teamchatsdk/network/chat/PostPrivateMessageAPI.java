package com.zalrebex.teamchatsdk.network.chat;

import android.content.Context;

import com.zalrebex.teamchatsdk.network.BaseAPI;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST to the room's messages URL (roomsURL + roomId + "/messages") with
 * {"type":"message"|"smartmessage", "text", "requestId", "seqId"}. A smart message's text is its
 * JSON as a string. onSuccess gets the stored message dictionary (_id, type, date, text, sender,
 * senderObj, roomId), which echoes seqId so the local pending post can be matched.
 */
public class PostPrivateMessageAPI extends BaseAPI {

    public PostPrivateMessageAPI(Context context, String messagesUrl, String message, boolean isSmartMessage,
                                 String requestId, String seqId, OnAPIResponseListener listener) {
        super(context, listener);
        mMethod = "POST";
        mUrl = messagesUrl;
        JSONObject body = new JSONObject();
        try {
            body.put("type", isSmartMessage ? "smartmessage" : "message");
            body.put("text", message);
            body.putOpt("requestId", requestId);
            body.putOpt("seqId", seqId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mJsonBody = body;
    }
}
