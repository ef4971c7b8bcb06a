/*
 * Lets the user enter or change a phone number and pick a country code, then returns both to the
 * calling screen as an activity result. onCreate reads the launch extras first, because the view
 * setup depends on the prefilled number and button mode. It fills the spinner before selecting the
 * code passed in. mCountryCode is shared by the intent reading, the spinner listener and the click
 * handler, so it holds whichever value was written last. The add button stays enabled only while
 * the number field has text.
 */
package com.zalrebex.teamchatsdk;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zalrebex.teamchatsdk.utility.PhoneVerficationUtil;

import garvevia.TeamchatEditText;
import garvevia.TeamchatTextView;

/**
 * Class responsible for register the phone number
 *
 */
public class RegisterPhoneActivity extends BaseActivity {

    /**
     * key value for add phone number
     */
    public static int ADD_NUMBER = 0;
    /**
     * key value for update phone number
     */
    public static int UPDATE_NUMBER = 1;
    /**
     * Key value for button status
     */
    public static String BUTTON_SATATUS = "btn_status";
    /**
     * Key value for phone number
     */
    public static String MOBILE_NUMBER = "mob_num";
    /**
     * Key value for country code
     */
    public static String COUNTRY_CODE = "country_code";

    /**
     * Stays disabled while the number field is empty; checkAddButtonStatus keeps it in step with
     * the text.
     */
    private TeamchatEditText mPhoneNumberEditText;
    private ArrayAdapter<String> mCoutryCodeAdapter;
    private TeamchatTextView mAddPhoneButton;
    /**
     * Holds either the intent's code wrapped as "( +code )" or the trimmed value the spinner
     * listener derives from the selected item.
     */
    private String mCountryCode;
    private Spinner mCountyCodeSpinner = null;
    /**
     * Defaults to "" so setText and setSelection(length) in setUpActivityView have a value even
     * without a MOBILE_NUMBER extra.
     */
    private String mPhoneNumberString = "";
    /**
     * Defaults to ADD_NUMBER (0); values other than ADD_NUMBER or UPDATE_NUMBER leave the button
     * text from the layout.
     */
    private int mButtonStatus = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setUpActivityView, which reads mPhoneNumberString and mButtonStatus.
        getDataFromIntent();
        addLayout(R.layout.register_phone_layout);
        setHomeButtonEnable(false);
        setTitle("");
        setTitleBgColor(mResources.getColor(R.color.signin_bg_color));
        setUpActivityView();
        // The spinner must hold its adapter items before setCountryCode can search them.
        setUpCountryCodeSpinner();
        setCountryCode();
    }

    /**
     * get data from intent
     */
    private void getDataFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(BUTTON_SATATUS))
                mButtonStatus = intent.getIntExtra(BUTTON_SATATUS, 0);
        }
        if (intent != null) {
            if (intent.hasExtra(MOBILE_NUMBER))
                mPhoneNumberString = intent.getStringExtra(MOBILE_NUMBER);
        }
        if (intent != null) {
            if (intent.hasExtra(COUNTRY_CODE)) {
                mCountryCode = intent.getStringExtra(COUNTRY_CODE);
                // Wraps the raw code so it matches the start of a spinner item; for example "91"
                // becomes "( +91 )".
                mCountryCode = "( +" + mCountryCode + " )";
            }
        }
    }

    /**
     * set country code
     */
    private void setCountryCode() {
        // Selects the first item that starts with the wrapped code; if no item matches, or no code
        // was passed, the spinner keeps its default selection.
        for (int i = 0; i < mCountyCodeSpinner.getCount(); i++) {
            if (mCountryCode != null) {
                if (mCountyCodeSpinner.getItemAtPosition(i).toString().startsWith(mCountryCode)) {
                    mCountyCodeSpinner.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Set up the view
     */
    private void setUpActivityView() {
       findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);
        mCountyCodeSpinner = (Spinner) findViewById(R.id.spinnerCountryCode1);
        mPhoneNumberEditText = (TeamchatEditText) findViewById(R.id.edPhoneNumber1);
        mPhoneNumberEditText.setText(mPhoneNumberString);
        // Puts the cursor after the prefilled number.
        mPhoneNumberEditText.setSelection(mPhoneNumberString.length());
        mAddPhoneButton = (TeamchatTextView) findViewById(R.id.buttonAddPhone1);

        if (mButtonStatus == UPDATE_NUMBER)
            mAddPhoneButton.setText(getString(R.string.update_now));
        else if (mButtonStatus == ADD_NUMBER)
            mAddPhoneButton.setText(getString(R.string.add_now));

        // Sets the initial enabled state, so a prefilled number enables the button before any
        // edit.
        checkAddButtonStatus();

        mPhoneNumberEditText.addTextChangedListener(new TextWatcher() {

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
                checkAddButtonStatus();
            }
        });

        mAddPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(TeamChatConstants.ProfileConstants.PHONE_NUMBER, mPhoneNumberEditText.getText().toString());
                if (!TextUtils.isEmpty(mCountryCode)) {
                    // A non-empty code is returned without its first character; a null or empty
                    // code is passed through unchanged.
                    intent.putExtra(TeamChatConstants.ProfileConstants.COUNTRY_CODE, mCountryCode.substring(1));
                } else {
                    intent.putExtra(TeamChatConstants.ProfileConstants.COUNTRY_CODE, mCountryCode);
                }
                // The caller receives the phone number and country code in onActivityResult with
                // RESULT_OK.
                RegisterPhoneActivity.this.setResult(RESULT_OK, intent);
                RegisterPhoneActivity.this.finish();
            }
        });
    }

    /**
     * Check if user have enter any phone number or not.
     * If other then enable the add button else disable the buttom
     */
    private void checkAddButtonStatus() {
        boolean setEnabled = false;
        if (!TextUtils.isEmpty(mPhoneNumberEditText.getText())) {
            setEnabled = true;
        }
        mAddPhoneButton.setEnabled(setEnabled);
    }


    /**
     * setup country code spinner at the first time
     */
    private void setUpCountryCodeSpinner() {
        String[] countryCodeArray = PhoneVerficationUtil.getCountryCodes(getApplicationContext());
        mCoutryCodeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_layout, R.id.spinner_item_text, countryCodeArray);
        mCountyCodeSpinner.setAdapter(mCoutryCodeAdapter);
        mCountyCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String str = (String) mCountyCodeSpinner.getItemAtPosition(pos);
                // The formatted value also becomes the spinner prompt, and its trimmed form
                // replaces mCountryCode, including after the setSelection call in setCountryCode.
                String countycode = PhoneVerficationUtil.getFormattercountryCode(str);
                mCountryCode = countycode.trim();
                mCountyCodeSpinner.setPrompt(countycode);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
}
