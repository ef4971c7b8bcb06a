package com.zalrebex.teamchatsdk.dao;

import android.content.Context;

import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.Constants;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decodes a link tapped in a smart message's HTML into its HTMLLinkType and the details
 * SmartMessageWebViewClient acts on. The stylesheets write the chatlet links as
 * "teamchat://NAME?k=v&amp;..." with URL-encoded values: the parameters become "ActionInfoDict"
 * (or, when one parameter "json" is given, the JSON text it holds), and "type" becomes
 * "SmartType". NAME is one of:
 * <ul>
 * <li>reply?formid=F&amp;item=N: compose the reply of item N of the chatlet's actions.actitem
 * <li>comment?formid=F: compose a comment
 * <li>post?...: reply at once with the parameters as the response
 * <li>detail, comments: the replies or the comments (DetailActivity)
 * <li>loadmore: the next replies page; location: answer with a location (LocationInfoDict)
 * <li>download, contact, web, app: open media, a contact card, a web page, another app
 * </ul>
 * tel:, sms:, mailto: and http(s) links are handled as well; links into the load-more-replies
 * page are LoadPrevious, Google Maps links GoogleMap.
 */
public class HTMLLinkProcessing {

    public enum HTMLLinkType {
        Compose, Detail, LoadMore, LoadPrevious, Location, SMS, Phone, Email, ExternalLink, GoogleMap, PostMessage,
        Download, Comment, OpenWebView, Contact, OpenNativeApp
    }

    /**
     * Answers onSuccess with an ArrayList {HTMLLinkType, JSONObject linkInfo}, or onError with
     * the reason when the link can't be decoded.
     */
    public void processLinkURLString(Context context, String urlString, OnCompletionListener listener) {
        try {
            JSONObject linkInfo = new JSONObject();
            ArrayList<Object> link = new ArrayList<Object>();
            link.add(linkType(context, urlString, linkInfo));
            link.add(linkInfo);
            listener.onSuccess(link);
        } catch (Exception e) {
            DebugUtility.printStackTrace(e);
            listener.onError(e.getMessage());
        }
    }

    private HTMLLinkType linkType(Context context, String url, JSONObject linkInfo) throws Exception {
        int colon = url.indexOf(':');
        String scheme = url.substring(0, colon + 1).toLowerCase(Locale.US);
        String rest = url.substring(colon + 1);
        if (rest.startsWith("//")) {
            rest = rest.substring(2);
        }
        int queryStart = rest.indexOf('?');
        String target = queryStart < 0 ? rest : rest.substring(0, queryStart);
        JSONObject query = parseQuery(queryStart < 0 ? "" : rest.substring(queryStart + 1));

        if (scheme.equals(Constants.TEAMCHAT_CUSTOM_URL_SCHEME)) {
            return chatletLink(context, target, query, linkInfo);
        } else if (scheme.equals("tel:")) {
            linkInfo.put("externalLinkDict", url);
            return HTMLLinkType.Phone;
        } else if (scheme.equals("sms:") || scheme.equals("smsto:")) {
            linkInfo.put("recipient", URLDecoder.decode(target, "UTF-8"));
            linkInfo.put("body", query.optString("body"));
            return HTMLLinkType.SMS;
        } else if (scheme.equals("mailto:")) {
            linkInfo.put("recipient", URLDecoder.decode(target, "UTF-8"));
            for (String key : new String[]{"subject", "body", "cc", "bcc"}) {
                linkInfo.put(key, query.optString(key));
            }
            return HTMLLinkType.Email;
        } else if (url.startsWith(AppConfiguration.currentConfiguration(context).getLoadMoreRepliesURL())) {
            return HTMLLinkType.LoadPrevious;
        } else if (target.startsWith("maps.google.") || target.contains("google.com/maps")) {
            return HTMLLinkType.GoogleMap;
        }
        linkInfo.put("externalLinkDict", url);
        return HTMLLinkType.ExternalLink;
    }

    private HTMLLinkType chatletLink(Context context, String target, JSONObject query, JSONObject linkInfo) throws Exception {
        JSONObject actionInfo = query.has("json") ? new JSONObject(query.getString("json")) : query;
        linkInfo.put("SmartType", query.optString(Constants.KEY_JSON_TYPE));
        linkInfo.put("ActionInfoDict", actionInfo);
        switch (target) {
            case "reply":
            case "comment":
                return composeLink(context, target.equals("comment"), query, linkInfo);
            case "post":
                linkInfo.put("MessageToPost", actionInfo.toString());
                return HTMLLinkType.PostMessage;
            case "detail":
                return HTMLLinkType.Detail;
            case "comments":
                return HTMLLinkType.Comment;
            case "loadmore":
                return HTMLLinkType.LoadMore;
            case "location":
                linkInfo.put("LocationInfoDict", actionInfo);
                return HTMLLinkType.Location;
            case "download":
                return HTMLLinkType.Download;
            case "contact":
                return HTMLLinkType.Contact;
            case "web":
                linkInfo.put("web", actionInfo);
                return HTMLLinkType.OpenWebView;
            case "app":
                linkInfo.put("launchApp", actionInfo);
                return HTMLLinkType.OpenNativeApp;
            default:
                throw new IllegalArgumentException("unknown chatlet link " + target);
        }
    }

    /**
     * The compose screen builds a "meta" reply: its fields come from ParamInfoDict, and the
     * ActionInfoDict {formid, action} is copied into the posted response. A reply's fields are
     * those of the chatlet's actions.actitem[item]; a comment has one "text" input.
     */
    private HTMLLinkType composeLink(Context context, boolean isComment, JSONObject query, JSONObject linkInfo) throws JSONException {
        String formId = query.getString("formid");
        JSONObject actionInfo = new JSONObject().put("formid", formId);
        JSONArray fields;
        if (isComment) {
            actionInfo.put("action", Message.Latest_ACTION_COMMENT);
            fields = new JSONArray().put(new JSONObject().put(Constants.KEY_JSON_NAME, Constants.SMConstants.KEY_TEXT)
                    .put(Constants.KEY_JSON_TYPE, Constants.SMConstants.VALUE_JSON_KEY_TYPE_INPUT)
                    .put("placeholder", context.getString(R.string.comment)).put(Constants.KEY_JSON_VALUE, ""));
        } else {
            Message message = Message.messageWithFormID(context, formId);
            JSONArray actItems = AppUtility.jsonArrayForKeyPath(new JSONObject(message.getText()), "actions.actitem");
            JSONObject actItem = actItems.getJSONObject(query.getInt("item"));
            actionInfo.put("action", actItem.optString("action", Constants.SMConstants.VALUE_SMART_MESSAGE_ACTION_TYPE_RESPOND));
            fields = actItem.getJSONArray(Constants.KEY_JSON_FIELDS);
        }
        linkInfo.put("SmartType", "meta");
        linkInfo.put("ParamInfoDict", new JSONObject().put(Constants.KEY_JSON_FIELDS, fields));
        linkInfo.put("ActionInfoDict", actionInfo);
        return HTMLLinkType.Compose;
    }

    /** "a=1&b=x%20y" gives {"a":"1","b":"x y"}. */
    private static JSONObject parseQuery(String query) throws Exception {
        JSONObject parameters = new JSONObject();
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                parameters.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return parameters;
    }
}
