/*
 * Handles taps inside a web view that shows a smart chat message. When a page finishes loading it
 * hides the optional progress bar and shows the view. Each navigation is stopped and handed to
 * HTMLLinkProcessing, and its callback picks an action by link type: open a compose, detail,
 * location, media, contact or web screen, reload the view, send an SMS, email or call, post a
 * reply, or launch another app. The message, room id and context given to the constructor drive
 * every branch. showMedia keeps the chosen file's details in fields that the loader's callback
 * reads later.
 */
package garvevia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zalrebex.teamchatsdk.BaseActivity;
import com.zalrebex.teamchatsdk.ChatWindowSearchActivity;
import com.zalrebex.teamchatsdk.ChatletSubCategoryActivity;
import com.zalrebex.teamchatsdk.ComposeScreenActivity;
import com.zalrebex.teamchatsdk.ContactViewerActivity;
import com.zalrebex.teamchatsdk.DetailActivity;
import com.zalrebex.teamchatsdk.HyperlinkLocationActivity;
import com.zalrebex.teamchatsdk.LocationActivity;
import com.zalrebex.teamchatsdk.MediaViewerActivity;
import com.zalrebex.teamchatsdk.NativeWebViewActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.analytics.AnalyticsTrackingHelper;
import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.HTMLLinkProcessing;
import com.zalrebex.teamchatsdk.dao.Message;
import com.zalrebex.teamchatsdk.dao.OnCompletionListener;
import com.zalrebex.teamchatsdk.media.utils.MediaLoader;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.Constants;
import com.zalrebex.teamchatsdk.utility.DebugUtility;
import com.zalrebex.teamchatsdk.utility.NativeMessageUtil;
import com.zalrebex.teamchatsdk.utility.TeamchatLocationManager;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one message. Several branches cast the context to Activity to start screens,
 * so those branches need an Activity as the context.
 */
public class SmartMessageWebViewClient extends WebViewClient {
    // dialog types
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    /**
     * Used for resources, alerts, toasts and starting screens. postMessage also checks whether it
     * is a ChatWindowSearchActivity so that screen can close itself.
     */
    private Context mContext;
    /**
     * Supplies the message id, form id, owning room and JSON text that the branches, the caption
     * fallback and the analytics event read.
     */
    private Message mMessage;
    /**
     * Passed to LocationActivity and used to look up the room for the analytics event. postMessage
     * looks up its room from the message instead.
     */
    private String mRoomId;
    /**
     * May be null; it is only hidden, and only after a page finishes.
     */
    private ProgressBar mProgressBar;
    /**
     * Written by showMedia and read later inside the loader callback. The callback therefore sees
     * whatever values the most recent showMedia call stored.
     */
    private String fileUrl, fileName, fileMime, fileId, caption;

    /**
     * Stores the four arguments as they are given; nothing is loaded until the web view calls
     * back.
     */
    public SmartMessageWebViewClient(Context context, Message message, String rooMid, ProgressBar progressBar) {
        mContext = context;
        mMessage = message;
        mRoomId = rooMid;
        mProgressBar = progressBar;

    }


