package com.zalrebex.teamchatsdk.message.receive.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.zalrebex.teamchatsdk.entity.ResponseCallback;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

/**
 * Reads incoming SMS while the verification screen listens: a message whose text contains one of
 * the filter strings goes whole to the callback's onSuccessResponse; a broadcast that cannot be
 * read goes to onFailureResponse. Other messages are ignored.
 */
public class SMSReceiver extends BroadcastReceiver {

    private String[] mFilters;
    private ResponseCallback mCallback;

    /**
     * The instance the manifest declares has no screen to report to, so it reads nothing.
     */
    public SMSReceiver() {
    }

    public SMSReceiver(String[] filters, ResponseCallback callback) {
        mFilters = filters;
        mCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mCallback == null) {
            return;
        }
        String body;
        try {
            // A long message arrives in parts; they are joined before matching.
            StringBuilder parts = new StringBuilder();
            for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                parts.append(message.getMessageBody());
            }
            body = parts.toString();
        } catch (Exception e) {
            DebugUtility.printStackTrace(e);
            mCallback.onFailureResponse(e);
            return;
        }
        for (String filter : mFilters) {
            if (filter != null && body.contains(filter)) {
                mCallback.onSuccessResponse(body);
                return;
            }
        }
    }
}
