/*
 * Drives sign-up end to end against the stub chat server: each test enters an e-mail or phone
 * number on the start screen and asks for a code. It then answers with the code the server
 * recorded, either typed or delivered as an incoming SMS, and checks the user on the server and in
 * the app's stored current-user data. The failure paths check the alert text, that no next screen
 * starts and that the server holds no user.
 */
package com.zalrebex.teamchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.zalrebex.teamchatsdk.EditMyProfileActivity;
import com.zalrebex.teamchatsdk.GetStartedActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.RegistrationVerificationActivity;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;

import stubserver.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up from the launcher: GetStarted → code screen → first-run profile → chat list. */
public class SignUpTest extends AppTest {

    @Test
    public void signsUpByEmail() throws Exception {
        // The name typed during sign-up must come back from the server's record, and the e-mail
        // from the app's own stored session.
        signUp("ann@example.com", "Ann");
        assertEquals("Ann", server.userByEmail("ann@example.com").name);
        assertEquals("ann@example.com", CurrentUserInfo.currentUserEmailAddress(splash));
    }

    @Test
    public void signsUpByPhoneWithTheCodeFromAnSms() throws Exception {
        // The address under which the server records a phone user; it is used below both to fetch
        // the code that was sent and to find the user.
        String address = ChatServer.phoneAddress("+91", "9876543210");
        RegistrationVerificationActivity verification = requestCode(typePhone("+91", "9876543210"));
        assertEquals(verification.getString(R.string.verification_text3), text(verification, R.id.screen_verification_text1));

        receiveSms(verification.getString(R.string.sms_filter_string3) + server.codeSentTo(address));
        // Receiving the SMS alone, with nothing typed, already signs the user in: the stored
        // current-user id matches the server's.
        assertEquals(server.userByEmail(address).id, CurrentUserInfo.currentUserID(verification));

        nameAndFinish(verification, "Ravi");
        ChatServer.User user = server.userByEmail(address);
        assertEquals("Ravi", user.name);
        // The country code is stored without the plus that was typed in "+91".
        assertEquals("91", user.countryCode);
        assertEquals("9876543210", user.phone);
    }

    @Test
    public void resendsTheCode() throws Exception {
        RegistrationVerificationActivity verification = requestCode(typeEmail("cid@example.com"));
        verification.findViewById(R.id.verification_resend_layout).performClick();
        // Settling lets the resend request finish so its confirmation dialog is the latest alert.
        settle();
        assertEquals(verification.getString(R.string.verification_code_sent), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        enterCode(verification, server.codeSentTo("cid@example.com"));
        assertNotNull(next(verification, EditMyProfileActivity.class));
    }

    @Test
    public void wrongCodeShowsTheError() throws Exception {
        RegistrationVerificationActivity verification = requestCode(typeEmail("dee@example.com"));
        String code = server.codeSentTo("dee@example.com");
        // Changes only the first digit so the code is surely wrong: "1234" becomes "2234" and
        // "5678" becomes "1678".
        enterCode(verification, code.charAt(0) == '1' ? "2" + code.substring(1) : "1" + code.substring(1));
        assertEquals(View.VISIBLE, verification.findViewById(R.id.warning_text).getVisibility());
        assertEquals(verification.getString(R.string.wrong_verification_code_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // A wrong code must neither open the next screen nor create the user on the server.
        assertNull(shadowOf(verification).getNextStartedActivity());
        assertNull(server.userByEmail("dee@example.com"));
    }

    @Test
    public void refusesAnEmptyOrMalformedEmail() throws Exception {
        // The address has no "@", so Next must be refused with the invalid-email alert.
        GetStartedActivity getStarted = typeEmail("eve.example.com");
        getStarted.findViewById(R.id.get_start_next_button).performClick();
        settle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(getStarted.getString(R.string.invalid_email), shadowOf(alert).getMessage());
        // A refused address gets no code from the server.
        assertNull(server.codeSentTo("eve.example.com"));

        ((EditText) getStarted.findViewById(R.id.get_start_email)).setText("");
        // An emptied field disables Next outright rather than showing an alert.
        assertFalse(getStarted.findViewById(R.id.get_start_next_button).isEnabled());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Delivers an incoming SMS (a GSM SMS-DELIVER PDU) as the phone's radio would. */
    private static void receiveSms(String body) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // No SMSC; SMS-DELIVER; sender "12345" (international); PID, DCS 0; a timestamp.
        pdu.write(new byte[] {0x00, 0x04, 0x05, (byte) 0x91, 0x21, 0x43, (byte) 0xF5, 0x00, 0x00,
                0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00});
        // The body follows the header, packed seven bits per character as coding scheme 0
        // requires.
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(body));
        // SMS_RECEIVED carries its messages as an array of PDUs in "pdus", and "format" tells
        // readers they are 3GPP (GSM) PDUs.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()})
                .putExtra("format", "3gpp");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECEIVE_SMS");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        // Lets the broadcast's receivers and any work they post finish before the caller asserts.
        settle();
    }
}
