/*
 * Drives the screens reached from the chat list's navigation drawer: settings, the app lock,
 * about, the tour and the logged-out screen. Each test signs a user up first, then clicks views
 * and follows each activity a click starts, checking views, toasts and started intents. The
 * passcode screen is run by three helpers in order: lockScreen starts it from the for-result
 * intent, enter types codes into it, and done hands its result back to the opener with
 * receiveResult. backgroundAndReturn imitates leaving the app and coming back by calling lifecycle
 * methods through Instrumentation. Some tests open an event stream through ChatListTest, and the
 * @After method closes it.
 */
package com.zalrebex.teamchat;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.zalrebex.teamchatsdk.AboutActivity;
import com.zalrebex.teamchatsdk.BaseActivity;
import com.zalrebex.teamchatsdk.ChatRoomsListActivity;
import com.zalrebex.teamchatsdk.EmbedWebViewActivity;
import com.zalrebex.teamchatsdk.GetStartedActivity;
import com.zalrebex.teamchatsdk.InviteActivity;
import com.zalrebex.teamchatsdk.LogoutActivity;
import com.zalrebex.teamchatsdk.OpenGroupsActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.RegistrationVerificationActivity;
import com.zalrebex.teamchatsdk.SettingsActivity;
import com.zalrebex.teamchatsdk.TourActivityOnNavigation;
import com.zalrebex.teamchatsdk.ViewMyProfileActivity;
import com.zalrebex.teamchatsdk.applock.AppLockActivity;
import com.zalrebex.teamchatsdk.sdk.Teamchat;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer, settings, the app lock, about, the tour, the logged-out screen. */
public class SettingsTest extends AppTest {

    /**
     * Runs after each test, so an event stream opened by one test does not carry into the next.
     */
    @After
    public void stopEvents() {
        ChatListTest.closeEvents();
    }

