package com.zalrebex.teamchatsdk.network.chat;

import android.content.Context;

import com.zalrebex.teamchatsdk.network.BaseAPI;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;
import com.zalrebex.teamchatsdk.utility.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST to the room's members URL with {"members":[ids], "emails":[...], "phones":[...]}. Known
 * users join at once; the others stay pending invitees. onSuccess gets a JSONArray with a member
 * dictionary (userId, name, email, imageUrl, isCreator) for each user who joined.
 */
public class InviteMembersToRoomAPI extends BaseAPI {

    public InviteMembersToRoomAPI(Context context, String[] memberIds, String[] emails, String[] phones,
                                  String membersUrl, OnAPIResponseListener listener) {
        super(context, listener);
        mMethod = "POST";
        mUrl = membersUrl;
        JSONObject body = new JSONObject();
        try {
            body.put(Constants.MEMBERS, CreateNewRoomAPI.toJSONArray(memberIds));
            body.put(Constants.EMAILS, CreateNewRoomAPI.toJSONArray(emails));
            body.put(Constants.PHONES, CreateNewRoomAPI.toJSONArray(phones));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mJsonBody = body;
    }
}
