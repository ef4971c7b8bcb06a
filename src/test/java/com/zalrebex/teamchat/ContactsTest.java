/*
 * Drives contact-choosing and invitation flows under Robolectric. The @Before hook calls
 * RunApp.hostAddressBook, creates Bob on the server and registers a callback so every new sign-up
 * gets Bob as a contact. The addressBook and data helpers write people into the address book
 * through the ContentResolver. Other helpers open the contact picker or the invite hub from the
 * chat list and find or tap list rows by their contact data rather than by position. Tests assert
 * UI state (button labels, dialogs, toasts, visibility) and server state (pending room members,
 * invitations) after settle lets asynchronous work finish. contactUtilsRules calls ContactUtils
 * directly for normalisation, de-duplication, sorting and filtering.
 */
package com.zalrebex.teamchat;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zalrebex.teamchatsdk.ChatRoomsListActivity;
import com.zalrebex.teamchatsdk.ChatWindowActivity;
import com.zalrebex.teamchatsdk.ContactInfoActivity;
import com.zalrebex.teamchatsdk.ContactViewerActivity;
import com.zalrebex.teamchatsdk.ContactsActivity;
import com.zalrebex.teamchatsdk.CreateGroupChatActivity;
import com.zalrebex.teamchatsdk.InviteActivity;
import com.zalrebex.teamchatsdk.InviteContactsActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.RichMediaUploadActivity;
import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.dao.Message;
import com.zalrebex.teamchatsdk.dao.OnCompletionListener;
import com.zalrebex.teamchatsdk.entity.Contact;
import com.zalrebex.teamchatsdk.entity.MyContactMimeType;
import com.zalrebex.teamchatsdk.sdk.Teamchat;
import com.zalrebex.teamchatsdk.utility.ContactUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import garvevia.SmartMessageWebViewClient;

