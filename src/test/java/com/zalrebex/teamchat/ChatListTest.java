/*
 * Drives the chat app through its rooms list, event stream, room context menus, SDK entry points
 * and local database, against a test server and peers who act as other users. Each test seeds
 * rooms and posts through peers, signs up a user to get the list screen, and, when live updates
 * matter, opens the event stream with startEvents before the peers act. Polling helpers wait for
 * asynchronous results, and reload reads a room back through the stored data. The static events
 * controller holds the one running stream service, and the @After hook destroys it so no stream
 * leaks into the next test.
 */
package com.zalrebex.teamchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalrebex.teamchatsdk.ChatRoomsListActivity;
import com.zalrebex.teamchatsdk.ContactsActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.dao.DaoMaster;
import com.zalrebex.teamchatsdk.dao.DaoSession;
import com.zalrebex.teamchatsdk.dao.DatabaseManager;
import com.zalrebex.teamchatsdk.dao.Message;
import com.zalrebex.teamchatsdk.dao.ModelManager;
import com.zalrebex.teamchatsdk.dao.RoomMember;
import com.zalrebex.teamchatsdk.entity.Contact;
import com.zalrebex.teamchatsdk.entity.MyContactMimeType;
import com.zalrebex.teamchatsdk.network.event.ConnectionManagementService;
import com.zalrebex.teamchatsdk.network.event.RestClient;
import com.zalrebex.teamchatsdk.sdk.Teamchat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rooms list and the event stream, and the data kept across restarts. */
public class ChatListTest extends AppTest {

    @Test
    public void listShowsRoomsAndMessagesFromOthersLive() throws Exception {
        Peer bob = new Peer(server, "bob@example.com", "Bob");
        String lunch = bob.createRoom("Lunch", "ann@example.com", "cat@example.com");
        bob.post(lunch, "Soup?");
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        ListView list = rooms.findViewById(R.id.chat_room_list);
        // The tests count rooms as the adapter's count minus one, so here exactly one room row
        // exists.
        assertEquals(1, list.getAdapter().getCount() - 1);
        View row = row(list, 0);
        assertEquals("Lunch", text(row, R.id.echat_layout_group_item_textview_groupname));
        // The row's last-message line shows the user's join activity, not the post made before the
        // user signed up.
        assertEquals("ann@example.com joined", text(row, R.id.echat_layout_group_item_textview_msg).trim());
        assertEquals(View.GONE, rooms.findViewById(R.id.no_chats_for_new_user).getVisibility());

        startEvents();
        bob.createRoom("Sprint", "ann@example.com", "cat@example.com");
        // A newly created room moves to the top row once its event is applied.
        until(() -> "Sprint".equals(text(row(list, 0), R.id.echat_layout_group_item_textview_groupname)));
        // The stream drops (as when the app goes to the background); it reconnects and resumes.
        RestClient.abortEventStream();
        // Gives the reconnect a chance to run before the next post, so the post must arrive over
        // the resumed stream.
        settle();
        bob.post(lunch, "See you at noon");
        // The new post moves Lunch back above Sprint.
        until(() -> "Lunch".equals(text(row(list, 0), R.id.echat_layout_group_item_textview_groupname)));
        row = row(list, 0);
        assertEquals("Lunch", text(row, R.id.echat_layout_group_item_textview_groupname));
        assertEquals("Bob: See you at noon", text(row, R.id.echat_layout_group_item_textview_msg));
        assertFalse(text(row, R.id.echat_layout_group_item_textview_time).isEmpty());
        // Each room shows an unread count of 1, and the header badge below is expected to be their
        // total, 1 + 1 = 2.
        assertEquals("1", text(row, R.id.echat_layout_group_item_textview_unreadcount));
        assertEquals("1", text(row(list, 1), R.id.echat_layout_group_item_textview_unreadcount));
        assertEquals("2", ((TextView) rooms.findViewById(R.id.unread_sms_count)).getText().toString());
    }

