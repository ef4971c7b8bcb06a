package com.zalrebex.teamchatsdk.network;

import android.content.Context;

import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.dao.User;

import org.json.JSONArray;

/**
 * GET contactsURL: the signed-in user's server contacts, a JSONArray of
 * {id, name, email, imageUrl, …}. They are stored as Contact users before onSuccess gets the
 * JSONArray.
 */
public class ContactsAPI extends BaseAPI {

    public ContactsAPI(Context context, OnAPIResponseListener listener) {
        super(context, listener);
        mUrl = AppConfiguration.currentConfiguration(context).getURL("contactsURL");
    }

    @Override
    protected Object parseResponse(Object json) throws Exception {
        User.updateContacts(mContext, (JSONArray) json);
        return json;
    }
}
