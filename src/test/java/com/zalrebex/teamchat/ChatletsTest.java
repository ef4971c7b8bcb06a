/*
 * Drives the chatlet features of the app under Robolectric against a test HTTP server, with a
 * second account (the peer held in `bob`) posting smart messages into a shared room. The fixture
 * signs a user up, lets the peer open a room, downloads the chatlets from settings and starts the
 * event service, recording `bob`, `roomId` and the service controller for the tests. Tests then
 * walk the menu, compose screens and smart message rows only through views and shadows, checking
 * results on the server through the peer's own requests. Rows are found by the HTML loaded into
 * their WebViews, which appears only after the hidden measuring WebView reports a height, so
 * `waitFor` alternates `measure` and `settle`. `bobPosts` sets `formId`, which `bobResponds` and
 * the expiry test reuse, so it must run first.
 */
package com.zalrebex.teamchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrebex.teamchatsdk.ChatRoomsListActivity;
import com.zalrebex.teamchatsdk.ChatWindowActivity;
import com.zalrebex.teamchatsdk.ChatletSubCategoryActivity;
import com.zalrebex.teamchatsdk.ComposeScreenActivity;
import com.zalrebex.teamchatsdk.DetailActivity;
import com.zalrebex.teamchatsdk.NativeWebViewActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.SettingsActivity;
import com.zalrebex.teamchatsdk.ShowFormsListActivity;
import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.dao.DatabaseManager;
import com.zalrebex.teamchatsdk.dao.HTMLLinkProcessing;
import com.zalrebex.teamchatsdk.dao.OnCompletionListener;
import com.zalrebex.teamchatsdk.dao.SmartMsgFormManager;
import com.zalrebex.teamchatsdk.network.event.ConnectionManagementService;
import com.zalrebex.teamchatsdk.utility.AppUtility;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chatlets: downloading their definitions, the menu, composing, replying, commenting and the
 * links of a smart message. Ann uses the app; Bob is a user of the stand-in server.
 */
public class ChatletsTest extends ChatletsFixture {

    @Test
    public void downloadLatestStoresStylesheetsFormsAndMenu() throws Exception {
        ChatRoomsListActivity rooms = signUp(ANN, "Ann");
        // The cached menu file is removed before downloading, so the final assertion on its text
        // proves this download wrote it rather than an earlier run.
        rooms.deleteFile("chatlet_file_name");
        downloadLatest(rooms);

        // Stylesheets and forms land in the database under their names, the menu in a plain file;
        // each is read back through its own accessor.
        DatabaseManager db = DatabaseManager.getInstance(rooms);
        assertTrue(db.getStyleSheet("rmform-2.7.3").getData().contains("xsl:stylesheet"));
        assertNotNull(db.getStyleSheet("poll"));
        assertEquals("visit", new JSONObject(db.getFormJson("visit").getData()).getString("type"));
        assertTrue(AppUtility.getJsonFromFile(rooms, "chatlet_file_name").contains("Make your own chatlets"));
    }

