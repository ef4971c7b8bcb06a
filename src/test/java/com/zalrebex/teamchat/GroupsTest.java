/*
 * Drives the group screens end to end under Robolectric: Ann acts through the app's activities,
 * while Peer objects act for the other users directly against the server. Most tests then read the
 * room back from the server through a peer, to check what the UI did. Each test builds its room
 * through annWithContacts, pick and create, steps into child screens with open() and hands their
 * results back with returnTo(); the last two share the startedWith map, so a child's result
 * reaches its parent with the intent that launched it. Dialogs are answered with confirm(), and
 * settle() follows actions whose effects are asserted next.
 */
package com.zalrebex.teamchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zalrebex.teamchatsdk.ActiveMemberDetailActivity;
import com.zalrebex.teamchatsdk.ChatInfoActivityOneToOne;
import com.zalrebex.teamchatsdk.ChatRoomsListActivity;
import com.zalrebex.teamchatsdk.ChatWindowActivity;
import com.zalrebex.teamchatsdk.ContactsActivity;
import com.zalrebex.teamchatsdk.CreateGroupChatActivity;
import com.zalrebex.teamchatsdk.EditContactMemberListActivity;
import com.zalrebex.teamchatsdk.EditGroupInfoActivity;
import com.zalrebex.teamchatsdk.GroupInfoActivity;
import com.zalrebex.teamchatsdk.GroupInfoChangeAdminActivity;
import com.zalrebex.teamchatsdk.GroupInfoMembersActivity;
import com.zalrebex.teamchatsdk.OpenGroupsActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.fragment.ActiveMembersFragment;
import com.zalrebex.teamchatsdk.network.BaseAPI;
import com.zalrebex.teamchatsdk.utility.Constants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Groups: create, info, members, admin, leave and delete, one-to-one info, public groups; Ann
 * uses the app, the others are users of the stand-in server.
 */
public class GroupsTest extends AppTest {
    /**
     * Email of the app user. Peers invite this address and add it to the rooms they make, so Ann
     * can see those rooms once she signs up.
     */
    private static final String ANN = "ann@example.com";
    /**
     * Peers keyed by display name and filled by annWithContacts. A name that was not passed there
     * looks up as null, so tests that build their own Peer keep it in a local instead.
     */
    private final Map<String, Peer> peers = new HashMap<>();
    /**
     * Launch intent of each activity reached through open(). returnTo() looks the child up here,
     * so a screen reached with plain next() cannot be handed back.
     */
    private final Map<Activity, Intent> startedWith = new HashMap<>();

    /**
     * Three contacts are picked, and Dan is dropped on the edit-members screen before saving, so
     * the server counts Ann, Bob and Cat: 3.
     */
    @Test
    public void createsGroupWithEditedPickAndPicture() throws Exception {
        ChatRoomsListActivity rooms = annWithContacts("Bob", "Cat", "Dan");
        CreateGroupChatActivity create = pick(rooms, "Bob", "Cat", "Dan");
        create.findViewById(R.id.tvEditMembers).performClick();
        EditContactMemberListActivity edit = open(create, EditContactMemberListActivity.class);
        // The remove control sits inside Dan's row, so the row is found by its text first.
        row(edit, R.id.edit_member_list, "Dan").findViewById(R.id.removememberl).performClick();
        edit.onBackPressed();
        // The pruned pick list reaches the create screen only through this result, and the count
        // of 3 below depends on it.
        returnTo(create, edit);

        create.findViewById(R.id.create_profile_background).performClick();
        choosePicture(create);
        ChatWindowActivity chat = create(create, "Team");

        // Read as Bob, a member, so the check reflects what other members get from the server
        // rather than Ann's local copy.
        JsonObject room = peers.get("Bob").call("GET", "rooms/" + roomId(chat), null).getAsJsonObject();
        assertEquals("Team", room.get("name").getAsString());
        assertEquals("n", room.get("type").getAsString());
        assertEquals(3, room.get("totalMembers").getAsInt());
        // The message argument prints the actual URL when the check fails.
        assertTrue(room.get("imgUrl").getAsString(), room.get("imgUrl").getAsString().contains("files"));
        // Cat's event stream must mention the new room id, so members hear of the room when it is
        // created.
        assertTrue(firstEvent(peers.get("Cat")).contains(roomId(chat)));
    }