    @Test
    public void searchFiltersRoomsByNameAndShowsNoResult() throws Exception {
        Peer bob = new Peer(server, "bob@example.com", "Bob");
        bob.createRoom("Lunch", "ann@example.com", "cat@example.com");
        bob.createRoom("Sprint", "ann@example.com", "cat@example.com");
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        MenuItem item = ((Toolbar) rooms.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search_chat);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        ListView list = rooms.findViewById(R.id.chat_room_list);

        // An upper-case query still matches Lunch, so matching ignores case.
        search.setQuery("LUN", false);
        settle();
        assertEquals(1, list.getAdapter().getCount() - 1);
        assertEquals("Lunch", text(row(list, 0), R.id.echat_layout_group_item_textview_groupname));
        // The new-chat button is hidden while a search is active.
        assertEquals(View.GONE, rooms.findViewById(R.id.floating_action_new_caht).getVisibility());
        search.setQuery("dinner", false);
        settle();
        // No room contains "dinner", so no room rows remain and the no-result notice shows.
        assertEquals(0, list.getAdapter().getCount() - 1);
        assertEquals(View.VISIBLE, rooms.findViewById(R.id.no_result_tv).getVisibility());
    }

    @Test
    public void emptyListShowsNoticeUntilARoomArrivesAndNewChatOpensContacts() throws Exception {
        Peer bob = new Peer(server, "bob@example.com", "Bob");
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        // A user with no rooms sees the empty-list notice first.
        assertEquals(View.VISIBLE, rooms.findViewById(R.id.no_chats_for_new_user).getVisibility());
        rooms.findViewById(R.id.floating_action_new_caht).performClick();
        Intent intent = shadowOf(rooms).getNextStartedActivity();
        assertEquals(ContactsActivity.class.getName(), intent.getComponent().getClassName());
        // The contacts picker is started with the "moreparticipent" extra at 0; the -1 default
        // would show if the extra were missing.
        assertEquals(0, intent.getIntExtra("moreparticipent", -1));

        startEvents();
        bob.createRoom("Lunch", "ann@example.com", "cat@example.com");
        ListView list = rooms.findViewById(R.id.chat_room_list);
        // The adapter may still be null before the first room arrives, so it is checked before any
        // row is built.
        until(() -> list.getAdapter() != null && "Lunch".equals(text(row(list, 0), R.id.echat_layout_group_item_textview_groupname)));
        assertEquals(View.GONE, rooms.findViewById(R.id.no_chats_for_new_user).getVisibility());
    }

    @Test
    public void adminMenuAddsMembersAndDeletesTheGroup() throws Exception {
        Peer bob = new Peer(server, "bob@example.com", "Bob");
        String team = bob.createRoom("Team", "ann@example.com", "cat@example.com");
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        startEvents();
        JsonObject admin = new JsonObject();
        // The admin request carries the user id as a string.
        admin.addProperty("userId", String.valueOf(server.userByEmail("ann@example.com").id));
        bob.call("PUT", "rooms/" + team + "/admin", admin);
        // Polls the stored room until the admin change from the event stream makes the user an
        // admin.
        until(() -> reload(team).isCurrentUserAdmin(rooms));
        ListView list = rooms.findViewById(R.id.chat_room_list);

        chooseFromContextMenu(list, 0, rooms.getString(R.string.add_members));
        settle();
        Intent picker = shadowOf(rooms).getNextStartedActivity();
        assertEquals(ContactsActivity.class.getName(), picker.getComponent().getClassName());
        // The picker receives the room's existing members in this extra, which includes the other
        // invitee.
        assertTrue(picker.getStringExtra("existing pending members name").contains("cat@example.com"));
        ArrayList<Contact> picked = new ArrayList<>();
        picked.add(new Contact("Dan", "dan@example.com", "", "", false, MyContactMimeType.EMAIL));
        // Returns one picked contact to the activity as the picker's result, with the result code
        // 697.
        shadowOf(rooms).receiveResult(picker, 697, new Intent().putParcelableArrayListExtra("participants", picked));
        settle();
        // The toast counts the single picked contact and names the room.
        assertEquals("1 member Added to Team", ShadowToast.getTextOfLatestToast());
        assertTrue(bob.call("GET", "rooms/" + team + "/invitees", null).toString().contains("dan@example.com"));

        // with the server unreachable the failure is said and the screen is usable again
        server.down = true;
        chooseFromContextMenu(list, 0, rooms.getString(R.string.option_leave_and_delete));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Failed to delete Team", ShadowToast.getTextOfLatestToast());
        // After the failure the progress overlay is hidden again.
        assertEquals(View.GONE, rooms.findViewById(R.id.progress_layout).getVisibility());
        server.down = false;

        chooseFromContextMenu(list, 0, rooms.getString(R.string.option_leave_and_delete));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Team deleted", ShadowToast.getTextOfLatestToast());
        // With the room deleted, no room rows remain.
        assertEquals(0, list.getAdapter().getCount() - 1);
        assertTrue(bob.call("GET", "rooms/", null).getAsJsonArray().size() == 0);
    }

