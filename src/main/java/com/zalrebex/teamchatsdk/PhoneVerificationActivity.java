package com.zalrebex.teamchatsdk;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.network.event.RestClient;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.Constants;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Verifies the signed-in user's phone number (extras PHONE_NUMBER and COUNTRY_CODE): the server
 * sends a code by SMS when the screen opens, and the typed code is sent back. A reply whose
 * "status" is "Success" ends the screen with RESULT_OK.
 */
public class PhoneVerificationActivity extends PrivateBaseActivity {

    private String mPhoneNumber;
    private String mCountryCode;
    private EditText mCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.phone_verification_layout);
        setHomeButtonEnable(false);
        setTitle(getString(R.string.Verify_phone_title));
        mPhoneNumber = getIntent().getStringExtra(TeamChatConstants.ProfileConstants.PHONE_NUMBER);
        mCountryCode = getIntent().getStringExtra(TeamChatConstants.ProfileConstants.COUNTRY_CODE);
        ((TextView) findViewById(R.id.phone_verification_number)).setText(mCountryCode + "-" + mPhoneNumber);
        mCode = (EditText) findViewById(R.id.phone_verification_code);
        findViewById(R.id.phone_verification_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = mCode.getText().toString().trim();
                if (!TextUtils.isEmpty(code)) {
                    AppUtility.hideSoftKeyboard(PhoneVerificationActivity.this);
                    post(code);
                }
            }
        });
        post(null);
    }

    /**
     * Without a code the server is asked to send one; with a code it checks it. The request
     * blocks, so it runs off the main thread and the answer comes back on it.
     */
    private void post(final String code) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put(Constants.RequestConstants.TOKEN, CurrentUserInfo.currentUserGupshupToken(this));
        params.put(Constants.RequestConstants.USER_ID, String.valueOf(CurrentUserInfo.currentUserID(this)));
        params.put(Constants.RequestConstants.PHONE, mPhoneNumber);
        params.put(Constants.RequestConstants.COUNTRY_CODE, mCountryCode);
        if (code == null) {
            params.put(Constants.RequestConstants.METHOD, Constants.RequestConstants.METHOD_SEND_SMS_CODE);
        } else {
            params.put(Constants.RequestConstants.SMS_VERIFICATION_CODE, code);
        }
        final String url = AppConfiguration.currentConfiguration(this).getURL("phoneVerificationURL");
        showProgress();
        new Thread() {
            @Override
            public void run() {
                String reply = RestClient.post(PhoneVerificationActivity.this, url, params, null);
                boolean success = false;
                try {
                    success = reply != null && "Success".equals(new JSONObject(reply).optString("status"));
                } catch (Exception e) {
                    DebugUtility.printStackTrace(e);
                }
                final boolean verified = success;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        if (!verified) {
                            AppUtility.showAlert(PhoneVerificationActivity.this, getString(R.string.Verify_phone_title),
                                    getString(R.string.phone_verification_failed));
                        } else if (code != null) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });
            }
        }.start();
    }
}
