package com.zalrebex.teamchatsdk.network.registration;

import android.content.Context;

import com.google.gson.Gson;
import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.dao.DatabaseManager;
import com.zalrebex.teamchatsdk.entity.UserInfo;
import com.zalrebex.teamchatsdk.network.BaseAPI;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;
import com.zalrebex.teamchatsdk.utility.Constants;

/**
 * POST profileURL with the signed-in user's name, phone and image URLs. Null values are left out,
 * so the server keeps them; "USE_DEFAULT_IMAGE" removes the picture. The server answers with the
 * user as in sign-in, which is stored as the current user's profile before onSuccess gets the
 * UserInfo.
 */
public class UpdateProfileAPI extends BaseAPI {

    public UpdateProfileAPI(Context context, String gupshupToken, String profileName, String countryCode,
                            String phone, String imageUrl, String bigImageUrl, OnAPIResponseListener listener) {
        super(context, listener);
        mMethod = "POST";
        mUrl = AppConfiguration.currentConfiguration(context).getURL("profileURL");
        addParam(Constants.RequestConstants.TOKEN, gupshupToken);
        addParam(Constants.NAME, profileName);
        addParam(Constants.RequestConstants.COUNTRY_CODE, countryCode);
        addParam(Constants.RequestConstants.PHONE, phone);
        addParam(Constants.IMAGE_URL, imageUrl);
        addParam(Constants.BIG_IMAGE_URL, bigImageUrl);
    }

    @Override
    protected Object parseResponse(Object json) throws Exception {
        UserInfo userInfo = new Gson().fromJson(json.toString(), UserInfo.class);
        DatabaseManager.getInstance(mContext).updateProfileInfo(mContext, userInfo);
        return userInfo;
    }

    @Override
    protected void handleHttpError(int status, Object json) {
        handleHttpErrorAsResponseError(status, json);
    }
}
