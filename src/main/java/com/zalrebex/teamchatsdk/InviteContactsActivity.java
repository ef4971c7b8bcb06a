/*
 * Lets the user pick e-mail contacts from the device and send them invitations through an e-mail
 * invite API, with a search box that also accepts typed addresses. onCreate reads the caller code
 * and starts a background loader. The loader gathers and sorts local e-mail contacts, keeps only
 * same-domain ones when the caller code is 1, and installs the list adapter. The adapter is given
 * the same selection set that row taps, the search add button and the invite button change. A
 * confirmed dialog turns that set into a JSON array, calls the API, logs an analytics event and
 * clears the selection.
 */
package com.zalrebex.teamchatsdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalrebex.teamchatsdk.adapter.AddressBookAdapter;
import com.zalrebex.teamchatsdk.analytics.AnalyticsTrackingHelper;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.entity.Contact;
import com.zalrebex.teamchatsdk.entity.MyContactMimeType;
import com.zalrebex.teamchatsdk.network.InviteUsingEmailAPI;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.Constants;
import com.zalrebex.teamchatsdk.utility.ContactUtils;
import com.zalrebex.teamchatsdk.utility.DebugUtility;
import com.zalrebex.teamchatsdk.utility.DialogUtility;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import garvevia.PinnedSectionListView;

