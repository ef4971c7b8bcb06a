package com.zalrebex.teamchatsdk.network.chat;

import android.content.Context;

import com.zalrebex.teamchatsdk.network.BaseAPI;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;

/**
 * DELETE of any chat server URL the caller builds: a room (closing it), a member
 * (".../members/" + userId, removing or leaving) or a pending invitee (".../invitees/" + id).
 * The server answers {"successful":true}; an HTTP error status (404 when it is already gone) comes
 * to onFailure as a Failure.
 */
public class DeleteGeneralAPI extends BaseAPI {

    public DeleteGeneralAPI(Context context, String url, OnAPIResponseListener listener) {
        super(context, listener);
        mMethod = "DELETE";
        mUrl = url;
    }
}
