package com.zalrebex.teamchatsdk.network.chat;

import android.content.Context;

import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.network.BaseAPI;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;
import com.zalrebex.teamchatsdk.utility.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PUT roomsURL + roomId with the room's new settings as JSON. A null name or picture URL is left
 * out, so the server keeps it; adminOnly and hideMemberProfile are always sent. onSuccess gets
 * the updated room dictionary.
 */
public class UpdateRoomInfoAPI extends BaseAPI {

    public UpdateRoomInfoAPI(Context context, String roomId, String name, String thumbImage, String largeImage,
                             boolean adminOnly, boolean hideMemberProfile, OnAPIResponseListener listener) {
        super(context, listener);
        mMethod = "PUT";
        mUrl = AppConfiguration.currentConfiguration(context).getRoomsURL() + roomId;
        JSONObject body = new JSONObject();
        try {
            body.putOpt(Constants.NAME, name);
            body.putOpt(Constants.IMAGE_URL, thumbImage);
            body.putOpt(Constants.BIG_IMAGE_URL, largeImage);
            body.put(Constants.ADMIN_ONLY, adminOnly);
            body.put(Constants.HIDE_MEMBER_PROFILE, hideMemberProfile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mJsonBody = body;
    }
}
