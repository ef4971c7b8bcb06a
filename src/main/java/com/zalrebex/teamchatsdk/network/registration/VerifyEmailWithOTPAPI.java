package com.zalrebex.teamchatsdk.network.registration;

import android.content.Context;

import com.google.gson.Gson;
import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.DatabaseManager;
import com.zalrebex.teamchatsdk.entity.VerifyEmailWithOTPResponseSuccess;
import com.zalrebex.teamchatsdk.network.BaseAPI;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;
import com.zalrebex.teamchatsdk.sdk.Teamchat;
import com.zalrebex.teamchatsdk.utility.Constants;

/**
 * POST verifyOTPURL with the address and the one-time code. The server answers with the user and
 * a token; both are saved as the current user (with the host URL it signed in on) before onSuccess
 * gets the VerifyEmailWithOTPResponseSuccess. A wrong code goes to onError as a ResponseError.
 */
public class VerifyEmailWithOTPAPI extends BaseAPI {

    public VerifyEmailWithOTPAPI(Context context, String email, String code, OnAPIResponseListener listener) {
        super(context, listener);
        mMethod = "POST";
        mUrl = AppConfiguration.currentConfiguration(context).getURL("verifyOTPURL");
        addParam(Constants.RequestConstants.V, Constants.RequestConstants.VERSION);
        addParam(Constants.RequestConstants.METHOD, Constants.RequestConstants.METHOD_GET_TOKEN);
        addParam(Constants.RequestConstants.EMAIL, email);
        addParam(Constants.RequestConstants.OTP_CODE, code);
    }

    @Override
    protected Object parseResponse(Object json) throws Exception {
        VerifyEmailWithOTPResponseSuccess response = new Gson().fromJson(json.toString(), VerifyEmailWithOTPResponseSuccess.class);
        DatabaseManager.getInstance(mContext).insertUserInfoAfterRegistration(mContext, response);
        CurrentUserInfo currentUserInfo = CurrentUserInfo.currentUserInfo(mContext);
        currentUserInfo.setBaseUrl(Teamchat.getHostURL(mContext));
        currentUserInfo.update();
        return response;
    }

    @Override
    protected void handleHttpError(int status, Object json) {
        handleHttpErrorAsResponseError(status, json);
    }
}
