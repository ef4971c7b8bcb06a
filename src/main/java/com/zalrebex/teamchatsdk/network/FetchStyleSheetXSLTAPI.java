package com.zalrebex.teamchatsdk.network;

import android.content.Context;

import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.DatabaseManager;
import com.zalrebex.teamchatsdk.dao.StyleSheetXSLT;
import com.zalrebex.teamchatsdk.utility.Constants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GET styleSheetXSLTURL: the XSLT stylesheets smart messages are rendered with, a JSONArray of
 * {"name", "data"}. With the operation Constants.INSERT_STYLESHEET_XSLTS they are stored
 * (replacing those of the same name) and the current user is marked styleSheetsUpdated before
 * onSuccess gets the list.
 */
public class FetchStyleSheetXSLTAPI extends BaseAPI {

    private final int mDatabaseOperation;

    public FetchStyleSheetXSLTAPI(Context context, int databaseOperation, OnAPIResponseListener listener) {
        super(context, listener);
        mDatabaseOperation = databaseOperation;
        mUrl = AppConfiguration.currentConfiguration(context).getURL("styleSheetXSLTURL");
    }

    @Override
    protected Object parseResponse(Object json) throws Exception {
        JSONArray array = (JSONArray) json;
        DatabaseManager databaseManager = DatabaseManager.getInstance(mContext);
        ArrayList<StyleSheetXSLT> styleSheets = new ArrayList<StyleSheetXSLT>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject dict = array.getJSONObject(i);
            String name = dict.getString("name");
            // A stored sheet of the same name is updated, since lookups by name expect one row.
            StyleSheetXSLT styleSheet = databaseManager.getStyleSheet(name);
            if (styleSheet == null) {
                styleSheet = new StyleSheetXSLT();
                styleSheet.setName(name);
            }
            styleSheet.setData(dict.getString("data"));
            styleSheets.add(styleSheet);
        }
        if (mDatabaseOperation == Constants.INSERT_STYLESHEET_XSLTS) {
            databaseManager.insertXSLTStyleSheets(styleSheets);
            if (CurrentUserInfo.currentUserInfo(mContext) != null) {
                databaseManager.updateCurrentUserInfo(mContext, "styleSheetsUpdated");
            }
        }
        return styleSheets;
    }
}
