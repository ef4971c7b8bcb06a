package com.zalrebex.teamchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalrebex.teamchatsdk.ChatRoomsListActivity;
import com.zalrebex.teamchatsdk.EditMyProfileActivity;
import com.zalrebex.teamchatsdk.GetStartedActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.RegistrationVerificationActivity;
import com.zalrebex.teamchatsdk.network.BaseAPI;
import com.zalrebex.teamchatsdk.utility.PhoneVerficationUtil;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ChatServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: a fresh stand-in server on the port config.json names, and the app
 * started from its launcher as its host would start it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    protected ChatServer server;
    /** The server of the test that is running, for settle(). */
    private static ChatServer running;
    /** The launcher of the last getStarted(): it gets the login result and opens the chat list. */
    protected Activity splash;

    @Before
    public void startServer() throws Exception {
        // Other test runs on this machine may hold the port for a while: wait for it.
        for (int tries = 0; server == null; tries++) {
            try {
                server = ChatServer.start(ChatServer.DEFAULT_PORT, "teamchat-local-app", "teamchat-local-key");
                running = server;
            } catch (java.net.BindException e) {
                if (tries == 600) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** Stops the server once the app's requests still under way have ended. */
    @After
    public void stopServer() throws Exception {
        ThreadPoolExecutor requests = ReflectionHelpers.getStaticField(BaseAPI.class, "EXECUTOR");
        for (int i = 0; i < 100 && requests.getActiveCount() > 0; i++) {
            Thread.sleep(50);
        }
        server.stop();
    }

    /** Launches the MAIN/LAUNCHER activity and lets it settle. */
    protected Activity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    /** Starts the activity that {@code from} asked to start, checking its class. */
    protected <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        for (long start = System.currentTimeMillis(); intent == null && System.currentTimeMillis() - start < LIMIT; ) {
            settle();
            intent = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        return expected.cast(start(intent));
    }

    protected Activity start(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        settle();
        return activity;
    }

    /** launch() → "Get started": the e-mail / phone choice. */
    protected GetStartedActivity getStarted() throws Exception {
        splash = launch();
        splash.findViewById(R.id.get_start).performClick();
        return next(splash, GetStartedActivity.class);
    }

    /** Chooses e-mail and types the address. */
    protected GetStartedActivity typeEmail(String email) throws Exception {
        GetStartedActivity getStarted = getStarted();
        getStarted.findViewById(R.id.get_started_with_email).performClick();
        ((EditText) getStarted.findViewById(R.id.get_start_email)).setText(email);
        return getStarted;
    }

    /** Chooses phone, picks the country code (e.g. "+91") and types the number. */
    protected GetStartedActivity typePhone(String countryCode, String phone) throws Exception {
        GetStartedActivity getStarted = getStarted();
        getStarted.findViewById(R.id.get_started_with_phone).performClick();
        String[] rows = PhoneVerficationUtil.getCountryCodes(getStarted);
        for (int i = 0; i < rows.length; i++) {
            if (PhoneVerficationUtil.getFormattercountryCode(rows[i]).equals(countryCode)) {
                ((Spinner) getStarted.findViewById(R.id.spinnerCountryCode1)).setSelection(i);
            }
        }
        settle();
        ((EditText) getStarted.findViewById(R.id.get_start_phone)).setText(phone);
        return getStarted;
    }

    /** Next, then OK on the "send the code to …?" dialog: the code screen. */
    protected RegistrationVerificationActivity requestCode(GetStartedActivity getStarted) throws Exception {
        getStarted.findViewById(R.id.get_start_next_button).performClick();
        settle();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        return next(getStarted, RegistrationVerificationActivity.class);
    }

    /** Types code and presses Verify. */
    protected void enterCode(RegistrationVerificationActivity verification, String code) throws Exception {
        ((EditText) verification.findViewById(R.id.get_start_email)).setText(code);
        verification.findViewById(R.id.screen_verification_confirmed).performClick();
        settle();
    }

    /** The first-run profile screen: types the name and saves; the launcher opens the chat list. */
    protected ChatRoomsListActivity nameAndFinish(RegistrationVerificationActivity verification, String name) throws Exception {
        EditMyProfileActivity profile = next(verification, EditMyProfileActivity.class);
        ((EditText) profile.findViewById(R.id.screen_your_profile_first_name)).setText(name);
        shadowOf(profile).clickMenuItem(R.id.action_done);
        settle();
        return next(splash, ChatRoomsListActivity.class);
    }

    /** Signs a new user up by e-mail through the UI, from the launcher to the chat list. */
    protected ChatRoomsListActivity signUp(String email, String name) throws Exception {
        RegistrationVerificationActivity verification = requestCode(typeEmail(email));
        enterCode(verification, server.codeSentTo(email));
        return nameAndFinish(verification, name);
    }

    /** As signUp, by phone: country code (e.g. "+91") and number. */
    protected ChatRoomsListActivity signUpPhone(String countryCode, String phone, String name) throws Exception {
        RegistrationVerificationActivity verification = requestCode(typePhone(countryCode, phone));
        enterCode(verification, server.codeSentTo(ChatServer.phoneAddress(countryCode, phone)));
        return nameAndFinish(verification, name);
    }

    /** Clicks a button of the dialog on screen. */
    protected static void clickDialog(int which) throws InterruptedException {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        dialog.getButton(which).performClick();
        settle();
    }

    /** How long settle() and next() wait for the app at most (ms). */
    private static final long LIMIT = 60000;

    /**
     * Lets the app's requests end and the main thread handle their answers: at least 0.6 s, then
     * until the app's request threads are done, the server has been idle for 0.3 s and the main
     * looper has nothing due, at most LIMIT.
     */
    protected static void settle() throws InterruptedException {
        ThreadPoolExecutor requests = ReflectionHelpers.getStaticField(BaseAPI.class, "EXECUTOR");
        long start = System.currentTimeMillis();
        long now;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
            now = System.currentTimeMillis();
        } while (now - start < 600 || (now - start < LIMIT && (requests.getActiveCount() > 0
                || !shadowOf(Looper.getMainLooper()).isIdle()
                || running != null && (running.busy.get() > 0 || now - running.lastActivity < 300))));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
