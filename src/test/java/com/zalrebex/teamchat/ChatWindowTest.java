package com.zalrebex.teamchat;

import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalrebex.teamchatsdk.ChatRoomsListActivity;
import com.zalrebex.teamchatsdk.ChatWindowActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.dao.Message;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zalrebex.teamchat.ChatListTest.*;

/** Issue 6: the chat window. */
public class ChatWindowTest extends AppTest {

    @After
    public void stopEvents() {
        closeEvents();
    }


    @Test
    public void opensRoomWithDateCellUnreadMarkerAndLoadMore() throws Exception {
        Peer bob = new Peer(server, "bob@example.com", "Bob");
        String team = bob.createRoom("Team", "ann@example.com", "cat@example.com");
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        Peer annElsewhere = new Peer(server, "ann@example.com", "Ann");
        startEvents();
        for (int i = 1; i <= 21; i++) {
            annElsewhere.post(team, "Mine " + i);
        }
        bob.post(team, "Hi 1");
        String last = bob.post(team, "Hi 2").get("_id").getAsString();
        until(() -> Message.messageWithID(rooms, last) != null);

        ChatWindowActivity window = open(rooms, 0);
        List<String> rows = texts(window);
        assertEquals(Message.MessageType.Date.ordinal(), (int) messages(window).get(0).getType());
        assertEquals("2 " + window.getString(R.string.new_updates), rows.get(rows.size() - 3));
        assertEquals("Hi 2", rows.get(rows.size() - 1));
        int shown = rows.size();

        ListView list = window.findViewById(R.id.chat_message_list);
        assertEquals(1, list.getHeaderViewsCount());
        list.findViewById(R.id.load_more_text).performClick();
        settle();
        assertTrue(texts(window).size() > shown);
        assertTrue(texts(window).contains("Mine 1"));
        assertEquals(0, list.getHeaderViewsCount());
    }

    /** Taps the room's row in the list: the chat window it opens. */
    ChatWindowActivity open(ChatRoomsListActivity rooms, int position) throws Exception {
        ListView list = rooms.findViewById(R.id.chat_room_list);
        list.performItemClick(row(list, position), position, position);
        return next(rooms, ChatWindowActivity.class);
    }

    /** The rows of the window, as messages (date and unread cells included). */
    static List<Message> messages(ChatWindowActivity window) {
        ListAdapter adapter = ((ListView) window.findViewById(R.id.chat_message_list)).getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<Message> messages = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            messages.add((Message) adapter.getItem(i));
        }
        return messages;
    }

    static List<String> texts(ChatWindowActivity window) {
        List<String> texts = new ArrayList<>();
        for (Message message : messages(window)) {
            texts.add(message.getText());
        }
        return texts;
    }
}