    @Test
    public void memberMenuClearsKeepingTombstonesAndLeaves() throws Exception {
        Peer bob = new Peer(server, "bob@example.com", "Bob");
        String chat = bob.createRoom("Chat", "ann@example.com", "cat@example.com");
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        startEvents();
        JsonObject hello = bob.post(chat, "Hello");
        // Keeps the id of the last post so the wait below can tell when both posts are stored
        // locally.
        String anyone = bob.post(chat, "Anyone?").get("_id").getAsString();
        until(() -> Message.messageWithID(rooms, anyone) != null);
        ListView list = rooms.findViewById(R.id.chat_room_list);

        chooseFromContextMenu(list, 0, rooms.getString(R.string.option_clear_conv));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(rooms.getString(R.string.conversion_success_string), ShadowToast.getTextOfLatestToast());
        ChatRoom room = reload(chat);
        assertEquals(0, room.getMessages().size());
        // Clearing keeps the cleared messages as deleted entries rather than forgetting them.
        assertTrue(room.getDeletedMessages().size() >= 2);
        // Replays the event of a message that was cleared, as a resent event would arrive.
        ModelManager.sharedModelManager().processEvent(rooms, new JSONObject(hello.toString()));
        String after = bob.post(chat, "After clearing").get("_id").getAsString();
        until(() -> Message.messageWithID(rooms, after) != null);
        // Only the new post is stored, so the replayed cleared message was not restored.
        assertEquals(1, reload(chat).getMessages().size());

        chooseFromContextMenu(list, 0, rooms.getString(R.string.option_leave_conv));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The toast text is the string resource formatted with the room name.
        assertEquals(rooms.getString(R.string.group_info_left_public_group, "Chat"), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount() - 1);
        // The server's member list no longer contains the user who left.
        assertFalse(bob.call("GET", "rooms/" + chat, null).getAsJsonObject().get("members").toString().contains("ann@example.com"));
    }

    @Test
    public void leftKickedAndDeletedEventsUpdateTheRooms() throws Exception {
        Peer bob = new Peer(server, "bob@example.com", "Bob");
        Peer dan = new Peer(server, "dan@example.com", "Dan");
        String team = bob.createRoom("Team", "ann@example.com", "dan@example.com");
        String other = bob.createRoom("Other", "ann@example.com", "dan@example.com");
        signUp("ann@example.com", "Ann");
        long ann = server.userByEmail("ann@example.com").id;
        startEvents();
        // Three events follow: the other member leaves Team, the creator removes the user from
        // Team, and the creator deletes Other.
        dan.call("DELETE", "rooms/" + team + "/members/" + dan.id, null);
        bob.call("DELETE", "rooms/" + team + "/members/" + ann, null);
        bob.call("DELETE", "rooms/" + other, null);
        // Waits on the last event; the Team assertions below then expect the earlier two to be
        // applied.
        until(() -> reload(other).isClosed());
        ChatRoom room = reload(team);
        assertTrue(room.isKicked());
        // Of the three members the room was created with, two are expected to remain listed.
        assertEquals(2, room.getMembers().size());
    }

