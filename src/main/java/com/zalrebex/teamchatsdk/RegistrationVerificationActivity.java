/*
 * Verifies the user's email or phone-derived address with a one-time code. The code can be typed,
 * or read from an incoming SMS by a receiver that is registered in onResume and removed in onStop.
 * Every verification attempt sets mOTPCode and calls verifyUsingOTP. That starts
 * VerifyEmailWithOTPAPI with this activity as the listener. A successful check fetches the user
 * config and then calls verified(), which either finishes the SDK flow or restarts the app. A
 * resend goes through RegistrationAPI to the same listener, so onSuccess and onError tell the two
 * replies apart by response type.
 */
package com.zalrebex.teamchatsdk;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.teamchatsdk.analytics.AnalyticsTrackingHelper;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.OnCompletionListener;
import com.zalrebex.teamchatsdk.entity.RegistrationResponseSuccess;
import com.zalrebex.teamchatsdk.entity.ResponseCallback;
import com.zalrebex.teamchatsdk.entity.ResponseError;
import com.zalrebex.teamchatsdk.entity.VerifyEmailWithOTPResponseSuccess;
import com.zalrebex.teamchatsdk.message.receive.handler.SMSReceiver;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;
import com.zalrebex.teamchatsdk.network.registration.RegistrationAPI;
import com.zalrebex.teamchatsdk.network.registration.VerifyEmailWithOTPAPI;
import com.zalrebex.teamchatsdk.sdk.Teamchat;
import com.zalrebex.teamchatsdk.sdk.TeamchatStateManager;
import com.zalrebex.teamchatsdk.utility.AppConstants;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

/**
 * Screen that verifies the user's email or phone number with a one-time code.
 */
public class RegistrationVerificationActivity extends BaseActivity implements OnAPIResponseListener, View.OnClickListener {

