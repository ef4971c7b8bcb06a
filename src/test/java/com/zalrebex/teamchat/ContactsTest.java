package com.zalrebex.teamchat;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.zalrebex.teamchatsdk.ChatRoomsListActivity;
import com.zalrebex.teamchatsdk.ChatWindowActivity;
import com.zalrebex.teamchatsdk.ContactsActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.entity.Contact;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.contacts.ContactsProvider;
import stubserver.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Contacts and invitations: choosing contacts (server users and address-book people), sharing
 * and saving contact cards, the invite screens and the SDK invite, from the app's start against
 * the stand-in server and the stand-in address book.
 */
public class ContactsTest extends AppTest {

    protected ChatServer.User bob;

    @Before
    public void addressBookAndBob() {
        Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
        bob = server.createUser("bob@example.com");
        bob.name = "Bob";
        // whoever signs up shares a room with Bob, so Bob is among their server contacts
        server.onNewUser(user -> server.addContacts(user.id, bob.id));
    }

    /** Puts a person into the address book; phone and email may be null. */
    protected static Uri addressBook(String name, String phone, String email) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        data(resolver, id, StructuredName.CONTENT_ITEM_TYPE, name, 0);
        if (phone != null) {
            data(resolver, id, Phone.CONTENT_ITEM_TYPE, phone, Phone.TYPE_MOBILE);
        }
        if (email != null) {
            data(resolver, id, Email.CONTENT_ITEM_TYPE, email, Email.TYPE_WORK);
        }
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
    }

    private static void data(ContentResolver resolver, long rawId, String mimeType, String value, int type) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        values.put(ContactsContract.Data.DATA1, value);
        values.put(ContactsContract.Data.DATA2, type);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /** The new-chat button of the chat list: the contact picker. */
    protected ContactsActivity openContacts(ChatRoomsListActivity rooms) throws Exception {
        rooms.findViewById(R.id.floating_action_new_caht).performClick();
        return next(rooms, ContactsActivity.class);
    }

    /** The data (e-mail or number) of each contact row a contact list shows, in order. */
    protected static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Contact contact = (Contact) list.getAdapter().getItem(i);
            if (!contact.getSection()) {
                rows.add(contact.getContactMemberData());
            }
        }
        return rows;
    }

    /** Taps the row of a contact list showing this data. */
    protected static void tap(ListView list, String data) throws InterruptedException {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Contact contact = (Contact) list.getAdapter().getItem(i);
            if (!contact.getSection() && data.equals(contact.getContactMemberData())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
                settle();
                return;
            }
        }
        throw new AssertionError(data + " not in " + rows(list));
    }

    protected static ListView contactList(ContactsActivity contacts) {
        return (ListView) contacts.findViewById(R.id.lvContacts_echat_screen_new_choose_contacts);
    }

    @Test
    public void choosesAServerContactToStartAChat() throws Exception {
        addressBook("Carol", "+91 98765 43210", "carol@other.org");
        addressBook("Ann Self", null, "ann@example.com");
        ContactsActivity contacts = openContacts(signUp("ann@example.com", "Ann"));
        ListView list = contactList(contacts);
        // server users and address-book people, by name; the own address is left out
        assertEquals(List.of("bob@example.com", "+91 98765 43210", "carol@other.org"), rows(list));

        SearchView search = (SearchView) contacts.findViewById(R.id.search_edittext);
        search.setQuery("car", false);
        assertEquals(List.of("+91 98765 43210", "carol@other.org"), rows(list));
        search.setQuery("", false);

        tap(list, "bob@example.com");
        contacts.findViewById(R.id.start_conv_btn).performClick();
        settle();
        ChatWindowActivity window = next(contacts, ChatWindowActivity.class);
        ChatRoom room = ChatRoom.chatRoomWithID(window, window.getIntent().getStringExtra("intent_room_id"));
        assertNotNull(room);
        assertEquals("1", room.getType());
        assertTrue(contacts.isFinishing());
    }
}