    @Test
    public void picksChatletsFromTheTabsAndSubCategories() throws Exception {
        ChatWindowActivity chat = openRoom(annAndBob());
        ShowFormsListActivity menu = menu(chat);
        // The pager holds three tabs: categories, the poll tab, and a third that lists the
        // chatlets used most.
        assertEquals(3, ((ViewPager) menu.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals("Sales|General", rowTexts(tab(menu, 0)));
        assertEquals("Poll", rowTexts(tab(menu, 1)));

        // Picking a category opens its sub-category list; picking a chatlet there opens the
        // compose screen titled with the chatlet's display name.
        click(tab(menu, 0), "Sales");
        ChatletSubCategoryActivity sales = next(menu, ChatletSubCategoryActivity.class);
        assertEquals("Field work|Customer visit|Location request", rowTexts(sales.findViewById(R.id.chatlet_sub_category_list)));
        click(sales.findViewById(R.id.chatlet_sub_category_list), "Customer visit");
        ComposeScreenActivity compose = next(sales, ComposeScreenActivity.class);
        assertEquals("Customer visit", compose.getSupportActionBar().getTitle().toString());

        // A fresh menu is opened so the third tab is built after the pick above has been recorded
        // as used.
        ShowFormsListActivity again = menu(chat);
        ((ViewPager) again.findViewById(R.id.viewpager)).setCurrentItem(2);
        // The pager creates the third page's fragment only on settling; before that `tab` finds no
        // view for index 2 and throws.
        settle();
        assertEquals("Customer visit", rowTexts(tab(again, 2)));
        click(tab(again, 1), "Poll");
        assertEquals("Poll", next(again, ComposeScreenActivity.class).getSupportActionBar().getTitle().toString());

        // a used chatlet that is no longer in the menu is left out of the most used
        ArrayList<JSONObject> used = AppUtility.getMostUsedChatletAsArraylist(chat);
        used.add(0, new JSONObject().put("STANDARD->General->Gone", "9"));
        AppUtility.saveMostUsedChatletAsArraylist(chat, used);
        ShowFormsListActivity third = menu(chat);
        ((ViewPager) third.findViewById(R.id.viewpager)).setCurrentItem(2);
        settle();
        // Both picks made earlier in this test are listed, and the entry added above, which names
        // no chatlet in the menu, is dropped rather than shown.
        assertEquals("Customer visit|Poll", rowTexts(tab(third, 2)));
    }

    @Test
    public void composesAndPostsANewChatletShownToBoth() throws Exception {
        ChatWindowActivity chat = openRoom(annAndBob());
        ComposeScreenActivity compose = pick(chat, "Sales", "Customer visit");
        ViewGroup form = form(compose);
        // The visit form has four fields; the loop below fills only the first three, so the
        // website field stays empty.
        assertEquals(4, form.getChildCount());
        String[] values = {"Acme", "+15550100", "buyer@acme.example", "https://acme.example"};
        for (int i = 0; i < 3; i++) {
            ((EditText) form.getChildAt(i).findViewById(R.id.et_template)).setText(values[i]);
        }
        shadowOf(compose).clickMenuItem(R.id.action_post);
        // With a field left empty the post is refused with an alert and the compose screen stays
        // open.
        assertEquals(compose.getString(R.string.compose_alert), alertMessage());
        assertFalse(compose.isFinishing());

        ((EditText) form.getChildAt(3).findViewById(R.id.et_template)).setText(values[3]);
        // Once all four are filled the post goes through: the screen finishes and the chatlet
        // reaches the server and the user's own chat row.
        shadowOf(compose).clickMenuItem(R.id.action_post);
        settle();
        assertTrue(compose.isFinishing());
        JsonObject posted = lastChatlet();
        assertEquals("Acme", posted.get("customer").getAsString());
        assertEquals("https://acme.example", posted.get("website").getAsString());
        assertTrue(html(chat, "Customer visit").contains("Acme"));
    }

    @Test
    public void postsAPollWhoseLastOptionWasClearedAndTypedAgain() throws Exception {
        ChatWindowActivity chat = openRoom(annAndBob());
        ShowFormsListActivity menu = menu(chat);
        // The poll lives on the second tab, directly in the list, with no sub-category step.
        click(tab(menu, 1), "Poll");
        ComposeScreenActivity compose = next(menu, ComposeScreenActivity.class);
        ViewGroup form = form(compose);
        ((EditText) form.getChildAt(0).findViewById(R.id.et_template)).setText("Drinks?");
        int[] boxes = {R.id.task_option1, R.id.task_option2, R.id.task_option3, R.id.task_option4};
        String[] options = {"Tea", "Coffee", "Juice", "Water"};
        // With three boxes left blank the poll is refused.
        ((EditText) form.getChildAt(1).findViewById(boxes[0])).setText(options[0]);
        shadowOf(compose).clickMenuItem(R.id.action_post);
        assertEquals(compose.getString(R.string.compose_alert), alertMessage());
        assertFalse(compose.isFinishing());
        // All four option boxes are filled, then the last is cleared and typed again; the posted
        // chatlet must carry the retyped value, so clearing a box may not drop what is typed
        // later.
        for (int i = 0; i < 4; i++) {
            ((EditText) form.getChildAt(1).findViewById(boxes[i])).setText(options[i]);
        }
        ((EditText) form.getChildAt(1).findViewById(boxes[3])).setText("");
        ((EditText) form.getChildAt(1).findViewById(boxes[3])).setText("Milk");
        shadowOf(compose).clickMenuItem(R.id.action_post);
        settle();
        assertTrue(compose.isFinishing());
        assertTrue(lastChatlet().toString().contains("Milk"));
    }

    @Test
    public void repliesWithEachFieldWidgetAndComments() throws Exception {
        ChatWindowActivity chat = roomWithBobsVisit();
        ComposeScreenActivity reply = tap(chat, "Customer visit", "Log the visit", ComposeScreenActivity.class);
        ViewGroup form = form(reply);
        assertEquals("How did the visit go?", ((TextView) form.getChildAt(0).findViewById(R.id.label_chatlet_view)).getText().toString());
        // `fillVisitReply` drives every widget kind (text, date picker, single choice, multiple
        // choice, radio group), so the assertions below check how each one is turned into a value.
        fillVisitReply(form);
        shadowOf(reply).clickMenuItem(R.id.action_post);
        settle();

        assertTrue(reply.isFinishing());
        JsonObject data = responses().get(0).getAsJsonObject().getAsJsonObject("data");
        assertEquals("Carol", data.get("met").getAsString());
        assertEquals("05-03-2024", data.get("visitdate").getAsString());
        assertEquals("12", data.get("units").getAsString());
        assertEquals("Follow-up needed", data.get("outcome").getAsString());
        // The multiple-choice field joins the chosen items with a comma and a space.
        assertEquals("Basic, Support", data.get("products").getAsString());
        assertEquals("Happy", data.get("mood").getAsString());
        // The label field's text is sent along with the reply under its own field name.
        assertEquals("How did the visit go?", data.get("quesL").getAsString());

        // A comment goes through the same compose screen and is stored as the second response,
        // with action "comment" and the typed text under "text".
        ComposeScreenActivity comment = tap(chat, "Customer visit", "Comment", ComposeScreenActivity.class);
        input(form(comment), 0).setText("Call them on Friday");
        shadowOf(comment).clickMenuItem(R.id.action_post);
        settle();
        JsonObject response = responses().get(1).getAsJsonObject();
        assertEquals("comment", response.get("action").getAsString());
        assertEquals("Call them on Friday", response.getAsJsonObject("data").get("text").getAsString());
    }

    @Test
    public void anExpiredChatletRefusesAReply() throws Exception {
        ChatWindowActivity chat = roomWithBobsVisit();
        JsonObject expiry = new JsonObject();
        // An expiry message points at the same formid as the visit, so the server closes that
        // chatlet and its row re-renders showing "Closed".
        expiry.addProperty("type", "expiry");
        expiry.addProperty("formid", formId);
        bobPostsSmart(expiry);
        waitFor(chat, "Closed");

        ComposeScreenActivity reply = tap(chat, "Customer visit", "Log the visit", ComposeScreenActivity.class);
        fillVisitReply(form(reply));
        shadowOf(reply).clickMenuItem(R.id.action_post);
        settle();
        // The filled reply is refused with the expired message, the screen stays open and the
        // server holds no response.
        assertEquals(reply.getString(R.string.chatlet_expired_message), alertMessage());
        assertFalse(reply.isFinishing());
        assertEquals(0, responses().size());
    }

    @Test
    public void detailsCommentsAndEarlierRepliesOpenTheRepliesPage() throws Exception {
        ChatWindowActivity chat = roomWithBobsVisit();
        // Four replies and one comment are posted by the peer; `waitFor` then waits until the row
        // counts four replies.
        for (String met : new String[]{"Dan", "Eve", "Fay", "Gus"}) {
            bobResponds("respond", "met", met);
        }
        bobResponds("comment", "text", "Bring the brochure");
        waitFor(chat, "Replies (4)");

        DetailActivity details = tap(chat, "Customer visit", "Replies (4)", DetailActivity.class);
        String page = page(details);
        // The replies page lists the replies but not the comment, which has its own page behind
        // the comments link.
        assertTrue(page, page.contains("Person met: </span>Dan") && page.contains("Gus"));
        assertFalse(page.contains("Bring the brochure"));

        DetailActivity comments = tap(chat, "Customer visit", "Comments (1)", DetailActivity.class);
        assertTrue(page(comments).contains("Bring the brochure"));

        // The earlier-replies link loads a URL into the row's WebView; fetching it shows an
        // earlier page of replies, holding the first reply but not the second.
        WebView row = tapLink(chat, "Customer visit", "Earlier replies");
        String earlier = get(shadowOf(row).getLastLoadedUrl());
        assertTrue(earlier, earlier.contains("Dan") && !earlier.contains("Eve"));
    }

    @Test
    public void phoneSmsMailWebAndExternalLinksGoOut() throws Exception {
        ChatWindowActivity chat = roomWithBobsVisit();
        // Each tap must start an outside activity; `assertOut` takes the started intents in order,
        // so each check sees the intent of the link tapped just before it.
        tapLink(chat, "Customer visit", "+15550100");
        assertOut(chat, Intent.ACTION_DIAL, "+15550100");
        tapLink(chat, "Customer visit", "SMS");
        assertOut(chat, Intent.ACTION_SENDTO, "+15550100");
        tapLink(chat, "Customer visit", "buyer@acme.example");
        Intent mail = assertOut(chat, Intent.ACTION_SENDTO, "buyer@acme.example");
        assertEquals("Customer visit", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        tapLink(chat, "Customer visit", "https://acme.example");
        // The scheme-specific part of a web address begins with two slashes, so that is what is
        // matched here.
        assertOut(chat, Intent.ACTION_VIEW, "//acme.example");

        // The open-here link opens the address inside the app's own WebView screen instead of an
        // outside browser.
        NativeWebViewActivity web = tap(chat, "Customer visit", "Open here", NativeWebViewActivity.class);
        assertEquals("https://acme.example", shadowOf((WebView) web.findViewById(R.id.native_web_view)).getLastLoadedUrl());
        // An outside page gets no bridge into the app.
        assertNull(shadowOf((WebView) web.findViewById(R.id.native_web_view)).getJavascriptInterface("JsHandler"));
        // The screen's title comes from the link's title parameter.
        assertEquals("Web site", web.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void validatesReplyFieldsWithTheirValidators() throws Exception {
        ChatWindowActivity chat = roomWithBobsVisit();
        ComposeScreenActivity reply = tap(chat, "Customer visit", "Log the visit", ComposeScreenActivity.class);
        ViewGroup form = form(reply);
        // Posting the empty form raises a general alert and shows a warning under each field that
        // needs a value.
        shadowOf(reply).clickMenuItem(R.id.action_post);
        assertEquals(reply.getString(R.string.fill_all_fields), alertMessage());
        // Positions follow the form's children; an empty position is a child with no visible
        // warning.
        assertEquals("|Please fill this in|Pick the visit date|Enter a number|Please fill this in||Please fill this in|", warnings(form));

        fillVisitReply(form);
        input(form, 3).setText("12a");
        // The name is given padding on both sides; the response asserted below holds it trimmed.
        input(form, 1).setText("  Carol ");
        shadowOf(reply).clickMenuItem(R.id.action_post);
        // With the other fields valid, only the number field still warns about its non-numeric
        // value, and the post is held back.
        assertEquals("|||Enter a number||||", warnings(form));
        assertFalse(reply.isFinishing());

        input(form, 3).setText("12");
        shadowOf(reply).clickMenuItem(R.id.action_post);
        settle();
        assertTrue(reply.isFinishing());
        assertEquals("Carol", responses().get(0).getAsJsonObject().getAsJsonObject("data").get("met").getAsString());
    }

    /**
     * Calls `generateSmartMessageResponse` directly, without views, to pin the exact JSON it
     * builds for a new chatlet, a template message, a reply and a comment.
     */
    @Test
    public void buildsTheChatletAndResponseJson() throws Exception {
        JSONObject form = new JSONObject("{\"type\":\"visit\",\"xslt\":\"rmform-2.7.3\",\"displayname\":\"Customer visit\","
                + "\"fields\":[{\"name\":\"customer\",\"type\":\"input\",\"value\":\"\"},{\"name\":\"phone\",\"type\":\"input\",\"value\":\"none\"}]}");
        // For a new chatlet the form's fields are folded into top-level keys: a filled value wins,
        // otherwise the field's own default is kept, as with the phone field.
        JSONObject posted = new JSONObject(SmartMsgFormManager.generateSmartMessageResponse(false, "visit", null,
                new JSONObject(), form, new JSONObject().put("customer", "Acme")));
        // The exact string also checks the order of the keys.
        assertEquals("{\"type\":\"visit\",\"xslt\":\"rmform-2.7.3\",\"displayname\":\"Customer visit\",\"customer\":\"Acme\",\"phone\":\"none\"}",
                posted.toString());

        JSONObject notice = new JSONObject("{\"type\":\"notice\",\"xslt\":\"rmform-2.7.3\",\"fields\":[{\"name\":\"content.text\",\"type\":\"input\",\"value\":\"\"}]}");
        // A dotted field name writes into a nested object, so "content.text" fills the text inside
        // "content"; the template's other keys are kept and no "fields" key is emitted.
        JSONObject noticePosted = new JSONObject(SmartMsgFormManager.generateSmartMessageResponse(false, "notice", notice,
                new JSONObject("{\"content\":{\"text\":\"\"}}"), null, new JSONObject().put("content.text", "Office closed")));
        assertEquals("Office closed", noticePosted.getJSONObject("content").getString("text"));
        assertEquals("rmform-2.7.3", noticePosted.getString("xslt"));
        assertFalse(noticePosted.has("fields"));

        JSONObject replyFields = new JSONObject("{\"fields\":[{\"name\":\"quesL\",\"type\":\"label\",\"value\":\"How did it go?\"},"
                + "{\"name\":\"met\",\"type\":\"input\",\"value\":\"\"}]}");
        // A reply starts from the given type and the formid and action of the third argument,
        // copies label values and takes input values from the filled map.
        JSONObject reply = new JSONObject(SmartMsgFormManager.generateSmartMessageResponse(true, "meta",
                new JSONObject("{\"formid\":\"F1\",\"action\":\"respond\"}"), replyFields, null,
                new JSONObject().put("met", "Carol \"C\" Lee\nSales")));
        assertEquals("meta", reply.getString("type"));
        assertEquals("F1", reply.getString("formid"));
        assertEquals("respond", reply.getString("action"));
        assertEquals("How did it go?", reply.getString("quesL"));
        // Reply values are escaped as HTML: the double quote becomes an entity and the newline a
        // numeric character reference.
        assertEquals("Carol &quot;C&quot; Lee&#10;Sales", reply.getString("met"));

        JSONObject comment = new JSONObject(SmartMsgFormManager.generateSmartMessageResponse(true, "meta",
                new JSONObject("{\"formid\":\"F1\",\"action\":\"comment\"}"), new JSONObject("{\"fields\":[]}"), null,
                new JSONObject().put("text", "Call on Friday")));
        // A comment with no fields still carries its filled text key.
        assertEquals("{\"type\":\"meta\",\"formid\":\"F1\",\"action\":\"comment\",\"text\":\"Call on Friday\"}", comment.toString());
    }

    @Test
    public void decodesTheLinksOfASmartMessage() throws Exception {
        // The load-previous link is recognised by the replies address of the current
        // configuration, so it is read from there rather than written out.
        String more = AppConfiguration.currentConfiguration(RuntimeEnvironment.getApplication()).getLoadMoreRepliesURL();
        assertLink("tel:+15550100", "Phone", "externalLinkDict", "tel:+15550100");
        assertLink("sms:%2B15550100?body=On%20my+way", "SMS", "recipient", "+15550100", "body", "On my way");
        assertLink("mailto:buyer%40acme.example?subject=Customer+visit&cc=boss%40acme.example", "Email",
                "recipient", "buyer@acme.example", "subject", "Customer visit", "cc", "boss@acme.example", "bcc", "");
        assertLink("https://acme.example/a?b=1", "ExternalLink", "externalLinkDict", "https://acme.example/a?b=1");
        assertLink("https://maps.google.com/maps?q=12.9,77.5", "GoogleMap");
        assertLink(more + "?start=13&msgid=F1", "LoadPrevious");
        assertLink("teamchat://loadmore?start=3&type=comment", "LoadMore", "ActionInfoDict.start", "3", "SmartType", "comment");
        assertLink("teamchat://detail?type=visit&formid=F1&path=mresps.resp", "Detail",
                "SmartType", "visit", "ActionInfoDict.formid", "F1", "ActionInfoDict.path", "mresps.resp");
        // A comment link expands into a compose action of type "meta" with a single text field.
        assertLink("teamchat://comment?formid=F1", "Compose", "SmartType", "meta", "ActionInfoDict.formid", "F1",
                "ActionInfoDict.action", "comment", "ParamInfoDict.fields.0.name", "text");
        // A post link decodes its query into the JSON message to send, percent and plus escapes
        // undone.
        assertLink("teamchat://post?type=meta&formid=F1&action=respond&resp=Yes%2C+sure", "PostMessage",
                "MessageToPost", "{\"type\":\"meta\",\"formid\":\"F1\",\"action\":\"respond\",\"resp\":\"Yes, sure\"}");
        assertLink("teamchat://location?formid=F1", "Location", "LocationInfoDict.formid", "F1");
        assertLink("teamchat://web?url=https%3A%2F%2Facme.example&title=Web+site", "OpenWebView",
                "web.url", "https://acme.example", "web.title", "Web site");
        assertLink("teamchat://contact?json=%7B%22name%22%3A%22Ann%22%7D", "Contact", "ActionInfoDict.name", "Ann");
        assertLink("teamchat://download?fileUrl=http%3A%2F%2Fh%2Ff.pdf&fileMime=application%2Fpdf", "Download",
                "ActionInfoDict.fileUrl", "http://h/f.pdf", "ActionInfoDict.fileMime", "application/pdf");
        assertLink("teamchat://app?package=com.example.maps&appNotFoundErrorText=None", "OpenNativeApp", "launchApp.package", "com.example.maps");
        // An unknown action ends in the error callback, which `assertLink` records as the type
        // "error".
        assertLink("teamchat://unknown?x=1", "error");
    }

    // -------------------------------------------------------------------------------------------

    /** The field warnings shown, "|"-separated ("" for a field without one). */
    static String warnings(ViewGroup form) {
        StringBuilder warnings = new StringBuilder();
        for (int i = 0; i < form.getChildCount(); i++) {
            TextView warning = form.getChildAt(i).findViewById(R.id.warning_label);
            // A child with no warning label, or with the label hidden, adds an empty entry, so
            // entries line up with child indexes; three children with only the second warned give
            // "|Enter a number|".
            warnings.append(i > 0 ? "|" : "").append(warning != null && warning.getVisibility() == View.VISIBLE ? warning.getText() : "");
        }
        return warnings.toString();
    }

    /** Decodes the link and checks its type and the values at the given key paths of its info. */
    static void assertLink(String url, final String type, String... pathsAndValues) throws Exception {
        // An array holds the outcome because the anonymous listener cannot assign local variables;
        // the checks below rely on the callback having run before `processLinkURLString` returns,
        // else the type is null and the first assertion fails.
        final Object[] result = new Object[2];
        new HTMLLinkProcessing().processLinkURLString(RuntimeEnvironment.getApplication(), url, new OnCompletionListener() {
            @Override
            public void onSuccess(Object link) {
                // The success value is a list: its first item names the link type, its second is
                // the decoded info.
                result[0] = ((java.util.List<?>) link).get(0).toString();
                result[1] = ((java.util.List<?>) link).get(1);
            }

            @Override
            public void onError(Object error) {
                result[0] = "error";
            }
        });
        assertEquals(url, type, result[0]);
        // The arguments come in pairs of key path and expected text; an odd count fails with an
        // index error on the missing value.
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            Object value = result[1];
            // Each dotted segment steps one level: a segment indexes an array when the value is a
            // JSON array, otherwise it is a key, so "ParamInfoDict.fields.0.name" walks an object,
            // a key, array index 0 and a key.
            for (String key : pathsAndValues[i].split("\\.")) {
                value = value instanceof org.json.JSONArray ? ((org.json.JSONArray) value).get(Integer.parseInt(key)) : ((JSONObject) value).get(key);
            }
            assertEquals(url + " " + pathsAndValues[i], pathsAndValues[i + 1], value.toString());
        }
    }

    /** Ann in the room with Bob's customer visit (Acme) on screen. */
    ChatWindowActivity roomWithBobsVisit() throws Exception {
        ChatWindowActivity chat = openRoom(annAndBob());
        // The values fill the visit form's first four fields in order, giving the customer, phone,
        // email and web site that the link tests tap.
        bobPosts("visit", "Acme", "+15550100", "buyer@acme.example", "https://acme.example");
        waitFor(chat, "Acme");
        return chat;
    }

    /** Bob responds to his chatlet: {"type":"meta", "formid", "action", key: value}. */
    void bobResponds(String action, String key, String value) throws Exception {
        JsonObject response = new JsonObject();
        response.addProperty("type", "meta");
        // `formId` is set by the last `bobPosts`, so this must follow `roomWithBobsVisit` to
        // respond to that chatlet.
        response.addProperty("formid", formId);
        response.addProperty("action", action);
        response.addProperty(key, value);
        bobPostsSmart(response);
    }

    /** The replies page the details screen shows, fetched from the URL it loaded. */
    static String page(DetailActivity details) throws Exception {
        String url = shadowOf((WebView) details.findViewById(R.id.detail_web_view)).getLastLoadedUrl();
        // A null URL means the details screen never loaded its page.
        assertNotNull(url);
        return get(url);
    }

    /**
     * Fetches the body of a URL as one string and fails unless the status is 200; the "\\A"
     * delimiter makes the scanner return the whole stream as a single token, and an empty body
     * throws `NoSuchElementException`.
     */
    static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** The intent the link sent out: its action and the start of its data's scheme-specific part. */
    static Intent assertOut(Activity activity, String action, String data) {
        // Taking the next started activity removes it from the shadow's queue, so repeated calls
        // see the intents in the order they were sent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing went out", intent);
        assertEquals(action, intent.getAction());
        // Only the start of the scheme-specific part is compared, so query strings such as an SMS
        // body or mail subject do not affect the match.
        assertTrue(intent.getDataString(), intent.getData().getSchemeSpecificPart().startsWith(data));
        return intent;
    }
}

/** Sign-up, the room with Bob, the chatlet menu and the smart message rows, for the chatlet and location tests. */
abstract class ChatletsFixture extends AppTest {
    static final String ANN = "ann@example.com";
    /**
     * Set by `annAndBob`; every helper that posts or reads through the server as the peer needs it
     * set first.
     */
    Peer bob;
    /**
     * The room the peer creates with the user; every server read and post of the fixture goes to
     * this room.
     */
    String roomId;
    /** The formid of Bob's last chatlet. */
    String formId;
    /**
     * Null until `annAndBob` starts the service, so tests that never start it skip the teardown.
     */
    private ServiceController<ConnectionManagementService> events;

    @After
    public void stopEvents() {
        if (events != null) {
            // Destroying the service stops the event stream so it cannot deliver into the next
            // test.
            events.destroy();
        }
    }

    /**
     * Bob starts a chat with Ann, who then signs up in the app and downloads the chatlets; the
     * event stream runs from then on.
     */
    ChatRoomsListActivity annAndBob() throws Exception {
        bob = new Peer(server, "bob@example.com", "Bob");
        // The room is created before the user signs up so it is already in the list `openRoom`
        // clicks into at position 0.
        roomId = bob.createRoom("", ANN);
        ChatRoomsListActivity rooms = signUp(ANN, "Ann");
        downloadLatest(rooms);
        // The event service is started only after the download, so its events arrive with the
        // chatlet stylesheets already stored.
        events = Robolectric.buildService(ConnectionManagementService.class).create().startCommand(0, 1);
        // Settling lets the service connect and deliver pending events before the rooms screen is
        // used.
        settle();
        return rooms;
    }

    /** Settings (drawer) → "Download latest chatlets". */
    void downloadLatest(ChatRoomsListActivity rooms) throws Exception {
        rooms.findViewById(R.id.profile_drawer_settings_layout).performClick();
        SettingsActivity settings = next(rooms, SettingsActivity.class);
        // The settings entry is found by its shown text, searched from the screen's content root.
        click(settings.findViewById(android.R.id.content), settings.getString(R.string.download_latest_chatlets));
        settle();
    }

    ChatWindowActivity openRoom(ChatRoomsListActivity rooms) throws Exception {
        // Position 0 is the only room in these tests, the one `annAndBob` created.
        shadowOf((ListView) rooms.findViewById(R.id.chat_room_list)).performItemClick(0);
        return next(rooms, ChatWindowActivity.class);
    }

    ShowFormsListActivity menu(ChatWindowActivity chat) throws Exception {
        // The template button opens the chatlet menu as the next activity.
        chat.findViewById(R.id.select_template).performClick();
        return next(chat, ShowFormsListActivity.class);
    }

    /** Menu → STANDARD category → the chatlet: its compose screen. */
    ComposeScreenActivity pick(ChatWindowActivity chat, String category, String chatlet) throws Exception {
        ShowFormsListActivity menu = menu(chat);
        // Categories are on the first tab; a category row opens its sub-categories, and a chatlet
        // row there opens the compose screen.
        click(tab(menu, 0), category);
        ChatletSubCategoryActivity sub = next(menu, ChatletSubCategoryActivity.class);
        click(sub.findViewById(R.id.chatlet_sub_category_list), chatlet);
        return next(sub, ComposeScreenActivity.class);
    }

    /** Bob posts a chatlet of the stand-in server's form, its fields filled in order. */
    void bobPosts(String formName, String... values) throws Exception {
        // The form file is read from a path relative to the working directory, the same file the
        // test server serves.
        JsonObject chatlet = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get("stubs/server/data/forms/" + formName + ".json")), "UTF-8")).getAsJsonObject();
        // The field list is removed so only the form's top-level keys and the filled values are
        // posted; fields past the given values stay unset, and more values than fields throw on
        // the missing field.
        JsonArray fields = chatlet.remove("fields").getAsJsonArray();
        for (int i = 0; i < values.length; i++) {
            chatlet.addProperty(fields.get(i).getAsJsonObject().get("name").getAsString(), values[i]);
        }
        JsonObject posted = bobPostsSmart(chatlet);
        // The server assigns the formid and returns it inside the posted message's text, which is
        // parsed again to read it.
        formId = JsonParser.parseString(posted.get("text").getAsString()).getAsJsonObject().get("formid").getAsString();
    }

    JsonObject bobPostsSmart(JsonObject content) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("type", "smartmessage");
        // A smart message carries its content as a JSON string inside "text", not as a nested
        // object.
        body.addProperty("text", content.toString());
        return bob.call("POST", "rooms/" + roomId + "/messages", body).getAsJsonObject();
    }

