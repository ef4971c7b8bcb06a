/*
 * Parses one labelled e-mail entry of a shared contact card from a JSON string, falling back to
 * empty label and address when the text is null as well; the setters can later replace either
 * value, including with null.
 */
package com.zalrebex.teamchatsdk.entity;

import com.zalrebex.teamchatsdk.utility.DebugUtility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One e-mail address of a shared contact card, {"label":..,"email":..}.
 */
public class ContactEmailObject {
    private String mLabel = "";
    private String mEmail = "";

    /**
     * @param json {"label","email"}; "" or invalid JSON leaves both empty
     */
    public ContactEmailObject(String json) {
        if (json != null && json.length() > 0) {
            try {
                JSONObject object = new JSONObject(json);
                // optString gives an empty string for a missing key, so an object that lacks one
                // of the two keys still leaves that field non-null.
                mLabel = object.optString("label");
                mEmail = object.optString("email");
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

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }
}
