package com.zalrebex.teamchatsdk.network;

import android.content.Context;

import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.DatabaseManager;
import com.zalrebex.teamchatsdk.dao.FormJSON;
import com.zalrebex.teamchatsdk.utility.Constants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GET formJSONURL: the chatlet forms, a JSONArray of {"name", "data"} where data is the form's
 * JSON text. With the operation Constants.INSERT_FORM_JSONS they are stored (replacing those of
 * the same name) and the current user is marked formJSONsUpdated before onSuccess gets the list.
 */
public class FetchFormJSONAPI extends BaseAPI {

    private final int mDatabaseOperation;

    public FetchFormJSONAPI(Context context, int databaseOperation, OnAPIResponseListener listener) {
        super(context, listener);
        mDatabaseOperation = databaseOperation;
        mUrl = AppConfiguration.currentConfiguration(context).getURL("formJSONURL");
    }

    @Override
    protected Object parseResponse(Object json) throws Exception {
        JSONArray array = (JSONArray) json;
        DatabaseManager databaseManager = DatabaseManager.getInstance(mContext);
        ArrayList<FormJSON> forms = new ArrayList<FormJSON>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject dict = array.getJSONObject(i);
            String name = dict.getString("name");
            // A stored form of the same name is updated, since lookups by name expect one row.
            FormJSON form = databaseManager.getFormJson(name);
            if (form == null) {
                form = new FormJSON();
                form.setName(name);
            }
            form.setData(dict.getString("data"));
            forms.add(form);
        }
        if (mDatabaseOperation == Constants.INSERT_FORM_JSONS) {
            databaseManager.insertFormJSONs(forms);
            if (CurrentUserInfo.currentUserInfo(mContext) != null) {
                databaseManager.updateCurrentUserInfo(mContext, "formJSONsUpdated");
            }
        }
        return forms;
    }
}