public class InviteContactsActivity extends PrivateBaseActivity {
    /**
     * Full loaded contact list, or the domain-filtered one when the caller code is 1; it stays
     * null until the loader's onPostExecute runs.
     */
    private ArrayList<Contact> mInviteContactList;
    private AddressBookAdapter mInviteContactAdapter;
    private DialogInterface.OnClickListener mSendInviteDialogClickListener;
    private DialogInterface.OnClickListener mSendInviteAllDialogClickListener;
    private AlertDialog.Builder mBuilder;
    private PinnedSectionListView mInviteMembersList;
    private Button mInviteMemberButton;
    /**
     * The same set object is given to the adapter, so adding, removing or clearing here changes
     * what the adapter draws once it is refreshed.
     */
    private HashSet<Contact> mSelectedInviteContactList = new HashSet<Contact>();
    private SearchView mSearchView;
    /**
     * Current search result; it starts as the very same list object as mInviteContactList, and
     * invite-all selects exactly this list.
     */
    private ArrayList<Contact> mFilteredContactList;
    /**
     * A value of 1 turns on the domain filter and picks the "Invite via Org" analytics event; any
     * other value uses the whole address book.
     */
    private int mInviteCaller;
    /**
     * Addresses typed into the search box; they are built with a null id, which is how row taps
     * tell them apart from address-book contacts.
     */
    private ArrayList<Contact>mNewContacts=new ArrayList<Contact>();
    /**
     * Comma-joined e-mails of the last invited batch, written by getJSONForInvitedMembers and read
     * later by sendInviteEvent.
     */
    private String mMembersString;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.echat_screen_invite_contacts);
        setHomeButtonEnable(false);
        setTitle(R.string.choose_contacts);

        // Initialize member variables
        initializeViews();
        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            // getInt yields 0 when the key is absent, so a launch without the caller extra uses
            // the full address book.
            mInviteCaller = extras.getInt(Constants.InviteConstants.CALLER);

        }

        // The progress indicator stays up until the loader's onPostExecute hides it.
        showProgress();
        InviteContactsLoader InviteContactsFetchTask = new InviteContactsLoader(this);
        // Runs on the thread pool rather than the default serial executor, so the load does not
        // queue behind other AsyncTasks.
        InviteContactsFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public int getSelectionCount(){
        return mSelectedInviteContactList == null ? 0 : mSelectedInviteContactList.size();
    }

    /**
     * With nothing selected the button becomes the invite-all button; with 3 selected it reads the
     * invite text followed by " (3)". Visibility is only set in the empty branch.
     */
    private void updateButtonStatus() {
        if (getSelectionCount() == 0) {
           mInviteMemberButton.setVisibility(View.VISIBLE);
            mInviteMemberButton.setText(getString(R.string.invite_all_strings));

        } else {
            mInviteMemberButton.setText(getString(R.string.invite_text_first)  + " (" + getSelectionCount() + ")");

        }
    }

    //region initializing views
    private void initializeViews() {
        // Initialize the Button for Invite Contacts
        mInviteMemberButton = (Button) findViewById(R.id.choose_action_btn);

        // Initialize the List for Invite Contacts
        mInviteMembersList = (PinnedSectionListView) findViewById(R.id.lv_contacts);
        mInviteMemberButton.setOnClickListener(getOnClickListenerForCreate());

        mInviteMembersList.setOnItemClickListener(getOnItemClickListener());

        // To initialize Listeners
        InitializeListeners();
    }
    //endregion

    private void InitializeListeners() {

        // Confirms an invite of a hand-picked selection; Send does nothing if the set has become
        // empty.
        mSendInviteDialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (mSelectedInviteContactList.size() > 0) {
                            inviteViaEmail(getJSONForInvitedMembers());
                        }


                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };

        // Confirms invite-all; the click handler filled the selection with every filtered contact
        // before showing this, so cancelling clears that temporary selection and refreshes the
        // rows.
        mSendInviteAllDialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (mSelectedInviteContactList.size() > 0) {
                            inviteViaEmail(getJSONForInvitedMembers());
                        }


                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (mSelectedInviteContactList != null) {
                            mSelectedInviteContactList.clear();
                            mInviteContactAdapter.notifyDataSetChanged();
                        }
                        dialog.cancel();
                        break;
                }
            }
        };


        // One builder is reused, and every showDialog call overwrites its title, message and
        // button listeners.
        mBuilder = new AlertDialog.Builder(this);
    }

    /**
     * Builds one {name, email} object per selected contact. HashSet iteration order is not
     * defined, so neither the array order nor the e-mail order is fixed.
     */
    private JSONArray getJSONForInvitedMembers() {
        JSONArray invitedMembersJSONArray = new JSONArray();
        JSONObject contactDetailObject;
        mMembersString = "";

        for (Contact inviteContact : mSelectedInviteContactList) {
            contactDetailObject = new JSONObject();
            try {
                contactDetailObject.put("name", inviteContact.getContactMemberName());
                contactDetailObject.put("email", inviteContact.getContactMemberData());
                // For a@x and b@y this builds ", a@x, b@y"; the replaceFirst below drops the
                // leading separator to give "a@x, b@y", and with no selection the string stays
                // empty.
                mMembersString=mMembersString+", "+inviteContact.getContactMemberData();

                invitedMembersJSONArray.put(contactDetailObject);
            }
            catch(Exception exception){

                // A contact that fails here is left out and the loop goes on with the rest.
                DebugUtility.printStackTrace(exception);
            }
        }
        mMembersString = mMembersString.replaceFirst(", ","");

        return invitedMembersJSONArray;
    }

    /**
     * With no network only an alert is shown, and the selection is kept.
     */
    private void inviteViaEmail(JSONArray inviteMembersList) {
        if (AppUtility.isNetworkAvailable(this)) {
            this.showProgress();
            InviteUsingEmailAPI inviateViaEmail = new InviteUsingEmailAPI(this, inviteMembersList, new OnAPIResponseListener() {

                @Override
                public void onSuccess(Object dataModel) {
                    hideProgress();
                    try {
                        // The response is parsed from the data model's string form. A missing
                        // "status" key throws and is caught below, so no toast or event is sent,
                        // but the selection is still cleared.
                        JSONObject inviteResponseJSONObject = new JSONObject(dataModel.toString());
                        if (inviteResponseJSONObject.getString("status").equals("Success")) {
                            DialogUtility.showToast(InviteContactsActivity.this, getString(R.string.send_invitation));
                            sendInviteEvent(true);

                        } else {
                            AppUtility.showAlert(InviteContactsActivity.this, getString(R.string.failed), inviteResponseJSONObject.getString("message"));
                            sendInviteEvent(false);
                        }
                    } catch (Exception exception) {
                        DebugUtility.printStackTrace(exception);
                    }
                    // The selection is cleared whatever the status, so a failed batch must be
                    // picked again.
                    mSelectedInviteContactList.clear();
                    if (mInviteContactAdapter != null) {
                        // The adapter gets the full list back here, not the current search result.
                        mInviteContactAdapter.setDataSet(mInviteContactList,  mSelectedInviteContactList,mNewContacts);
                        updateButtonStatus();

                    }

                }

                @Override
                public void onLoadingStart() {
                    hideProgress();
                }

                @Override
                public void onFailure(Object dataModel) {
                    hideProgress();
                }

                @Override
                public void onError(Object dataModel) {
                    hideProgress();
                }

                @Override
                public void onCancel() {
                    hideProgress();
                }

                @Override
                public void onConnectionFailure() {
                    hideProgress();
                }
            });

            // Nothing is sent until start() is called.
            inviateViaEmail.start();

        } else {
            AppUtility.noNetworkAlertDialog(this);
        }
    }

    //region listeners
    private View.OnClickListener getOnClickListenerForCreate() {
        return new View.OnClickListener() {
            public void onClick(View v) {

                // An empty selection means the button acts as invite-all.
                if (mSelectedInviteContactList.size() <= 0) {

                    if (mFilteredContactList != null && mFilteredContactList.size() > 0) {

                        if (mSelectedInviteContactList != null) {

                            // Selects every contact in the current search result, so with a query
                            // active "all" means only the matches.
                            mSelectedInviteContactList.addAll(mFilteredContactList);
                            String finalMessage;
                            // A count of 1 uses the single-contact word and anything larger the
                            // members word; both go with the count into send_inviteto_text.
                            int count=mSelectedInviteContactList.size();
                            if(count>1)
                            {
                                finalMessage=getString(R.string.members_text);
                            } else {
                                finalMessage=getString(R.string.contact_text);
                            }
                            String message = getString(R.string.send_inviteto_text, count, finalMessage);
                            showDialog(message,mSendInviteAllDialogClickListener);

                        }
                    }


                } else {

                    int count=mSelectedInviteContactList.size();
                    String finalMessage;
                    if(count>1)
                    {
                        finalMessage=getString(R.string.members_text);
                    } else {
                        finalMessage=getString(R.string.contact_text);
                    }
                    String message = getString(R.string.send_inviteto_text, count, finalMessage);
                    showDialog(message,mSendInviteDialogClickListener);
                }


            }
        };
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showDialog(String finalMessage,final DialogInterface.OnClickListener listener){

        mBuilder.setTitle(getString(R.string.invite_text))
                .setMessage(finalMessage)
                .setPositiveButton(getString(R.string.Send_text), listener)
                .setNegativeButton(getString(R.string.cancel), listener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // For invite-all this also clears the temporary selection, because the
                    // negative branch of that listener does so.
                    public void onCancel(DialogInterface dialog) {
                        // Back key or outside tap is handled like the cancel button.
                        listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });

        mBuilder.show();

    }

    private AdapterView.OnItemClickListener getOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Set when the tapped contact's e-mail matches one already selected.
                boolean Isduplicate=false;
                Contact contactMember = mInviteContactAdapter.getItem(position);
                // Section header rows are ignored.
                if(!contactMember.getSection()){

                ImageView selectionImageView = (ImageView) view.findViewById(R.id.selectionimg);
                if (mSelectedInviteContactList.contains(contactMember)) {
                    // Typed-in contacts have a null id; they are also dropped from mNewContacts,
                    // and the adapter is rebuilt from the filtered list so their row goes away.
                    if(contactMember.getContactMemberId()==null)
                    {  mNewContacts.remove(contactMember);
                        mInviteContactAdapter.setDataSet(mFilteredContactList,mSelectedInviteContactList,mNewContacts);
                    }
                    else {

                        selectionImageView.setImageDrawable(getResources().getDrawable(R.drawable.uncheck));
                    }
                        selectionImageView.setImageDrawable(getResources().getDrawable(R.drawable.uncheck));
                        removeContact(contactMember);
                } else {
                    // Compares by e-mail data, so two device entries sharing one address cannot
                    // both be selected; a match shows the duplicate alert and leaves the selection
                    // as it was.
                    for( Contact selectedMember:mSelectedInviteContactList)
                    {
                        if(selectedMember.getContactMemberData().equals(contactMember.getContactMemberData()))
                        {
                            AppUtility.showAlert(InviteContactsActivity.this, getString(R.string.duplicate_string), getString(R.string.duplicate_contacts_description));
                             Isduplicate = true;

                        }
                    }
                    if(!Isduplicate) {
                        selectionImageView.setImageDrawable(getResources().getDrawable(R.drawable.checked));
                        addContact(contactMember);

                    }



                }}
            }
        };
    }
    //endregion

    private void addContact(Contact contact) {
        // Every selection change goes through addContact or removeContact, so the button label
        // stays in step with the set size.
        mSelectedInviteContactList.add(contact);
        updateButtonStatus();

    }

    private void removeContact(Contact contact) {

        mSelectedInviteContactList.remove(contact);
        updateButtonStatus();

    }


    /**
     * Loads contacts off the main thread and hands the sorted result to onPostExecute, which sets
     * the activity's lists and adapter.
     */
    class InviteContactsLoader extends AsyncTask<Void, Void, ArrayList<Contact>> {
        private Context mContext;

        public InviteContactsLoader(Context context) {
            this.mContext = context;
        }

        /**
         * Keeps contacts whose e-mail contains the current domain as a plain substring; it reads
         * mInviteContactList, so it must run after onPostExecute has assigned it.
         */
        private ArrayList<Contact> getfilterInviteContactsList() {
            ArrayList<Contact> domainInviteList = new ArrayList<Contact>();
            String currentDomain = ContactUtils.getDomain(InviteContactsActivity.this);
            for (Contact inviteMember : mInviteContactList) {
                if (inviteMember.getContactMemberData().contains(currentDomain))
                    domainInviteList.add(inviteMember);
            }
            return domainInviteList;

        }

        @Override
        protected ArrayList<Contact> doInBackground(Void... params) {

            // A one-element list holding the current user's address is passed to loadLocalContacts
            // together with the set it fills.
            ArrayList<String> mUserEmailList = new ArrayList<String>();
            mUserEmailList.add(CurrentUserInfo.currentUserEmailAddress(context));
            ArrayList<Contact> localContactList = new ArrayList<Contact>();
            // Results are gathered in a set and then copied into a list, since only a list can be
            // sorted.
            HashSet<Contact> unsortedList = new HashSet<Contact>();

            ContactUtils.loadLocalContacts(ContactUtils.getLocalEmails(mContext), MyContactMimeType.EMAIL, unsortedList, mUserEmailList);
            localContactList.addAll(unsortedList);

            ContactUtils.sortContacts(localContactList);

            return localContactList;

        }

        @Override
        protected void onPostExecute(ArrayList<Contact> localContactList) {
            super.onPostExecute(localContactList);

            // A null result leaves any earlier list in place.
            if (localContactList != null)
                mInviteContactList = localContactList;
            if (mInviteCaller == 1) {
                mInviteContactList = getfilterInviteContactsList();
            }

            mFilteredContactList = mInviteContactList;
            // With no contacts only an alert is shown and no adapter is made, which is why other
            // code checks mInviteContactAdapter for null.
            if (mInviteContactList.size() == 0) {
                AppUtility.showAlert(context, getString(R.string.no_contact_text), getString(R.string.no_contact_text_des));

            } else {
                mInviteContactAdapter = new AddressBookAdapter(InviteContactsActivity.this, mInviteContactList, mSelectedInviteContactList);
                mInviteMembersList.setAdapter(mInviteContactAdapter);
            }
            hideProgress();

        }
    }


    // Code for search

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate menu to add items to action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_search, menu);
        initSearch(menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void initSearch(Menu menu) {


        // This exact drawable object is kept so the click handler can compare the close button's
        // icon by reference.
        final Drawable customCloseDrawable = getResources().getDrawable(R.drawable.invite_add);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        AppUtility.setBackgroundForSearchView(mSearchView);
        mSearchView.setQueryHint(getString(R.string.search_hint));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

             @Override
             public boolean onQueryTextChange(String newText) {
                 // Any non-null text swaps the search close icon for the add icon.
                 if(newText!=null)
                 {
                     ImageView auto = (ImageView)findViewById(R.id.search_close_btn);
                    auto.setImageDrawable(customCloseDrawable);

                 }

                 if (newText != null)
                     mFilteredContactList = ContactUtils.getFilteredList(newText, mInviteContactList);
                 if (mInviteContactAdapter != null) {
                     mInviteContactAdapter.setDataSet(mFilteredContactList, mSelectedInviteContactList,mNewContacts);

                 }
                 ((ImageView) findViewById(R.id.search_close_btn)).setOnClickListener(new View.OnClickListener() {
                     public void onClick(View v) {
                         EditText et;
                         String text;

                         et = (EditText) findViewById(R.id.search_src_text);

                         // The close button shows the add icon while typing; tapping it adds the typed e-mail
                         Drawable drawable =((ImageView)v).getDrawable();
                         // Only acts while the button shows this exact add drawable; with any
                         // other icon the tap does nothing here.
                         if (drawable == customCloseDrawable) {


                         text = et.getText().toString();

                         // A valid address becomes a contact with a null id, is selected, and the
                         // field is cleared, which sends an empty query back through
                         // onQueryTextChange.
                         if(AppUtility.isValidEmail(text)) {
                             Contact newContact = new Contact(null, text, null, null, true, MyContactMimeType.EMAIL);
                             mNewContacts.add(newContact);
                             addContact(newContact);
                             if (mInviteContactAdapter != null) {
                                 mInviteContactAdapter.setDataSet(mFilteredContactList, mSelectedInviteContactList, mNewContacts);
                             }
                             et.setText("");
                         }
                         else
                         {
                             AppUtility.showAlert(InviteContactsActivity.this,  getString(R.string.enter_details),  getString(R.string.email_address_error_message));

                         }

}
                     }
                 });

                 // Returning false leaves the default SearchView handling in place.
                 return false;
             }


             @Override
             public boolean onQueryTextSubmit(String query) {

                 return false;
             }
         });

    }

    /**
     * The event name follows the caller code. The member list comes from mMembersString, so this
     * must run after getJSONForInvitedMembers; it is only called from the API success callback.
     */
    private void sendInviteEvent(boolean success){
        String event;
        JSONObject properties=new JSONObject();
        if(mInviteCaller==1){
           event= "Invite via Org";
        } else {
          event="Invite via Address book";
        }
        try
        {
            properties.put("email", CurrentUserInfo.currentUserEmailAddress(this));
            properties.put("Org", CurrentUserInfo.currentUserOrganization(context));
            // The boolean is recorded as the text "Success" or "Failure".
            properties.put("Success status", success?"Success":"Failure");
            properties.put("isAdmin","Yes");
            properties.put("Details of otherUsers", mMembersString);
            properties.put("HasPicture",AnalyticsTrackingHelper.isProfilePicPresent(this));
            AnalyticsTrackingHelper.TrackEvent(this, event, properties,false);
        } catch(JSONException e){
            e.printStackTrace();
        }

    }


}