    /** The content of the room's last smart message, as Bob gets it from the server. */
    JsonObject lastChatlet() throws Exception {
        JsonObject last = null;
        // Every message of the room is scanned and each smart message overwrites the last one
        // held, so the last in the server's listing order wins.
        for (JsonElement message : bob.call("GET", "rooms/" + roomId + "/messages", null).getAsJsonArray()) {
            if ("smartmessage".equals(message.getAsJsonObject().get("type").getAsString())) {
                last = JsonParser.parseString(message.getAsJsonObject().get("text").getAsString()).getAsJsonObject();
            }
        }
        assertNotNull("no smart message", last);
        return last;
    }

    /** The responses (replies and comments) of the room's last smart message. */
    JsonArray responses() throws Exception {
        JsonObject mresps = lastChatlet().getAsJsonObject("mresps");
        // A chatlet with no responses yet has no "mresps" object and yields an empty array.
        return mresps == null ? new JsonArray() : mresps.getAsJsonArray("resp");
    }

    /** Lets events arrive and be measured until a smart message row of the chat shows the text. */
    static void waitFor(ChatWindowActivity chat, String text) throws Exception {
        // At most 20 rounds of measuring and settling; each round can let one more pending row
        // render.
        for (int i = 0; i < 20 && find(chat, text) == null; i++) {
            measure(chat);
            settle();
        }
        // `row` fails with a message naming the text if it never appeared within the rounds.
        row(chat, text);
    }

