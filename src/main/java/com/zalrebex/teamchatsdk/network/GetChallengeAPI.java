/*
 * Builds a challenge request for the app's ID, reads the required challenge and optional salt from
 * the JSON answer, and saves them before returning them. HTTP error statuses go through
 * handleHttpErrorAsResponseError instead of the default handling.
 */
package com.zalrebex.teamchatsdk.network;

import android.content.Context;

import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.dao.Challenge;
import com.zalrebex.teamchatsdk.dao.DatabaseManager;
import com.zalrebex.teamchatsdk.entity.ChallengeResponseSuccess;
import com.zalrebex.teamchatsdk.sdk.TeamchatStateManager;
import com.zalrebex.teamchatsdk.utility.Constants;

import org.json.JSONObject;

/**
 * GET challengeURL?appId=… The challenge and salt are stored (row 1) before onSuccess gets a
 * ChallengeResponseSuccess; RegistrationAPI signs with them.
 */
public class GetChallengeAPI extends BaseAPI {

    public GetChallengeAPI(Context context, OnAPIResponseListener listener) {
        super(context, listener);
        mUrl = AppConfiguration.currentConfiguration(context).getURL("challengeURL");
        addParam("appId", TeamchatStateManager.getInstatce(context).getAppID());
    }

    @Override
    protected Object parseResponse(Object json) throws Exception {
        JSONObject response = (JSONObject) json;
        Challenge challenge = new Challenge();
        // getString throws a JSONException when the challenge key is missing, so a response
        // without it fails to parse and nothing is stored.
        challenge.setChallenge(response.getString(Constants.ResponseConstants.CHALLENGE));
        // optString gives an empty string when the salt is absent, so a missing salt is not an
        // error.
        challenge.setSalt(response.optString(Constants.ResponseConstants.SALT));
        ChallengeResponseSuccess challengeResponse = new ChallengeResponseSuccess(challenge);
        DatabaseManager.getInstance(mContext).insertChallenge(mContext, challengeResponse);
        return challengeResponse;
    }

    @Override
    protected void handleHttpError(int status, Object json) {
        // The error body is handled like a refusal from the server.
        handleHttpErrorAsResponseError(status, json);
    }
}
