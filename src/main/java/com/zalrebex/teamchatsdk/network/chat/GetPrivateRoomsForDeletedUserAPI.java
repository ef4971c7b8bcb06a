package com.zalrebex.teamchatsdk.network.chat;

import android.content.Context;

import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.network.BaseAPI;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;

/**
 * GET roomsURL: every room the signed-in user is a member of, as a JSONArray of room
 * dictionaries, each with its members and most recent message. Used for the full room sync after
 * sign-in, including by a user who was deleted from the organisation and registered again.
 */
public class GetPrivateRoomsForDeletedUserAPI extends BaseAPI {

    public GetPrivateRoomsForDeletedUserAPI(Context context, OnAPIResponseListener listener) {
        super(context, listener);
        mUrl = AppConfiguration.currentConfiguration(context).getRoomsURL();
    }
}
