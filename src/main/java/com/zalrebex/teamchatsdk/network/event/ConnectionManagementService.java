package com.zalrebex.teamchatsdk.network.event;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.ModelManager;
import com.zalrebex.teamchatsdk.network.BaseAPI;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the signed-in user's server event stream open (eventsURL + "since=" the date of the last
 * event applied) on a worker thread, through the blocking RestClient.get. Each event goes to
 * ModelManager's data processing queue, which hands read and delivered receipts to their message
 * and everything else to its room. When the stream fails or ends it reconnects, waiting 1 s and
 * doubling the wait after each attempt that brought no event, up to a minute. It stops with the
 * service, or when nobody is signed in.
 */
public class ConnectionManagementService extends Service {

    /**
     * True when the service was started for a push notification: the stream is then read as a
     * poll that ends after the first event. No push service exists here, so it stays false.
     */
    public static boolean startedOnNewPN = false;

    private static final long MIN_RECONNECT_DELAY = 1000;
    private static final long MAX_RECONNECT_DELAY = 60 * 1000;

    private Thread mStreamThread;
    private volatile boolean mStopped;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every foreground screen starts the service; one stream thread serves them all.
        if (mStreamThread == null || !mStreamThread.isAlive()) {
            mStopped = false;
            mStreamThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readEvents(getApplicationContext());
                }
            }, "EventStream");
            mStreamThread.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mStopped = true;
        if (mStreamThread != null) {
            mStreamThread.interrupt();
        }
        RestClient.abortEventStream();
        super.onDestroy();
    }

    private void readEvents(final Context context) {
        long reconnectDelay = MIN_RECONNECT_DELAY;
        while (!mStopped) {
            if (CurrentUserInfo.currentUserInfo(context) == null) {
                DebugUtility.debugLog("No signed-in user, the event stream stops");
                stopSelf();
                return;
            }
            final boolean[] eventReceived = {false};
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Accept", BaseAPI.ACCEPT);
            String authorization = BaseAPI.authorizationHeader(context);
            if (authorization != null) {
                headers.put("Authorization", authorization);
            }
            String url = AppConfiguration.currentConfiguration(context).getURL("eventsURL")
                    + "since=" + CurrentUserInfo.currentUserPrivateEventTime(context);
            // Returns when the stream fails, ends or is aborted.
            RestClient.get(context, url, headers, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject event) {
                    eventReceived[0] = true;
                    handleEvent(context, event);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray events) {
                    eventReceived[0] = true;
                    for (int i = 0; i < events.length(); i++) {
                        handleEvent(context, events.optJSONObject(i));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    DebugUtility.debugLog("event stream ended: " + throwable);
                }
            });
            if (mStopped) {
                break;
            }
            reconnectDelay = eventReceived[0] ? MIN_RECONNECT_DELAY : Math.min(reconnectDelay * 2, MAX_RECONNECT_DELAY);
            try {
                Thread.sleep(reconnectDelay);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Queues one event and moves the stream's resume point to its date. Anything without a type,
     * such as an error answer, is skipped.
     */
    private static void handleEvent(Context context, JSONObject event) {
        if (event == null || !event.has("type")) {
            DebugUtility.debugLog("not an event: " + event);
            return;
        }
        ModelManager.sharedModelManager().processEvent(context, event);
        long date = event.optLong("date");
        CurrentUserInfo currentUserInfo = CurrentUserInfo.currentUserInfo(context);
        if (currentUserInfo != null && date > CurrentUserInfo.currentUserPrivateEventTime(context)) {
            currentUserInfo.setPrivateEventTime(date);
            currentUserInfo.update();
        }
    }
}
