/*
 * Shows one device contact's name, photo, phone numbers and email addresses, and lets the user
 * tick any of them to share. The contact URI arrives as the launch intent's data. setUpIntent
 * reads it through the contacts provider before setUpLayout builds the two lists, because the
 * adapters are created once from the lists it fills. Row taps toggle items in two selection lists.
 * The post menu action packs the ticked entries into JSON and returns it to the caller as the
 * activity result.
 */
package com.zalrebex.teamchatsdk;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalrebex.teamchatsdk.adapter.EmailListAdapter;
import com.zalrebex.teamchatsdk.adapter.PhoneNumListAdapter;
import com.zalrebex.teamchatsdk.entity.ContactEmailObject;
import com.zalrebex.teamchatsdk.entity.ContactPhoneObject;
import com.zalrebex.teamchatsdk.utility.AppUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import garvevia.TeamChatRoundedImageView;
import garvevia.TeamchatTextView;

public class ContactInfoActivity extends PrivateBaseActivity {

    private ArrayList<String> mPhoneNumbers =  new ArrayList<>();
    private ArrayList<String> mEmailsStrings =  new ArrayList<>();
    private ArrayList<ContactPhoneObject> mPhones =  new ArrayList<>();
    private ArrayList<ContactEmailObject> mEmails =  new ArrayList<>();
    private String mDisplayName = "";
    private String mPhotoUri= "";
    private PhoneNumListAdapter mPhoneListAdapter = null;
    private EmailListAdapter mEmailListAdapter = null;
    /**
     * Items the user has ticked, in tap order. The capacity of 10 is only an initial size, not a
     * limit. These lists, not the full ones, are what onPostClick sends.
     */
    private ArrayList<ContactPhoneObject> mSelectedContactPhoneList = new ArrayList<>(10);
    private ArrayList<ContactEmailObject> mSelectedContactEmailList = new ArrayList<>(10);
    /**
     * setUpIntent must run before setUpLayout so that mPhones and mEmails are filled when the
     * adapters wrap them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.contact_info_layout);
        setHomeButtonEnable(false);
        setTitle(getString(R.string.contact_info));
        setUpIntent(getIntent());
        setUpLayout();
    }


    /**
     * Reads the contact row named by the intent's data URI, then that contact's phone and email
     * rows by contact id. With no intent, no URI or a cursor without rows, every field keeps its
     * empty default and both lists stay empty.
     */
    private void setUpIntent(Intent intent) {

        ContentResolver contactResolver = getContentResolver();
        if (intent != null) {
            Uri uri = intent.getData();
            Cursor cursor = null;
            if (contactResolver != null && uri != null) {
                cursor = contactResolver.query(uri, null, null, null, null);
            }
            if (cursor != null && cursor.moveToFirst()) {
                mDisplayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                mPhotoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

                // HAS_PHONE_NUMBER is read as a string and parsed. The phone query runs only when
                // the value is above zero, so a contact without numbers shows an empty phone list.
                if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    Cursor pCur = contactResolver.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{contactId},
                            null);

                    // One row per number of this contact. The numeric type is turned into its
                    // localized label, such as Home or Mobile, through the platform's
                    // getTypeLabel.
                    while (pCur.moveToNext()) {
                        ContactPhoneObject conatctPhObj = new ContactPhoneObject("");
                        String phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        int type = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        String s = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), type, "");
                        conatctPhObj.setLabel(s);
                        conatctPhObj.setPhone(phone);
                        mPhoneNumbers.add(phone);
                        mPhones.add(conatctPhObj);
                    }
                    pCur.close();
                }


                // Emails are queried for the same contact id whether or not the contact has phone
                // numbers.
                Cursor emailCursor =
                        contactResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                new String[]{contactId}, null);
                while (emailCursor.moveToNext()) {
                    ContactEmailObject conatctEmailObj = new ContactEmailObject("");
                    String email =
                            emailCursor.getString(emailCursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    int type = emailCursor.getInt(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                    String s = (String) ContactsContract.CommonDataKinds.Email.getTypeLabel(getResources(), type, "");
                    conatctEmailObj.setLabel(s);
                    conatctEmailObj.setEmail(email);
                    mEmailsStrings.add(email);
                    mEmails.add(conatctEmailObj);
                }

                emailCursor.close();
            }
            // The main cursor is closed last, after both child queries, and also when it had no
            // rows.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void setUpLayout() {

        ListView phoneNumberRadioGroup = (ListView)findViewById(R.id.phone_number_list);
        ListView emailRadioGroup = (ListView)findViewById(R.id.email_list);
        TeamChatRoundedImageView displayImage = (TeamChatRoundedImageView)findViewById(R.id.profile_image);
        // The photo is set only when the contact has a thumbnail URI; otherwise the layout's
        // default image stays.
        if(displayImage!=null && !TextUtils.isEmpty(mPhotoUri))
        {
            displayImage.setImageURI(Uri.parse(mPhotoUri));
        }
        TeamchatTextView teamchatTextView = (TeamchatTextView)findViewById(R.id.contact_displayname);
        teamchatTextView.setText(mDisplayName);

        // Both adapters are built once over the lists setUpIntent filled.
        mPhoneListAdapter = new
                PhoneNumListAdapter(this, mPhones);

        mEmailListAdapter = new
                EmailListAdapter(this, mEmails);

        phoneNumberRadioGroup.setAdapter(mPhoneListAdapter);
        phoneNumberRadioGroup.setOnItemClickListener(getOnPhoneListItemClickListener());
        emailRadioGroup.setAdapter(mEmailListAdapter);
        emailRadioGroup.setOnItemClickListener(getOnEmailListItemClickListener());
    }

    private AdapterView.OnItemClickListener getOnPhoneListItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactPhoneObject selectedContactMember = null;
                if (mPhoneListAdapter != null) {
                    selectedContactMember = mPhoneListAdapter.getItem(position);
                }
                if (selectedContactMember != null) {
                    ImageView selectionMemberImageView = (ImageView) view.findViewById(R.id.selectionimg);

                    // Tapping toggles the row. An item already in the selection list is removed
                    // and its row shows the unchecked image; otherwise it is added and shows the
                    // checked one. Membership is tested with the list's contains, so it relies on
                    // ContactPhoneObject's equals.
                    if (mSelectedContactPhoneList.contains(selectedContactMember)) {
                        selectionMemberImageView.setImageDrawable(getResources().getDrawable(R.drawable.uncheck));
                        removeContactPhone(selectedContactMember);
                    } else {
                        selectionMemberImageView.setImageDrawable(getResources().getDrawable(R.drawable.checked));
                        addContactPhone(selectedContactMember);

                    }
                }
            }
        };
    }

    /**
     * Appends without a duplicate check; the click handler calls contains first.
     */
    public void addContactPhone(ContactPhoneObject contact) {
        mSelectedContactPhoneList.add(contact);
    }

    public void removeContactPhone(ContactPhoneObject contact) {
        mSelectedContactPhoneList.remove(contact);
    }


    /**
     * Same toggle as the phone list, keeping mSelectedContactEmailList in step with the rows'
     * check images.
     */
    private AdapterView.OnItemClickListener getOnEmailListItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactEmailObject selectedContactMember = null;
                if (mEmailListAdapter != null) {
                    selectedContactMember = mEmailListAdapter.getItem(position);
                }
                if (selectedContactMember != null) {
                    ImageView selectionMemberImageView = (ImageView) view.findViewById(R.id.selectionimg);

                    if (mSelectedContactEmailList.contains(selectedContactMember)) {
                        selectionMemberImageView.setImageDrawable(getResources().getDrawable(R.drawable.uncheck));
                        removeContactEmail(selectedContactMember);
                    } else {
                        selectionMemberImageView.setImageDrawable(getResources().getDrawable(R.drawable.checked));
                        addContactEmail(selectedContactMember);
                    }
                }
            }
        };
    }

    public void addContactEmail(ContactEmailObject contact) {
        mSelectedContactEmailList.add(contact);
    }

    public void removeContactEmail(ContactEmailObject contact) {
        mSelectedContactEmailList.remove(contact);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu1) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.post_chatlet, menu1);
        return super.onCreateOptionsMenu(menu1);
    }


    /**
     * Handles the home button and the post action from R.menu.post_chatlet; any other item goes to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int i = item.getItemId();
        if (i == android.R.id.home) {
            finish();
        } else if (i == R.id.action_post) {
            onPostClick();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * With nothing ticked in either list, an alert is shown and the screen stays open.
     */
    private void onPostClick() {
        if (mSelectedContactPhoneList.size() <= 0 && mSelectedContactEmailList.size() <= 0) {
            AppUtility.showAlert(this, getResources().getString(R.string.failed),
                    getResources().getString(R.string.conatct_non_selection_alert));
        } else {
            // The result has a "name" field and a "pl" field. pl holds the payload serialized to a
            // string, for example
            // {"name":"...","email":[{"label":"Work","email":"..."}],"phone":[...]}, so the
            // receiver must parse it a second time.
            JSONObject contactInfo = new JSONObject();
            try {
                contactInfo.put("name", mDisplayName);
                JSONObject payLoadJson = new JSONObject();
                payLoadJson.put("name", mDisplayName);
                payLoadJson.put("email", getEmailJson());
                payLoadJson.put("phone", getPhoneJson());
                contactInfo.put("pl", payLoadJson.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This intent only carries the result data back through setResult;
            // ComposeScreenActivity is not started from here.
            Intent intent = new Intent(this, ComposeScreenActivity.class);
            intent.putExtra("contact_selection", contactInfo.toString());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * One object with "label" and "phone" per ticked number, in tap order; an empty selection
     * gives an empty array.
     */
    private JSONArray getPhoneJson() {
        JSONArray phoneArray = new JSONArray();
        for (int i = 0; i < mSelectedContactPhoneList.size(); i++) {
            ContactPhoneObject contactObj = mSelectedContactPhoneList.get(i);
            JSONObject phoneObj = new JSONObject();
            try {
                phoneObj.put("label", contactObj.getLabel());
                phoneObj.put("phone", contactObj.getPhone());
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            phoneArray.put(phoneObj);
        }

        return phoneArray;
    }

    /**
     * One object with "label" and "email" per ticked address, in tap order; an empty selection
     * gives an empty array.
     */
    private JSONArray getEmailJson() {
        JSONArray emailArray = new JSONArray();
        for (int i = 0; i < mSelectedContactEmailList.size(); i++) {
            ContactEmailObject contactObj = mSelectedContactEmailList.get(i);
            JSONObject phoneObj = new JSONObject();
            try {
                phoneObj.put("label", contactObj.getLabel());
                phoneObj.put("email", contactObj.getEmail());
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            emailArray.put(phoneObj);
        }

        return emailArray;
    }

}
