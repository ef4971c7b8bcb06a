package com.zalrebex.teamchatsdk.notification;

import android.content.Context;

import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.network.BaseAPI;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;

/**
 * Tells the chat server the device's push token (the one the host passed to
 * Teamchat.setRemoteNotificationsDeviceToken), POST pushRegistrationURL with deviceToken and
 * platform. Once the server has it, the token is stored as sent on the current user.
 */
public class PushRegistration {

    private final Context mContext;
    private final String mDeviceToken;

    public PushRegistration(Context context, String deviceToken) {
        mContext = context.getApplicationContext();
        mDeviceToken = deviceToken;
    }

    /**
     * The listener may be null.
     */
    public void registerDevice(final OnAPIResponseListener listener) {
        new BaseAPI(mContext, listener) {
            {
                mMethod = "POST";
                mUrl = AppConfiguration.currentConfiguration(mContext).getURL("pushRegistrationURL");
                addParam("deviceToken", mDeviceToken);
                addParam("platform", "android");
                showErrorMessage(false);
            }

            @Override
            protected Object parseResponse(Object json) throws Exception {
                CurrentUserInfo currentUserInfo = CurrentUserInfo.currentUserInfo(mContext);
                currentUserInfo.setDeviceToken(mDeviceToken);
                currentUserInfo.setDeviceTokenSent(true);
                currentUserInfo.update();
                return json;
            }
        }.start();
    }
}
