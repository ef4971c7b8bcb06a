/*
 * Exercises the Teamchat SDK calls a host app makes in place of the sign-up screens, against the
 * chat server the base test class runs. Each call gets a fresh Result that records what its
 * completion handler received. The test then calls settle before asserting on the recorded fields.
 * The tests register by phone and by email, validate the emailed code and start a session. They
 * also check that initialising with a wrong key or an unknown app id fails, and that both the
 * screen and the SDK report a connection failure when nothing on the server's port answers.
 */
package com.zalrebex.teamchat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.zalrebex.teamchatsdk.GetStartedActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.sdk.Teamchat;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import stubserver.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK calls a host app makes instead of the sign-up screens. */
public class SdkTest extends AppTest {

    /** What a completion handler was called with. */
    static class Result implements Teamchat.TeamchatCompletionHandler, Teamchat.TeamchatStartCompletionHandler {
        /**
         * Boxed, so it stays null until a handler runs; assertEquals against Boolean.TRUE or
         * Boolean.FALSE therefore also fails when no callback arrived at all.
         */
        Boolean success;
        String error;
        String message;

        /**
         * Each call overwrites all three fields, so a Result holds only the latest callback.
         */
        @Override
        public void onTeamchatCompletion(boolean success, String error, String message) {
            this.success = success;
            this.error = error;
            this.message = message;
        }

        /**
         * Start callbacks are recorded the same way, so one Result type serves both handler
         * interfaces.
         */
        @Override
        public void onTeamchatStartCompletionHandler(boolean success, String error, String message) {
            onTeamchatCompletion(success, error, message);
        }
    }

    @Test
    public void registersByPhoneOrEmailValidatesTheCodeAndStarts() throws Exception {
        Activity host = launch(); // registers the app and its host URL
        Result phone = new Result();
        // For a phone number, the handler's message must be the address ChatServer.phoneAddress
        // builds from the country code and number, and the server must have sent a code to that
        // address.
        Teamchat.register(host, "+44", "7700900123", phone);
        settle();
        String address = ChatServer.phoneAddress("+44", "7700900123");
        assertEquals(address, phone.message);
        assertNotNull(server.codeSentTo(address));

        server.createUser("bob@example.com").name = "Bob"; // a returning user: validation needs a name
        Result email = new Result();
        Teamchat.register(host, "bob@example.com", email);
        settle();
        assertEquals("bob@example.com", email.message);

        Result validated = new Result();
        // The code the server sent to the email is fed back; validation must succeed and leave the
        // SDK holding the server's id for that user.
        Teamchat.validateVerificationCode(host, server.codeSentTo("bob@example.com"), validated);
        settle();
        assertEquals(Boolean.TRUE, validated.success);
        assertEquals(server.userByEmail("bob@example.com").id, Teamchat.getUserID(host));

        Result started = new Result();
        // Starting only after validation must succeed and leave an active session.
        Teamchat.initWithCompletionHandler(started, host);
        settle();
        assertEquals(Boolean.TRUE, started.success);
        assertTrue(Teamchat.hasActiveSession(host));
    }

    @Test
    public void refusesAnUnknownApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Result wrongKey = new Result();
        // Both initialisations are issued before one settle, so their replies are awaited
        // together; each must report failure.
        Teamchat.initializeWithAppID("teamchat-local-app", "wrong-key", context, wrongKey);
        Result unknownApp = new Result();
        Teamchat.initializeWithAppID("no-such-app", "teamchat-local-key", context, unknownApp);
        settle();
        assertEquals(Boolean.FALSE, wrongKey.success);
        assertEquals(Boolean.FALSE, unknownApp.success);

        Result register = new Result();
        Teamchat.register(context, "gil@example.com", register);
        // Asserted with no settle in between, so after a failed initialisation register is
        // expected to report this error before it returns, without asking the server.
        assertEquals("App not initialized", register.error);
    }

    @Test
    public void reportsANetworkFailure() throws Exception {
        GetStartedActivity getStarted = typeEmail("fay@example.com");
        // The test server is stopped before its port is taken over below.
        server.stop();
        // Holds the port, dropping each connection, so no other run's server answers instead.
        final ServerSocket gone = new ServerSocket();
        gone.bind(new InetSocketAddress("127.0.0.1", ChatServer.DEFAULT_PORT));
        // The loop ends only when close in the finally block makes accept throw.
        new Thread(() -> {
            try {
                while (true) {
                    gone.accept().close();
                }
            } catch (IOException closed) {
                // The test is over.
            }
        }).start();
        try {
            // The sign-up button's request fails; confirming the dialog that follows must leave
            // the screen in place with no new activity started.
            getStarted.findViewById(R.id.get_start_next_button).performClick();
            settle();
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            assertNull(shadowOf(getStarted).getNextStartedActivity());

            Result register = new Result();
            Teamchat.register(getStarted, "fay@example.com", register);
            Result validate = new Result();
            Teamchat.validateVerificationCode(getStarted, "123456", validate);
            // One settle covers both SDK requests; each must report "Connection failure", and
            // validation must also report no success.
            settle();
            assertEquals("Connection failure", register.error);
            assertEquals("Connection failure", validate.error);
            assertFalse(validate.success);
        } finally {
            // In finally, so the port is freed and the accept thread ends even when an assertion
            // fails.
            gone.close();
        }
    }
}
