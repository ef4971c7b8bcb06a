/*
 * Shows a contact passed as a JSON string in the "contact_info" intent extra and lets the user
 * save it to the device address book. onCreate first parses the extra into the name field and the
 * email and phone lists, then setUpView builds one row per entry and wires the add button. The add
 * button turns the same lists into a single ContactsContract batch, so whatever the parser kept is
 * exactly what gets displayed and what gets inserted.
 */
package com.zalrebex.teamchatsdk;

import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalrebex.teamchatsdk.entity.ContactEmailObject;
import com.zalrebex.teamchatsdk.entity.ContactPhoneObject;
import com.zalrebex.teamchatsdk.utility.Constants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import garvevia.TeamchatButton;
import garvevia.TeamchatTextView;

public class ContactViewerActivity extends PrivateBaseActivity
{
    /**
     * Display name from the "name" key; stays empty when the key is absent, and is also what the
     * add button writes as DISPLAY_NAME.
     */
    private String mConatctName = "";
    /**
     * Raw "email" array, kept only long enough for generateEmails to walk it.
     */
    private JSONArray mEmailJsonArray = null;
    private JSONArray mPhoneJsonArray = null;
    /**
     * Parsed entries that drive both the rows built in setUpView and the inserts made by the add
     * button.
     */
    private ArrayList<ContactEmailObject> mEmails = new ArrayList<>();
    private ArrayList<ContactPhoneObject> mPhones = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_contact_viewer);
        setTitle(getResources().getString(R.string.contact_info));
        // Parsing must finish before setUpView, since the views are built only from the lists
        // filled here.
        getContactInfoFromIntent();
        setUpView();

    }

    private void getContactInfoFromIntent() {
        Intent intent = getIntent();
        // A missing intent, a missing extra or an empty string leaves the name empty and both
        // lists empty, so the screen shows no rows and the add button inserts a contact with only
        // a blank name.
        if(intent != null && intent.hasExtra("contact_info")) {
            String contactInfo = intent.getStringExtra("contact_info");
            if(!TextUtils.isEmpty(contactInfo)) {
                // One try covers all three keys: if "email" exists but is not an array,
                // getJSONArray throws and the "phone" key is never read, though a name read before
                // the failure is kept.
                try {
                    JSONObject contactJson = new JSONObject(contactInfo);
                    if(contactJson != null) {
                        if(contactJson.has("name"))
                            mConatctName = contactJson.getString("name");
                        if(contactJson.has("email")) {
                            mEmailJsonArray = contactJson.getJSONArray("email");
                            if(mEmailJsonArray != null)
                                generateEmails();
                        }
                        if(contactJson.has("phone")) {
                            mPhoneJsonArray = contactJson.getJSONArray("phone");
                            if(mPhoneJsonArray != null)
                                generatePhones();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void generateEmails() {
        // Each element is handled in its own try, so an element that is not a JSON object is
        // skipped while the rest are still added; for ["x", {...}] only the second becomes an
        // entry.
        for(int i=0; i< mEmailJsonArray.length(); i++) {
            try {
                JSONObject emailObj = mEmailJsonArray.getJSONObject(i);
                if(emailObj  != null) {
                    // The object is turned back into text because ContactEmailObject is built from
                    // a JSON string.
                    ContactEmailObject email = new ContactEmailObject(emailObj.toString());
                    mEmails.add(email);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void generatePhones() {
        // Same per-element handling as generateEmails, producing ContactPhoneObject entries.
        for(int i=0;i< mPhoneJsonArray.length(); i++){
            try {
                JSONObject phoneObj = mPhoneJsonArray.getJSONObject(i);
                if(phoneObj != null) {
                    ContactPhoneObject email = new ContactPhoneObject(phoneObj.toString());
                    mPhones.add(email);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void setUpView() {
        TeamchatTextView teamchatTextView = (TeamchatTextView) findViewById(R.id.contact_displayname);
        teamchatTextView.setText(mConatctName);
        LinearLayout phLayout = (LinearLayout) findViewById(R.id.ph_layout);
        LinearLayout emailLayout = (LinearLayout) findViewById(R.id.email_layout);
        for(ContactPhoneObject phoneObject: mPhones) {
            // Each entry gets its own copy of the shared template, filled and appended in list
            // order.
            View phnumView = getLayoutInflater().inflate(R.layout.phone_email_view_template, null);
            TeamchatTextView ph_num = (TeamchatTextView) phnumView.findViewById(R.id.phnum_email);
            TeamchatTextView label = (TeamchatTextView) phnumView.findViewById(R.id.ph_email_label);
            ph_num.setText(phoneObject.getPhone());
            label.setText(phoneObject.getLabel());
            phLayout.addView(phnumView);
        }

        for(ContactEmailObject emailObject: mEmails) {
            View emailView = getLayoutInflater().inflate(R.layout.phone_email_view_template, null);
            TeamchatTextView ph_num = (TeamchatTextView) emailView.findViewById(R.id.phnum_email);
            TeamchatTextView label = (TeamchatTextView) emailView.findViewById(R.id.ph_email_label);
            // Email rows reuse the phone template, so only the icon is swapped to mark them as
            // email.
            ImageView iconView = (ImageView) emailView.findViewById(R.id.icon_contacttype);
            iconView.setImageResource(R.drawable.email_icon_green);
            ph_num.setText(emailObject.getEmail());
            label.setText(emailObject.getLabel());
            emailLayout.addView(emailView);
        }
        TeamchatButton btnAdd = (TeamchatButton) findViewById(R.id.add_contact);
        View.OnClickListener addClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                // The raw contact insert is about to become operation 0, so this index (0) is what
                // every data row refers back to; applyBatch replaces the reference with the new
                // raw contact's row id.
                int rawContactID = ops.size();
                // Raw contact
                ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                        .build());
                // Names
                ops.add(ContentProviderOperation.
                        newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, mConatctName)
                        .build());
                //Numbers
                for(int i=0; i<mPhones.size(); i++) {
                    // Each phone is stored with TYPE_CUSTOM so the entry's own label text is used
                    // as its label.
                    ops.add(ContentProviderOperation.
                            newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mPhones.get(i).getPhone())
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                            .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, mPhones.get(i).getLabel())
                            .build());
                }
                //mails
                for(int j=0; j<mEmails.size(); j++) {
                    // Emails follow the same pattern, with the address in Email.DATA and a custom
                    // type carrying the entry's label.
                    ops.add(ContentProviderOperation.
                            newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, mEmails.get(j).getEmail())
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM)
                            .withValue(ContactsContract.CommonDataKinds.Email.LABEL, mEmails.get(j).getLabel())
                            .build());
                }
                try {
                    // All inserts are applied as one batch; on success a confirmation toast is
                    // shown and the screen closes.
                    getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                    Toast.makeText(getBaseContext(), Constants.CONTACT_ADDED_MSG, Toast.LENGTH_SHORT).show();
                    finish();
                } catch (RemoteException e) {
                    // On either exception the stack trace is logged, no message is shown and the
                    // screen stays open so the user can tap again.
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
        };
        btnAdd.setOnClickListener(addClickListener);
     }
}