import stubserver.ChatServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        RunApp.hostAddressBook();
        bob = server.createUser("bob@example.com");
        bob.name = "Bob";
        // whoever signs up becomes Bob's contact on the server
        server.onNewUser(user -> server.addContacts(user.id, bob.id));
    }

    /** Puts a person into the address book; phone and email may be null. */
    protected static Uri addressBook(String name, String phone, String email) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Inserts an empty raw contact, and its id ties the data rows below together.
        long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        // A name row has no type, so 0 fills the type column.
        data(resolver, id, StructuredName.CONTENT_ITEM_TYPE, name, 0);
        if (phone != null) {
            data(resolver, id, Phone.CONTENT_ITEM_TYPE, phone, Phone.TYPE_MOBILE);
        }
        if (email != null) {
            data(resolver, id, Email.CONTENT_ITEM_TYPE, email, Email.TYPE_WORK);
        }
        // The Contacts URI is built from the raw id; sharesAContactCard hands it back as the
        // picker's result.
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
    }

    private static void data(ContentResolver resolver, long rawId, String mimeType, String value, int type) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        values.put(ContactsContract.Data.DATA1, value);
        // DATA1 and DATA2 are the columns that Phone.NUMBER/Phone.TYPE and
        // Email.ADDRESS/Email.TYPE map to, so the value and its label type are read back from
        // them.
        values.put(ContactsContract.Data.DATA2, type);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /** The new-chat button of the chat list: the contact picker. */
    protected ContactsActivity openContacts(ChatRoomsListActivity rooms) throws Exception {
        rooms.findViewById(R.id.floating_action_new_caht).performClick();
        return next(rooms, ContactsActivity.class);
    }

    /** The data (e-mail or number) of each contact row a contact list shows, sorted. */
    protected static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Contact contact = (Contact) list.getAdapter().getItem(i);
            // Section header rows carry no contact data and are skipped.
            if (!contact.getSection()) {
                rows.add(contact.getContactMemberData());
            }
        }
        // Sorting makes assertions independent of list order. For example, "+91 ..." sorts before
        // "bob@..." because '+' precedes letters.
        Collections.sort(rows);
        return rows;
    }

    /** Taps the row of a contact list showing this data. */
    protected static void tap(ListView list, String data) throws InterruptedException {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Contact contact = (Contact) list.getAdapter().getItem(i);
            if (!contact.getSection() && data.equals(contact.getContactMemberData())) {
                // Clicks with a freshly built row view, then settles so the selection's effects,
                // such as button labels, are visible.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
                settle();
                return;
            }
        }
        // On failure, the message lists the rows that are present.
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
        assertEquals(Arrays.asList("+91 98765 43210", "bob@example.com", "carol@other.org"), rows(list));

        SearchView search = (SearchView) contacts.findViewById(R.id.search_edittext);
        search.setQuery("car", false);
        // "car" matches Carol's name, so both of her rows stay and Bob's is filtered out.
        assertEquals(Arrays.asList("+91 98765 43210", "carol@other.org"), rows(list));
        search.setQuery("", false);

        tap(list, "bob@example.com");
        contacts.findViewById(R.id.start_conv_btn).performClick();
        settle();
        ChatWindowActivity window = next(contacts, ChatWindowActivity.class);
        ChatRoom room = ChatRoom.chatRoomWithID(window, window.getIntent().getStringExtra("intent_room_id"));
        assertNotNull(room);
        // A chat started with one contact produces a room of type "1".
        assertEquals("1", room.getType());
        // The picker closes itself once the chat window opens.
        assertTrue(contacts.isFinishing());
    }

    /** Signs Ann up and starts a chat with Bob through the contact picker: the chat window. */
    protected ChatWindowActivity chatWithBob() throws Exception {
        ContactsActivity contacts = openContacts(signUp("ann@example.com", "Ann"));
        tap(contactList(contacts), "bob@example.com");
        contacts.findViewById(R.id.start_conv_btn).performClick();
        settle();
        return next(contacts, ChatWindowActivity.class);
    }

    @Test
    public void sharesAContactCardAndSavesAReceivedOne() throws Exception {
        Uri carol = addressBook("Carol", "+91 98765 43210", "carol@other.org");
        ChatWindowActivity window = chatWithBob();
        window.findViewById(R.id.chat_message_attach).performClick();
        PopupMenu attach = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(attach).getOnMenuItemClickListener().onMenuItemClick(attach.getMenu().findItem(R.id.action_share_contact));
        RichMediaUploadActivity upload = next(window, RichMediaUploadActivity.class);
        // the host's contact picker answers with Carol
        Intent pick = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(carol));
        ContactInfoActivity info = next(upload, ContactInfoActivity.class);
        // Kept so the info screen's result can later be delivered to the upload screen against
        // this request.
        Intent infoIntent = info.getIntent();

        // nothing ticked: nothing to post
        shadowOf(info).clickMenuItem(R.id.action_post);
        // With no row ticked, Post neither sets a result nor finishes.
        assertFalse(info.isFinishing());
        // Ticks the first phone row and the first e-mail row, so the card carries one of each.
        tapRow(info, R.id.phone_number_list);
        tapRow(info, R.id.email_list);
        shadowOf(info).clickMenuItem(R.id.action_post);
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        // Robolectric does not pass results between activities, so the info screen's result is
        // handed to the upload screen by hand.
        shadowOf(upload).receiveResult(infoIntent, Activity.RESULT_OK, shadowOf(info).getResultIntent());
        settle();

        ChatRoom room = ChatRoom.chatRoomWithID(window, window.getIntent().getStringExtra("intent_room_id"));
        // The newest message in the room is the posted card.
        Message card = room.allMessages().get(room.allMessages().size() - 1);
        // The card's payload sits at content.media[0].contacts[0].pl.
        String pl = new JSONObject(card.getText()).getJSONObject("content").getJSONArray("media")
                .getJSONObject(0).getJSONArray("contacts").getJSONObject(0).getString("pl");
        // The labels Work and Mobile come from the types that addressBook wrote, Email.TYPE_WORK
        // and Phone.TYPE_MOBILE.
        assertEquals("{\"name\":\"Carol\",\"email\":[{\"label\":\"Work\",\"email\":\"carol@other.org\"}],"
                + "\"phone\":[{\"label\":\"Mobile\",\"phone\":\"+91 98765 43210\"}]}", pl);

        // the card's link, as the stylesheet writes it, opens the viewer; Add saves it
        new SmartMessageWebViewClient(window, card, card.getRoomId(), null)
                .shouldOverrideUrlLoading(null, "teamchat://contact?json=" + URLEncoder.encode(pl, "UTF-8"));
        ContactViewerActivity viewer = next(window, ContactViewerActivity.class);
        viewer.findViewById(R.id.add_contact).performClick();
        assertTrue(viewer.isFinishing());
        // Two e-mails and two numbers: Carol's original entry plus the saved copy.
        assertEquals(2, ContactUtils.getLocalEmails(viewer).getCount());
        Cursor phones = ContactUtils.getLocalPhoneNumbers(viewer);
        assertEquals(2, phones.getCount());
        // The last phone row is the newly saved Carol.
        phones.moveToLast();
        assertEquals("Carol", phones.getString(phones.getColumnIndex(Phone.DISPLAY_NAME)));
    }

    private static void tapRow(Activity activity, int listId) {
        ListView list = (ListView) activity.findViewById(listId);
        // Always taps the first row of the list.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    @Test
    public void makesAGroupThenAddsAMemberFromTheRoomList() throws Exception {
        // The parentheses in Carol's number test normalisation, which is checked in pendingNames
        // below.
        addressBook("Carol", "+91 (98765) 43210", null);
        addressBook("Dave", null, "dave@other.org");
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        ContactsActivity contacts = openContacts(rooms);
        tap(contactList(contacts), "bob@example.com");
        tap(contactList(contacts), "+91 (98765) 43210");
        Button make = (Button) contacts.findViewById(R.id.choose_action_btn);
        // The button label counts the selection: Bob plus Carol gives (2).
        assertEquals(contacts.getString(R.string.make_group_string) + " (2)", make.getText().toString());
        make.performClick();
        CreateGroupChatActivity create = next(contacts, CreateGroupChatActivity.class);
        ((EditText) create.findViewById(R.id.screen_create_group_chat_grouplayout_name_editText)).setText("Team");
        shadowOf(create).clickMenuItem(R.id.action_edit_done);
        settle();
        ChatWindowActivity window = next(create, ChatWindowActivity.class);
        String roomId = window.getIntent().getStringExtra("intent_room_id");
        assertEquals("Team", ChatRoom.chatRoomWithID(window, roomId).getName());
        // Carol's number went out normalised and is pending
        assertEquals("[\"p919876543210" + ChatServer.PHONE_DOMAIN + "\"]", pendingNames(roomId));

        // the room list's long-press "add members": Carol (pending) and Bob (member) are left out
        rooms = (ChatRoomsListActivity) start(new Intent(window, ChatRoomsListActivity.class));
        ListView roomList = (ListView) rooms.findViewById(R.id.chat_room_list);
        // Long-presses the first room row, which is expected to be the new group.
        roomList.showContextMenuForChild(roomList.getChildAt(0));
        // leave and delete, clear, add members
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        settle();
        contacts = next(rooms, ContactsActivity.class);
        // Only Dave is offered: Bob is a member and Carol is already pending.
        assertEquals(Arrays.asList("dave@other.org"), rows(contactList(contacts)));
        tap(contactList(contacts), "dave@other.org");
        contacts.findViewById(R.id.add_member_btn).performClick();
        // The picker's result is delivered by hand to the room list's pending request.
        shadowOf(rooms).receiveResult(shadowOf(rooms).getNextStartedActivityForResult().intent,
                shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        settle();
        // Dave is added by address after the already pending Carol.
        assertEquals("[\"p919876543210" + ChatServer.PHONE_DOMAIN + "\",\"dave@other.org\"]", pendingNames(roomId));
    }

    /** The names of the room's pending invitees, as the server lists them. */
    private static String pendingNames(String roomId) throws Exception {
        // Final so the callback can fill it; onError leaves it empty, giving "[]".
        final JSONArray names = new JSONArray();
        ChatRoom.pendingMembersForRoom(RuntimeEnvironment.getApplication(), roomId, new OnCompletionListener() {
            @Override
            public void onSuccess(Object pending) {
                for (int i = 0; i < ((JSONArray) pending).length(); i++) {
                    names.put(((JSONArray) pending).optJSONObject(i).optString("name"));
                }
            }

            @Override
            public void onError(Object error) {
            }
        });
        // The server call answers asynchronously, so settling is needed before the names are read.
        settle();
        return names.toString();
    }

    @Test
    public void addsATypedEmailAddressAndRefusesDuplicates() throws Exception {
        addressBook("Carol", "98765 43210", null);
        addressBook("Carol Work", "+91-98765-43210", null);
        addressBook("Jo", null, "joann@other.org");
        ContactsActivity contacts = openContacts(signUp("ann@example.com", "Ann"));
        ListView list = contactList(contacts);
        SearchView search = (SearchView) contacts.findViewById(R.id.search_edittext);
        search.setQuery("not-an-address", false);
        // The search close button adds the typed text. Invalid text shows an error dialog and
        // leaves the action bar hidden.
        contacts.findViewById(R.id.search_close_btn).performClick();
        assertEquals(contacts.getString(R.string.email_address_error_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals(View.GONE, contacts.findViewById(R.id.choose_action_btn_layout).getVisibility());

        search.setQuery("ann@other.org", false);
        contacts.findViewById(R.id.search_close_btn).performClick();
        settle();
        // A valid address clears the query, adds a row and shows the start button, so the typed
        // address counts as chosen.
        assertEquals("", search.getQuery().toString());
        assertTrue(rows(list).contains("ann@other.org"));
        assertEquals(View.VISIBLE, contacts.findViewById(R.id.start_conv_btn).getVisibility());

        // another address ending the same way is another person; one number written two ways is one
        tap(list, "joann@other.org");
        tap(list, "98765 43210");
        // Resetting makes the dialog checked below come only from the duplicate tap.
        ShadowAlertDialog.reset();
        tap(list, "+91-98765-43210");
        assertEquals(contacts.getString(R.string.duplicate_contacts_description), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Three chosen: the typed address, joann@ and the first form of the number. The second
        // form was refused.
        assertEquals(contacts.getString(R.string.make_group_string) + " (3)",
                ((Button) contacts.findViewById(R.id.choose_action_btn)).getText().toString());
    }

    /** The drawer's Invite: the invite hub. */
    protected InviteActivity openInvite(ChatRoomsListActivity rooms) throws Exception {
        rooms.findViewById(R.id.profile_drawer_invite_layout).performClick();
        return next(rooms, InviteActivity.class);
    }

    @Test
    public void invitesAddressBookEmailContactsAllOrOfTheCompanyDomain() throws Exception {
        addressBook("Carol", "+91 98765 43210", "carol@other.org");
        addressBook("Dave", null, "dave@example.com");
        addressBook("Me", null, "ann@example.com");
        InviteActivity hub = openInvite(signUp("ann@example.com", "Ann"));
        // The company domain is taken from Ann's address and shown in upper case.
        assertEquals(hub.getString(R.string.invite_company_domain_text) + " EXAMPLE.COM",
                ((TextView) hub.findViewById(R.id.invite_domain_btn_text)).getText().toString());

        hub.findViewById(R.id.invite_via_email_all).performClick();
        InviteContactsActivity all = next(hub, InviteContactsActivity.class);
        ListView list = (ListView) all.findViewById(R.id.lv_contacts);
        // Only e-mail contacts are listed: Carol's number is absent and Ann's own address is left
        // out.
        assertEquals(Arrays.asList("carol@other.org", "dave@example.com"), rows(list));
        Button invite = (Button) all.findViewById(R.id.choose_action_btn);
        invite.performClick();
        // Inviting asks for confirmation first.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        ChatServer.User ann = server.userByEmail("ann@example.com");
        assertEquals(new HashSet<>(Arrays.asList("carol@other.org", "dave@example.com")), new HashSet<>(server.invitedBy(ann.id)));
        assertEquals(all.getString(R.string.send_invitation), ShadowToast.getTextOfLatestToast());
        // After sending, the button goes back to its invite-all label.
        assertEquals(all.getString(R.string.invite_all_strings), invite.getText().toString());

        hub.findViewById(R.id.invite_via_email_domain).performClick();
        InviteContactsActivity domain = next(hub, InviteContactsActivity.class);
        list = (ListView) domain.findViewById(R.id.lv_contacts);
        // The domain list keeps only example.com addresses other than Ann's own.
        assertEquals(Arrays.asList("dave@example.com"), rows(list));
        tap(list, "dave@example.com");
        invite = (Button) domain.findViewById(R.id.choose_action_btn);
        assertEquals(domain.getString(R.string.invite_text_first) + " (1)", invite.getText().toString());
        invite.performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Three invitations: Carol, Dave and Dave again, so the server records repeat invitations.
        assertEquals(3, server.invitedBy(ann.id).size());
    }

    @Test
    public void invitesBySmsAndWhatsApp() throws Exception {
        // The phone sign-up helper takes a country code, a number and a name.
        InviteActivity hub = openInvite(signUpPhone("+91", "9876543210", "Ann"));
        // a phone sign-up has no company domain
        assertEquals(View.GONE, hub.findViewById(R.id.invite_via_email_domain).getVisibility());
        String text = hub.getString(R.string.sms_invite_message);

        hub.findViewById(R.id.invite_via_sms).performClick();
        Intent sms = shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto", sms.getData().getScheme());
        // The SMS goes to an smsto URI with the invite text in the sms_body extra.
        assertEquals(text, sms.getStringExtra("sms_body"));

        hub.findViewById(R.id.invite_via_whatsapp).performClick();
        Intent whatsApp = shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, whatsApp.getAction());
        // The share intent is aimed at the WhatsApp package.
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertEquals(text, whatsApp.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void invitesATypedEmailAddress() throws Exception {
        addressBook("Carol", null, "carol@other.org");
        InviteActivity hub = openInvite(signUp("ann@example.com", "Ann"));
        hub.findViewById(R.id.invite_via_email_all).performClick();
        InviteContactsActivity invite = next(hub, InviteContactsActivity.class);
        Toolbar toolbar = (Toolbar) invite.findViewById(R.id.toolbar);
        // The search view is the menu item's action view, so it is expanded before its view is
        // fetched.
        toolbar.getMenu().findItem(R.id.action_search).expandActionView();
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();

        // An address with nothing after @ is refused with the error dialog.
        search.setQuery("dave@", false);
        invite.findViewById(R.id.search_close_btn).performClick();
        assertEquals(invite.getString(R.string.email_address_error_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        search.setQuery("dave@other.org", false);
        invite.findViewById(R.id.search_close_btn).performClick();
        settle();
        Button button = (Button) invite.findViewById(R.id.choose_action_btn);
        // The accepted typed address is chosen at once, so the invite button counts (1).
        assertEquals(invite.getString(R.string.invite_text_first) + " (1)", button.getText().toString());
        button.performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("dave@other.org"), server.invitedBy(server.userByEmail("ann@example.com").id));
    }

    @Test
    public void sdkInvitesContacts() throws Exception {
        signUp("ann@example.com", "Ann");
        Teamchat.TeamchatInviteContact dave = new Teamchat.TeamchatInviteContact();
        dave.name = "Dave";
        dave.emailID = "dave@other.org";
        Teamchat.TeamchatInviteContact nobody = new Teamchat.TeamchatInviteContact();
        nobody.name = "Nobody";
        nobody.emailID = "no address";
        final List<Object> answers = new ArrayList<>();
        // Records only each call's success flag, in call order.
        Teamchat.TeamchatCompletionHandler handler = (success, error, message) -> answers.add(success);
        Teamchat.inviteContactsToTeamchat(new ArrayList<>(Arrays.asList(dave)), handler, RuntimeEnvironment.getApplication());
        settle();
        Teamchat.inviteContactsToTeamchat(new ArrayList<>(Arrays.asList(nobody)), handler, RuntimeEnvironment.getApplication());
        settle();
        // The valid address succeeds and "no address" fails.
        assertEquals(Arrays.asList(true, false), answers);
        // Only the valid address reached the server.
        assertEquals(Arrays.asList("dave@other.org"), server.invitedBy(server.userByEmail("ann@example.com").id));
    }

    @Test
    public void contactUtilsRules() throws Exception {
        Contact phone = new Contact("Carol", "+91 (98765) 432-10", "1", 0, true, MyContactMimeType.PHONE);
        Contact phoneUser = new Contact("Eve", ChatServer.phoneAddress("+91", "555"), "7", "", false, MyContactMimeType.EMAIL);
        Contact typed = new Contact(null, "dave@other.org", null, null, true, MyContactMimeType.EMAIL);
        ArrayList<Contact> picked = new ArrayList<>(Arrays.asList(phone, phoneUser, typed));
        // Only the phone-type contact gives a member number, with spaces, brackets and dashes
        // dropped: "+91 (98765) 432-10" becomes "+919876543210".
        assertArrayEquals(new String[]{"+919876543210"}, ContactUtils.prepareMemberPhone(picked));
        // A user whose address is in the phone domain is still sent as an e-mail member, along
        // with the typed address.
        assertArrayEquals(new String[]{ChatServer.phoneAddress("+91", "555"), "dave@other.org"}, ContactUtils.prepareMemberEmail(picked));
        // Contacts with an id send the id, and the typed contact, which has none, sends its
        // address.
        assertArrayEquals(new String[]{"1", "7", "dave@other.org"}, ContactUtils.prepareMemberId(picked));

        // address-book rows already present (by number suffix or address, any case) are left out
        addressBook("Carol", "98765 43210", "CAROL@other.org");
        addressBook("Dan", "12345", null);
        HashSet<Contact> loaded = new HashSet<>();
        ContactUtils.loadLocalContacts(ContactUtils.getLocalPhoneNumbers(RuntimeEnvironment.getApplication()),
                MyContactMimeType.PHONE, loaded, new ArrayList<>(Arrays.asList("+91 98765-43210")));
        ContactUtils.loadLocalContacts(ContactUtils.getLocalEmails(RuntimeEnvironment.getApplication()),
                MyContactMimeType.EMAIL, loaded, new ArrayList<>(Arrays.asList("carol@other.org")));
        assertEquals(1, loaded.size());
        assertEquals("12345", loaded.iterator().next().getContactMemberData());

        ArrayList<Contact> sorted = new ArrayList<>(Arrays.asList(typed, new Contact("7up", "7", "3", 0, true, MyContactMimeType.PHONE), phone,
                new Contact("bob", "b@x.org", "4", "", false, MyContactMimeType.EMAIL)));
        ContactUtils.sortContacts(sorted);
        // Names sort ignoring case, the digit-led "7up" comes after letters, and the null name
        // comes last.
        assertEquals(Arrays.asList("bob", "Carol", "7up", null), Arrays.asList(sorted.get(0).getContactMemberName(),
                sorted.get(1).getContactMemberName(), sorted.get(2).getContactMemberName(), sorted.get(3).getContactMemberName()));
        // A null list gives an empty result.
        assertEquals(0, ContactUtils.getFilteredList("car", null).size());
        // Matching ignores case, so "CAR" finds Carol's phone contact; the typed contact has no
        // name and does not match.
        assertEquals(Arrays.asList(phone), ContactUtils.getFilteredList("CAR", sorted));
    }
}