    /**
     * Plays the browser engine for the chat's hidden measuring WebView: the page it was last
     * given calls back its height through the "AndroidFunction" bridge, as its onload script does.
     */
    static void measure(ChatWindowActivity chat) throws Exception {
        // The measuring WebView sits inside the chat's hidden height-calculation layout; rows are
        // rendered only after their height is reported.
        WebView measuring = chat.findViewById(R.id.height_calculation_layout).findViewById(R.id.view1).findViewById(R.id.smart_message);
        Object bridge = shadowOf(measuring).getJavascriptInterface("AndroidFunction");
        Object page = shadowOf(measuring).getLastLoadDataWithBaseURL();
        // The tag holds the page last reported, compared by identity, so each loaded page is
        // answered once and a repeat call in `waitFor` does nothing until new HTML is loaded.
        if (bridge != null && page != null && page != measuring.getTag(R.id.smart_message)) {
            measuring.setTag(R.id.smart_message, page);
            // The bridge is called by reflection, so only the method name and its single String
            // parameter tie this to the bridge's class; the height passed is a fixed value.
            bridge.getClass().getMethod("onHeightComputed", String.class).invoke(bridge, "240");
        }
    }

    /** Fills every field of the visit reply through its widget, the location left out. */
    static void fillVisitReply(ViewGroup form) throws Exception {
        input(form, 1).setText("Carol");
        // Clicking the date field opens a date picker; setting it and pressing the positive button
        // writes the chosen date into the field.
        input(form, 2).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2024, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        input(form, 3).setText("12");
        input(form, 4).performClick();
        // The outcome field opens a single-choice dialog; clicking item 1 picks it.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        form.getChildAt(5).findViewById(R.id.input_value).performClick();
        AlertDialog products = (AlertDialog) ShadowDialog.getLatestDialog();
        // In the multiple-choice dialog items 0 and 2 are checked before confirming, which the
        // reply test expects as "Basic, Support".
        shadowOf(products).clickOnItem(0);
        shadowOf(products).clickOnItem(2);
        products.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((RadioGroup) form.getChildAt(6).findViewById(R.id.input_value)).check(1);
        // Settling lets the dialogs close and their results reach the fields before the form is
        // posted.
        settle();
    }

