package com.zalrebex.teamchatsdk.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Hands a message or a call over to the device's own apps (SMS, WhatsApp, e-mail, dialer). Each
 * method fires one intent; when no app takes it, startActivity throws and the callers catch it.
 */
public class NativeMessageUtil {

    private static final String WHATSAPP_PACKAGE = "com.whatsapp";

    /**
     * Opens the SMS app with the body filled in. An empty number leaves the recipient open.
     */
    public static void sendSMS(String number, String body, Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number == null ? "" : number)));
        intent.putExtra("sms_body", body);
        start(intent, context);
    }

    /**
     * Shares the text with WhatsApp, which picks the recipient.
     */
    public static void sendToWhatsApp(String text, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(WHATSAPP_PACKAGE);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(intent, context);
    }

    /**
     * Opens a mail composer addressed to the given address(es).
     */
    public static void sendEmail(String to, String subject, String body, Context context) {
        start(emailIntent(to, subject, body), context);
    }

    /**
     * Like sendEmail, with comma-separated cc and bcc lists (empty ones are left out).
     */
    public static void sendEmailwithcc(String to, String subject, String body, String cc, String bcc, Context context) {
        Intent intent = emailIntent(to, subject, body);
        if (!TextUtils.isEmpty(cc)) {
            intent.putExtra(Intent.EXTRA_CC, cc.split("\\s*,\\s*"));
        }
        if (!TextUtils.isEmpty(bcc)) {
            intent.putExtra(Intent.EXTRA_BCC, bcc.split("\\s*,\\s*"));
        }
        start(intent, context);
    }

    /**
     * Opens the dialer with the number entered; the user places the call (no call permission is
     * needed).
     */
    public static void makeCall(String number, Context context) {
        start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number == null ? "" : number.trim()))), context);
    }

    private static Intent emailIntent(String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (to == null ? "" : to.trim())));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    private static void start(Intent intent, Context context) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