    @Test
    public void adminSeesGroupInfoAndTogglesAdminOnlyAndHiddenMemberInfo() throws Exception {
        // Ann made the group and so is its admin, and her name shows as the "you" string; the 3
        // members are Ann plus the two picks.
        GroupInfoActivity info = info(create(pick(annWithContacts("Bob", "Cat"), "Bob", "Cat"), "Team"));
        assertEquals("Team", text(info, R.id.tvgpName));
        assertEquals(info.getString(R.string.you), text(info, R.id.tv_admin_name));
        assertEquals("3 " + info.getString(R.string.gp_members), text(info, R.id.tv_member_count));
        // The leave control for non-admins stays hidden while Ann is admin;
        // adminHandsTheAdminRoleOn shows it appearing once the role moves.
        assertEquals(View.GONE, info.findViewById(R.id.member_delete_chat).getVisibility());

        info.findViewById(R.id.switch_button_admin_only).performClick();
        // Each switch asks for confirmation first; latestMessage() then reads the dialog that
        // follows, which must carry the success text.
        confirm();
        assertEquals(info.getString(R.string.admin_activited_success_msg), latestMessage());
        info.findViewById(R.id.switch_button_hide_member_info).performClick();
        confirm();
        assertEquals(info.getString(R.string.hide_member_info_activited_success_msg), latestMessage());
        // Both flags must be set on the server, not just shown as toggled.
        JsonObject room = peers.get("Bob").call("GET", "rooms/" + roomId(info), null).getAsJsonObject();
        assertTrue(room.get("adminOnly").getAsBoolean());
        assertTrue(room.get("hideMemberProfile").getAsBoolean());
    }

    @Test
    public void renamesGroupChangesAndRemovesPicture() throws Exception {
        GroupInfoActivity info = info(create(pick(annWithContacts("Bob", "Cat"), "Bob", "Cat"), "Team"));
        EditGroupInfoActivity edit = editInfo(info);
        edit.findViewById(R.id.etEditName).performClick();
        ((EditText) edit.findViewById(R.id.etEditName)).setText("Crew");
        edit.findViewById(R.id.relative_capture_image_layout).performClick();
        choosePicture(edit);
        // Saving sends the new name and picture; settle() lets that finish before the result is
        // handed back.
        shadowOf(edit).clickMenuItem(R.id.action_edit_done);
        settle();
        returnTo(info, edit);
        // The info screen shows the new name only after it receives the edit screen's result.
        assertEquals("Crew", text(info, R.id.tvgpName));
        JsonObject room = peers.get("Bob").call("GET", "rooms/" + roomId(info), null).getAsJsonObject();
        assertEquals("Crew", room.get("name").getAsString());
        assertTrue(room.get("imgUrl").getAsString().contains("files"));

        // A second edit clears the picture. Item 2 of the picture dialog plus a confirmation must
        // leave the server's imgUrl empty; choosePicture uses item 1.
        edit = editInfo(info);
        edit.findViewById(R.id.relative_capture_image_layout).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        confirm();
        shadowOf(edit).clickMenuItem(R.id.action_edit_done);
        settle();
        // This edit screen is not handed back with returnTo(); only the code it finished with is
        // checked.
        assertEquals(2001, shadowOf(edit).getResultCode());
        room = peers.get("Bob").call("GET", "rooms/" + roomId(info), null).getAsJsonObject();
        assertEquals("", room.get("imgUrl").getAsString());
    }