    /**
     * Runs after each page load, including pages loaded by the LoadMore and LoadPrevious branches.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (mProgressBar != null)
            mProgressBar.setVisibility(View.GONE);

        // The view is made visible here, so a caller that hides it before loading keeps it hidden
        // until the first page is done.
        view.setVisibility(View.VISIBLE);

    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String urlString) {
        // Always returns true, so the WebView never follows a link by itself. The only navigation
        // comes from the explicit loadUrl calls in the LoadMore and LoadPrevious branches. The
        // actual handling happens later, in the completion callback.
        DebugUtility.debugLog("URL " + urlString);
        // Drop a trailing slash before processing the link
        final String url = !TextUtils.isEmpty(urlString) && urlString.endsWith("/")
                ? urlString.substring(0, urlString.length() - 1) : urlString;

        // Only one slash is removed, so "a/b/" becomes "a/b" and "a//" becomes "a/". A null or
        // empty URL is skipped, and the tap does nothing.
        if (!TextUtils.isEmpty(url)) {

            final HTMLLinkProcessing linkProcessing = new HTMLLinkProcessing();
            // The processor classifies the URL and reports back through onSuccess or onError, not
            // through this method's return value.
            linkProcessing.processLinkURLString(mContext, url, new OnCompletionListener() {
                @Override
                public void onSuccess(Object dataModel) {
                    // The result is expected to hold the link type at index 0 and its JSON details
                    // at index 1. A null or empty list leads to no action.
                    ArrayList<Object> link = (ArrayList<Object>) dataModel;
                    if (link != null && link.size() > 0) {
                        HTMLLinkProcessing.HTMLLinkType linkType = (HTMLLinkProcessing.HTMLLinkType) link.get(0);
                        DebugUtility.debugLog("link type " + linkType);
                        JSONObject linkInfo = (JSONObject) link.get(1);
                        DebugUtility.debugLog("link info " + linkInfo);


                        // The room state is checked before any link type, so a closed or kicked
                        // room blocks every action, including downloads and external links.
                        ChatRoom room = mMessage.room();
                        DebugUtility.debugLog("room state " + (room != null ? room.getStatus() : null));

                        // The stored status is compared with enum ordinals. Closed is tested
                        // before Kicked, and a room with no status falls through to the link
                        // handling.
                        if (room != null && room.getStatus() != null && room.getStatus() == ChatRoom.ChatRoomState.Closed.ordinal()) {
                            AppUtility.showAlert(mContext, mContext.getString(R.string.failed), mContext.getString(R.string.not_allowed_to_post_closed));

                        } else if (room != null && room.getStatus() != null && room.getStatus() == ChatRoom.ChatRoomState.Kicked.ordinal()) {
                            AppUtility.showAlert(mContext, mContext.getString(R.string.failed), mContext.getString(R.string.not_allowed_to_post_kicked));

                        } else if (linkType == HTMLLinkProcessing.HTMLLinkType.Compose) {

                            // The defaults stay when a key is absent: an empty type and no
                            // parameter or action extras.
                            String messageType = "";
                            JSONObject paramDict = null;
                            JSONObject actionDict = null;
                            if (linkInfo != null) {


                                // One try covers all three reads, so an exception on one key
                                // leaves the keys after it at their defaults.
                                try {

                                    if (linkInfo.has("SmartType")) {
                                        messageType = linkInfo.getString("SmartType");
                                    }

                                    if (linkInfo.has("ParamInfoDict")) {
                                        paramDict = new JSONObject();
                                        paramDict = linkInfo.getJSONObject("ParamInfoDict");
                                    }

                                    if (linkInfo.has("ActionInfoDict")) {
                                        actionDict = new JSONObject();
                                        actionDict = linkInfo.getJSONObject("ActionInfoDict");
                                    }
                                } catch (JSONException e) {

                                    e.printStackTrace();
                                }

                                // Built only when linkInfo exists. The "json" flag goes with the
                                // action extra, so the compose screen only gets it when an action
                                // dictionary was supplied.
                                Intent intent = new Intent(mContext, ComposeScreenActivity.class);
                                if (paramDict != null)
                                    intent.putExtra("compose_chatlet_param", paramDict.toString());

                                if (actionDict != null) {
                                    intent.putExtra("compose_chatlet_action", actionDict.toString());
                                    intent.putExtra("json", true);
                                }

                                intent.putExtra("compose_chatlet_message", mMessage.getMessageId());
                                intent.putExtra("compose_chatlet_type", messageType);
                                // The form type is always the reply ordinal. Request code 3
                                // separates compose results from code 4, which the detail,
                                // location and comment screens use.
                                intent.putExtra("compose_chatlet_form_type", ChatletSubCategoryActivity.PostChatLetType.reply.ordinal());
                                ((Activity) mContext).startActivityForResult(intent, 3);

                            }

                        } else if (linkType == HTMLLinkProcessing.HTMLLinkType.Detail) {

                            // Strings start empty, so the detail screen always gets non-null
                            // extras even when the link data lacks them.
                            String messageType = "";
                            String formid = "";
                            String path = "";

                            Intent intent = new Intent(mContext, DetailActivity.class);
                            JSONObject paramIinfo = null;

                            try {
                                if (linkInfo.has("SmartType")) {
                                    messageType = linkInfo.getString("SmartType");
                                }

                                // getJSONObject throws when ActionInfoDict is missing. The catch
                                // then leaves paramIinfo null, so path and formid stay empty.
                                paramIinfo = linkInfo.getJSONObject("ActionInfoDict");
                            } catch (JSONException e) {

                                DebugUtility.printStackTrace(e);
                            }


                            // Path and formid are read in separate tries, so a failure reading one
                            // still lets the other be read.
                            try {
                                if (paramIinfo != null) {
                                    if (paramIinfo.has("path")) {
                                        path = paramIinfo.getString("path");

                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                if (paramIinfo != null) {
                                    if (paramIinfo.has("formid")) {
                                        formid = paramIinfo.getString("formid");

                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            intent.putExtra("compose_chatlet_message", mMessage.getMessageId());
                            intent.putExtra("SmartType", messageType);
                            intent.putExtra("path", path);
                            intent.putExtra("formid", formid);
                            // The analytics event is sent before the screen opens, with whatever
                            // formid was found, possibly an empty one.
                            sendViewRepliesEvent(formid);

                            ((Activity) mContext).startActivityForResult(intent, 4);


                        } else if (linkType == HTMLLinkProcessing.HTMLLinkType.LoadMore) {


                            // Copies every entry of ActionInfoDict into query parameters, then
                            // appends msgid, userid and sid. For example, {"page":"2"} with form
                            // id F, user U and token T gives "?page=2&msgid=F&userid=U&sid=T",
                            // which is added to the configured base URL.
                            JSONObject actionInfo;
                            try {
                                if (linkInfo != null && linkInfo.has("ActionInfoDict")) {
                                    actionInfo = linkInfo.getJSONObject("ActionInfoDict");


                                    Uri.Builder builder = new Uri.Builder();

                                    if (actionInfo != null) {

                                        // Keys come out in the JSONObject's iteration order.
                                        // appendQueryParameter percent-encodes each key and value.
                                        Iterator<String> iterator = actionInfo.keys();

                                        while (iterator.hasNext()) {
                                            String key = iterator.next();
                                            String val = actionInfo.getString(key);

                                            builder.appendQueryParameter(key, val);
                                        }
                                    }


                                    // The form id, not the message id, is sent as msgid.
                                    builder.appendQueryParameter("msgid", mMessage.getFormId());
                                    builder.appendQueryParameter("userid", "" + CurrentUserInfo.currentUserID(mContext));
                                    builder.appendQueryParameter("sid", CurrentUserInfo.currentUserGupshupToken(mContext));

                                    // Plain concatenation, so the configured base URL must end
                                    // where a query string can start.
                                    String loadMoreUrl = AppConfiguration.currentConfiguration(mContext).getLoadMoreRepliesURL() + builder.toString();
                                    view.loadUrl(loadMoreUrl);

                                }
                            } catch (Exception e) {
                                DebugUtility.printStackTrace(e);

                            }


                        } else if (linkType == HTMLLinkProcessing.HTMLLinkType.LoadPrevious) {
                            // Loads the clicked URL itself, already stripped of one trailing
                            // slash, inside the same web view.
                            view.loadUrl(url);

                        } else if (linkType == HTMLLinkProcessing.HTMLLinkType.Location) {

                            // Without location settings the screen is not opened. Instead the user
                            // gets a toast and the provider is turned on through
                            // TeamchatLocationManager.
                            if (TeamchatLocationManager.isLocationSettingsEnabled(mContext)) {

                                Intent intent = new Intent(mContext, LocationActivity.class);
                                intent.putExtra("intent_room_id", mRoomId);

                                if (linkInfo.has("LocationInfoDict")) {
                                    try {

                                        intent.putExtra("LocationInfoDict", linkInfo.getJSONObject("LocationInfoDict").toString());
                                    } catch (JSONException e) {

                                        e.printStackTrace();
                                    }

                                }

                                // This branch sends 0 under CALLER, while the GoogleMap branch
                                // sends a decoded URL string under the same key, so the receiving
                                // screen sees either type.
                                intent.putExtra(Constants.LocationConstants.CALLER, 0);

                                ((Activity) mContext).startActivityForResult(intent, 4);
                            } else {
                                AppUtility.showToastMessage(mContext, mContext.getString(R.string.enable_smart_message_location_settings));
                                TeamchatLocationManager.enableProvider(mContext);
                            }

                        } else if (linkType == HTMLLinkProcessing.HTMLLinkType.SMS) {


                            try {

                                // Nothing is sent without a recipient. A missing body becomes an
                                // empty message.
                                if (linkInfo.has("recipient")) {
                                    String phoneNumber = linkInfo.getString("recipient");

                                    String messageBody;
                                    if (linkInfo.has("body")) {


                                        messageBody = linkInfo.getString("body");
                                    } else {
                                        messageBody = "";
                                    }

                                    NativeMessageUtil.sendSMS(phoneNumber, messageBody, mContext);

                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else if (linkType == HTMLLinkProcessing.HTMLLinkType.Phone) {


                            try {

                                if (linkInfo.has("externalLinkDict")) {
                                    String urlString = linkInfo.getString("externalLinkDict");
                                    // Keeps the text after the first colon, so "tel:12345" gives
                                    // "12345". When there is no colon, indexOf returns -1 and the
                                    // whole string is used.
                                    String phoneNumber = urlString.substring(urlString.indexOf(":") + 1, urlString.length());

                                    NativeMessageUtil.makeCall(phoneNumber, mContext);

                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        } else if (linkType == HTMLLinkProcessing.HTMLLinkType.Email) {

                            try {

                                // The recipient is required: getString throws when it is absent,
                                // and the catch below skips the email. The other fields default to
                                // empty strings.
                                String to = linkInfo.getString("recipient");

                                String subject = "", body = "", cc = "", bcc = "";
                                if (linkInfo.has("subject"))
                                    subject = linkInfo.getString("subject");

                                if (linkInfo.has("body"))
                                    body = linkInfo.getString("body");

                                if (linkInfo.has("cc"))
                                    cc = linkInfo.getString("cc");

                                if (linkInfo.has("bcc"))
                                    bcc = linkInfo.getString("bcc");

                                NativeMessageUtil.sendEmailwithcc(to, subject, body, cc, bcc, mContext);


                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        } else if (linkType == HTMLLinkProcessing.HTMLLinkType.ExternalLink) {
                            try {


                                // Availability is checked before decoding. Offline, an alert is
                                // shown and no intent is built.
                                if (AppUtility.isNetworkAvailable(mContext)) {
                                    if (linkInfo.has("externalLinkDict")) {
                                        // URL-decodes the stored link before parsing, so "a%20b"
                                        // becomes "a b" and a "+" also turns into a space.
                                        String externalLinkString = URLDecoder.decode(linkInfo.getString("externalLinkDict"), "UTF8");
                                        DebugUtility.debugLog("external type" + externalLinkString);

                                        Uri uriUrl = Uri.parse(externalLinkString);
                                        // Any failure here, such as decoding or no app accepting
                                        // the intent, ends in the generic error toast below.
                                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                                        ((Activity) mContext).startActivity(launchBrowser);
                                    }
                                } else {
                                    AppUtility.showAlert(mContext, mContext.getString(R.string.network_failed_title),
                                            mContext.getString(R.string.network_connectivity_error_msg));
                                }
                            } catch (Exception e) {
                                DebugUtility.debugLog("expection" + e);
                                AppUtility.showToastMessage(mContext, mContext.getString(R.string.error_handling_the_action));
                            }
                        } else if (linkType == HTMLLinkProcessing.HTMLLinkType.GoogleMap) {

                            try {

                                if (AppUtility.isNetworkAvailable(mContext)) {

                                    // Decodes the clicked URL itself rather than a field of
                                    // linkInfo. The whole decoded string goes to the map screen.
                                    String externalLinkString = URLDecoder.decode(url, "UTF8");

                                    Intent intent = new Intent(mContext, HyperlinkLocationActivity.class);
                                    intent.putExtra(Constants.LocationConstants.CALLER, externalLinkString);
                                    ((Activity) mContext).startActivity(intent);
                                } else {
                                    AppUtility.showAlert(mContext, mContext.getString(R.string.network_failed_title),
                                            mContext.getString(R.string.network_connectivity_error_msg));
                                }
                            } catch (Exception e) {
                                DebugUtility.debugLog("expection" + e);
                            }

                        } else if (linkType == HTMLLinkProcessing.HTMLLinkType.PostMessage) {
                            // Nothing is posted when linkInfo or its MessageToPost key is missing.
                            if (linkInfo != null && linkInfo.has("MessageToPost")) {

                                try {
                                    String messageText = linkInfo.getString("MessageToPost");
                                    postMessage(messageText);
                                } catch (Exception e) {
                                    DebugUtility.printStackTrace(e);
                                }

                            }
                        } else if (linkType == HTMLLinkProcessing.HTMLLinkType.Download) {
                            // Room state was already checked above, so downloads are also blocked
                            // in closed or kicked rooms.
                            showMedia(linkInfo);

                        } else if (linkType == HTMLLinkProcessing.HTMLLinkType.Comment) {

                            // Works like the Detail branch, but marks the request with type
                            // "comment" and sends no analytics event.
                            String messageType = "";
                            String formid = "";
                            String path = "";

                            Intent intent = new Intent(mContext, DetailActivity.class);
                            JSONObject paramIinfo = null;

                            try {
                                if (linkInfo.has("SmartType")) {
                                    messageType = linkInfo.getString("SmartType");
                                }

                                // As in Detail, a missing ActionInfoDict leaves paramIinfo null,
                                // and path and formid stay empty.
                                paramIinfo = linkInfo.getJSONObject("ActionInfoDict");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            try {
                                if (paramIinfo != null) {
                                    if (paramIinfo.has("path")) {
                                        path = paramIinfo.getString("path");

                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                if (paramIinfo != null) {
                                    if (paramIinfo.has("formid")) {
                                        formid = paramIinfo.getString("formid");

                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            intent.putExtra("type", "comment");
                            intent.putExtra("compose_chatlet_message", mMessage.getMessageId());
                            intent.putExtra("SmartType", messageType);
                            intent.putExtra("path", path);
                            intent.putExtra("formid", formid);

                            ((Activity) mContext).startActivityForResult(intent, 4);

                        } else if (linkType == HTMLLinkProcessing.HTMLLinkType.OpenWebView) {

                            // Opens the web screen without a request code, so no result comes back
                            // here. Nothing opens when the "web" key is missing.
                            try {
                                if (linkInfo.has("web")) {
                                    JSONObject actionInfo = linkInfo.getJSONObject("web");

                                    Intent intent = new Intent(mContext, NativeWebViewActivity.class);
                                    intent.putExtra("web", actionInfo.toString());
                                    intent.putExtra("compose_chatlet_message", mMessage.getMessageId());
                                    mContext.startActivity(intent);


                                }
                            } catch (Exception e) {
                                DebugUtility.printStackTrace(e);
                            }

                        } else if (linkType == HTMLLinkProcessing.HTMLLinkType.Contact) {
                            // The contact screen gets the raw ActionInfoDict as a string. Nothing
                            // opens when that key is missing.
                            if (linkInfo.has("ActionInfoDict")) {
                                try {
                                    JSONObject contactInfo = linkInfo.getJSONObject("ActionInfoDict");

                                    Intent intent = new Intent(mContext, ContactViewerActivity.class);
                                    intent.putExtra("contact_info", contactInfo.toString());
                                    mContext.startActivity(intent);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        } else if (linkType == HTMLLinkProcessing.HTMLLinkType.OpenNativeApp ) {

                            openNativeApp(linkInfo);

                        }

                    }
                }

                // Only logs. Because shouldOverrideUrlLoading already returned true, a link that
                // fails processing produces no visible response.
                @Override
                public void onError(Object errorMessage) {
                    DebugUtility.debugLog("onError of html link processing");
                }
            });

        }

        return true;
    }

    /**
     * A package name takes precedence over a schema, and when neither key is present nothing
     * happens. A missing launchApp object goes to the outer catch, which shows the generic error
     * toast.
     */
    private void openNativeApp(JSONObject linkInfo) {

        try {

            JSONObject launchApp = linkInfo.getJSONObject("launchApp");

            PackageManager pm = mContext.getPackageManager();


            if (launchApp.has("package")) {

                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launchable activity.
                Intent launchIntent = pm.getLaunchIntentForPackage(launchApp.getString("package"));

                if (launchIntent != null)
                    mContext.startActivity(launchIntent);
                else {

                    // The error text comes from the link data. When it is absent, getString throws
                    // and the outer catch shows the generic toast instead.
                    AppUtility.showToastMessage(mContext, launchApp.getString("appNotFoundErrorText"));
                }


            } else if (launchApp.has("schema")) {
                try {

                    // Any failure to parse or start the schema intent, such as no matching app,
                    // shows the link-supplied error text.
                    Uri schema = Uri.parse(launchApp.getString("schema"));


                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, schema);

                    mContext.startActivity(launchBrowser);
                } catch (Exception ex) {
                    DebugUtility.printStackTrace(ex);

                    AppUtility.showToastMessage(mContext, launchApp.getString("appNotFoundErrorText"));
                }

            }


        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);

