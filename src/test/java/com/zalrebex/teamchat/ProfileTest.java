package com.zalrebex.teamchat;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.zalrebex.teamchatsdk.ChatRoomsListActivity;
import com.zalrebex.teamchatsdk.ImageViewerActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.ViewMyProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    /** The drawer's "Profile": the stored values at once, then the server's. */
    private ViewMyProfileActivity openProfile(ChatRoomsListActivity rooms) throws Exception {
        rooms.findViewById(R.id.profile_drawer_profile_details_layout).performClick();
        Intent intent = shadowOf(rooms).getNextStartedActivity();
        return Robolectric.buildActivity(ViewMyProfileActivity.class, intent).setup().get();
    }

    @Test
    public void viewsStoredThenServerProfile() throws Exception {
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        ChatServer.User ann = server.userByEmail("ann@example.com");
        ann.name = "Ann Lee";
        ann.phone = "98765";
        ann.countryCode = "91";
        ViewMyProfileActivity profile = openProfile(rooms);
        assertEquals("Ann", ((TextView) profile.findViewById(R.id.tvName)).getText().toString());
        assertEquals("ann@example.com", ((TextView) profile.findViewById(R.id.tvEmail)).getText().toString());
        settle();
        assertEquals("Ann Lee", ((TextView) profile.findViewById(R.id.tvName)).getText().toString());
        assertEquals("91-98765", ((TextView) profile.findViewById(R.id.tvPhone)).getText().toString());
    }
}
