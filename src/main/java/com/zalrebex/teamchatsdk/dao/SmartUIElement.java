package com.zalrebex.teamchatsdk.dao;

import android.location.Location;

import com.zalrebex.teamchatsdk.utility.Constants;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One field of a chatlet form, built by ChatLet from an entry of the form's "fields" array:
 * {"name", "type", "value", "placeholder", "options":[{"val"}], "validator":[{"regx","emsg"}],
 * "textType", "attachType", "multi", "mtype"}. The compose screen renders it and keeps what the
 * user entered or picked on it.
 */
public class SmartUIElement {

    /**
     * The widget a field is shown with. "date" fields become SmartUITypeInput with
     * TextTypeDate, because only inputs get the date picker.
     */
    public enum SmartUIType {
        SmartUITypeInput, SmartUITypeSelect, SmartUITypeMultiSelect, SmartUITypeCheckbox, SmartUITypeRadioGroup,
        SmartUITypeDate, SmartUITypeLocation, SmartUITypeAttach, SmartUITypeList, SmartUITypeLabel
    }

    /**
     * What an attach field picks, from its "attachType".
     */
    public enum AttachType {
        AttachTypeImage, AttachTypeVideo, AttachTypeContact, AttachTypeLocation, AttachTypeFile
    }

    /**
     * Input filters, from "textType" ("date", "numeric", "alphanumeric", "alphabets"). Null means
     * plain text.
     */
    public enum TextType {
        TextTypeDate, TextTypeNumeric, TextTypeTypeAlphaNumeric, TextTypeTypeAlphbetsOnly
    }

    private SmartUIType mSmartUIType;
    private String mType;
    private String mName;
    private String mValue;
    private String mPlaceHolder;
    private String mErrorMsg;
    private JSONArray mOptions;
    private JSONArray mValidators;
    private TextType mTextType;
    private AttachType mAttachType;
    private boolean mAttachMulti;
    private String mMType;
    private String mImageInfo;
    private Object mContactInfo;
    private String mCaption;
    private JSONObject mAttachmentInfo;
    private Location mCoordinate;
    private boolean mIsToExapand;

    public SmartUIElement() {
    }

    /**
     * Reads one field. An unknown or "hidden" type leaves the SmartUIType null, so the field is
     * not shown but still takes part in building the posted JSON.
     */
    public SmartUIElement(JSONObject field) {
        mType = field.optString(Constants.KEY_JSON_TYPE, null);
        mName = field.optString(Constants.KEY_JSON_NAME, null);
        mValue = field.optString(Constants.KEY_JSON_VALUE, null);
        mPlaceHolder = field.optString("placeholder", null);
        mOptions = field.optJSONArray(Constants.KEY_JSON_OPTIONS);
        mValidators = field.optJSONArray(Constants.KEY_JSON_VALIDATOR);
        mAttachMulti = field.optBoolean("multi", false);
        mMType = field.optString("mtype", null);
        mTextType = textTypeFor("date".equals(mType) ? "date" : field.optString("textType"));
        mAttachType = attachTypeFor(field.optString("attachType"));
        mSmartUIType = smartUITypeFor(mType);
        // A field that already holds a value starts open, as the accordion keeps filled fields.
        mIsToExapand = mValue != null && mValue.length() > 0;
    }