    @Test
    public void drawerRowsOpenTheirScreensWithTheUnreadBadge() throws Exception {
        // A second user posts in a room that includes the signed-up user, which gives the drawer's
        // badge an unread count.
        Peer bob = new Peer(server, "bob@example.com", "Bob");
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        ChatListTest.startEvents();
        bob.post(bob.createRoom("Lunch", "ann@example.com", "cat@example.com"), "Soup?");
        ChatListTest.awaitEvents();
        String badge = text(rooms, R.id.unread_sms_count);
        // The badge must parse as a positive integer; non-numeric text would throw
        // NumberFormatException here.
        assertTrue(Integer.parseInt(badge) > 0);

        // Parallel arrays: clicking rows[i] on the list must open screens[i], and that screen must
        // show the same badge, visible.
        int[] rows = {R.id.profile_drawer_open_groups_layout, R.id.profile_drawer_profile_details_layout,
                R.id.profile_drawer_settings_layout, R.id.profile_drawer_invite_layout,
                R.id.profile_drawer_about_layout, R.id.profile_drawer_tour_layout1};
        Class<?>[] screens = {OpenGroupsActivity.class, ViewMyProfileActivity.class, SettingsActivity.class,
                InviteActivity.class, AboutActivity.class, TourActivityOnNavigation.class};
        BaseActivity screen = null;
        for (int i = 0; i < rows.length; i++) {
            rooms.findViewById(rows[i]).performClick();
            screen = (BaseActivity) next(rooms, Activity.class);
            assertEquals(screens[i], screen.getClass());
            assertEquals(badge, text(screen, R.id.unread_sms_count));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.unread_sms_count).getVisibility());
        }
        // From another screen, "Chats" closes it to go back to the list.
        screen.findViewById(R.id.profile_drawer_chats_layout).performClick();
        // Finishes, so the user lands back on the list.
        assertTrue(screen.isFinishing());
        rooms.findViewById(R.id.profile_drawer_chats_layout).performClick();
        // On the list itself the same row must not finish it.
        assertFalse(rooms.isFinishing());
    }


    @Test
    public void settingsKeepTheNotificationSoundChoice() throws Exception {
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        SettingsActivity settings = settings(rooms);
        assertTrue(((CheckBox) settings.findViewById(R.id.notification_sound)).isChecked());
        assertTrue(settings.findViewById(R.id.passcode_layout).isShown());
        // Tapping the row unchecks the box; a fresh Settings opened afterwards must still show it
        // unchecked, so the choice is stored rather than held by the screen.
        settings.findViewById(R.id.notification_sound_layout).performClick();

        // Turning off pass-lock support before reopening must hide the passcode row (GONE) in the
        // new Settings.
        Teamchat.supportPassLockFeature(false, settings);
        settings = settings(rooms);
        assertFalse(((CheckBox) settings.findViewById(R.id.notification_sound)).isChecked());
        assertEquals(View.GONE, settings.findViewById(R.id.passcode_layout).getVisibility());
    }

    @Test
    public void appLockIsSetAskedForOnReturnChangedAndTurnedOff() throws Exception {
        SettingsActivity settings = settings(signUp("ann@example.com", "Ann"));
        settings.findViewById(R.id.show_applock_layout).performClick();
        // Setting a passcode asks for it twice; a mismatched pair (1234, 4321) gives the mismatch
        // toast and a matching pair finishes the screen, after which Settings offers to disable or
        // reset it.
        AppLockActivity lock = lockScreen(settings);
        enter(lock, "1234", "4321");
        assertEquals(lock.getString(R.string.app_lock_passcode_mismatch), ShadowToast.getTextOfLatestToast());
        enter(lock, "1234", "1234");
        done(settings, lock);
        assertEquals(settings.getString(R.string.disable_passcode), text(settings, R.id.passcode_text));
        assertTrue(settings.findViewById(R.id.reset_passcode).isShown());

        backgroundAndReturn(settings);
        // With every screen stopped and Settings resumed, the lock screen is started; a wrong code
        // keeps it open with a toast, the right one finishes it.
        AppLockActivity unlock = next(settings, AppLockActivity.class);
        enter(unlock, "4321");
        assertEquals(unlock.getString(R.string.app_lock_wrong_passcode), ShadowToast.getTextOfLatestToast());
        assertFalse(unlock.isFinishing());
        enter(unlock, "1234");
        assertTrue(unlock.isFinishing());
        // Turning the device recreates the screen without asking again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(unlock);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(unlock);
        // Clearing first means the null check after recreate only sees a lock screen started by
        // the recreation itself.
        shadowOf(settings).clearNextStartedActivities();
        settings.recreate();
        settle();
        assertNull(shadowOf(settings).getNextStartedActivity());
        // recreate replaces the activity instance, so the resumed one is taken from the lifecycle
        // monitor; the old reference points at the destroyed screen.
        settings = (SettingsActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();

        // Reset asks for the old code and then the new one twice: 1234, then 5678 and 5678.
        settings.findViewById(R.id.reset_passcode).performClick();
        lock = lockScreen(settings);
        assertEquals(settings.getString(R.string.enter_old_passcode), text(lock, R.id.app_lock_message));
        enter(lock, "1234", "5678", "5678");
        done(settings, lock);

        // Tapping the lock row while a passcode is set turns it off: the old code 1234 is
        // rejected, the current 5678 accepted, then the row offers enable and the SDK reports the
        // lock off.
        settings.findViewById(R.id.show_applock_layout).performClick();
        lock = lockScreen(settings);
        enter(lock, "1234");
        assertFalse(lock.isFinishing());
        enter(lock, "5678");
        done(settings, lock);
        assertEquals(settings.getString(R.string.enable_passcode), text(settings, R.id.passcode_text));
        assertFalse(Teamchat.isPassLockEnabled());
    }

    @Test
    public void aboutShowsVersionAndEnvironmentMailsFeedbackAndOpensTermsAndPrivacy() throws Exception {
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        rooms.findViewById(R.id.profile_drawer_about_layout).performClick();
        AboutActivity about = next(rooms, AboutActivity.class);
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertTrue(text(about, R.id.about_screen_textView_copyright).endsWith(version + "(LOCAL)"));
        openAndCloseDrawer(about);

        // The email menu item must start ACTION_SENDTO to the mailto address held in resources,
        // with a body that contains the signed-up user's name.
        shadowOf(about).clickMenuItem(R.id.action_email);
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + about.getString(R.string.about_email_to), mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Ann"));

        // Each row holds a key choosing which text to tap, the asset file name and the expected
        // title.
        String[][] pages = {{"terms", "tnc.html", "Terms and Conditions"}, {"privacy", "privacy.html", "Privacy Policy"}};
        for (String[] page : pages) {
            about.findViewById(page[0].equals("terms") ? R.id.about_screen_textView_terms
                    : R.id.about_screen_textView_privacy).performClick();
            EmbedWebViewActivity web = next(about, EmbedWebViewActivity.class);
            assertEquals(page[2], web.getSupportActionBar().getTitle());
            // The page must be loaded from the app's assets by the file name in its row.
            assertEquals("file:///android_asset/" + page[1],
                    shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
            // The \A delimiter makes Scanner return the whole stream as one token, so the whole
            // asset file is searched for the title heading.
            assertTrue(new Scanner(web.getAssets().open(page[1]), "UTF-8").useDelimiter("\\A").next()
                    .contains("<h1>" + page[2] + "</h1>"));
        }
    }

    @Test
    public void tourShowsItsSixPagesAndReportsReachingTheLast() throws Exception {
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        // Set up before the tour opens so the event checked at the end can be counted.
        ConfigTest.logMixpanel();
        rooms.findViewById(R.id.profile_drawer_tour_layout1).performClick();
        // Built from the intent the drawer click started, through a controller so the test can
        // later pause, stop and destroy the tour itself.
        ActivityController<TourActivityOnNavigation> controller = Robolectric.buildActivity(
                TourActivityOnNavigation.class, shadowOf(rooms).getNextStartedActivity()).setup();
        TourActivityOnNavigation tour = controller.get();
        ViewPager pager = tour.findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount());
        // Opened from the drawer, the tour hides its get-started and server-configuration views.
        assertEquals(View.GONE, tour.findViewById(R.id.get_start).getVisibility());
        assertEquals(View.GONE, tour.findViewById(R.id.server_configuration).getVisibility());
        // Pages 1 to 5 are selected in order, so the last of the six pages is reached.
        for (int page = 1; page < 6; page++) {
            pager.setCurrentItem(page);
            settle();
        }
        openAndCloseDrawer(tour);
        // After the drawer closes the tour's toolbar is white again, unlike the primary colour it
        // showed while open.
        assertEquals(Color.WHITE, toolbarColor(tour));
        controller.pause().stop().destroy();
        // Destroying the tour after reaching the last page must queue exactly one "Tour visited"
        // event with a success status.
        assertEquals(1, ConfigTest.awaitQueued("Tour visited", "\"Success status\":\"Success\""));
    }

    @Test
    public void loggedOutScreenSignsInAgainToTheChatList() throws Exception {
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        // Showing the logged-out screen through the SDK must start LogoutActivity.
        Teamchat.showLoggedOutScreen(rooms);
        assertEquals(LogoutActivity.class.getName(), shadowOf(rooms).getNextStartedActivity().getComponent().getClassName());

        // The server forgets the session: the next request shows the logged-out screen.
        ReflectionHelpers.<Map<?, ?>>getField(server, "tokens").clear();
        SettingsActivity settings = settings(rooms);
        // With the server's sessions cleared, this request is refused and the logged-out screen
        // must follow.
        settings.downloadLatestChatlet(null);
        settle();
        LogoutActivity logout = next(settings, LogoutActivity.class);

        // The sign-in text holds a link span; clicking the first one opens the get-started screen
        // with the user's email already filled in, and entering the emailed code leads through the
        // splash screen to the chat list.
        TextView signIn = logout.findViewById(R.id.signintext);
        ((Spanned) signIn.getText()).getSpans(0, signIn.length(), URLSpan.class)[0].onClick(signIn);
        GetStartedActivity getStarted = next(logout, GetStartedActivity.class);
        assertEquals("ann@example.com", ((EditText) getStarted.findViewById(R.id.get_start_email)).getText().toString());
        RegistrationVerificationActivity verification = requestCode(getStarted);
        enterCode(verification, server.codeSentTo("ann@example.com"));
        Activity splash = next(verification, SplashActivity.class);
        next(splash, ChatRoomsListActivity.class);
    }

    /** Drawer → Settings. */
    private SettingsActivity settings(ChatRoomsListActivity rooms) throws Exception {
        rooms.findViewById(R.id.profile_drawer_settings_layout).performClick();
        return next(rooms, SettingsActivity.class);
    }

    /**
     * The open drawer colours the title bar once, without rebuilding the menu on every frame; then
     * the drawer is closed again.
     */
    private static void openAndCloseDrawer(Activity screen) throws InterruptedException {
        DrawerLayout drawer = screen.findViewById(R.id.navigation_drawer_layout);
        // Opened without animation; then at most 100 main-looper tasks are run one at a time, and
        // if work is still queued after that the idle assertion fails, which catches a drawer that
        // keeps posting work.
        drawer.openDrawer(Gravity.START, false);
        for (int task = 0; task < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        // While open the drawer sets the toolbar to the primary colour.
        assertEquals(screen.getResources().getColor(R.color.colorPrimary), toolbarColor(screen));
        // Closed without animation, then the looper is drained.
        drawer.closeDrawer(Gravity.START, false);
        settle();
    }

    private static int toolbarColor(Activity screen) {
        // Requires the toolbar background to be a ColorDrawable; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) screen.findViewById(R.id.toolbar).getBackground()).getColor();
    }

    /** The passcode screen {@code from} started for a result. */
    private AppLockActivity lockScreen(Activity from) throws Exception {
        // Uses the latest for-result start recorded on from; if none was recorded the call returns
        // null and .intent throws.
        return (AppLockActivity) start(shadowOf(from).getNextStartedActivityForResult().intent);
    }

    /** Types each code and presses Done. */
    private static void enter(AppLockActivity lock, String... codes) throws Exception {
        for (String code : codes) {
            ((EditText) lock.findViewById(R.id.app_lock_passcode)).setText(code);
            // Each code is submitted on its own, but the looper is drained only once after all of
            // them.
            lock.findViewById(R.id.app_lock_done).performClick();
        }
        settle();
    }

    /** The passcode screen has finished: its result goes back to {@code from}. */
    private static void done(Activity from, AppLockActivity lock) throws Exception {
        assertTrue(lock.isFinishing());
        // receiveResult finds the pending request by this intent, so it must be the one the lock
        // screen was started with; the result code comes from the finished lock screen.
        shadowOf(from).receiveResult(lock.getIntent(), shadowOf(lock).getResultCode(), null);
        settle();
    }

    /** Every screen of the app is stopped, as when the user leaves it; then {@code top} comes back. */
    private static void backgroundAndReturn(Activity top) throws Exception {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Every resumed screen is paused first; the next query then finds those same screens
        // paused and stops them, so all end stopped before only top is restarted, started and
        // resumed.
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            instrumentation.callActivityOnPause(activity);
        }
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.PAUSED)) {
            instrumentation.callActivityOnStop(activity);
        }
        instrumentation.callActivityOnRestart(top);
        instrumentation.callActivityOnStart(top);
        instrumentation.callActivityOnResume(top);
        settle();
    }

    static String text(Activity activity, int id) {
        // The view must be a TextView; any other view throws ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
