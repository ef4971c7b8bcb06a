package com.zalrebex.teamchatsdk.network.registration;

import android.content.Context;

import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.dao.Challenge;
import com.zalrebex.teamchatsdk.dao.DatabaseManager;
import com.zalrebex.teamchatsdk.entity.RegistrationResponseSuccess;
import com.zalrebex.teamchatsdk.network.BaseAPI;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;
import com.zalrebex.teamchatsdk.sdk.TeamchatStateManager;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.Constants;

import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * POST registerURL: asks the server to send a one-time code to the address. A phone address
 * ("p&lt;code&gt;-&lt;number&gt;@phone.messenger.example") goes by SMS, any other by e-mail. The
 * request is signed with the stored challenge: signature = SHA-256 hex of challenge + salt + API
 * key. onSuccess gets a RegistrationResponseSuccess with the address; a refusal goes to onError
 * as a ResponseError.
 */
public class RegistrationAPI extends BaseAPI {

    public RegistrationAPI(Context context, String email, OnAPIResponseListener listener) {
        super(context, listener);
        mMethod = "POST";
        mUrl = AppConfiguration.currentConfiguration(context).getURL("registerURL");
        Challenge challenge = DatabaseManager.getInstance(context).getChallenge();
        TeamchatStateManager stateManager = TeamchatStateManager.getInstatce(context);
        addParam(Constants.RequestConstants.V, Constants.RequestConstants.VERSION);
        addParam(Constants.RequestConstants.EMAIL, email);
        if (challenge != null) {
            addParam(Constants.RequestConstants.CHALLENGE, challenge.getChallenge());
            addParam(Constants.RequestConstants.SIGNATURE,
                    sign(challenge.getChallenge() + challenge.getSalt() + stateManager.getAPIKey()));
        }
        if (AppUtility.isRegisteredThroughPhone(email)) {
            // "+91-9876543210" gives country code "91" and phone "9876543210".
            String phone = AppUtility.getPhoneOrEmail(email);
            int dash = phone.indexOf('-');
            addParam(Constants.RequestConstants.MEDIUM, "sms");
            addParam(Constants.RequestConstants.COUNTRY_CODE, phone.substring(1, Math.max(dash, 1)));
            addParam(Constants.RequestConstants.PHONE, phone.substring(dash + 1));
        } else {
            addParam(Constants.RequestConstants.MEDIUM, "email");
        }
    }

    private static String sign(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected Object parseResponse(Object json) throws Exception {
        return new RegistrationResponseSuccess(((JSONObject) json).getString(Constants.RequestConstants.EMAIL));
    }

    @Override
    protected void handleHttpError(int status, Object json) {
        handleHttpErrorAsResponseError(status, json);
    }
}
