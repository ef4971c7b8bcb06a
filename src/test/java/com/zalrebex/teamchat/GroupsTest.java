package com.zalrebex.teamchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalrebex.teamchatsdk.ChatRoomsListActivity;
import com.zalrebex.teamchatsdk.ChatWindowActivity;
import com.zalrebex.teamchatsdk.ContactsActivity;
import com.zalrebex.teamchatsdk.CreateGroupChatActivity;
import com.zalrebex.teamchatsdk.EditContactMemberListActivity;
import com.zalrebex.teamchatsdk.GroupInfoActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.dao.ChatRoom;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Groups: create, info, members, admin, leave and delete, one-to-one info, public groups; Ann
 * uses the app, the others are users of the stand-in server.
 */
public class GroupsTest extends AppTest {
    private static final String ANN = "ann@example.com";
    private final Map<String, Peer> peers = new HashMap<>();
    private final Map<Activity, Intent> startedWith = new HashMap<>();

    @Test
    public void createsGroupWithEditedPickAndPicture() throws Exception {
        ChatRoomsListActivity rooms = annWithContacts("Bob", "Cat", "Dan");
        CreateGroupChatActivity create = pick(rooms, "Bob", "Cat", "Dan");
        create.findViewById(R.id.tvEditMembers).performClick();
        EditContactMemberListActivity edit = open(create, EditContactMemberListActivity.class);
        row(edit, R.id.edit_member_list, "Dan").findViewById(R.id.removememberl).performClick();
        edit.onBackPressed();
        returnTo(create, edit);

        create.findViewById(R.id.create_profile_background).performClick();
        choosePicture(create);
        ChatWindowActivity chat = create(create, "Team");

        JsonObject room = peers.get("Bob").call("GET", "rooms/" + roomId(chat), null).getAsJsonObject();
        assertEquals("Team", room.get("name").getAsString());
        assertEquals("n", room.get("type").getAsString());
        assertEquals(3, room.get("totalMembers").getAsInt());
        assertTrue(room.get("imgUrl").getAsString(), room.get("imgUrl").getAsString().contains("files"));
        assertTrue(firstEvent(peers.get("Cat")).contains(roomId(chat)));
    }

    // -------------------------------------------------------------------------------------------

    /** The named users sign up on the server and invite Ann, who then signs up in the app. */
    private ChatRoomsListActivity annWithContacts(String... names) throws Exception {
        for (String name : names) {
            Peer peer = new Peer(server, name.toLowerCase() + "@example.com", name);
            JsonObject contact = new JsonObject();
            contact.addProperty("email", ANN);
            com.google.gson.JsonArray contacts = new com.google.gson.JsonArray();
            contacts.add(contact);
            JsonObject body = new JsonObject();
            body.add("contacts", contacts);
            peer.call("POST", "users/invite", body);
            peers.put(name, peer);
        }
        return signUp(ANN, "Ann");
    }

    /** New chat → the contact picker → the named contacts → "make group". */
    private CreateGroupChatActivity pick(ChatRoomsListActivity rooms, String... names) throws Exception {
        rooms.findViewById(R.id.floating_action_new_caht).performClick();
        ContactsActivity contacts = next(rooms, ContactsActivity.class);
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
        shadowOf(create).clickMenuItem(R.id.action_edit_done);
        settle();
        return next(create, ChatWindowActivity.class);
    }

    /** Gallery in the picture dialog, then the picked file and its crop as the host returns them. */
    private void choosePicture(Activity screen) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(1);
        File picked = new File(screen.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("image-path", crop.getStringExtra("image-path")));
        settle();
    }

    private GroupInfoActivity info(ChatWindowActivity chat) throws Exception {
        shadowOf(chat).clickMenuItem(R.id.action_show_info);
        return open(chat, GroupInfoActivity.class);
    }

    private static String roomId(Activity chat) {
        return chat.getIntent().getStringExtra("intent_room_id");
    }

    /** As next(), remembering the intent so the result can be handed back with returnTo(). */
    private <T extends Activity> T open(Activity from, Class<T> expected) throws Exception {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        T activity = next(from, expected);
        startedWith.put(activity, intent);
        return activity;
    }

    /** Hands the finished child's result to the activity that started it. */
    private void returnTo(Activity parent, Activity child) throws Exception {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(startedWith.get(child), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        settle();
    }

    /** The shown row of the list that holds the text. */
    private static View row(Activity activity, int listId, String text) {
        ListView list = activity.findViewById(listId);
        int index = shadowOf(list).findIndexOfItemContainingText(text);
        assertTrue("no row " + text, index >= 0);
        return list.getChildAt(index - list.getFirstVisiblePosition());
    }

    private static void confirm() throws InterruptedException {
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** The first event on the peer's stream since the start. */
    private String firstEvent(Peer peer) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/events?since=1").openConnection();
        connection.setRequestProperty("Authorization", "Gupshup " + peer.token);
        connection.setReadTimeout(5000);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.startsWith("data: ")) {
                    return line;
                }
            }
        } finally {
            connection.disconnect();
        }
        return "";
    }
}
