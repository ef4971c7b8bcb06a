package com.zalrebex.teamchatsdk.applock;

import android.app.Application;

/**
 * Holds the app lock and notices when the app comes back from the background: every app screen
 * reports its start and stop, and when none is left started the app is in the background.
 */
public class LockManager {

    private static LockManager sInstance;
    private AppLock mAppLock;
    private int mStartedScreens;
    private boolean mWasInBackground;

    public static synchronized LockManager getInstance() {
        if (sInstance == null) {
            sInstance = new LockManager();
        }
        return sInstance;
    }

    /**
     * Called once per process start. A fresh start counts as a return from the background, so a
     * set passcode is asked for at once.
     */
    public void enableAppLock(Application application) {
        mAppLock = new AppLock(application);
        mStartedScreens = 0;
        mWasInBackground = true;
    }

    public AppLock getAppLock() {
        return mAppLock;
    }

    void screenStarted() {
        mStartedScreens++;
    }

    /**
     * A screen stopped only to be recreated at once (a turn of the device) does not leave the app.
     */
    void screenStopped(boolean changingConfigurations) {
        if (mStartedScreens > 0 && --mStartedScreens == 0 && !changingConfigurations) {
            mWasInBackground = true;
        }
    }

    /**
     * True once per return from the background while a passcode is set; the return is used up
     * either way.
     */
    boolean takeLockRequest() {
        boolean lock = mWasInBackground && mAppLock.isPasscodeSet();
        mWasInBackground = false;
        return lock;
    }
}