    @Test
    public void adminAddsMembersAndRemovesMemberAndInvitee() throws Exception {
        // Dan is a contact but left out of the group at first, so he can be added from the members
        // screen.
        GroupInfoActivity info = info(create(pick(annWithContacts("Bob", "Cat", "Dan"), "Bob", "Cat"), "Team"));
        GroupInfoMembersActivity members = members(info);
        // Active is Ann, Bob and Cat; Pending is empty.
        assertTabs(members, "(3)", "(0)");

        members.findViewById(R.id.add_more_member_textView).performClick();
        ContactsActivity contacts = open(members, ContactsActivity.class);
        // Dan is picked from the list. The typed address has no Peer behind it, so after closing
        // the search and confirming it lands in the pending tab.
        shadowOf((ListView) contacts.findViewById(R.id.lvContacts_echat_screen_new_choose_contacts)).clickFirstItemContainingText("Dan");
        ((SearchView) contacts.findViewById(R.id.search_edittext)).setQuery("zed@example.com", false);
        contacts.findViewById(R.id.search_close_btn).performClick();
        contacts.findViewById(R.id.choose_action_btn).performClick();
        returnTo(members, contacts);
        // Active (4) is Ann, Bob, Cat and Dan, and pending (1) is the typed address; the server's
        // totalMembers also reads 4, so invitees are not in that count.
        assertTabs(members, "(4)", "(1)");
        JsonObject room = peers.get("Bob").call("GET", "rooms/" + roomId(info), null).getAsJsonObject();
        assertEquals(4, room.get("totalMembers").getAsInt());

        // Tab 0 lists active members and tab 1 pending ones, and each remove asks for
        // confirmation.
        row(page(members, 0), "Dan").findViewById(R.id.active_remove).performClick();
        confirm();
        assertTabs(members, "(3)", "(1)");
        row(page(members, 1), "zed@example.com").findViewById(R.id.pending_remove).performClick();
        confirm();
        assertTabs(members, "(3)", "(0)");
        // The invitee is gone on the server too, not just from the tab.
        assertEquals(0, peers.get("Bob").call("GET", "rooms/" + roomId(info) + "/invitees", null).getAsJsonArray().size());
        room = peers.get("Bob").call("GET", "rooms/" + roomId(info), null).getAsJsonObject();
        assertEquals(3, room.get("totalMembers").getAsInt());
        // Up navigation must finish the members screen with result code 777.
        shadowOf(members).clickMenuItem(android.R.id.home);
        assertEquals(777, shadowOf(members).getResultCode());
    }

    @Test
    public void memberDetailsStartAOneToOneConversation() throws Exception {
        // The chat window is kept because the result of starting a conversation must travel back
        // to it.
        ChatWindowActivity chat = create(pick(annWithContacts("Bob", "Cat"), "Bob", "Cat"), "Team");
        GroupInfoActivity info = info(chat);
        GroupInfoMembersActivity members = members(info);
        row(page(members, 0), "Bob").performClick();
        ActiveMemberDetailActivity detail = open(members, ActiveMemberDetailActivity.class);
        assertEquals("Bob", text(detail, R.id.one_to_one_profile_name));
        assertEquals("bob@example.com", text(detail, R.id.one_to_one_profile_email));

        // After confirming, the detail screen finishes. Its result is passed back through members
        // and info until it reaches the chat window, which then carries the new room's id.
        detail.findViewById(R.id.one_to_one_start_conversation).performClick();
        confirm();
        returnTo(members, detail);
        returnTo(info, members);
        returnTo(chat, info);
        assertEquals(Constants.RESULT_CODE_NEW_CONVERSATION, shadowOf(chat).getResultCode());
        String roomId = shadowOf(chat).getResultIntent().getStringExtra("room_id");
        JsonObject room = peers.get("Bob").call("GET", "rooms/" + roomId, null).getAsJsonObject();
        // The new room holds only Ann and Bob.
        assertEquals("1", room.get("type").getAsString());
        assertEquals(2, room.get("totalMembers").getAsInt());
    }

