package com.zalrebex.teamchatsdk.dao;

import com.zalrebex.teamchatsdk.utility.Constants;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A chatlet's form: the fields of a form JSON, an inline action or a reply's params, in order.
 */
public class ChatLet {

    private final ArrayList<SmartUIElement> mSmartUIElements = new ArrayList<SmartUIElement>();

    /**
     * One element per object in "fields"; without "fields" the chatlet has no elements.
     */
    public ChatLet(JSONObject json) {
        JSONArray fields = json.optJSONArray(Constants.KEY_JSON_FIELDS);
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            if (field != null) {
                mSmartUIElements.add(new SmartUIElement(field));
            }
        }
        DebugUtility.debugLog("chatlet with " + mSmartUIElements.size() + " fields");
    }

    public ArrayList<SmartUIElement> getSmartUIElements() {
        return mSmartUIElements;
    }
}
