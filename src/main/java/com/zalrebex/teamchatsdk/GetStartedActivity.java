/*
 * Runs the sign-up start screen. The user picks email or phone, types an address or number, and
 * confirms a dialog. The activity then asks for a challenge and, if its salt is non-empty, sends a
 * registration request, acting as the listener for both. A phone number is turned into a
 * phone-domain address, so both paths register one identifier. When the launching intent has an
 * "SDK" extra, a supplied address or phone number is filled in and locked, and the selection step
 * is skipped. A successful registration opens RegistrationVerificationActivity, and the links in
 * the agreement text open EmbedWebViewActivity.
 */
package com.zalrebex.teamchatsdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrebex.teamchatsdk.analytics.AnalyticsTrackingHelper;
import com.zalrebex.teamchatsdk.dao.Challenge;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.entity.ChallengeResponseSuccess;
import com.zalrebex.teamchatsdk.entity.RegistrationResponseSuccess;
import com.zalrebex.teamchatsdk.entity.ResponseError;
import com.zalrebex.teamchatsdk.imagecrop.UploadProfileImageUtility;
import com.zalrebex.teamchatsdk.network.GetChallengeAPI;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;
import com.zalrebex.teamchatsdk.network.registration.RegistrationAPI;
import com.zalrebex.teamchatsdk.utility.AppConstants;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.DebugUtility;
import com.zalrebex.teamchatsdk.utility.PhoneVerficationUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import garvevia.TeamchatTextView;

public class GetStartedActivity extends BaseActivity implements OnAPIResponseListener {