    private static SmartUIType smartUITypeFor(String type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case "input":
            case "date":
                return SmartUIType.SmartUITypeInput;
            case "select":
                return SmartUIType.SmartUITypeSelect;
            case "multiselect":
                return SmartUIType.SmartUITypeMultiSelect;
            case "checkbox":
                return SmartUIType.SmartUITypeCheckbox;
            case "radioGroup":
                return SmartUIType.SmartUITypeRadioGroup;
            case "location":
                return SmartUIType.SmartUITypeLocation;
            case "attach":
                return SmartUIType.SmartUITypeAttach;
            case "list":
                return SmartUIType.SmartUITypeList;
            case "label":
                return SmartUIType.SmartUITypeLabel;
            default:
                return null;
        }
    }

    private static TextType textTypeFor(String textType) {
        switch (textType) {
            case "date":
                return TextType.TextTypeDate;
            case "numeric":
                return TextType.TextTypeNumeric;
            case "alphanumeric":
                return TextType.TextTypeTypeAlphaNumeric;
            case "alphabets":
                return TextType.TextTypeTypeAlphbetsOnly;
            default:
                return null;
        }
    }

    private static AttachType attachTypeFor(String attachType) {
        switch (attachType) {
            case "image":
                return AttachType.AttachTypeImage;
            case "video":
                return AttachType.AttachTypeVideo;
            case "contact":
                return AttachType.AttachTypeContact;
            case "location":
                return AttachType.AttachTypeLocation;
            case "file":
                return AttachType.AttachTypeFile;
            default:
                return null;
        }
    }

    /**
     * A list field takes its options from the params entry of the same name, either a
     * [{"val"}] array or that array as JSON text. Without one, the form's options stay.
     */
    public void checkForOptionsForListElementUsingParamsDict(JSONObject params) {
        if (params == null || mName == null || !params.has(mName)) {
            return;
        }
        Object options = params.opt(mName);
        try {
            mOptions = options instanceof JSONArray ? (JSONArray) options : new JSONArray(String.valueOf(options));
        } catch (JSONException e) {
            DebugUtility.debugLog("no list options in params for " + mName);
        }
    }

    public SmartUIType getSmartUIType() {
        return mSmartUIType;
    }

    public void setSmartUIType(SmartUIType smartUIType) {
        mSmartUIType = smartUIType;
    }

    /** The raw field type of the form JSON ("input", "label", ...). */
    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public String getPlaceHolder() {
        return mPlaceHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        mPlaceHolder = placeHolder;
    }

    /** The message of the validator that failed last, "" once the value passes. */
    public String getErrorMsg() {
        return mErrorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        mErrorMsg = errorMsg;
    }

    /** [{"val"}] */
    public JSONArray getOptions() {
        return mOptions;
    }

    /** [{"regx", "emsg"}] */
    public JSONArray getValidators() {
        return mValidators;
    }

    public TextType getTextType() {
        return mTextType;
    }

    public AttachType getAttachType() {
        return mAttachType;
    }

    /** A contact attach that takes several contacts. */
    public boolean isAttachMulti() {
        return mAttachMulti;
    }

    /** The "mtype" sent with attached media. */
    public String getmMType() {
        return mMType;
    }

    /** The picker info of the picked media (MultiMediaHandler format); null until picked. */
    public String getmImageInfo() {
        return mImageInfo;
    }

    public void setmImageInfo(String imageInfo) {
        mImageInfo = imageInfo;
    }

    /** A JSONObject for one contact, a JSONArray for several. */
    public Object getmContactInfo() {
        return mContactInfo;
    }

    public void setmContactInfo(Object contactInfo) {
        mContactInfo = contactInfo;
    }

    public String getCaption() {
        return mCaption;
    }

    public void setmCaption(String caption) {
        mCaption = caption;
    }

    /** The picked location's details {location, lat, long, lng, accuracy, provider, locName, mtype}. */
    public JSONObject getAttachmentInfo() {
        return mAttachmentInfo;
    }

    public void setAttachmentInfo(JSONObject attachmentInfo) {
        mAttachmentInfo = attachmentInfo;
    }

    public Location getCoordinate() {
        return mCoordinate;
    }

    public void setCoordinate(Location coordinate) {
        mCoordinate = coordinate;
    }

    /** Whether the field's widget is open in the compose screen's accordion. */
    public boolean isIsToExapand() {
        return mIsToExapand;
    }

    public void setIsToExapand(boolean isToExapand) {
        mIsToExapand = isToExapand;
    }
}
