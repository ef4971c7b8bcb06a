package com.zalrebex.teamchatsdk.network.chat;

import android.content.Context;

import com.zalrebex.teamchatsdk.network.BaseAPI;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;

import org.json.JSONObject;

/**
 * DELETE of any chat server URL the caller builds: a room (closing it), a member
 * (".../members/" + userId, removing or leaving) or a pending invitee (".../invitees/" + id).
 * The server answers {"successful":true}. A 404 (already gone) comes to onSuccess as the error
 * body {"error", "reason", "statusCode":404}, which the callers count as done; any other HTTP
 * error status comes to onFailure as a Failure.
 */
public class DeleteGeneralAPI extends BaseAPI {

    public DeleteGeneralAPI(Context context, String url, OnAPIResponseListener listener) {
        super(context, listener);
        mMethod = "DELETE";
        mUrl = url;
    }

    @Override
    protected void handleHttpError(int status, Object json) {
        if (status == 404 && json instanceof JSONObject && ((JSONObject) json).has("error")) {
            deliverSuccess(json);
        } else {
            super.handleHttpError(status, json);
        }
    }
}
