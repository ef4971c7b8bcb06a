package com.zalrebex.teamchatsdk.applock;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.teamchatsdk.R;

/**
 * Passcode screen. The int extra "type" picks the job: 0 sets a new passcode (entered twice),
 * 1 turns the passcode off, 2 changes it (old one, then a new one twice), 3 unlocks the app.
 * An optional "message" extra replaces the first prompt. Finishes with RESULT_OK when done.
 */
public class AppLockActivity extends PassCodeBaseActivity {

    public static final int TYPE_SET = 0;
    public static final int TYPE_TURN_OFF = 1;
    public static final int TYPE_CHANGE = 2;
    public static final int TYPE_UNLOCK = 3;
    private static final int PASSCODE_LENGTH = 4;

    private int mType;
    private boolean mOldPasscodeChecked;
    private String mNewPasscode;
    private TextView mMessage;
    private EditText mPasscode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_lock_layout);
        mType = getIntent().getIntExtra("type", TYPE_UNLOCK);
        mMessage = (TextView) findViewById(R.id.app_lock_message);
        mPasscode = (EditText) findViewById(R.id.app_lock_passcode);
        String message = getIntent().getStringExtra("message");
        if (message != null) {
            mMessage.setText(message);
        } else {
            mMessage.setText(mType == TYPE_SET ? R.string.app_lock_enter_new_passcode : R.string.app_lock_enter_passcode);
        }
        findViewById(R.id.app_lock_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPasscodeEntered(mPasscode.getText().toString());
            }
        });
    }

    private void onPasscodeEntered(String passcode) {
        if (passcode.length() != PASSCODE_LENGTH) {
            return;
        }
        mPasscode.setText("");
        AppLock appLock = LockManager.getInstance().getAppLock();

        // Every type but "set" starts by checking the current passcode.
        if (mType != TYPE_SET && !mOldPasscodeChecked) {
            if (!appLock.checkPasscode(passcode)) {
                Toast.makeText(this, R.string.app_lock_wrong_passcode, Toast.LENGTH_SHORT).show();
            } else if (mType == TYPE_TURN_OFF) {
                appLock.clearPasscode();
                finishWithResult();
            } else if (mType == TYPE_CHANGE) {
                mOldPasscodeChecked = true;
                mMessage.setText(R.string.app_lock_enter_new_passcode);
            } else {
                finishWithResult();
            }
            return;
        }

        // A new passcode is kept only when the second entry matches the first.
        if (mNewPasscode == null) {
            mNewPasscode = passcode;
            mMessage.setText(R.string.app_lock_confirm_passcode);
        } else if (mNewPasscode.equals(passcode)) {
            appLock.setPasscode(passcode);
            finishWithResult();
        } else {
            mNewPasscode = null;
            mMessage.setText(R.string.app_lock_enter_new_passcode);
            Toast.makeText(this, R.string.app_lock_passcode_mismatch, Toast.LENGTH_SHORT).show();
        }
    }

    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back on the unlock screen leaves the app instead of showing it.
        if (mType == TYPE_UNLOCK) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
}
