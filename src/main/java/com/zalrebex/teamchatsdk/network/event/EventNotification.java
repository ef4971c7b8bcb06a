package com.zalrebex.teamchatsdk.network.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.zalrebex.teamchatsdk.utility.Constants;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.io.Serializable;

/**
 * In-app events (room fetched, message added, ...). They go through LocalBroadcastManager, which
 * hands the Intent itself to the receivers, so an entity in "event_data" arrives as the same object
 * and keeps its DAO session.
 */
public class EventNotification {

    /**
     * The one action every event is sent with: the package name followed by ".EVENT".
     */
    public static String getIntentEventName(Context context) {
        return context.getPackageName() + Constants.EVENT_NAME;
    }

    /**
     * Sends eventType with its data (a Serializable such as a ChatRoom, a Message or a String; other
     * objects are not attached) and the userInfo bundle, both optional.
     */
    public static void sendLocalNotification(Context context, String eventType, Object eventData, Bundle userInfo) {
        Intent intent = new Intent(getIntentEventName(context));
        intent.putExtra(Constants.EVENT_TYPE, eventType);
        if (eventData instanceof Serializable) {
            intent.putExtra(Constants.EVENT_DATA, (Serializable) eventData);
        }
        if (userInfo != null) {
            intent.putExtra(Constants.EVENT_USER_INFO, userInfo);
        }
        DebugUtility.debugLog("local event " + eventType);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Base of the screens' event receivers; register it for getIntentEventName.
     */
    public static class EventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            DebugUtility.debugLog("received event " + intent.getStringExtra(Constants.EVENT_TYPE));
        }
    }
}
