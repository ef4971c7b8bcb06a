/*
 * Builds the whole request in the constructor by filling BaseAPI's method, URL and JSON body
 * fields; with no parseResponse override, the listener gets the server's JSON unchanged once
 * start() runs.
 */
package com.zalrebex.teamchatsdk.network.chat;

import android.content.Context;

import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.network.BaseAPI;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;
import com.zalrebex.teamchatsdk.utility.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PUT roomsURL + roomId + "/admin" with {"userId": id}: hands the room's admin role to that
 * member. The server answers {"successful":true}.
 */
public class ChangeRoomAdminAPI extends BaseAPI {

    public ChangeRoomAdminAPI(Context context, String roomId, Long userId, OnAPIResponseListener listener) {
        super(context, listener);
        mMethod = "PUT";
        mUrl = AppConfiguration.currentConfiguration(context).getRoomsURL() + roomId + "/admin";
        JSONObject body = new JSONObject();
        try {
            // A null userId makes org.json drop the key, so the body then goes out as {}.
            body.put(Constants.RequestConstants.USER_ID, userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mJsonBody = body;
    }
}
