package com.zalrebex.teamchatsdk.network.chat;

import android.content.Context;

import com.zalrebex.teamchatsdk.network.BaseAPI;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;

/**
 * GET of one room (roomsURL + roomId); onSuccess gets the room dictionary as a JSONObject. The
 * caller sets mUrl before start().
 */
public class GetPrivateRoomAPI extends BaseAPI {

    /**
     * The room URL. It hides BaseAPI's protected field so callers in other packages can set it;
     * start() hands it on.
     */
    public String mUrl;

    public GetPrivateRoomAPI(Context context, OnAPIResponseListener listener) {
        super(context, listener);
    }

    @Override
    public void start() {
        super.mUrl = mUrl;
        super.start();
    }
}
