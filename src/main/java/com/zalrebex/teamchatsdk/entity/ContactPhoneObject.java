/*
 * Parses one labelled phone entry of a shared contact card from a JSON string, falling back to
 * empty label and number when the text is null as well; the setters can later replace either
 * value, including with null.
 */
package com.zalrebex.teamchatsdk.entity;

import com.zalrebex.teamchatsdk.utility.DebugUtility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One phone number of a shared contact card, {"label":..,"phone":..}.
 */
public class ContactPhoneObject {
    private String mLabel = "";
    private String mPhone = "";

    /**
     * @param json {"label","phone"}; "" or invalid JSON leaves both empty
     */
    public ContactPhoneObject(String json) {
        if (json != null && json.length() > 0) {
            try {
                JSONObject object = new JSONObject(json);
                // optString gives an empty string for a missing key, so an object that lacks one
                // of the two keys still leaves that field non-null.
                mLabel = object.optString("label");
                mPhone = object.optString("phone");
            } catch (JSONException e) {
                DebugUtility.printStackTrace(e);
            }
        }
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }
}
