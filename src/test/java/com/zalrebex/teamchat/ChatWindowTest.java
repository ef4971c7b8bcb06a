/*
 * Tests the chat window of one room: the rows it shows, sending, receipts, live messages, search,
 * posts kept while offline or while the server is down, and the screens its menu and rows open.
 * Each test signs up a user, opens a room from the list through open, and reads the window through
 * rowViews and texts, which render every adapter item, shown or not. receipt, failed and
 * chooseOnFailedMarker build on rowView to inspect or tap one message row. The list helpers and
 * the stream controls come from ChatListTest, and the @After hook closes the event stream after
 * each test.
 */
package com.zalrebex.teamchat;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalrebex.teamchatsdk.ActiveMemberDetailActivity;
import com.zalrebex.teamchatsdk.ChatInfoActivityOneToOne;
import com.zalrebex.teamchatsdk.ChatRoomsListActivity;
import com.zalrebex.teamchatsdk.ChatWindowActivity;
import com.zalrebex.teamchatsdk.ChatWindowSearchActivity;
import com.zalrebex.teamchatsdk.DetailActivity;
import com.zalrebex.teamchatsdk.GroupInfoActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.dao.DatabaseManager;
import com.zalrebex.teamchatsdk.dao.Message;
import com.zalrebex.teamchatsdk.dao.PendingMessageInfo;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.Constants;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static com.zalrebex.teamchat.ChatListTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat window, and posts that wait for the network. */
public class ChatWindowTest extends AppTest {

    @After
    public void stopEvents() {
        closeEvents();
    }

    @Test
    public void opensRoomWithDateCellUnreadMarkerAndLoadMore() throws Exception {
        Peer bob = new Peer(server, "bob@example.com", "Bob");
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        // A second client of the same account posts below, so those 21 messages count as the
        // user's own.
        Peer annElsewhere = new Peer(server, "ann@example.com", "Ann");
        startEvents();
        String team = annElsewhere.createRoom("Team", "bob@example.com", "cat@example.com");
        for (int i = 1; i <= 21; i++) {
            annElsewhere.post(team, "Mine " + i);
        }
        bob.post(team, "Hi 1");
        String last = bob.post(team, "Hi 2").get("_id").getAsString();
        until(() -> Message.messageWithID(rooms, last) != null);

        ChatWindowActivity window = open(rooms);
        List<String> rows = texts(window);
        // The first row is the date cell for today.
        assertEquals(AppUtility.formatDateFromMillis(System.currentTimeMillis(), window), rows.get(0));
        // The two posts from the other peer are unread, so the marker reads "2" and sits third
        // from last, above those two messages.
        assertEquals("2 " + window.getString(R.string.new_updates), rows.get(rows.size() - 3));
        assertEquals("Hi 2", rows.get(rows.size() - 1));
        int shown = rows.size();

        ListView list = window.findViewById(R.id.chat_message_list);
        // The single header is the load-more row.
        assertEquals(1, list.getHeaderViewsCount());
        list.findViewById(R.id.load_more_text).performClick();
        settle();
        // Loading earlier messages adds rows, including the oldest post.
        assertTrue(texts(window).size() > shown);
        assertTrue(texts(window).contains("Mine 1"));
        // The header is gone after loading earlier messages.
        assertEquals(0, list.getHeaderViewsCount());

        // scrolled up, a new message shows the "new updates" chip
        list.setSelection(0);
        settle();
        bob.post(team, "Hi 3");
        TextView chip = window.findViewById(R.id.update_overlay);
        until(() -> chip.getVisibility() == View.VISIBLE);
        assertEquals(window.getString(R.string.new_updates), chip.getText().toString());
    }

