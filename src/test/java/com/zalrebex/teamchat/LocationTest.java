/*
 * Drives the SDK's location screen from end to end. Each test opens a room between Ann and Bob and
 * turns on both location providers. It reaches LocationActivity from the attach menu, from a form
 * field's add-location button or from Bob's location request. fix() pushes GPS fixes through the
 * shadow location manager and send() presses the send button. The assertions read the posted
 * chatlet or the responses list: "lat" and "lng" arrive cut to six characters, while the map link,
 * the "location" field and a picked place keep full precision.
 */
package com.zalrebex.teamchat;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.zalrebex.teamchatsdk.ChatWindowActivity;
import com.zalrebex.teamchatsdk.ComposeScreenActivity;
import com.zalrebex.teamchatsdk.HyperlinkLocationActivity;
import com.zalrebex.teamchatsdk.LocationActivity;
import com.zalrebex.teamchatsdk.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Location: sharing one's location, picking one for a form field, answering a location request
 * and opening a map link. Fixes come through the location manager as a device's would; the map
 * is the Google Maps stand-in.
 */
public class LocationTest extends ChatletsFixture {

    @Test
    public void sharesMyLocationAndOpensItsMapLink() throws Exception {
        ChatWindowActivity chat = openRoom(annAndBob());
        // Every test turns on both providers before it reaches LocationActivity.
        enableProviders();
        chat.findViewById(R.id.chat_message_attach).performClick();
        PopupMenu attach = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's own click listener is called with the location item, which does what a tap
        // on that row would do.
        shadowOf(attach).getOnMenuItemClickListener().onMenuItemClick(attach.getMenu().findItem(R.id.action_loc));
        LocationActivity map = next(chat, LocationActivity.class);
        // This first fix is what enables the send button that send() asserts on.
        fix(12.971598, 77.594562);
        send(map);

        JsonObject checkIn = lastChatlet().getAsJsonObject("content").getAsJsonArray("media").get(0).getAsJsonObject();
        assertEquals("location", checkIn.get("mtype").getAsString());
        // Each coordinate is cut to its first six characters: "12.971598" becomes "12.971" and
        // "77.594562" becomes "77.594".
        assertEquals("12.971", checkIn.get("lat").getAsString());
        assertEquals("77.594", checkIn.get("lng").getAsString());
        waitFor(chat, "Check-in");

        // The tapped link carries the coordinates at full precision, unlike the cut "lat" and
        // "lng" fields.
        tapLink(chat, "Check-in", "12.971598,77.594562");
        HyperlinkLocationActivity link = next(chat, HyperlinkLocationActivity.class);
        // The link screen loads a maps query built from the full-precision pair.
        assertEquals("https://maps.google.com/maps?q=12.971598,77.594562",
                shadowOf((WebView) link.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void picksALocationOnTheMapForAFormField() throws Exception {
        ChatWindowActivity chat = openRoom(annAndBob());
        bobPosts("visit", "Acme", "+15550100", "buyer@acme.example", "https://acme.example");
        waitFor(chat, "Acme");
        enableProviders();
        ComposeScreenActivity reply = tap(chat, "Customer visit", "Log the visit", ComposeScreenActivity.class);
        ViewGroup form = form(reply);
        // Row index 7 of the visit reply form holds the add-location button, which starts the map
        // for a result.
        form.getChildAt(7).findViewById(R.id.add_location).performClick();
        // Peeked rather than taken, so the same intent can be used to deliver the map's result to
        // the reply screen further down.
        Intent pickIntent = shadowOf(reply).peekNextStartedActivityForResult().intent;
        LocationActivity map = next(reply, LocationActivity.class);
        fix(12.971598, 77.594562);
        View surface = map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // An ACTION_UP 40 px right of the centre of the map view, which is east of the centred
        // fix. The marker it places is asserted later to lie past longitude 77.6.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, surface.getWidth() / 2f + 40, surface.getHeight() / 2f, 0));
        // The marker's position is read now, before the later fix arrives, so it is the tapped
        // point itself.
        LatLng tapped = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers().get(0).getPosition();
        // a later fix, its latitude shorter than six characters, leaves the tapped point
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // "12.5" has four characters.
        fix(12.5, 77.5);
        send(map);
        // The map's result code and intent go back to the reply screen, paired with the pick
        // request it started.
        shadowOf(reply).receiveResult(pickIntent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        settle();

        fillVisitReply(form);
        shadowOf(reply).clickMenuItem(R.id.action_post);
        settle();
        assertTrue(tapped.longitude > 77.6);
        // The place is "lat,lng" built with Java's double-to-string, so it is not cut to six
        // characters the way the location message is.
        assertEquals(tapped.latitude + "," + tapped.longitude,
                responses().get(0).getAsJsonObject().getAsJsonObject("data").get("place").getAsString());
    }

    @Test
    public void answersALocationRequestWithMyLocation() throws Exception {
        LocationActivity map = shareMyLocation();
        fix(48.858370, 2.294481);
        send(map);

        JsonObject data = responses().get(0).getAsJsonObject().getAsJsonObject("data");
        assertEquals("locresp", data.get("type").getAsString());
        assertEquals("48.858", data.get("lat").getAsString());
        // The dot counts toward the six characters: "2.294481" becomes "2.2944". In "location",
        // the double 48.858370 prints as "48.85837" because the trailing zero is dropped.
        assertEquals("2.2944", data.get("lng").getAsString());
        assertEquals("48.85837,2.294481", data.get("location").getAsString());
    }

    @Test
    public void sendsACoordinateShorterThanSixCharactersWhole() throws Exception {
        LocationActivity map = shareMyLocation();
        fix(48.85, 2.29);
        send(map);
        // "2.29" is only four characters long, so it arrives unchanged rather than cut.
        assertEquals("2.29", responses().get(0).getAsJsonObject().getAsJsonObject("data").get("lng").getAsString());
    }

    // -------------------------------------------------------------------------------------------

    /** Bob asks where Ann is; Ann taps "Share my location" in the request. */
    LocationActivity shareMyLocation() throws Exception {
        ChatWindowActivity chat = openRoom(annAndBob());
        // Bob posts a "locreq" smart message. Its "Share my location" action opens the map screen
        // in answer mode.
        bobPosts("locreq", "Where are you?");
        waitFor(chat, "Where are you?");
        enableProviders();
        return tap(chat, "Where are you?", "Share my location", LocationActivity.class);
    }

    static LocationManager locationManager() {
        // The application context's location service. Every shadowOf call below acts on this same
        // service.
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    static void enableProviders() {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** A GPS fix, as the device's receiver would report it. */
    static void fix(double latitude, double longitude) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A fixed accuracy of 12.6 m.
        location.setAccuracy(12.6f);
        location.setTime(System.currentTimeMillis());
        // Stamped with the current wall-clock and elapsed-realtime times, as a fresh fix from a
        // receiver would be.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow hands the fix to the registered listeners. settle() then runs the main-thread
        // work that this queues.
        shadowOf(locationManager()).simulateLocation(location);
        settle();
    }

    /** "Send location", enabled by the first fix. */
    static void send(LocationActivity map) throws Exception {
        View send = map.findViewById(R.id.btnSendLocation1);
        // Enabled only once a fix has come in, so calling send() before fix() fails here.
        assertTrue(send.isEnabled());
        send.performClick();
        settle();
        // Sending finishes the map screen. Its result code and intent stay on the shadow for
        // callers that forward them to a requester.
        assertTrue(map.isFinishing());
    }
}