    private EditText mEmail;
    private EditText mPhoneNumber;
    private Button mNext;
    /**
     * True when the "Issigin" extra is set. The current user's address is then filled in, and an
     * uninstall notice replaces the terms text.
     */
    private boolean mIsSignIn;
    private Button getstartedEmail;
    private  Button  getstartedPhone;
    private View mLoginLayout;
    private View  mPhonenumberLayout;
    private Spinner mCountyCodeSpinner;
    /**
     * Trimmed, formatted code of the spinner's selected entry. It is written only by the spinner
     * listener and must be non-empty for a phone registration.
     */
    private String mCountryCode;
    private ArrayAdapter<String>mCoutryCodeAdapter;
    /**
     * Identifier sent to RegistrationAPI: either the typed email or the built phone address. It is
     * reset to null at the start of each validity check.
     */
    private String mRegistationEmail;
    /**
     * Set when the launching intent has an "SDK" extra. After registration the verification screen
     * gets the same flag, and this screen finishes.
     */
    boolean SDK=false;
    private View loginSelectionLayout;
    /**
     * Address supplied by the SDK caller. It is emptied when it is a phone-style address, so
     * setupView takes the phone branch instead.
     */
    String emailIDFromSDK;
    private String countryCodeFromSDK;
    private String phoneNemerFromSDK;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset before reading the intent, so only the current intent decides the mode.
        SDK =false;
        handleImplicitIntents();
        // If the activity is already finishing, this returns before the layout is inflated, and
        // nothing below runs.
        if (isFinishing()) {
            return;
        }
        addLayout(R.layout.get_started_layout);
        setHomeButtonEnable(false);
        mIsSignIn = getIntent().getBooleanExtra("Issigin", false);
        setTitle("");
        findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);
        setTitleBgColor(mResources.getColor(R.color.signin_bg_color));
        setupView();
        // Any profile image left from an earlier attempt is deleted each time the screen is
        // created.
        clearStorage();
    }

    private void handleImplicitIntents() {

        Intent intent = getIntent();
        if(intent.hasExtra("SDK")){
            SDK =true;
            if(intent.hasExtra("email_id_from_SDK")) {
                emailIDFromSDK = intent.getStringExtra("email_id_from_SDK");
            }
            // For a phone-style address, the phone domain is stripped. If ph is then "p91-98765",
            // substring(1, 3) gives "91", so the country code becomes "+91" and the number
            // "98765". The address is then blanked.
            if(AppUtility.isRegisteredThroughPhone(emailIDFromSDK)){
                String ph = AppUtility.getPhoneOrEmail(emailIDFromSDK).replace("@phone.messenger.example","");
                countryCodeFromSDK = "+"+ph.substring(1,ph.indexOf("-"));
                phoneNemerFromSDK = ph.substring(ph.indexOf("-")+1,ph.length());
                emailIDFromSDK="";
            }




        }
    }

    private void setupView() {
        String textTC = getString(R.string.tnc_text);
        TeamchatTextView warningMessage;
        TextView agreementTextView = (TextView) findViewById(R.id.get_start_agreement_text);
         mEmail = (EditText) findViewById( R.id.get_start_email );
        mPhoneNumber = (EditText) findViewById( R.id.get_start_phone );
        mNext = (Button) findViewById( R.id.get_start_next_button );
        getstartedEmail = (Button) findViewById(R.id.get_started_with_email);
        getstartedPhone = (Button) findViewById(R.id.get_started_with_phone);
        mLoginLayout = findViewById( R.id.login_layout );
         mPhonenumberLayout = findViewById( R.id.phone_number_layout );
         warningMessage = (TeamchatTextView)findViewById(R.id.textview3);
         loginSelectionLayout = findViewById(R.id.login_selection_layout);
        // The spinner must exist before the SDK phone branch below selects an entry in it.
        setUpCountryCodeSpinner();
      // Three starting states: an SDK email filled in and locked; an SDK phone number filled in
      // and locked, with its country selected; or the two selection buttons.
      if(!TextUtils.isEmpty(emailIDFromSDK)){
          mLoginLayout.setVisibility(View.VISIBLE);
          loginSelectionLayout.setVisibility(View.GONE);
          mPhonenumberLayout.setVisibility( View.GONE );
          mEmail.setVisibility(View.VISIBLE);
          mEmail.setText(emailIDFromSDK);
          mEmail.setEnabled(false);
          // The text watchers are added only further down, so this setText fires none of them, and
          // Next has to be enabled directly.
          mNext.setEnabled(true);
      } else if((!TextUtils.isEmpty(phoneNemerFromSDK))&&(!TextUtils.isEmpty(countryCodeFromSDK))){
          mLoginLayout.setVisibility(View.VISIBLE);
          loginSelectionLayout.setVisibility(View.GONE);
          mEmail.setVisibility(View.GONE);
          mPhonenumberLayout.setVisibility( View.VISIBLE );
          mPhoneNumber.setText(phoneNemerFromSDK);
          mPhoneNumber.setEnabled(false);
          String[] countryCodes = PhoneVerficationUtil.getCountryCodes(getApplicationContext());
          // Selects the first entry whose formatted code equals the SDK code. If none matches, the
          // spinner keeps its current selection.
          for (int i=0;i<countryCodes.length;i++){
              if ((PhoneVerficationUtil.getFormattercountryCode(countryCodes[i]).trim()).equals(countryCodeFromSDK)) {
                  mCountyCodeSpinner.setSelection(i);
                  break;
              }
          }
          mNext.setEnabled(true);


      }else {

          loginSelectionLayout.setVisibility(View.VISIBLE);
          // Each button hides the selection layout and shows the login layout with only one input:
          // the email field, or the phone layout. It also sets the matching hint text.
          getstartedEmail.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  loginSelectionLayout.setVisibility(View.GONE);
                  mPhonenumberLayout.setVisibility(View.GONE);
                  mEmail.setVisibility(View.VISIBLE);
                  mLoginLayout.setVisibility(View.VISIBLE);
                  warningMessage.setText(getString(R.string.enter_proper_email));

              }
          });


          getstartedPhone.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  loginSelectionLayout.setVisibility(View.GONE);
                  mEmail.setVisibility(View.GONE);
                  mPhonenumberLayout.setVisibility(View.VISIBLE);
                  mLoginLayout.setVisibility(View.VISIBLE);
                  warningMessage.setText(getString(R.string.enter_proper_phone));

              }
          });

      }

        // In sign-in mode the email field holds the current user's address and cannot take focus.
        // The watchers are not yet added, so Next is enabled directly.
        if (mIsSignIn) {
            mEmail.setText(CurrentUserInfo.currentUserEmailAddress(this));
            mEmail.setFocusable(false);
            agreementTextView.setText( Html.fromHtml(
                    "<font color=\"#404040\">" +
                            getString(R.string.tologin_text) +
                            "</font><b><font color=\"#000000\"> " +
                            getString(R.string.uninstall_text) +
                            "</font></b><font color=\"#404040\"> " +
                            getString(R.string.uninstall_description_text) +
                            "</font>" ) );
            mNext.setEnabled(true);
        } else {
            agreementTextView.setText(textTC);
            try {
                String tAndCText = getString(R.string.terms_conditions);
                String privacyPolicy = getString(R.string.privacy_policy);
                String semicolon = getString(R.string.and);
                // If either phrase is missing from the text, indexOf gives -1 and setSpan throws.
                // The catch only logs this, which leaves the agreement as plain text.
                int startingPosition = textTC.indexOf(tAndCText);

                // Setting a movement method makes the TextView hold its text as a Spannable, which
                // the cast on the next line relies on. It is also what makes the URL spans respond
                // to taps.
                agreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
                Spannable spans = (Spannable) agreementTextView.getText();
                spans.setSpan(new ForegroundColorSpan(Color.RED), startingPosition, startingPosition
                        + tAndCText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The span's URL is only a key that onClick matches, not a web address.
                URLSpan clickableSpan = new ExpandedURLSpanNoUnderline("Terms and Conditions");

                spans.setSpan(clickableSpan, startingPosition, startingPosition
                        + tAndCText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                startingPosition = textTC.indexOf(privacyPolicy);

                agreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
                Spannable color = (Spannable) agreementTextView.getText();

                int colorStartPos = textTC.indexOf(tAndCText) + tAndCText.length();
                int colorEndPos = colorStartPos + (" " + semicolon + " ").length();
                color.setSpan(new ForegroundColorSpan
                        (getResources().getColor(R.color.terms_and_condition_text_color)),
                        colorStartPos, colorEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Here the URL is the privacy phrase from resources. onClick opens the page only
                // when that text equals "Privacy Policy", ignoring case.
                clickableSpan = new ExpandedURLSpanNoUnderline(privacyPolicy);

                color.setSpan(clickableSpan, startingPosition, startingPosition
                        + privacyPolicy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                DebugUtility.printStackTrace(e);
            }
        }
        mEmail.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing an email clears the phone field. That clearing runs the phone watcher,
                // which may disable Next. The email field's own afterTextChanged runs afterwards,
                // so the final state follows the email text.
                if(s != null && s.length() > 0){
                    mPhoneNumber.setText("");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkNextButtonStatus();
            }
        });
        mPhoneNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Mirror of the email watcher: typing a number clears the email field, and Next
            // follows the phone text.
            if(s != null && s.length() > 0){
                mEmail.setText("");
            }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkNextButtonStatusForPhoneNumber();
            }
        });
        mNext.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtility.hideSoftKeyboard(GetStartedActivity.this);
                // Validation and the confirm dialog run first. The analytics event is tracked on
                // every click, whatever the validity, and uses the stored current-user address.
                checkDataValidity();
                JSONObject properties = new JSONObject();
                try {
                    properties.put("email", CurrentUserInfo.currentUserEmailAddress(GetStartedActivity.this));
                    properties.put("Success status", "Success");
                    AnalyticsTrackingHelper.TrackEvent(GetStartedActivity.this, "Get Started clicked", properties, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } );
    }

    private void checkNextButtonStatus(){
        // Next is enabled exactly when the field is non-empty. The email format is checked only
        // when Next is pressed.
        boolean status = !TextUtils.isEmpty(mEmail.getText()) ;
        if (!status) {
            mNext.setEnabled(false);
        }
        else{
            mNext.setEnabled(true);
        }
    }

    private void checkNextButtonStatusForPhoneNumber(){
        boolean status = !TextUtils.isEmpty(mPhoneNumber.getText()) ;

        if (!status) {
            mNext.setEnabled(false);
        }
        else{
            mNext.setEnabled(true);
        }
    }

    private void checkDataValidity(){

        // Cleared so that a failed check leaves it null and reaches the error branch, instead of
        // reusing an earlier value.
        mRegistationEmail = null;

        boolean isPhoneLayoutVisible=false;
        // The visible layout, not which field has text, decides the wording of the confirm message
        // and the error alert.
        if(mPhonenumberLayout.getVisibility() == View.VISIBLE){
            isPhoneLayoutVisible=true;
        }

        // Email is tried first. A phone number counts only when the email field is empty and a
        // country code has been selected.
        if (AppUtility.isValidEmail(mEmail.getText().toString())) {
            mRegistationEmail = mEmail.getText().toString();

        } else if(TextUtils.isEmpty(mEmail.getText().toString()) && !TextUtils.isEmpty(mCountryCode)
                && AppUtility.isValidMobile(mPhoneNumber.getText().toString())) {
            //Phone numbers are registered as an address of the form p<country code>-<number>@phone domain.
            String phoneNumberPrefix = mCountryCode.replace("+", "p") + "-";
            mRegistationEmail =  phoneNumberPrefix + mPhoneNumber.getText().toString()+"@phone.messenger.example";
        }
        if(mRegistationEmail != null){
            String message ;
            if(isPhoneLayoutVisible){
            message = mResources.getString(R.string.send_verification_code)+" "+
                    mCountryCode+"-"+mPhoneNumber.getText()+"?";

            }else{
                message = mResources.getString(R.string.send_verification_code)+" "+
                        mEmail.getText()+"?";
            }
            showSelectionAlertDialog(this, getString(R.string.verification_code),message);

        } else {
            if(isPhoneLayoutVisible)
            AppUtility.showAlert(this, getString(R.string.invalid), getString(R.string.invalid_phone));
            else
                AppUtility.showAlert(this, getString(R.string.invalid), getString(R.string.invalid_email));
        }
    }


    private void showSelectionAlertDialog(final Context context, final String title, final String message) {
        // Returns without showing a dialog when the activity is closing.
        if (((BaseActivity) context).isFinishing()) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder( context );
        builder.setTitle( title )
                .setMessage( message )
                .setCancelable(false);
            builder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    getChallenge();
                }
            } );
            builder.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();

                }
            } );

        builder.show();

    }



    private void getChallenge() {
        // Without a network the user only sees an alert, and Next stays enabled.
        if (AppUtility.isNetworkAvailable(this)) {
            // Next stays disabled while the requests run. It is enabled again on registration
            // success, an empty salt, a lost network before registration, onError, onCancel or
            // onFailure.
            mNext.setEnabled(false);
            // This activity is both the context and the listener, so the result comes back through
            // onSuccess, onError, onCancel or onFailure.
            GetChallengeAPI getChallengeAPI = new GetChallengeAPI(this, this);
            getChallengeAPI.start();
            showProgress();
        } else {

            AppUtility.showAlert(this, getString(R.string.network_failed_title), getString(R.string.network_connectivity_error_msg));
        }
    }

    private void registrationAPICall() {
        if (AppUtility.isNetworkAvailable(this)) {
            // Sends the identifier set by the last checkDataValidity. The progress indicator shown
            // by getChallenge stays up until the registration result arrives.
            RegistrationAPI registrationAPI = new RegistrationAPI(this, mRegistationEmail, this);
            registrationAPI.start();
        } else {
            hideProgress();
            mNext.setEnabled(true);
            AppUtility.showAlert(this, getString(R.string.network_failed_title), getString(R.string.network_connectivity_error_msg));
        }
    }

    /**
     * onSuccess will be called by the APIs when the call is successful
     * @param dataModel
     */
    @Override
    public void onSuccess(Object dataModel) {
        DebugUtility.debugLog("GetStarted onSuccess");
        // First step: a challenge response with a non-empty salt triggers the registration
        // request. An empty salt hides the progress and enables Next again.
        if (dataModel instanceof ChallengeResponseSuccess){
            ChallengeResponseSuccess challengeResponseSuccess = (ChallengeResponseSuccess) dataModel;
            if (challengeResponseSuccess != null) {
                Challenge challenge = challengeResponseSuccess.getChallenge();
                if(!TextUtils.isEmpty(challenge.getSalt())){
                    registrationAPICall();
                } else {
                    hideProgress();
                    mNext.setEnabled(true);
                }
            }
        }
        else if (dataModel instanceof RegistrationResponseSuccess){
            // The progress indicator and Next are restored before any navigation, so they are
            // correct if the user comes back here.
            hideProgress();
            mNext.setEnabled(true);
            RegistrationResponseSuccess registrationResponseSuccess = (RegistrationResponseSuccess) dataModel;
            if (registrationResponseSuccess != null && registrationResponseSuccess.getEmail() != null) {
                // Stored under "email_id" using the address the server returned, not the typed
                // text.
                AppConstants.saveAppConstant(this, "email_id", registrationResponseSuccess.getEmail());
                Intent intent = new Intent(this,RegistrationVerificationActivity.class);

                // In SDK mode this screen finishes after handing off. Otherwise it stays on the
                // back stack below the verification screen.
                if(SDK){
                    intent.putExtra("SDK",true);
                    intent.putExtra("intent_email",registrationResponseSuccess.getEmail());
                    startActivity(intent);
                    finish();
                }else {
                    intent.putExtra("intent_email",registrationResponseSuccess.getEmail());
                    startActivity(intent);
                }
            }
        }

    }

    /**
     *
     * onError will be called by the APIs server gives the error
     * @param dataModel
     */
    @Override
    public void onError(Object dataModel) {
        DebugUtility.debugLog("GetStarted onError");
        hideProgress();
        mNext.setEnabled(true);
        if (dataModel instanceof ResponseError){
            ResponseError responseError = (ResponseError) dataModel;
            // A locked-action error gets a fixed temporary-problem message. Any other message is
            // shown as it is, titled with the app name.
            if("actionLockedErr".equals(responseError.getMessage())) {
                AppUtility.showAlert(this, mResources.getString(R.string.failed), mResources.getString(R.string.temporary_problem));
            } else if (responseError != null && responseError.getMessage() != null) {
                AppUtility.showAlert(this, mResources.getString(R.string.app_name), responseError.getMessage());
            }
        }
    }

    @Override
    public void onCancel() {
        DebugUtility.debugLog("GetStarted: onFailure");
        // Same restoring as onFailure: progress hidden and Next usable again.
        hideProgress();
        mNext.setEnabled(true);
    }

    /**
     * Gets called when getStarted API has some Failure
     * @param dataModel
     */
    @Override
    public void onFailure(Object dataModel) {
        DebugUtility.debugLog("GetStarted: onFailure");
        hideProgress();
        mNext.setEnabled(true);
    }

    @Override
    public void onLoadingStart() {

    }

    @Override
    public void onConnectionFailure() {

    }

    /**
     * Deletes the stored profile image file
     */
    private void clearStorage()
    {
        try
        {
            // Any exception, including a null file, is only logged, so creating the screen never
            // fails here.
            File fileToDelete =	UploadProfileImageUtility.getProfileImageFile();
            fileToDelete.delete();
        }
        catch (Exception exException)
        {
            DebugUtility.printStackTrace(exException);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        //Pass the result of the started activity on and close this screen
        setResult(resultCode);
        finish();
           super.onActivityResult(requestCode,resultCode,data);
       }

    private void setUpCountryCodeSpinner() {
        mCountyCodeSpinner = (Spinner) findViewById(R.id.spinnerCountryCode1);
        String[] countryCodes = PhoneVerficationUtil.getCountryCodes(
                getApplicationContext());

        // The adapter holds the raw country entries. The formatted code is derived only when an
        // entry is selected.
        mCoutryCodeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_layout,
                R.id.spinner_item_text, countryCodes);
        mCountyCodeSpinner.setAdapter(mCoutryCodeAdapter);

        mCountyCodeSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                                               int pos, long arg3) {
                        String data = (String) mCountyCodeSpinner
                                .getItemAtPosition(pos);
                        String countryCode = PhoneVerficationUtil.getFormattercountryCode(data);
                        // The prompt gets the untrimmed code. mCountryCode keeps the trimmed copy,
                        // which the phone address and the SDK matching compare against.
                        mCountryCode = countryCode.trim();
                        mCountyCodeSpinner.setPrompt(countryCode);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back goes through handleBackpress first, and the activity finishes only when that did
        // not handle it.
        boolean handled = handleBackpress();
        if(!handled){
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                handled = handleBackpress();
                break;
            default:
                break;
        }
        if (!handled) {
            finish();
        }
        return true;
    }

    private boolean handleBackpress(){

        boolean handled = false;
        // Handled only when the input step is showing. A manual entry goes back to the selection
        // step with both fields cleared. An SDK-prefilled entry has no selection step to return
        // to, so the screen closes.
        if(mLoginLayout.getVisibility() == View.VISIBLE){
            if(TextUtils.isEmpty(phoneNemerFromSDK) && TextUtils.isEmpty(emailIDFromSDK)) {
                mLoginLayout.setVisibility(View.GONE);
                loginSelectionLayout.setVisibility(View.VISIBLE);
                mPhoneNumber.setText("");
                mEmail.setText("");
            }else{
                finish();
            }
            handled = true;
        }
        return handled;
    }

    protected class ExpandedURLSpanNoUnderline extends URLSpan {
        public ExpandedURLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            super.updateDrawState(textPaint);
            // Draws the link underlined and in the terms colour, replacing the default link
            // colour.
            textPaint.setUnderlineText(true);
            textPaint.setColor(mResources.getColor(R.color.terms_and_condition_text_color));
        }

        @Override
        public void onClick(View widget) {
            // The URL holds the link's name. Only the two literal names open EmbedWebViewActivity,
            // passing that same name as the extra that picks the page there.
            String clickedText = getURL();
            if(!TextUtils.isEmpty(clickedText)) {
                Intent viewIntent = new Intent(GetStartedActivity.this,EmbedWebViewActivity.class);
                if(clickedText.equalsIgnoreCase( "Terms and Conditions" )){
                    viewIntent.putExtra("intent_web_view","Terms and Conditions");
                    startActivity(viewIntent);
                }else if(clickedText.equalsIgnoreCase("Privacy Policy")){
                    viewIntent.putExtra("intent_web_view", "Privacy Policy");
                    startActivity(viewIntent);
                }
            }
        }
    }
}
