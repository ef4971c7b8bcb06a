package com.zalrebex.teamchatsdk.network.chat;

import android.content.Context;

import com.zalrebex.teamchatsdk.network.BaseAPI;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;

/**
 * GET of any chat server URL the caller builds: a room (roomsURL + roomId), its invitees
 * (".../invitees") or one member (".../members/" + userId). onSuccess gets the body as a
 * JSONObject or JSONArray; an HTTP error status (403 for a room the user is not in, 404) comes to
 * onFailure as a Failure.
 */
public class GeneralAPI extends BaseAPI {

    public GeneralAPI(Context context, String url, OnAPIResponseListener listener) {
        super(context, listener);
        mUrl = url;
    }
}