    @Test
    public void sdkListsFiltersOpensAndResetsRooms() throws Exception {
        Peer bob = new Peer(server, "bob@example.com", "Bob");
        String lunch = bob.createRoom("Lunch", "ann@example.com", "cat@example.com");
        // A room with an empty name and one invitee is a one-to-one room, listed under the other
        // peer's name.
        bob.createRoom("", "ann@example.com");
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        List<String> groups = new ArrayList<>();
        Teamchat.teamChatGroups((ok, list, error) -> {
            for (Teamchat.TeamchatGroup group : list) {
                groups.add(group.getName() + " " + group.getGroupTrype());
            }
        }, rooms);
        // Compared as sets, because the order of the groups is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("Lunch Group", "Bob OneToOne")), new HashSet<>(groups));
        Teamchat.teamChatGroupWithID(lunch, (group, error, message) -> groups.add(group.getName()), rooms);
        Teamchat.teamChatGroupWithID("nothing", (group, error, message) -> groups.add(error), rooms);
        // Indices 2 and 3 hold the two lookups, so both callbacks must have run before this line;
        // an unknown id yields the error text.
        assertEquals(Arrays.asList("Lunch", "Invalid group ID"), groups.subList(2, 4));
        startEvents();
        bob.post(lunch, "Soup?");
        until(() -> Teamchat.numberOfUnreadMessages(rooms) == 1);

        // Excluding by room name leaves only the one-to-one room.
        Teamchat.listOfTeamchatGroupsExcludingGroups(new ArrayList<>(Arrays.asList("Lunch")), null);
        assertEquals(Arrays.asList("Bob"), names(rooms));
        // Including by member email also leaves only the one-to-one room.
        Teamchat.listOfTeamchatGroupsIncludingGroups(null, new ArrayList<>(Arrays.asList("bob@example.com")));
        assertEquals(Arrays.asList("Bob"), names(rooms));
        Teamchat.resetFilters();
        // With filters reset, both rooms show again.
        assertEquals(2, names(rooms).size());

        Teamchat.openRoom(lunch, rooms);
        // Opening a room starts an activity carrying the room id in "intent_room_id".
        assertEquals(lunch, shadowOf(rooms).getNextStartedActivity().getStringExtra("intent_room_id"));
        Teamchat.showRoomList(rooms);
        assertEquals(ChatRoomsListActivity.class.getName(), shadowOf(rooms).getNextStartedActivity().getComponent().getClassName());
        Teamchat.resetTeamchatSession(rooms);
        // Resetting the session ends it and empties the stored rooms and the unread count.
        assertFalse(Teamchat.hasActiveSession(rooms));
        assertEquals(0, ChatRoom.allChatRooms(rooms).size());
        assertEquals(0, Teamchat.numberOfUnreadMessages(rooms));
    }

