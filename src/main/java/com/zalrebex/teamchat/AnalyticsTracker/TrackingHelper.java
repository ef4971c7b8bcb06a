/*
 * Sends analytics events to Mixpanel and can limit an event name to one post per calendar day by
 * saving its last post time as an app constant stored under that event name. One MixpanelAPI
 * instance is created lazily from the Mixpanel key in the current environment configuration. Event
 * tracking and the teardown flush both use that shared instance.
 */
package com.zalrebex.teamchat.AnalyticsTracker;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.zalrebex.teamchat.config.EnvironmentConfig;
import com.zalrebex.teamchatsdk.utility.AppConstants;
import com.zalrebex.teamchatsdk.utility.AppUtility;

import java.util.Date;

import org.json.JSONObject;

public class TrackingHelper {

	private static MixpanelAPI mTracker;

	public static void TrackEvent(Context context, String eventName,
			JSONObject eventDictionary,
			boolean allowDuplicateEvent) {

		boolean postEvent = true;

		if (eventName != null) {
			long currentdateMils = System.currentTimeMillis();
			// If duplicate events are not allowed, post the event at most once per day
			if (!allowDuplicateEvent) {

				// A stored value of 0 counts as never posted and skips the same-day check, so the
				// event goes out.
				long lastCheckInMils = AppConstants.getAppConstantLong(context, eventName);

				if (lastCheckInMils != 0) {
					Date lasCheckInDate = new Date(lastCheckInMils);
					Date currentLocalDate = new Date(currentdateMils);
					if (AppUtility.isSameDay(currentLocalDate, lasCheckInDate)) {
						postEvent = false;
					}

				}
			}
			if (postEvent) {
				if (mTracker == null) mTracker = MixpanelAPI.getInstance(context, EnvironmentConfig.currentConfiguration(context).getMixPanelAppKey());
						
				mTracker.track(eventName, eventDictionary);
				// Flushing right after each track sends the event at once instead of leaving it in
				// the library's queue.
				mTracker.flush();

				// The time is saved even when duplicates are allowed, so a later call that
				// disallows duplicates still compares against this post.
				AppConstants.saveAppConstant(context, eventName, currentdateMils);
			}
		}
	}

	public static void onDestroy(Context context) {
		if (mTracker == null) mTracker = MixpanelAPI.getInstance(context, EnvironmentConfig.currentConfiguration(context).getMixPanelAppKey());
		mTracker.flush();
	}
}