    @Test
    public void adminHandsTheAdminRoleOn() throws Exception {
        GroupInfoActivity info = info(create(pick(annWithContacts("Bob", "Cat"), "Bob", "Cat"), "Team"));
        info.findViewById(R.id.tv_Admin_change).performClick();
        GroupInfoChangeAdminActivity change = open(info, GroupInfoChangeAdminActivity.class);
        // Picking Bob and confirming hands him the admin role; the info screen learns of it from
        // the returned result.
        shadowOf((ListView) change.findViewById(R.id.admin_selction_list)).clickFirstItemContainingText("Bob");
        confirm();
        returnTo(info, change);
        assertEquals("Bob", text(info, R.id.tv_admin_name));
        // Ann, now a plain member, loses the admin-only switch and gains the leave control.
        assertEquals(View.GONE, info.findViewById(R.id.admin_only_option).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.member_delete_chat).getVisibility());
        JsonObject room = peers.get("Bob").call("GET", "rooms/" + roomId(info), null).getAsJsonObject();
        // Only Bob's entry may have isCreator true; Ann's and Cat's must be false.
        for (JsonElement member : room.getAsJsonArray("members")) {
            JsonObject m = member.getAsJsonObject();
            assertEquals(m.get("userId").getAsLong() == peers.get("Bob").id, m.get("isCreator").getAsBoolean());
        }
    }

    @Test
    public void adminClearsConversationThenDeletesGroup() throws Exception {
        ChatWindowActivity chat = create(pick(annWithContacts("Bob", "Cat"), "Bob", "Cat"), "Team");
        // A new group holds at least one local message, so the clear below has something to
        // remove.
        assertFalse(localRoom(roomId(chat)).getMessages().isEmpty());

        GroupInfoActivity info = info(chat);
        info.findViewById(R.id.relative_clear_conversation).performClick();
        confirm();
        assertEquals(Constants.RESULT_CODE_GROUP_INFO_CLEAR_MSGS, shadowOf(info).getResultCode());
        // localRoom re-reads the room, so the count reflects the store after the clear.
        assertEquals(0, localRoom(roomId(chat)).getMessages().size());

        // Clearing finished the first info screen, so a new one is opened for the delete.
        info = info(chat);
        info.findViewById(R.id.admin_delete_chat).performClick();
        confirm();
        assertEquals("Group Team deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(Constants.RESULT_GROUP_ADMIN_DELETED, shadowOf(info).getResultCode());
        assertEquals(ChatRoom.ChatRoomState.Deleted.ordinal(), (int) localRoom(roomId(chat)).getStatus());
        // Bob's room list on the server is empty, so the delete removed the room for the other
        // members as well.
        assertEquals(0, peers.get("Bob").call("GET", "rooms/", null).getAsJsonArray().size());
    }

    @Test
    public void deletingWhatIsAlreadyGoneCountsAsDone() throws Exception {
        ChatWindowActivity chat = create(pick(annWithContacts("Bob", "Cat"), "Bob", "Cat"), "Team");
        GroupInfoActivity info = info(chat);
        GroupInfoMembersActivity members = members(info);
        Peer bob = peers.get("Bob");
        // Bob leaves on the server first, so Ann then removes a member who is already gone; the
        // app must still drop him, leaving 2 active.
        bob.call("DELETE", "rooms/" + roomId(chat) + "/members/" + bob.id, null);
        row(page(members, 0), "Bob").findViewById(R.id.active_remove).performClick();
        confirm();
        assertTabs(members, "(2)", "(0)");

        // Deletes the room with Ann's own session outside the UI, as another of her devices would.
        // The admin delete that follows then targets a room that is already gone, and must still
        // report success.
        HttpURLConnection otherDevice = BaseAPI.openConnection(info, "DELETE",
                AppConfiguration.currentConfiguration(info).getRoomsURL() + roomId(chat));
        assertEquals(200, otherDevice.getResponseCode());
        info.findViewById(R.id.admin_delete_chat).performClick();
        confirm();
        assertEquals("Group Team deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(Constants.RESULT_GROUP_ADMIN_DELETED, shadowOf(info).getResultCode());
        assertEquals(ChatRoom.ChatRoomState.Deleted.ordinal(), (int) localRoom(roomId(chat)).getStatus());
    }

    @Test
    public void memberSeesNoAdminControlsLeavesGroupAndSeesClosedOneClosed() throws Exception {
        // Here Bob makes both rooms and is their admin, so Ann is a plain member who signs up
        // after the rooms exist.
        Peer bob = new Peer(server, "bob@example.com", "Bob");
        String club = bob.createRoom("Club", ANN, "cat@example.com");
        String gone = bob.createRoom("Gone", ANN, "cat@example.com");
        ChatRoomsListActivity rooms = signUp(ANN, "Ann");
        // Gone is deleted after Ann's sign-up, so her local copy must turn Closed when she opens
        // it.
        bob.call("DELETE", "rooms/" + gone, null);

        GroupInfoActivity info = info(openRoom(rooms, "Gone"));
        // A closed room hides its members entry.
        assertEquals(View.GONE, info.findViewById(R.id.relative_members).getVisibility());
        assertEquals(ChatRoom.ChatRoomState.Closed.ordinal(), (int) localRoom(gone).getStatus());

        info = info(openRoom(rooms, "Club"));
        assertEquals("Bob", text(info, R.id.tv_admin_name));
        // None of the admin controls show for a member.
        for (int id : new int[]{R.id.admin_only_option, R.id.hide_member_info_option, R.id.admin_delete_chat,
                R.id.edit_gp_info_image, R.id.tv_Admin_change}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
        GroupInfoMembersActivity members = members(info);
        assertEquals(View.GONE, members.findViewById(R.id.addmember).getVisibility());
        assertEquals(View.GONE, row(page(members, 0), "Bob").findViewById(R.id.active_remove).getVisibility());
        // Cat has no Peer and so is listed as pending, still with no remove control.
        assertEquals(View.GONE, row(page(members, 1), "cat@example.com").findViewById(R.id.pending_remove).getVisibility());

        // Leaving marks the room Deleted locally, but the server keeps it: totalMembers drops to
        // 1, counting Bob only, as Cat is still an invitee.
        info.findViewById(R.id.member_delete_chat).performClick();
        confirm();
        assertEquals(Constants.RESULT_GROUP_ADMIN_DELETED, shadowOf(info).getResultCode());
        assertEquals(ChatRoom.ChatRoomState.Deleted.ordinal(), (int) localRoom(club).getStatus());
        assertEquals(1, bob.call("GET", "rooms/" + club, null).getAsJsonObject().get("totalMembers").getAsInt());
    }

    @Test
    public void oneToOneInfoShowsTheOtherAndLeavingDeletesIt() throws Exception {
        Peer bob = new Peer(server, "bob@example.com", "Bob");
        // The pair room has an empty name, so the chat list shows it under the other member's
        // name, and it is opened as Bob.
        String pair = bob.createRoom("", ANN);
        ChatWindowActivity chat = openRoom(signUp(ANN, "Ann"), "Bob");
        shadowOf(chat).clickMenuItem(R.id.action_show_info);
        ChatInfoActivityOneToOne info = open(chat, ChatInfoActivityOneToOne.class);
        assertEquals("Bob", text(info, R.id.one_to_one_profile_name));
        assertEquals("bob@example.com", text(info, R.id.one_to_one_profile_email));

        info.findViewById(R.id.one_to_one_delete_conversation_and_leave).performClick();
        confirm();
        assertEquals(Constants.RESULT_GROUP_ADMIN_DELETED, shadowOf(info).getResultCode());
        assertEquals(ChatRoom.ChatRoomState.Deleted.ordinal(), (int) localRoom(pair).getStatus());
        // Bob stays, so totalMembers falls from 2 to 1.
        assertEquals(1, bob.call("GET", "rooms/" + pair, null).getAsJsonObject().get("totalMembers").getAsInt());
    }

    @Test
    public void listsPublicGroupsWithTheirPicturesAndJoinsOne() throws Exception {
        Peer bob = new Peer(server, "bob@example.com", "Bob");
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // A blank 32 by 32 PNG, enough bytes for the server to store and the app to load back.
        Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture);
        String imgUrl = bob.upload("house.png", picture.toByteArray(), "image/png");
        // Gson's parser reads the single-quoted literal leniently; imgUrl is added next because it
        // is known only at run time.
        JsonObject body = json("{'name':'Open House','isPublic':true,'emails':['cat@example.com']}");
        body.addProperty("imgUrl", imgUrl);
        String id = bob.call("POST", "rooms/", body).getAsJsonObject().get("_id").getAsString();
        ChatRoomsListActivity rooms = signUp(ANN, "Ann");

        rooms.findViewById(R.id.profile_drawer_open_groups_layout).performClick();
        OpenGroupsActivity groups = next(rooms, OpenGroupsActivity.class);
        // The picture loads asynchronously, so the test waits until the row's image holds a
        // rounded drawable, meaning it was fetched and shown.
        ChatListTest.until(() -> ((ImageView) row(groups, R.id.open_groups_list, "Open House").findViewById(R.id.group_image))
                .getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
        row(groups, R.id.open_groups_list, "Open House").findViewById(R.id.btnJoin).performClick();
        settle();
        // After joining, the row swaps its join button for the done marker.
        assertEquals(View.VISIBLE, row(groups, R.id.open_groups_list, "Open House").findViewById(R.id.btnDone).getVisibility());
        assertEquals("Open House", localRoom(id).getName());
        // Bob and Ann; Cat is only invited and not counted.
        assertEquals(2, bob.call("GET", "rooms/" + id, null).getAsJsonObject().get("totalMembers").getAsInt());
    }

    // -------------------------------------------------------------------------------------------

    /** The named users sign up on the server and invite Ann, who then signs up in the app. */
    private ChatRoomsListActivity annWithContacts(String... names) throws Exception {
        for (String name : names) {
            Peer peer = new Peer(server, name.toLowerCase() + "@example.com", name);
            peer.call("POST", "users/invite", json("{'contacts':[{'email':'" + ANN + "'}]}"));
            peers.put(name, peer);
        }
        return signUp(ANN, "Ann");
    }

    /** New chat → the contact picker → the named contacts → "make group". */
    private CreateGroupChatActivity pick(ChatRoomsListActivity rooms, String... names) throws Exception {
        rooms.findViewById(R.id.floating_action_new_caht).performClick();
        ContactsActivity contacts = next(rooms, ContactsActivity.class);
        // clickFirstItemContainingText matches by substring, so a name that is part of another
        // name could select the wrong row.
        for (String name : names) {
            ListView list = contacts.findViewById(R.id.lvContacts_echat_screen_new_choose_contacts);
            shadowOf(list).clickFirstItemContainingText(name);
        }
        contacts.findViewById(R.id.choose_action_btn).performClick();
        return next(contacts, CreateGroupChatActivity.class);
    }

    /** Names the group and saves it; the new room's chat window. */
    private ChatWindowActivity create(CreateGroupChatActivity create, String name) throws Exception {
        ((EditText) create.findViewById(R.id.screen_create_group_chat_grouplayout_name_editText)).setText(name);
        // Saves and waits, so the room exists on the server before its chat window is taken.
        shadowOf(create).clickMenuItem(R.id.action_edit_done);
        settle();
        return next(create, ChatWindowActivity.class);
    }

    /** Gallery in the picture dialog, then the picked file and its crop as the host returns them. */
    private void choosePicture(Activity screen) throws Exception {
        // The dialog is the one opened by the caller's picture click; item 1 chooses the gallery.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(1);
        // A real file in the cache directory, so the app can read the URI it is handed.
        File picked = new File(screen.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The app first starts a gallery request and receives the file's URI back. It then starts
        // a crop request, whose result must return the same image-path extra the request carried.
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("image-path", crop.getStringExtra("image-path")));
        settle();
    }

    /** Opens the room's chat window from the chat list. */
    private ChatWindowActivity openRoom(ChatRoomsListActivity rooms, String name) throws Exception {
        shadowOf((ListView) rooms.findViewById(R.id.chat_room_list)).clickFirstItemContainingText(name);
        return next(rooms, ChatWindowActivity.class);
    }

    private GroupInfoActivity info(ChatWindowActivity chat) throws Exception {
        // The info screen is reached from the chat window's menu.
        shadowOf(chat).clickMenuItem(R.id.action_show_info);
        return open(chat, GroupInfoActivity.class);
    }

    private static String roomId(Activity chat) {
        // The info screen is started with the same extra as the chat window, which is why
        // roomId(info) works too.
        return chat.getIntent().getStringExtra("intent_room_id");
    }

    /** As next(), remembering the intent so the result can be handed back with returnTo(). */
    private <T extends Activity> T open(Activity from, Class<T> expected) throws Exception {
        // Peeking leaves the intent queued for next(), so the recorded intent is the one next()
        // goes on to launch.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        T activity = next(from, expected);
        startedWith.put(activity, intent);
        return activity;
    }

    /** Hands the finished child's result to the activity that started it. */
    private void returnTo(Activity parent, Activity child) throws Exception {
        // Fails unless the child has already finished itself.
        assertTrue(child.isFinishing());
        // startedWith yields null for a child that was not reached through open().
        shadowOf(parent).receiveResult(startedWith.get(child), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        settle();
    }

    private EditGroupInfoActivity editInfo(GroupInfoActivity info) throws Exception {
        info.findViewById(R.id.edit_gp_info_image).performClick();
        return open(info, EditGroupInfoActivity.class);
    }

    private GroupInfoMembersActivity members(GroupInfoActivity info) throws Exception {
        info.findViewById(R.id.relative_members).performClick();
        return open(info, GroupInfoMembersActivity.class);
    }

    /** The counts in the labels of the Active and Pending tabs. */
    private static void assertTabs(GroupInfoMembersActivity members, String active, String pending) {
        // Titles are the tab label followed directly by the count, so "(3)" follows the active
        // label.
        PagerAdapter tabs = ((ViewPager) members.findViewById(R.id.viewPager)).getAdapter();
        assertEquals(members.getString(R.string.active_tab) + active, tabs.getPageTitle(0));
        assertEquals(members.getString(R.string.pending_tab) + pending, tabs.getPageTitle(1));
    }

    /** The list of the members screen's tab: 0 active, 1 pending. */
    private static ListView page(GroupInfoMembersActivity members, int tab) {
        // Any fragment that is not an ActiveMembersFragment counts as the pending tab, so the
        // first such fragment found is returned for tab 1.
        for (Fragment page : members.getSupportFragmentManager().getFragments()) {
            if ((tab == 0) == (page instanceof ActiveMembersFragment)) {
                return page.getView().findViewById(R.id.members_page_list);
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    private static ChatRoom localRoom(String roomId) {
        // Looked up anew on each call, with messages reset, so status and message changes made by
        // the app show up.
        ChatRoom room = ChatRoom.chatRoomWithID(RuntimeEnvironment.getApplication(), roomId);
        room.resetMessages();
        return room;
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String latestMessage() {
        // Reads the message of the most recently shown dialog, whichever screen shows it.
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    private static View row(Activity activity, int listId, String text) {
        return row((ListView) activity.findViewById(listId), text);
    }

    /** The shown row of the list that holds the text. */
    private static View row(ListView list, String text) {
        // The index counts adapter items, but child views count only rows on screen. With item 5
        // and first visible 3, the row is child 2, so the row must be on screen.
        int index = shadowOf(list).findIndexOfItemContainingText(text);
        assertTrue("no row " + text, index >= 0);
        return list.getChildAt(index - list.getFirstVisiblePosition());
    }

    private static void confirm() throws InterruptedException {
        // Presses the positive button of the latest dialog.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** The first event on the peer's stream since the start. */
    private String firstEvent(Peer peer) throws Exception {
        // Reads the peer's event stream from since=1; a read that stalls fails after 5 seconds.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/events?since=1").openConnection();
        connection.setRequestProperty("Authorization", "Gupshup " + peer.token);
        connection.setReadTimeout(5000);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // Event lines start with "data: "; the first one is returned whole, prefix
                // included.
                if (line.startsWith("data: ")) {
                    return line;
                }
            }
        } finally {
            connection.disconnect();
        }
        // Reached when the stream ends with no data line, so the caller's contains() check fails.
        return "";
    }
}
