package com.zalrebex.teamchatsdk.network.chat;

import android.content.Context;

import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.network.BaseAPI;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;
import com.zalrebex.teamchatsdk.utility.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST roomsURL with the new room as JSON: name, greetingMessage, imgUrl, bigImgUrl, members
 * (user ids), emails, phones, adminOnly and hideMemberProfile. The signed-in user becomes its
 * admin; the server makes it a one-to-one room ("1") for a single invitee and a group ("n")
 * otherwise. onSuccess gets the room dictionary.
 */
public class CreateNewRoomAPI extends BaseAPI {

    public CreateNewRoomAPI(Context context, String name, String greetingMessage, String imgUrl, String bigImgUrl,
                            String[] memberIds, String[] emails, String[] phones, boolean adminOnly,
                            boolean hideMemberProfile, OnAPIResponseListener listener) {
        super(context, listener);
        mMethod = "POST";
        mUrl = AppConfiguration.currentConfiguration(context).getRoomsURL();
        JSONObject body = new JSONObject();
        try {
            body.put(Constants.NAME, name);
            body.put("greetingMessage", greetingMessage);
            body.put(Constants.IMAGE_URL, imgUrl);
            body.put(Constants.BIG_IMAGE_URL, bigImgUrl);
            body.put(Constants.MEMBERS, toJSONArray(memberIds));
            body.put(Constants.EMAILS, toJSONArray(emails));
            body.put(Constants.PHONES, toJSONArray(phones));
            body.put(Constants.ADMIN_ONLY, adminOnly);
            body.put(Constants.HIDE_MEMBER_PROFILE, hideMemberProfile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mJsonBody = body;
    }

    /**
     * A null array gives an empty one.
     */
    static JSONArray toJSONArray(String[] values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            for (String value : values) {
                array.put(value);
            }
        }
        return array;
    }
}