    static ViewGroup form(ComposeScreenActivity compose) {
        // Each child of this container is one field's view, in form order; the helpers index
        // fields by child position.
        return compose.findViewById(R.id.llScrollViewContainer_activity_compose_screen);
    }

    static EditText input(ViewGroup form, int index) {
        // Fields whose value view is not an `EditText` throw a cast error here, so only
        // text-backed fields are reached this way.
        return (EditText) form.getChildAt(index).findViewById(R.id.input_value);
    }

    /** The smart message row of the chat that shows the text, the last one first. */
    static WebView row(ChatWindowActivity chat, String text) {
        WebView web = find(chat, text);
        assertNotNull("no smart message with " + text, web);
        return web;
    }

    private static WebView find(ChatWindowActivity chat, String text) {
        ListView list = chat.findViewById(R.id.chat_message_list);
        // The search runs from the last row back, so the newest row showing the text is returned.
        for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
            // `getView` with no view to reuse builds a fresh row from the adapter, so rows off
            // screen are found too.
            WebView web = list.getAdapter().getView(i, null, list).findViewById(R.id.smart_message);
            // Hidden rows, and rows whose WebView has been given no HTML yet, are skipped.
            if (web != null && web.getVisibility() != View.GONE && shadowOf(web).getLastLoadDataWithBaseURL() != null
                    && shadowOf(web).getLastLoadDataWithBaseURL().data.contains(text)) {
                return web;
            }
        }
        return null;
    }

    static String html(ChatWindowActivity chat, String text) {
        // The HTML handed to the row's WebView, read from the shadow rather than from any
        // rendering.
        return shadowOf(row(chat, text)).getLastLoadDataWithBaseURL().data;
    }

    /** Taps the link that shows linkText in the smart message row that shows text; what it opens. */
    <T extends Activity> T tap(ChatWindowActivity chat, String text, String linkText, Class<T> opens) throws Exception {
        tapLink(chat, text, linkText);
        // The opened activity is taken as the chat's next started activity, so the link must start
        // exactly the given class.
        return next(chat, opens);
    }

    /** Taps the link that shows linkText in the smart message row that shows text; the row. */
    static WebView tapLink(ChatWindowActivity chat, String text, String linkText) throws Exception {
        WebView web = row(chat, text);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The anchor text must equal linkText exactly, with no markup inside the link, and the
        // first such anchor in the row is taken.
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\"[^>]*>" + Pattern.quote(linkText) + "</a>").matcher(html);
        assertTrue("no link " + linkText + " in " + html, link.find());
        // The href is entity-escaped in the HTML source, so "&amp;" is undone before the URL is
        // handed to the WebViewClient as a tap would.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1).replace("&amp;", "&"));
        settle();
        return web;
    }

    static String alertMessage() {
        // The latest alert dialog must exist; with none shown, the shadow call fails.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The list of a tab of the chatlet menu. */
    static ListView tab(ShowFormsListActivity menu, int index) {
        for (android.support.v4.app.Fragment page : menu.getSupportFragmentManager().getFragments()) {
            // Each page fragment carries its tab position in its arguments, and its view is null
            // until the pager has created it.
            if (page.getArguments() != null && page.getArguments().getInt("index", -1) == index && page.getView() != null) {
                return page.getView().findViewById(R.id.chatlet_sub_category_list);
            }
        }
        throw new AssertionError("no tab " + index);
    }

    /** The texts of a list's rows, joined by "|". */
    static String rowTexts(ListView list) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter and flattened to its visible texts.
            texts.append(i > 0 ? "|" : "").append(textsOf(list.getAdapter().getView(i, null, list)));
        }
        return texts.toString();
    }

    static String textsOf(View view) {
        if (view instanceof TextView) {
            // A hidden text view contributes an empty string, so a row with a visible title and a
            // hidden count reads as the title alone.
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = textsOf(((ViewGroup) view).getChildAt(i));
            // Texts of children are joined by single spaces, skipping empty ones, so no doubled or
            // trailing spaces appear; a view that is neither text nor group yields "".
            texts.append(texts.length() > 0 && !text.isEmpty() ? " " : "").append(text);
        }
        return texts.toString();
    }

    /** Clicks the list row, or the (clickable parent of the) view, that shows the text. */
    static void click(View root, String text) throws Exception {
        if (root instanceof ListView) {
            // For a list, the first row whose text contains the given text is clicked, a looser
            // match than the exact one used for other views.
            int index = shadowOf((ListView) root).findIndexOfItemContainingText(text);
            assertTrue("no row " + text, index >= 0);
            shadowOf((ListView) root).performItemClick(index);
        } else {
            View view = findText(root, text);
            assertNotNull("nothing shows " + text, view);
            // The matching view may be a plain label, so parents are climbed until one takes
            // clicks.
            while (!view.isClickable()) {
                view = (View) view.getParent();
            }
            view.performClick();
        }
        // Settling lets the click's resulting activity start or view update happen before the
        // caller looks for it.
        settle();
    }

    private static View findText(View view, String text) {
        // Depth-first, in child order, and on exact equality of the whole text, so the first exact
        // match wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
