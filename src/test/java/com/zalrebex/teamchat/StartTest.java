/*
 * Checks the app's first screens from the launcher, and that a contact card saved into the device
 * address book after the README's start shows up in the new-chat contacts picker once the user has
 * signed up.
 */
package com.zalrebex.teamchat;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zalrebex.teamchatsdk.ChatRoomsListActivity;
import com.zalrebex.teamchatsdk.ContactViewerActivity;
import com.zalrebex.teamchatsdk.ContactsActivity;
import com.zalrebex.teamchatsdk.GetStartedActivity;
import com.zalrebex.teamchatsdk.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void startsFromLauncherAndOffersSignInByEmailOrPhone() throws Exception {
        Activity splash = launch();
        assertTrue(splash instanceof SplashActivity);
        splash.findViewById(R.id.get_start).performClick();
        GetStartedActivity getStarted = next(splash, GetStartedActivity.class);
        assertEquals(View.VISIBLE, getStarted.findViewById(R.id.get_started_with_email).getVisibility());
        assertEquals(View.VISIBLE, getStarted.findViewById(R.id.get_started_with_phone).getVisibility());
        // isShown also requires every ancestor to be visible, so the choice layout is really on
        // screen.
        assertTrue(getStarted.findViewById(R.id.login_selection_layout).isShown());
    }

    /** The README's start gives the app the address book: a saved contact card is then in the contacts picker. */
    @Test
    public void readmeStartSavesAReceivedCardToTheAddressBook() throws Exception {
        // Runs the README's start first, so the address book exists before the card is saved into
        // it.
        new RunApp().run();
        ContactViewerActivity card = (ContactViewerActivity) start(new Intent(RuntimeEnvironment.getApplication(), ContactViewerActivity.class)
                .putExtra("contact_info", "{\"name\":\"Carol\",\"email\":[{\"label\":\"Work\",\"email\":\"carol@other.org\"}]}"));
        card.findViewById(R.id.add_contact).performClick();
        // Finishing is the card screen's visible sign that the save went through.
        assertTrue(card.isFinishing());

        // Signs up only after the save, so the picker must read the contact from the address book
        // rather than from the server.
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        rooms.findViewById(R.id.floating_action_new_caht).performClick();
        ContactsActivity contacts = next(rooms, ContactsActivity.class);
        // The saved card's e-mail, not only its name, must be listed among the picker's rows.
        assertTrue(ContactsTest.rows(ContactsTest.contactList(contacts)).contains("carol@other.org"));
    }
}
