/*
 * Exercises app configuration under Robolectric against a local ChatServer: choosing the server
 * environment from the splash dialog, how EnvironmentConfig merges per-environment keys over
 * common ones and saves the choice, Mixpanel event queuing with Mint session start, and the
 * passcode lock flow. The tests use inherited helpers such as launch, signUp, next, start and
 * settle, and the shared server field. One test swaps that field for a second server and stops the
 * first. The Mixpanel test needs logMixpanel to run before any event is sent so that queued events
 * reach ShadowLog, and awaitQueued polls that log because Mixpanel queues on its own worker
 * thread.
 */
package com.zalrebex.teamchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MPConfig;
import com.zalrebex.teamchat.config.EnvironmentConfig;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.RegistrationVerificationActivity;
import com.zalrebex.teamchatsdk.GetStartedActivity;
import com.zalrebex.teamchatsdk.applock.AppLockActivity;
import com.zalrebex.teamchatsdk.applock.LockManager;
import com.zalrebex.teamchatsdk.sdk.Teamchat;
import com.zalrebex.teamchatsdk.utility.AppConstants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server environment, analytics and crash reporting, the passcode rules. */
public class ConfigTest extends AppTest {

    @Test
    public void serverEnvironmentIsChosenBeforeSigningIn() throws Exception {
        Activity splash = launch();
        splash.findViewById(R.id.server_configuration).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        // The environment dialog offers exactly two rows.
        assertEquals(2, list.getAdapter().getCount());
        int staging = -1;
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            String name = ((TextView) row.findViewById(R.id.env_name)).getText().toString();
            // Before any click, only the LOCAL row shows the check image, so LOCAL is the
            // preselected environment.
            assertEquals(name.equals("LOCAL"), row.findViewById(R.id.check_image).getVisibility() == View.VISIBLE);
            // Records the index of the STAGING row for the click below.
            staging = name.equals("STAGING") ? i : staging;
        }
        shadowOf(dialog).clickOnItem(staging);
        // Choosing STAGING points the host URL at port 8481, which is why the second server below
        // is started on that port.
        assertEquals("http://127.0.0.1:8481/", Teamchat.getHostURL(splash));