    /**
     * Set only when the launching intent carries an "SDK" extra; without it verified() restarts
     * the app from its launcher.
     */
    boolean SDK;
    private Button mBtnVerify;
    private EditText mVerificationCode;
    private String mEmail;
    private String mOTPCode;
    private View mBelowView;
    private TextView mWrongCode;
    /**
     * Kept as an array because SMSReceiver takes its filters this way. Index 0 is also stripped
     * from the received text to leave the code.
     */
    private String[] mSMSFilterString = new String[1];
    private SMSReceiver mSMSReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.registration_verification_layout);
        setHomeButtonEnable(false);
        setTitle("");
        setTitleBgColor(mResources.getColor(R.color.signin_bg_color));
        Intent intent = getIntent();
        // Read before setupView, which uses mEmail to choose the message and the address shown.
        if (intent != null && intent.hasExtra("intent_email")) {
            mEmail = intent.getStringExtra("intent_email");
        }
        findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);
        mBelowView = findViewById(R.id.view_below);
        mVerificationCode = (EditText) findViewById(R.id.get_start_email);
        mBtnVerify = (Button) findViewById(R.id.screen_verification_confirmed);
        mWrongCode = (TextView) findViewById(R.id.warning_text);
        // Starts disabled; the text watcher enables it once a code is typed.
        mBtnVerify.setEnabled(false);
        setupView();
        if (intent != null && intent.hasExtra("SDK")) {
            SDK = true;
        }
    }

    @Override
    protected void onResume() {
        // The receiver is registered on resume unless it is already registered, and removed in
        // onStop(), so codes are read only while this screen is in use.
        if (mSMSReceiver == null) {
            registerSMSReceiver();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Also clears mSMSReceiver, so the next onResume registers a fresh receiver.
        unRegisterSMSReceiver();
        super.onStop();
    }

    private void setupView() {
        final String email = mEmail;
        final TextView verificationText2 = (TextView) findViewById(R.id.screen_verification_text2);
        verificationText2.setText(AppUtility.getPhoneOrEmail(email));
        mVerificationCode.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the wrong-code warning and the red divider left by a failed
                // attempt.
                mWrongCode.setVisibility(View.INVISIBLE);
                mBelowView.setBackgroundColor(getResources().getColor(R.color.divider_color));
                checkVerifyButtonStatus();
            }
        });

        mVerificationCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Pressing Done on the keyboard runs the same steps as the verify button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mOTPCode = mVerificationCode.getText().toString().trim();
                    AppUtility.hideSoftKeyboard(RegistrationVerificationActivity.this);
                    verifyUsingOTP();
                    handled = true;
                }
                return handled;
            }
        });

        mBtnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOTPCode = mVerificationCode.getText().toString().trim();
                AppUtility.hideSoftKeyboard(RegistrationVerificationActivity.this);
                verifyUsingOTP();
            }
        });

        String reciveFilterString = getResources().getString(R.string.sms_filter_string3);
        mSMSFilterString[0] = reciveFilterString;

        final TextView verificationMessage = (TextView) findViewById(R.id.screen_verification_text1);

        // Addresses under this domain stand for phone numbers, so the phone wording is shown
        // instead of the email wording.
        if (email.contains("@phone.messenger.example")) {
            verificationMessage.setText(getString(R.string.verification_text3));
        } else {
            verificationMessage.setText(getString(R.string.verification_text2));
        }
    }

    /**
     * Check if user have enter any code or not.
     * If other then enable the verify button else disable the buttom
     */
    private void checkVerifyButtonStatus() {
        boolean setEnabled = false;
        if (!TextUtils.isEmpty(mVerificationCode.getText())) {
            setEnabled = true;
        }
        mBtnVerify.setEnabled(setEnabled);
    }

    private void verifyUsingOTP() {
        // Without a network only an alert is shown, and no progress indicator is started.
        if (AppUtility.isNetworkAvailable(this)) {
            showProgress();
            VerifyEmailWithOTPAPI emailAPI = new VerifyEmailWithOTPAPI(this, mEmail, mOTPCode, this);
            emailAPI.start();
        } else {
            AppUtility.showAlert(this, getString(R.string.network_failed_title), getString(R.string.network_connectivity_error_msg));
        }
    }

    @Override
    public void onSuccess(final Object dataModel) {
        DebugUtility.debugLog("RegistrationVerification: onSuccess");
        // The progress indicator is not hidden here for a verify success; it stays up until
        // verified() runs after the config fetch.
        checkVerifyButtonStatus();
        if (dataModel instanceof VerifyEmailWithOTPResponseSuccess) {
            final CurrentUserInfo currentUserInfo = CurrentUserInfo.currentUserInfo(this);
            currentUserInfo.getUserConfigWithCompletionHandler(this, new OnCompletionListener() {
                @Override
                public void onSuccess(final Object model) {
                    DebugUtility.debugLog("env on success " + currentUserInfo.getEnv());
                    // Config success and config error both go on to verified(), so a config
                    // failure does not block sign-in.
                    verified(dataModel);
                }

                @Override
                public void onError(final Object errorMessage) {
                    DebugUtility.debugLog("env on error " + errorMessage);
                    verified(dataModel);
                }
            });
        } else if (dataModel instanceof RegistrationResponseSuccess) {
            // A RegistrationResponseSuccess is the reply to a resend request, not to a
            // verification.
            hideProgress();
            RegistrationResponseSuccess response = (RegistrationResponseSuccess) dataModel;
            if (response != null && response.getEmail() != null) {
                AppUtility.showAlert(this, mResources.getString(R.string.success), mResources.getString(R.string.verification_code_sent));
            }
        }
    }

    @Override
    public void onError(final Object dataModel) {
        DebugUtility.debugLog("RegistrationVerification: onError");
        hideProgress();
        checkVerifyButtonStatus();
        if (dataModel instanceof ResponseError) {
            ResponseError errorMessage = (ResponseError) dataModel;
            if (errorMessage != null && errorMessage.getMessage() != null) {
                // A lock error still shows the warning text below. It skips the red divider, the
                // alert and the analytics event used for a wrong code.
                if (!"actionLockedErr".equals(errorMessage.getMessage())) {
                    mWrongCode.setVisibility(View.VISIBLE);
                    mBelowView.setBackgroundColor(getResources().getColor(R.color.wrong_red_color));
                    AppUtility.showAlert(this, mResources.getString(R.string.wrong_verification_code_title), mResources.getString(R.string.wrong_verification_code_message));
                    AnalyticsTrackingHelper.TrackEvent(this, "OTP Verification failed - Wrong code", null, true);
                }
                mWrongCode.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCancel() {
        DebugUtility.debugLog("RegistrationVerification: onFailure");
        hideProgress();
        checkVerifyButtonStatus();
    }

    @Override
    public void onFailure(final Object dataModel) {
        DebugUtility.debugLog("RegistrationVerification: onFailure");
        hideProgress();
        checkVerifyButtonStatus();
    }

    /**
     * Does nothing, so any progress shown stays visible.
     */
    @Override
    public void onConnectionFailure() {

    }

    @Override
    public void onLoadingStart() {
        showProgress();
    }

    @Override
    public void onClick(final View v) {

        final int id = v.getId();

        // Only the resend layout is acted on; clicks from other views routed to this listener are
        // ignored.
        if (id == R.id.verification_resend_layout) {
            resendOTPAPICall();
        }

    }

    private void verified(final Object dataModel) {
        hideProgress();

        // SDK is set only when the launching intent had an "SDK" extra.
        if (SDK) {
            if (!TextUtils.isEmpty(CurrentUserInfo.currentUserProfileName(this))) {
                if (Teamchat.mTempLoginHandler != null) {
                    // The pending login handler is notified once and then cleared, so a later
                    // verification cannot report completion again.
                    TeamchatStateManager.updateCredentials(this);
                    Teamchat.mTempLoginHandler.onLoginCompletion(true, "Success");
                    Teamchat.mTempLoginHandler = null;
                }
                finish();
            } else {
                // Without a profile name the user is sent to edit the profile, with intent_sign_in
                // set.
                Intent intent = new Intent(RegistrationVerificationActivity.this, EditMyProfileActivity.class);
                intent.putExtra("intent_sign_in", true);
                startActivity(intent);
                finish();
            }
        } else {
            // Signing in again from the logged-out screen: the launcher resumes the session.
            TeamchatStateManager.updateCredentials(this);
            // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to this
            // screen after the launcher starts.
            startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }

    private void resendOTPAPICall() {
        // Hidden with GONE here, unlike the INVISIBLE the text watcher uses, so the warning takes
        // no space until a new error.
        mWrongCode.setVisibility(View.GONE);
        if (AppUtility.isNetworkAvailable(this)) {
            AppUtility.hideSoftKeyboard(RegistrationVerificationActivity.this);
            showProgress();
            // Asks for a new code for mEmail; its reply arrives in onSuccess as a
            // RegistrationResponseSuccess.
            RegistrationAPI registrationAPI = new RegistrationAPI(this, mEmail, this);
            registrationAPI.start();
        } else {
            AppUtility.showAlert(this, getString(R.string.network_failed_title), getString(R.string.network_connectivity_error_msg));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving by Back clears the stored "email_id", as choosing any toolbar item also does.
        AppConstants.saveAppConstant(this, "email_id", "");
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        AppConstants.saveAppConstant(this, "email_id", "");
        return super.onOptionsItemSelected(item);
    }

    private void registerSMSReceiver() {
        mSMSReceiver = new SMSReceiver(mSMSFilterString, new ResponseCallback() {
            @Override
            public void onResponse(Object responseData) {
            }

            @Override
            public void onSuccessResponse(final Object verificationCodeSent) {
                String verificationCodeRaw = (String) verificationCodeSent;
                Log.d("PH", "recieved verification sms");
                // Removes the filter text from the raw message. For example, a body of the filter
                // text followed by " 1234" leaves " 1234", which verificationReceived trims to
                // "1234".
                String verificationCode = verificationCodeRaw.replace(mSMSFilterString[0], "");
                if (verificationCode != null) {
                    verificationReceived(verificationCode);
                }
            }

            @Override
            public void onFailureResponse(final Object data) {
                // The receiver could not get a code, so the user is asked to type it.
                Toast.makeText(getApplicationContext(), getString(R.string.enter_code_manually), Toast.LENGTH_SHORT).show();
            }
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // The highest priority lets this receiver get the broadcast before lower-priority
        // receivers.
        intentFilter.setPriority(Integer.MAX_VALUE);
        // Only senders holding RECEIVE_SMS can deliver to this receiver; the null handler runs
        // callbacks on the main thread.
        registerReceiver(mSMSReceiver, intentFilter, "android.permission.RECEIVE_SMS", null);
    }

    private void verificationReceived(final String theVerficationCodeReceived) {
        String verificationCode = theVerficationCodeReceived.trim();
        EditText editTextView = (EditText) findViewById(R.id.get_start_email);
        // Setting the text fires the text watcher, which clears the warning and enables the verify
        // button before verification starts.
        editTextView.setText(verificationCode);
        // Reads back from the same view, since R.id.get_start_email is also mVerificationCode.
        mOTPCode = mVerificationCode.getText().toString().trim();
        AppUtility.hideSoftKeyboard(RegistrationVerificationActivity.this);
        verifyUsingOTP();
    }

    private void unRegisterSMSReceiver() {
        try {
            // Throws IllegalArgumentException when the receiver is not registered, for example on
            // a stop without a matching resume; the exception is only logged.
            unregisterReceiver(mSMSReceiver);
        } catch (IllegalArgumentException e) {
            DebugUtility.printStackTrace(e);
        }
        mSMSReceiver = null;
    }

}
