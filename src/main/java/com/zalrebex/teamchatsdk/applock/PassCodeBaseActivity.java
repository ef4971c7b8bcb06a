package com.zalrebex.teamchatsdk.applock;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.zalrebex.teamchatsdk.BaseActivity;

/**
 * Root of every screen. When the app comes back from the background with a passcode set, the
 * screen being resumed opens the unlock screen over itself.
 */
public class PassCodeBaseActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();
        LockManager.getInstance().screenStarted();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A return from another app this app opened (camera, gallery, mail) does not lock.
        if (LockManager.getInstance().takeLockRequest() && !(this instanceof AppLockActivity)
                && !BaseActivity.LAUNCHING_OTHER_APPLICATION) {
            Intent intent = new Intent(this, AppLockActivity.class);
            intent.putExtra("type", AppLockActivity.TYPE_UNLOCK);
            startActivity(intent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LockManager.getInstance().screenStopped(isChangingConfigurations());
    }
}