        ChatServer local = server;
        // Replacing the field makes signUp talk to the new server, while the original is kept in
        // local so it can be checked and stopped.
        server = ChatServer.start(8481, "teamchat-local-app", "teamchat-local-key");
        try {
            signUp("ann@example.com", "Ann");
            assertNotNull(server.userByEmail("ann@example.com"));
            // The user exists only on the STAGING server, so sign-up requests followed the chosen
            // environment.
            assertNull(local.userByEmail("ann@example.com"));
        } finally {
            // Stopping in finally shuts the original server down even when an assertion fails.
            local.stop();
        }
    }

    @Test
    public void environmentKeysAreMergedOverCommon() {
        Context context = RuntimeEnvironment.getApplication();
        // Environment a overrides only mixPanelAppKey, b has only a baseURL, and broken lacks a
        // baseURL, so each merge case is covered.
        String json = "{currentEnvironment: 'a', environmentsInfo: {common: {mixPanelAppKey: 'common-mp',"
                + " bugSenseAppKey: 'common-mint', displayEnvironmentSelection: true}, environments: {"
                + " a: {baseURL: 'http://a.example/', mixPanelAppKey: 'a-mp'}, b: {baseURL: 'http://b.example/'},"
                + " broken: {mixPanelAppKey: 'x'}}}}";
        // Clearing saved constants first keeps an earlier test's saved choice from overriding
        // currentEnvironment 'a'.
        AppConstants.clearAppConstants(context);
        EnvironmentConfig config = new EnvironmentConfig();
        config.setWithDictionary(context, json);
        assertEquals("a", config.getCurrentEnvironment());
        assertEquals("http://a.example/", config.getBaseURL(context));
        // a's own Mixpanel key wins over the common one, while the bug-reporting key below falls
        // back to common.
        assertEquals("a-mp", config.getMixPanelAppKey());
        assertEquals("common-mint", config.getBugSenseAppKey());
        assertTrue(config.isDisplayEnvironmentSelection());

        config.setCurrentEnvironment(context, "b");
        assertEquals("http://b.example/", config.getBaseURL(context));
        // An environment without a base URL is neither applied nor saved.
        config.setCurrentEnvironment(context, "broken");
        assertEquals("http://b.example/", config.getBaseURL(context));
        // The saved choice wins over the file's on the next load.
        EnvironmentConfig reloaded = new EnvironmentConfig();
        reloaded.setWithDictionary(context, json);
        assertEquals("http://b.example/", reloaded.getBaseURL(context));
    }

    @Test
    public void sdkEventsReachMixpanelOnceADayUnlessDuplicatesAreAllowedAndCrashReportingStarts() throws Exception {
        logMixpanel();
        GetStartedActivity getStarted = typeEmail("ann@example.com");
        RegistrationVerificationActivity verification = requestCode(getStarted);
        getStarted.findViewById(R.id.get_start_next_button).performClick();
        // Picks a six-digit code that differs from the one the server sent, so both attempts below
        // fail.
        String wrong = "000000".equals(server.codeSentTo("ann@example.com")) ? "111111" : "000000";
        enterCode(verification, wrong);
        enterCode(verification, wrong);
        // The repeated wrong-code event is queued once per attempt, but the Get Started event is
        // queued only once although the button is clicked again above.
        assertEquals(2, awaitQueued("OTP Verification failed - Wrong code"));
        assertEquals(1, awaitQueued("Get Started clicked"));
        // Mint logs its session start with the local environment's key.
        assertTrue(ShadowLog.getLogsForTag("Mint").stream()
                .anyMatch(log -> log.msg.equals("session started for key local-mint-key")));
    }

    @Test
    public void passcodeRules() throws Exception {
        Activity host = launch();
        Teamchat.disablePassLock(host);
        // Disabling a lock that was never enabled only shows a toast.
        assertEquals(host.getString(R.string.passLock_is_not_enabled), ShadowToast.getTextOfLatestToast());
        Teamchat.enablePassLock(host);
        AppLockActivity lock = next(host, AppLockActivity.class);
        // A two-digit code is refused and the screen keeps asking for a new passcode.
        enter(lock, "12");
        assertEquals(lock.getString(R.string.app_lock_enter_new_passcode), SettingsTest.text(lock, R.id.app_lock_message));
        // The new code followed by a matching confirmation finishes the lock screen.
        enter(lock, "1234", "1234");
        assertTrue(lock.isFinishing());
        assertTrue(Teamchat.isPassLockEnabled());
        // The saved passcode value is not the typed text.
        assertNotEquals("1234", AppConstants.getAppConstantString(host, "app_lock_passcode"));
        Teamchat.enablePassLock(host);
        assertEquals(host.getString(R.string.passLock_is_already_enabled), ShadowToast.getTextOfLatestToast());

        // Changing needs the old passcode first.
        Teamchat.resetPassCode(host);
        lock = next(host, AppLockActivity.class);
        // Typing a new code without first giving the old one leaves the screen open and keeps 1234
        // as the passcode.
        enter(lock, "5678", "5678", "5678");
        assertFalse(lock.isFinishing());
        assertTrue(LockManager.getInstance().getAppLock().checkPasscode("1234"));

        // Back on the unlock screen leaves the app instead of showing it.
        lock = (AppLockActivity) start(new android.content.Intent(host, AppLockActivity.class).putExtra("type", 3));
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
    }

    /** Types each code and presses Done. */
    static void enter(AppLockActivity lock, String... codes) throws Exception {
        for (String code : codes) {
            ((android.widget.EditText) lock.findViewById(R.id.app_lock_passcode)).setText(code);
            lock.findViewById(R.id.app_lock_done).performClick();
        }
        // Settling once after all codes lets the work triggered by each Done press finish.
        settle();
    }

    /** Mixpanel logs what it queues (its configuration, once read, would turn that off again). */
    static void logMixpanel() {
        // The instance must exist before DEBUG is set.
        MPConfig.getInstance(RuntimeEnvironment.getApplication());
        MPConfig.DEBUG = true;
    }

    /**
     * Waits (at most 5 s) for Mixpanel's worker to queue the event, with each of {@code parts} in
     * its JSON, and a little longer for any later ones; the number of such events queued.
     */
    static int awaitQueued(String event, String... parts) throws InterruptedException {
        // Up to 50 polls of 100 ms, about 5 s, stopping at the first matching event.
        for (int i = 0; i < 50 && queued(event, parts) == 0; i++) {
            Thread.sleep(100);
        }
        // The extra 300 ms lets duplicate events arrive before counting. The result can be 0 after
        // a timeout.
        Thread.sleep(300);
        return queued(event, parts);
    }

    private static int queued(String event, String... parts) {
        int count = 0;
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("MixpanelAPI.Messages")) {
            // Mixpanel logs "Queuing event for sending later", then the event's JSON.
            boolean match = log.msg.trim().startsWith("{\"event\":\"" + event + "\"");
            for (String part : parts) {
                // Once any part is missing, the log line no longer matches.
                match &= log.msg.contains(part);
            }
            count += match ? 1 : 0;
        }
        return count;
    }
}
