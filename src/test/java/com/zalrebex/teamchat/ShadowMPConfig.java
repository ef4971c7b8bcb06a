package com.zalrebex.teamchat;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Mixpanel 4.6.4's MPConfig.getFlushInterval(Context) tests the debuggable flag with "flags &= 2",
 * which clears the app's shared ApplicationInfo flags. Under Robolectric the app then counts as
 * not installed and no activity can start. This reads the flag without writing it.
 */
@Implements(className = "com.mixpanel.android.mpmetrics.MPConfig", isInAndroidSdk = false)
public class ShadowMPConfig {
    @RealObject
    private Object real;

    @Implementation
    protected int getFlushInterval(Context context) {
        boolean debuggable = context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return ReflectionHelpers.<Integer>getField(real, debuggable ? "mDebugFlushInterval" : "mFlushInterval");
    }
}
