/*
 * Stores, checks and clears the passcode under one app-constant key, comparing hashes rather than
 * the entered text. LockManager builds it, and the passcode screen calls it.
 */
package com.zalrebex.teamchatsdk.applock;

import android.content.Context;
import android.text.TextUtils;

import com.zalrebex.teamchatsdk.utility.AppConstants;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * The app's passcode. Only its SHA-256 hash is kept, in the app constants, so a session reset
 * also removes it.
 */
public class AppLock {

    private static final String PASSCODE_KEY = "app_lock_passcode";
    private final Context mContext;

    /**
     * The application context is kept so that no screen stays referenced.
     */
    AppLock(Context context) {
        mContext = context.getApplicationContext();
    }

    public boolean isPasscodeSet() {
        return !TextUtils.isEmpty(AppConstants.getAppConstantString(mContext, PASSCODE_KEY));
    }

    public boolean checkPasscode(String passcode) {
        // With no stored hash, every entry fails before any hash is compared.
        return isPasscodeSet() && hash(passcode).equals(AppConstants.getAppConstantString(mContext, PASSCODE_KEY));
    }

    public void setPasscode(String passcode) {
        AppConstants.saveAppConstant(mContext, PASSCODE_KEY, hash(passcode));
    }

    public void clearPasscode() {
        // An empty value is what isPasscodeSet reads as having no passcode.
        AppConstants.saveAppConstant(mContext, PASSCODE_KEY, "");
    }

    private static String hash(String passcode) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(passcode.getBytes("UTF-8"));
            // The %064x format pads the positive BigInteger to 64 hex digits. A digest that starts
            // with zero bytes therefore keeps its full length, and the stored and computed strings
            // compare equal.
            return String.format("%064x", new BigInteger(1, digest));
        } catch (Exception e) {
            // The checked exceptions of getInstance and getBytes are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
