package com.zalrebex.teamchatsdk.network;

import android.content.Context;

import com.zalrebex.teamchatsdk.config.AppConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POST inviteURL with {"contacts": [{"name", "email"}, …]}: the server sends each address an
 * invitation. onSuccess gets the answer {"status": "Success" or "Failed", "message"}.
 */
public class InviteUsingEmailAPI extends BaseAPI {

    public InviteUsingEmailAPI(Context context, JSONArray contacts, OnAPIResponseListener listener) {
        super(context, listener);
        mMethod = "POST";
        mUrl = AppConfiguration.currentConfiguration(context).getURL("inviteURL");
        JSONObject body = new JSONObject();
        try {
            body.put("contacts", contacts);
        } catch (Exception e) {
            // put only fails for a null key.
        }
        mJsonBody = body;
    }
}
