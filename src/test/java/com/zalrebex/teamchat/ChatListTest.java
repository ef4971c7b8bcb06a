package com.zalrebex.teamchat;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.teamchatsdk.ChatRoomsListActivity;
import com.zalrebex.teamchatsdk.R;

import com.zalrebex.teamchatsdk.network.event.ConnectionManagementService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Issue 5 (the rooms list and the event stream) and issue 3 (the data kept across restarts). */
public class ChatListTest extends AppTest {

    @Test
    public void listShowsRoomsAndMessagesFromOthersLive() throws Exception {
        Peer bob = new Peer(server, "bob@example.com", "Bob");
        String lunch = bob.createRoom("Lunch", "ann@example.com", "cat@example.com");
        bob.post(lunch, "Soup?");
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        ListView list = rooms.findViewById(R.id.chat_room_list);
        assertEquals(1, list.getAdapter().getCount() - 1);
        View row = row(list, 0);
        assertEquals("Lunch", text(row, R.id.echat_layout_group_item_textview_groupname));
        assertEquals("ann@example.com joined", text(row, R.id.echat_layout_group_item_textview_msg).trim());
        assertEquals(View.GONE, rooms.findViewById(R.id.no_chats_for_new_user).getVisibility());

        startEvents();
        bob.createRoom("Sprint", "ann@example.com", "cat@example.com");
        awaitEvents();
        assertEquals("Sprint", text(row(list, 0), R.id.echat_layout_group_item_textview_groupname));
        bob.post(lunch, "See you at noon");
        awaitEvents();
        row = row(list, 0);
        assertEquals("Lunch", text(row, R.id.echat_layout_group_item_textview_groupname));
        assertEquals("Bob: See you at noon", text(row, R.id.echat_layout_group_item_textview_msg));
        assertFalse(text(row, R.id.echat_layout_group_item_textview_time).isEmpty());
        assertEquals("2", text(row, R.id.echat_layout_group_item_textview_unreadcount));
        assertEquals("3", ((TextView) rooms.findViewById(R.id.unread_sms_count)).getText().toString());
    }

    private ServiceController<ConnectionManagementService> events;

    /** Opens the event stream as the foreground screens do (startService only records it here). */
    void startEvents() {
        events = Robolectric.buildService(ConnectionManagementService.class).create().startCommand(0, 1);
    }

    /** Lets the events the server sent be applied and their local notifications be handled. */
    static void awaitEvents() throws InterruptedException {
        Thread.sleep(300);
        settle();
    }

    @org.junit.Before
    public void debugLog() { org.robolectric.shadows.ShadowLog.stream = System.out; }

    @After
    public void stopEvents() {
        if (events != null) {
            events.destroy();
        }
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