    @Test
    public void sendsTextPendingThenSentAndShowsReceiptsWhenRead() throws Exception {
        Peer bob = new Peer(server, "bob@example.com", "Bob");
        String team = bob.createRoom("Team", "ann@example.com", "cat@example.com");
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        startEvents();
        ChatWindowActivity window = open(rooms);
        EditText input = window.findViewById(R.id.echat_screen_chat_message_input);
        input.setText("   ");
        window.findViewById(R.id.chat_message_send).performClick();
        // A message of only spaces is rejected with an alert.
        assertEquals(window.getString(R.string.enter_valid_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        input.setText("Hello team");
        window.findViewById(R.id.chat_message_send).performClick();
        // The input is cleared as soon as a send starts.
        assertEquals("", input.getText().toString());
        PendingMessageInfo pending = DatabaseManager.getInstance(window).findAllPendingMessages().get(0);
        assertEquals("Hello team", pending.getText());
        // The message was just queued, so it is neither completed nor failed yet.
        assertFalse(pending.isCompletd() || pending.isFailed());
        Message sent = pending.getMessage();
        until(() -> texts(window).contains("Hello team") && sent.pendingMessagesExcludingFailedMessageCount() == 0
                && receipt(window, "Hello team") == R.drawable.ack_delivered);
        JsonArray onServer = bob.call("GET", "rooms/" + team + "/messages", null).getAsJsonArray();
        JsonObject posted = onServer.get(onServer.size() - 1).getAsJsonObject();
        assertEquals("Hello team", posted.get("text").getAsString());

        bob.ack(posted.get("_id").getAsString(), "delivered");
        // Another member's acknowledgement changes the icon to delivered-to-all, and a read
        // acknowledgement then to read-by-all.
        until(() -> receipt(window, "Hello team") == R.drawable.ack_all_delivered);
        bob.ack(posted.get("_id").getAsString(), "read");
        until(() -> receipt(window, "Hello team") == R.drawable.ack_all_read);
        // Tapping the receipt opens the details screen with one row per reader and that reader's
        // status.
        rowView(window, "Hello team").findViewById(R.id.read_ack_layout).performClick();
        DetailActivity details = next(window, DetailActivity.class);
        ListView receipts = details.findViewById(R.id.detail_receipt_list);
        View bobRow = receipts.getAdapter().getView(0, null, receipts);
        assertEquals("Bob", text(bobRow, android.R.id.text1));
        assertEquals(details.getString(R.string.receipt_status_read), text(bobRow, android.R.id.text2));
    }

    @Test
    public void receivesMessagesLiveMarksThemReadAndSearchesThem() throws Exception {
        Peer bob = new Peer(server, "bob@example.com", "Bob");
        String team = bob.createRoom("Team", "ann@example.com", "cat@example.com");
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        startEvents();
        ChatWindowActivity window = open(rooms);
        String ping = bob.post(team, "Ping from Bob").get("_id").getAsString();
        bob.post(team, "Lunch at one");
        until(() -> texts(window).contains("Lunch at one"));
        // Having the window open marks the earlier post as read on the server; this polls until
        // the server reports it.
        until(() -> bob.call("GET", "rooms/" + team + "/messages/" + ping, null).toString().contains("\"read\":true"));

        shadowOf(window).clickMenuItem(R.id.action_search_chat_window);
        // Search is started for a result; the recorded intent is started here so its screen can be
        // driven.
        Intent intent = shadowOf(window).getNextStartedActivityForResult().intent;
        ChatWindowSearchActivity search = (ChatWindowSearchActivity) start(intent);
        ((EditText) search.findViewById(R.id.message_search_field)).setText("LUNCH");
        settle();
        ListView found = search.findViewById(R.id.chat_message_list);
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("Lunch at one", text(found.getAdapter().getView(0, null, found), R.id.text_message));
        ((EditText) search.findViewById(R.id.message_search_field)).setText("dinner");
        settle();
        // An empty result shows the no-result notice.
        assertEquals(0, found.getAdapter().getCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.message_search_no_result).getVisibility());
    }

    @Test
    public void textWrittenOfflineWaitsAndIsPostedWhenTheNetworkReturns() throws Exception {
        Peer bob = new Peer(server, "bob@example.com", "Bob");
        String team = bob.createRoom("Team", "ann@example.com", "cat@example.com");
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        ChatWindowActivity window = open(rooms);
        ConnectivityManager connectivity = (ConnectivityManager) window.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        ((EditText) window.findViewById(R.id.echat_screen_chat_message_input)).setText("Written offline");
        window.findViewById(R.id.chat_message_send).performClick();
        settle();
        PendingMessageInfo pending = DatabaseManager.getInstance(window).findAllPendingMessages().get(0);
        // Sent while offline, the post is stored as waiting for a response, shown in the window,
        // and missing on the server.
        assertTrue(pending.isSentResponseNotReceived());
        assertTrue(texts(window).contains("Written offline"));
        assertFalse(bob.call("GET", "rooms/" + team + "/messages", null).toString().contains("Written offline"));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The connectivity broadcast prompts the waiting post to be sent once the network is back.
        window.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(() -> bob.call("GET", "rooms/" + team + "/messages", null).toString().contains("Written offline"));
        until(() -> pending.getMessage().pendingMessagesExcludingFailedMessageCount() == 0);
    }

    @Test
    public void postsFailAfterTheirTriesWhileTheServerIsDownAndAreRetriedOrDiscarded() throws Exception {
        Peer bob = new Peer(server, "bob@example.com", "Bob");
        String team = bob.createRoom("Team", "ann@example.com", "cat@example.com");
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        ChatWindowActivity window = open(rooms);
        server.down = true;
        EditText input = window.findViewById(R.id.echat_screen_chat_message_input);
        input.setText("First try");
        window.findViewById(R.id.chat_message_send).performClick();
        input.setText("Second try");
        window.findViewById(R.id.chat_message_send).performClick();
        // Both posts must show a failed marker before their try counts are read.
        until(() -> failed(window, "First try") && failed(window, "Second try"));
        for (PendingMessageInfo pending : DatabaseManager.getInstance(window).findAllPendingMessages()) {
            // Each failed post was tried 3 times.
            assertEquals(3, (int) pending.getTryCount());
        }
        server.down = false;

        // Option 0 is Retry, which posts the first message again now that the server is up.
        chooseOnFailedMarker(window, "First try", 0);
        until(() -> !failed(window, "First try"));
        assertTrue(bob.call("GET", "rooms/" + team + "/messages", null).toString().contains("First try"));
        // After the retry, the post still in the Failed state is the second one; its message id is
        // kept for the check below.
        String discarded = DatabaseManager.getInstance(window).findAllPendingMessages(
                (short) PendingMessageInfo.PendingMessageState.Failed.ordinal()).get(0).getMessageId();
        // Option 1 is Delete, which removes the message from the window and from the local store,
        // and it never reaches the server.
        chooseOnFailedMarker(window, "Second try", 1);
        assertFalse(texts(window).contains("Second try"));
        assertNull(Message.messageWithID(window, discarded));
        assertFalse(bob.call("GET", "rooms/" + team + "/messages", null).toString().contains("Second try"));
    }

    @Test
    public void optionsMenuAndSenderPictureOpenInfoAndMemberScreens() throws Exception {
        Peer bob = new Peer(server, "bob@example.com", "Bob");
        String team = bob.createRoom("Team", "ann@example.com", "cat@example.com");
        // A room with an empty name and one invitee is a one-to-one room with the peer.
        String pair = bob.createRoom("", "ann@example.com");
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        startEvents();
        bob.post(team, "Hello Ann");
        ChatWindowActivity window = open(rooms, "Team");
        until(() -> texts(window).contains("Hello Ann"));

        shadowOf(window).clickMenuItem(R.id.action_show_info);
        ShadowActivity.IntentForResult info = shadowOf(window).getNextStartedActivityForResult();
        assertEquals(GroupInfoActivity.class.getName(), info.intent.getComponent().getClassName());
        assertEquals(team, info.intent.getStringExtra("intent_room_id"));
        // Tapping the sender's picture opens that member's details with their id as a string.
        rowView(window, "Hello Ann").findViewById(R.id.sender_image_pressed).performClick();
        ShadowActivity.IntentForResult member = shadowOf(window).getNextStartedActivityForResult();
        assertEquals(ActiveMemberDetailActivity.class.getName(), member.intent.getComponent().getClassName());
        assertEquals(String.valueOf(bob.id), member.intent.getStringExtra("userId"));
        // The member screen answers "start conversation" with the pair room, and the window then
        // finishes with the new-conversation result.
        shadowOf(window).receiveResult(member.intent, Constants.RESULT_CODE_GROUP_INFO_MEMBER_STARTCONVERSATION,
                new Intent().putExtra("room_id", pair));
        assertTrue(window.isFinishing());
        assertEquals(Constants.RESULT_CODE_NEW_CONVERSATION, shadowOf(window).getResultCode());

        // Passing that result to the rooms list opens the one-to-one window, titled with the
        // peer's name.
        shadowOf(rooms).receiveResult(new Intent(rooms, ChatWindowActivity.class), Constants.RESULT_CODE_NEW_CONVERSATION,
                shadowOf(window).getResultIntent());
        ChatWindowActivity oneToOne = next(rooms, ChatWindowActivity.class);
        assertEquals("Bob", oneToOne.getSupportActionBar().getTitle().toString());
        shadowOf(oneToOne).clickMenuItem(R.id.action_show_info);
        // In a one-to-one room the info menu opens the one-to-one info screen instead of the group
        // one.
        assertEquals(ChatInfoActivityOneToOne.class.getName(),
                shadowOf(oneToOne).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The home button finishes the window.
        shadowOf(oneToOne).clickMenuItem(android.R.id.home);
        assertTrue(oneToOne.isFinishing());
    }

    static boolean failed(ChatWindowActivity window, String text) {
        // Returns false when no row shows the text, so polling does not trip rowView's assertion.
        if (!texts(window).contains(text)) {
            return false;
        }
        View row = rowView(window, text);
        // Either marker layout, the normal one or the extended one, counts as failed.
        return row.findViewById(R.id.failed_notifier_layout).getVisibility() == View.VISIBLE
                || row.findViewById(R.id.failed_for_extended).getVisibility() == View.VISIBLE;
    }

    /** Taps the failed marker of the row and picks Retry (0) or Delete (1). */
    static void chooseOnFailedMarker(ChatWindowActivity window, String text, int action) throws InterruptedException {
        View row = rowView(window, text);
        View marker = row.findViewById(R.id.failed_notifier_layout);
        (marker.getVisibility() == View.VISIBLE ? marker : row.findViewById(R.id.failed_for_extended)).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        settle();
    }

    /** The receipt icon (drawable id) of the row showing that text, or 0 when none shows. */
    static int receipt(ChatWindowActivity window, String text) {
        View row = rowView(window, text);
        // Each pair is a receipt layout and its icon: first the normal pair, then the extended
        // one; the first visible layout decides.
        for (int[] ids : new int[][]{{R.id.read_ack_layout, R.id.read_ack}, {R.id.read_ack_extended_layout, R.id.read_ack_extended}}) {
            if (row.findViewById(ids[0]).getVisibility() == View.VISIBLE) {
                // Robolectric's shadow gives the resource id the drawable was created from.
                return shadowOf(((ImageView) row.findViewById(ids[1])).getDrawable()).getCreatedFromResId();
            }
        }
        return 0;
    }

    static View rowView(ChatWindowActivity window, String text) {
        List<String> texts = texts(window);
        assertTrue(text + " not in " + texts, texts.contains(text));
        // The last row with that text is used, so a repeated text resolves to the newest message.
        return rowViews(window).get(texts.lastIndexOf(text));
    }

    /** Taps the room's row in the list (the top one without a name): the chat window it opens. */
    ChatWindowActivity open(ChatRoomsListActivity rooms, String... name) throws Exception {
        ListView list = rooms.findViewById(R.id.chat_room_list);
        int position = 0;
        // Without a name the top row is used; with one, rows are scanned from the top until a row
        // shows that name.
        while (name.length > 0 && !name[0].equals(text(row(list, position), R.id.echat_layout_group_item_textview_groupname))) {
            position++;
        }
        // The item id passed is the same as the position.
        list.performItemClick(row(list, position), position, position);
        return next(rooms, ChatWindowActivity.class);
    }

    static List<View> rowViews(ChatWindowActivity window) {
        ListView list = window.findViewById(R.id.chat_message_list);
        ListAdapter adapter = list.getAdapter();
        // With a header the list wraps the adapter, so the message adapter is taken out to count
        // only messages.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A row on screen as it is drawn now, others as the adapter would draw them.
            int child = i + list.getHeaderViewsCount() - list.getFirstVisiblePosition();
            // Example: with one header and the first visible position at 0, message 0 is child 1.
            rows.add(child >= 0 && child < list.getChildCount() ? list.getChildAt(child) : adapter.getView(i, null, list));
        }
        return rows;
    }

    /** The window's rows as shown: a date, an activity line (or unread marker) or a message text. */
    static List<String> texts(ChatWindowActivity window) {
        List<String> texts = new ArrayList<>();
        for (View row : rowViews(window)) {
            // The first visible kind wins: a date, then an activity line (which also holds the
            // unread marker), then the message text.
            int id = row.findViewById(R.id.message_date).getVisibility() == View.VISIBLE ? R.id.message_date
                    : row.findViewById(R.id.user_activity_layout).getVisibility() == View.VISIBLE ? R.id.user_activity_message
                    : R.id.text_message;
            texts.add(text(row, id));
        }
        return texts;
    }
}