    /** The names the rooms list shows when it opens now. */
    private List<String> names(Activity from) throws Exception {
        // Opens the list anew, so the filters set at that moment decide which rows it shows.
        Teamchat.showRoomList(from);
        ListView list = next(from, ChatRoomsListActivity.class).findViewById(R.id.chat_room_list);
        List<String> names = new ArrayList<>();
        // A null adapter yields an empty list; the last adapter item is not read as a room.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount() - 1; i++) {
            names.add(text(row(list, i), R.id.echat_layout_group_item_textview_groupname));
        }
        return names;
    }

    @Test
    public void roomsMembersAndMessagesSurviveARestart() throws Exception {
        Peer bob = new Peer(server, "bob@example.com", "Bob");
        Peer dan = new Peer(server, "dan@example.com", "Dan");
        String team = bob.createRoom("Team", "ann@example.com", "dan@example.com");
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        startEvents();
        bob.post(team, "Kept over a restart");
        String last = dan.post(team, "Me too").get("_id").getAsString();
        until(() -> Message.messageWithID(rooms, last) != null);

        // The app's start opens the same file with a new helper and session, as DatabaseManager does.
        DaoSession session = new DaoMaster(new DaoMaster.DevOpenHelper(rooms, DatabaseManager.DATABSE_NAME, null)
                .getWritableDatabase()).newSession();
        ChatRoom room = session.getChatRoomDao().load(team);
        assertEquals("Team", room.getName());
        Set<String> members = new HashSet<>();
        for (RoomMember member : room.getMembers()) {
            // The room's creator is marked " (admin)" in the collected names.
            members.add(member.getRoomUser().getProfileName() + (member.getIsCreator() ? " (admin)" : ""));
        }
        assertEquals(new HashSet<>(Arrays.asList("Ann", "Bob (admin)", "Dan")), members);
        List<String> messages = new ArrayList<>();
        for (Message message : room.getMessages()) {
            // Only unread messages with a sender are kept, which leaves just the two posts in
            // their stored order.
            if (message.getSenderUser() != null && message.isUnread()) {
                messages.add(message.getSenderUser().getProfileName() + ": " + message.getText());
            }
        }
        assertEquals(Arrays.asList("Bob: Kept over a restart", "Dan: Me too"), messages);
    }

    @Test
    public void databaseOfSchema1Or3UpgradesToTheCurrentSchema() {
        Context app = RuntimeEnvironment.getApplication();
        // The database that the current schema builds, used as the reference for the column
        // comparison.
        SQLiteDatabase current = app.openOrCreateDatabase("current.db", 0, null);
        DaoMaster.createAllTables(current, false);
        // Columns (TABLE.COLUMN) and tables each schema version added after the first.
        String[][] added = {{"2", "MESSAGE.BULK_JOINED_USER_NAMES", "CURRENT_USER_INFO.CO_BRANDING_ASSETS_BASE_URL",
                "CURRENT_USER_INFO.SHOW_CO_BRANDING_SPLASH_SCREEN"}, {"3", "RICH_MEDIA_INFO", "PENDING_MESSAGE_INFO",
                "MESSAGE.REMOTE_URL", "ASSET.MESSAGE_ID", "CURRENT_USER_INFO.VERSION", "CURRENT_USER_INFO.PENDING_MESSAGE_ID_INDEX",
                "CURRENT_USER_INFO.RICH_MEDIA_INFO_ID_INDEX"}, {"4", "CHAT_ROOM.HIDE_MEMBER_PROFILE", "PENDING_MESSAGE_INFO.SEQ_ID",
                "MESSAGE.ACTUAL_DATE", "USER.BIG_IMAGE_URL", "CHAT_ROOM.BIG_IMAGE_URL"}, {"5", "CURRENT_USER_INFO.BASE_URL",
                "CURRENT_USER_INFO.PICTURE_BUCKET_NAME", "CURRENT_USER_INFO.SHOW_APP_LOCK_SCREEN",
                "CURRENT_USER_INFO.SAND_BOXING_ENABLED"}, {"6", "MESSAGE.ACKNOWLEDGEMENT_STATUS", "MESSAGE.READ_ACKNOWLEDGEMENT_SENT"}};
        // Builds a database as schema 1 and schema 3 would have left it, upgrades it, and compares
        // it with the reference.
        for (int version : new int[]{1, 3}) {
            SQLiteDatabase old = app.openOrCreateDatabase("v" + version + ".db", 0, null);
            DaoMaster.createAllTables(old, false);
            for (String[] step : added) {
                // Only steps newer than the version are undone. For version 3, steps "2" and "3"
                // are skipped and steps "4" to "6" are removed; for version 1, all five are
                // removed.
                for (int i = 1; Integer.parseInt(step[0]) > version && i < step.length; i++) {
                    String[] part = step[i].split("\\.");
                    // An entry without a dot names a whole table, which is dropped.
                    if (part.length == 1) {
                        old.execSQL("DROP TABLE " + part[0]);
                    } else if (columns(old, part[0]).remove(part[1])) {
                        List<String> kept = columns(old, part[0]);
                        kept.remove(part[1]);
                        old.execSQL("CREATE TABLE OLD AS SELECT " + String.join(",", kept) + " FROM " + part[0]);
                        old.execSQL("DROP TABLE " + part[0]);
                        old.execSQL("ALTER TABLE OLD RENAME TO " + part[0]);
                    }
                }
            }
            // Adds a user-info row with the key 7, so its version can be read back after the
            // upgrade.
            old.execSQL("INSERT INTO CURRENT_USER_INFO (USER_ID) VALUES (7)");
            // Stamping the old version makes the open helper run its upgrade path when the file is
            // opened again.
            old.setVersion(version);
            old.close();

            SQLiteDatabase upgraded = new DaoMaster.DevOpenHelper(app, "v" + version + ".db", null).getWritableDatabase();
            for (String table : new String[]{"CURRENT_USER_INFO", "MESSAGE", "ASSET", "CHAT_ROOM", "USER", "PENDING_MESSAGE_INFO", "RICH_MEDIA_INFO"}) {
                // The failure message names the version and the table. Columns are compared as
                // sets, since a rebuilt table may order them differently.
                assertEquals(version + " " + table, new HashSet<>(columns(current, table)), new HashSet<>(columns(upgraded, table)));
            }
            // The upgrade is expected to leave 6 in the user row's version column, matching the
            // last schema step listed above.
            assertEquals(6, (int) new DaoMaster(upgraded).newSession().getCurrentUserInfoDao().load(7L).getVersion());
        }
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> columns = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(1));
            }
        }
        return columns;
    }

    /** The room as stored, read again as after a restart of the app. */
    static ChatRoom reload(String roomId) {
        ChatRoom.clearInstance();
        ChatRoom room = ChatRoom.chatRoomWithID(RuntimeEnvironment.getApplication(), roomId);
        // The greenDAO reset calls drop cached related lists, so the getters below fetch messages,
        // deleted messages and members from the database again.
        room.resetMessages();
        room.resetDeletedMessages();
        room.resetMembers();
        return room;
    }

    /** Long-presses the row and picks the context menu item with that title. */
    static void chooseFromContextMenu(ListView list, int position, String title) throws InterruptedException {
        settle();
        // The row's child index is its list position minus the first visible position, since only
        // rows on screen are children.
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Menu items are matched by the exact text of their titles; with no match the method
            // throws instead of picking another item.
            if (title.equals(items.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * The one running stream service; null while none runs.
     */
    private static ServiceController<ConnectionManagementService> events;

    /** Opens the event stream as the foreground screens do (startService only records it here). */
    static void startEvents() {
        // Any previous stream is destroyed first, so at most one runs.
        closeEvents();
        events = Robolectric.buildService(ConnectionManagementService.class).create().startCommand(0, 1);
    }

    @After
    public void stopEvents() {
        closeEvents();
    }

    static void closeEvents() {
        if (events != null) {
            events.destroy();
            events = null;
        }
    }

    /** Lets the events the server sent be applied and their local notifications be handled. */
    static void awaitEvents() throws InterruptedException {
        // Gives the server's events 300 ms to arrive before the queued work is run.
        Thread.sleep(300);
        settle();
    }

    /** Lets the app run until the condition holds (at most 10 s). */
    static void until(Callable<Boolean> condition) throws Exception {
        // Tries at most 50 rounds, stopping early once the condition holds.
        for (int i = 0; i < 50 && !condition.call(); i++) {
            settle();
        }
        settle();
        // Checks the condition once more after a final round, failing the test if it still does
        // not hold.
        assertTrue(condition.call());
    }

    static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh view from its current data, whether
        // or not that row is on screen.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
