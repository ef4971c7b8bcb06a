package com.zalrebex.teamchatsdk.network.chat;

import android.content.Context;
import android.text.TextUtils;

import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.network.BaseAPI;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.Constants;

/**
 * GET chatletsURL: the chatlet menu, {"default":{"id":K}, K:[items], ...}. The menu is saved to
 * the internal file ShowFormsListActivity reads first, then onSuccess gets it as a JSONObject.
 */
public class GetChatletsAPI extends BaseAPI {

    /**
     * @param chatletsURL the menu's URL, or null for the configured chatletsURL
     */
    public GetChatletsAPI(Context context, String chatletsURL, OnAPIResponseListener listener) {
        super(context, listener);
        mUrl = TextUtils.isEmpty(chatletsURL) ? AppConfiguration.currentConfiguration(context).getURL("chatletsURL") : chatletsURL;
    }

    @Override
    protected Object parseResponse(Object json) throws Exception {
        AppUtility.saveJsonToFile(mContext, Constants.CHATLET_FILE_NAME, json.toString());
        return json;
    }
}