            AppUtility.showToastMessage(mContext, mContext.getString(R.string.error_handling_the_action));
        }


    }

    /**
     * Replies to the chatlet in the room the message belongs to. When this runs inside the search
     * screen, the keyboard is hidden and that screen closes so the user returns to the chat.
     */
    private void postMessage(String message) {

        ChatRoom chatRoom = ChatRoom.chatRoomWithID(mContext, mMessage.getRoomId());
        chatRoom.replyToChatlet(mContext, message, mMessage);

        if (mContext instanceof ChatWindowSearchActivity) {
            AppUtility.hideSoftKeyboard((BaseActivity) mContext);
            ((ChatWindowSearchActivity) mContext).finish();
        }

    }

    /**
     * Prefers a top-level "caption" in the message JSON; when that lookup yields null, it falls
     * back to the caption of the first entry of content.media. For example,
     * {"content":{"media":[{"caption":"Hi"}]}} gives "Hi". Text that is not JSON returns "". A
     * null that no media entry replaces is returned as null.
     */
    private String getPhotoCaption() {
        String caption = "";
        if (mMessage != null) {
            try {
                JSONObject msgObject = new JSONObject(mMessage.getText());

                if (msgObject != null) {
                    caption = AppUtility.stringForKeyPath(msgObject, "caption");
                    if (caption == null) {

                        JSONArray mediaArray = AppUtility.jsonArrayForKeyPath(msgObject, "content.media");

                        if (mediaArray != null) {
                            // Only the first media entry is consulted, even when the message holds
                            // several.
                            JSONObject firstObj = mediaArray.getJSONObject(0);

                            if (firstObj != null) {

                                if (firstObj.has("caption")) {

                                    caption = firstObj.getString("caption");
                                }
                            }
                        }

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return caption;
    }

    /**
     * Reads the file details from ActionInfoDict, then asks MediaLoader for a local copy keyed by
     * the message id. The viewer opens only when the loader calls onFileLoaded with the local
     * path.
     */
    public void showMedia(JSONObject linkInfo) {

        JSONObject actionDict = new JSONObject();
        // Clearing the fields first keeps details from an earlier download from reaching this
        // one's callback.
        fileUrl = fileName = fileMime = fileId = caption = null;

        try {
            if (linkInfo.has("SmartType")) {
                linkInfo.getString("SmartType");
            }

            if (linkInfo.has("ActionInfoDict")) {

                actionDict = linkInfo.getJSONObject("ActionInfoDict");

                // The reads run in order inside one try, so a missing fileName leaves fileMime,
                // fileId and caption null. caption uses optString, so a missing caption becomes ""
                // rather than an error.
                fileUrl = actionDict.getString("fileUrl");
                fileName = actionDict.getString("fileName");
                fileMime = actionDict.getString("fileMime");
                fileId = actionDict.getString("fileId");
                caption = actionDict.optString("caption");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        /*Images and audio open in the media viewer,
        other files through a view intent*/

        FileLoadListener listner = new FileLoadListener() {
            @Override
            public void onFileLoaded(String localUrl) {

                // MIME types starting with "image" or "audio" go to the in-app viewer. A null type
                // skips the viewer.
                if ((SmartMessageWebViewClient.this.fileMime != null && SmartMessageWebViewClient.this.fileMime.startsWith("image")) || (SmartMessageWebViewClient.this.fileMime != null && SmartMessageWebViewClient.this.fileMime.startsWith("audio"))) {
                    Intent viewerIntent = new Intent(mContext, MediaViewerActivity.class);
                    viewerIntent.putExtra("fileName", SmartMessageWebViewClient.this.fileName);
                    viewerIntent.putExtra("fileUrl", localUrl);
                    viewerIntent.putExtra("fileMime", SmartMessageWebViewClient.this.fileMime);
                    viewerIntent.putExtra("fileId", SmartMessageWebViewClient.this.fileId);
                    // An empty caption from the link falls back to the caption stored in the
                    // message text.
                    viewerIntent.putExtra("caption", TextUtils.isEmpty(SmartMessageWebViewClient.this.caption)?getPhotoCaption():SmartMessageWebViewClient.this.caption);
                    mContext.startActivity(viewerIntent);
                } // Other media types open through a view intent
                else {
                    try {
                        Intent intent = new Intent();
                        File fileToOpen = new File(localUrl);
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        // Other types are handed to any app that accepts a file URI with this MIME
                        // type. Any exception while starting it shows the cant_open_file toast.
                        intent.setDataAndType(Uri.fromFile(fileToOpen), SmartMessageWebViewClient.this.fileMime);
                        mContext.startActivity(intent);
                    } catch (Exception e) {
                        AppUtility.showToastMessage(mContext, mContext.getString(R.string.cant_open_file));
                    }
                }

            }

        };
        MediaLoader loader = new MediaLoader(mContext, listner);
        loader.findLocalUrl(fileUrl, fileName, fileMime, mMessage.getMessageId());
    }


    /**
     * Callback passed to MediaLoader, which supplies the local path of the downloaded file.
     */
    public interface FileLoadListener {
        void onFileLoaded(String localUrl);

    }

    /**
     * Builds the "View Replies" analytics event. The form type comes from the "type" key of the
     * message JSON and stays empty when that text cannot be parsed.
     */
    private void sendViewRepliesEvent(String formId) {

        String type = "";

        try {
            JSONObject msgObject = new JSONObject(mMessage.getText());
            type = msgObject.getString("type");
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }

        JSONObject properties = new JSONObject();
        // The room is looked up by the constructor's room id. Its name, admin-only flag, member
        // count and the user's admin role fill the event properties.
        ChatRoom chatRoom = ChatRoom.chatRoomWithID(mContext, mRoomId);
        try {
            properties.put("email", CurrentUserInfo.currentUserEmailAddress(mContext));
            properties.put("Org", CurrentUserInfo.currentUserOrganization(mContext));
            properties.put("Group Name", chatRoom.getName());
            properties.put("Success status", "Success");
            properties.put("Adminonly group", chatRoom.getAdminOnly() ? "Yes" : "No");
            // Records the size of the member list at the moment the event is sent.
            properties.put("NumberOfMembers", chatRoom.getMembers().size());
            properties.put("HasPicture", AnalyticsTrackingHelper.isProfilePicPresent(mContext));
            properties.put("Chatlet Category", mMessage.getDisplayName());
            properties.put("Form type", type);
            properties.put("Form Id", formId);
            properties.put("isAdmin", chatRoom.isCurrentUserAdmin(mContext) ? "Yes" : "No");

            // A JSONException while filling the properties skips the event entirely.
            AnalyticsTrackingHelper.TrackEvent(mContext, "View Replies", properties, false);
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }


}
