/*
 * Fetches one user's profile: the id fixes the URL, and parseResponse maps the body with Gson into
 * the object the listener receives.
 */
package com.zalrebex.teamchatsdk.network.registration;

import android.content.Context;

import com.google.gson.Gson;
import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.DatabaseManager;
import com.zalrebex.teamchatsdk.entity.TeamchatUser;
import com.zalrebex.teamchatsdk.network.BaseAPI;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;

/**
 * GET profileURL/&lt;userId&gt;. onSuccess gets a TeamchatUser; the signed-in user's own profile is
 * stored first.
 */
public class ProfileInfoAPI extends BaseAPI {

    /**
     * Kept so parseResponse can tell whether the answer is the signed-in user's own profile.
     */
    private final long mUserId;

    public ProfileInfoAPI(Context context, long userId, OnAPIResponseListener listener) {
        super(context, listener);
        mUserId = userId;
        mUrl = AppConfiguration.currentConfiguration(context).getURL("profileURL") + "/" + userId;
    }

    @Override
    protected Object parseResponse(Object json) throws Exception {
        TeamchatUser user = new Gson().fromJson(json.toString(), TeamchatUser.class);
        // With nobody signed in nothing is stored; signed in as 42, a fetch for 42 is saved to the
        // database, while one for 7 is only returned.
        if (CurrentUserInfo.currentUserInfo(mContext) != null && CurrentUserInfo.currentUserID(mContext) == mUserId) {
            DatabaseManager.getInstance(mContext).updateProfileInfoFromServer(mContext, user);
        }
        return user;
    }
}
