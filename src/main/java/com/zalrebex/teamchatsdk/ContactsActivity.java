/*
 * Lets the user pick contacts for a new chat, a new group or a member change. Contacts come from
 * the server, the phone address book and a custom contact provider, chosen by
 * Teamchat.getContactBookOption(). Every loading path ends in addCustomContacs, which sorts the
 * merged mContactUsersList and builds the adapter; the phone read runs first in ContactsLoader,
 * off the main thread. Taps and typed e-mail addresses fill mSelectionList, and each change calls
 * updateStatus to redraw the bottom bar. The action taken then depends on mMode: mode 0 opens a
 * new room or group, while modes 1 and 999 hand the selection back to the calling screen.
 */
package com.zalrebex.teamchatsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.teamchatsdk.adapter.AddressBookAdapter;
import com.zalrebex.teamchatsdk.analytics.AnalyticsTrackingHelper;
import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.OnCompletionListener;
import com.zalrebex.teamchatsdk.dao.User;
import com.zalrebex.teamchatsdk.entity.Contact;
import com.zalrebex.teamchatsdk.entity.MyContactMimeType;
import com.zalrebex.teamchatsdk.sdk.Teamchat;
import com.zalrebex.teamchatsdk.utility.AppConstants;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.ContactUtils;
import com.zalrebex.teamchatsdk.utility.DebugUtility;
import com.zalrebex.teamchatsdk.utility.SharedPrefrencesUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import garvevia.PinnedSectionListView;

public class ContactsActivity extends PrivateBaseActivity {

	/**
	 * Appended by each source in loading order: server users first, then phone contacts, then
	 * custom contacts. onPostExecute also uses it as its lock.
	 */
	private final ArrayList<Contact> mContactUsersList = new ArrayList<Contact>(); // All Contacts List
	/**
	 * Each change goes through addContact, removeContact or the reset in onActivityResult, so the
	 * bottom bar is refreshed after it.
	 */
	private HashSet<Contact> mSelectionList = new HashSet<>(10);

	private RelativeLayout mBottomViewLayout;
	private LinearLayout mChooseActionButtonLayout;
	private Button		  mChooseActionButton;
	private TextView mStartConversationTextView;
	private TextView mAddMemberTextView;
	

	/**
	 * Read from the "mode" extra in initParams. 0 starts a conversation or group; 1 and 999 both
	 * return the selection to the caller.
	 */
	private int mMode = 0;

	private AddressBookAdapter mContactAdapter; // Custom Adapter
	private PinnedSectionListView mContactList; // Contact List View
	
	/**
	 * Starts with the current user's address (added in loadContacts) plus existing members from
	 * initParams. It is passed to both the server user query and the phone e-mail loader.
	 */
	private ArrayList<String> mUserEmailList = new ArrayList<String>();
	/**
	 * Existing members' phone numbers from initParams, passed to the phone number loader.
	 */
	private ArrayList<String> mUserPhoneNumberList = new ArrayList<String>();
	/**
	 * Result of the latest search filter; it stays empty until the search text first changes.
	 */
	private ArrayList<Contact> mFliteredContactList = new ArrayList<Contact>();
	/**
	 * Addresses typed into the search box. They have a null member id, which the click handler
	 * uses to drop them again on deselection.
	 */
	private ArrayList<Contact> mNewContacts = new ArrayList<Contact>();
	/**
	 * A null value is treated as "all sources" in loadContacts but adds no custom contacts in
	 * addCustomContacs.
	 */
	private EnumSet <Teamchat.ContactType> options;
	
	/**
	 * Created in initializeViews; loadContacts executes it at most once, as an AsyncTask allows
	 * only one run.
	 */
	private ContactsLoader mContactsLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addLayout(R.layout.echat_screen_choose_contact);
		setHomeButtonEnable(false);
		setTitle(R.string.choose_contacts);
		// Must run before loadContacts, which executes the loader created here.
		initializeViews();
		// Runs before loadContacts so existing members' addresses are already in the lists that
		// the server query and the phone loader receive.
		initParams();
		loadContacts();
		initSearch(null);

	}

	/*
	 * Load the contacts list - This can be loaded from server or phone
	 * address book
	 */
	private void loadContacts() {
		
		options = Teamchat.getContactBookOption();
		mUserEmailList.add(CurrentUserInfo.currentUserEmailAddress(this));
		
		// Null options enable every source. Trace for null: server users load if already fetched,
		// then the phone loader runs, and its onPostExecute calls addCustomContacs, which adds no
		// custom entries.
		if (options == null || options.contains(Teamchat.ContactType.ShowServerAddressBookContacts)) {
			// Server users are read only once the "fectshed_contacts" preference is true;
			// otherwise this branch goes straight to the phone or custom sources.
			boolean isContactFetched = SharedPrefrencesUtils.getBoolean(ContactsActivity.this, "fectshed_contacts");
			if (isContactFetched) {
				// Hidden again by addCustomContacs, which ends every path.
				showProgress();
				ArrayList<User> ServerUserList = User.allActiveUsers(ContactsActivity.this, mUserEmailList.toArray(new String[mUserEmailList.size()]));
				loadServerContacts(ServerUserList);
			}
			// Both here and at the other branches, addCustomContacs runs last: directly, or from
			// the loader's onPostExecute. So the adapter exists only after all sources are merged.
			if (options == null || options.contains(Teamchat.ContactType.ShowLocalAddressBookContacts))
				mContactsLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				addCustomContacs();				
		} else if (options.contains(Teamchat.ContactType.ShowLocalAddressBookContacts)) {
			mContactsLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			addCustomContacs();				
		}
	}

	/**
	 * Each server user becomes an e-mail-type contact with its user id and image URL. A null or
	 * empty list adds nothing.
	 */
	private void loadServerContacts(ArrayList<User> userList) {
		if (userList != null && userList.size() > 0) {
			
			for (User serverUser : userList) {
				
				String ContactMembername = serverUser.getProfileName();
				String ContactMemberdata = serverUser.getEmail();
				MyContactMimeType Type = MyContactMimeType.EMAIL;
				String ContactMemberId = serverUser.getUserId().toString();
				String ProfilePicimgUrl = serverUser.getImageUrl();
				// The fifth argument is false here, whereas custom and typed contacts pass true.
				Contact contact=new Contact(ContactMembername, ContactMemberdata,ContactMemberId,ProfilePicimgUrl, false, Type);
				mContactUsersList.add(contact);
			}

		}
	}

	private void initializeViews() {
		mContactList = (PinnedSectionListView) findViewById(R.id.lvContacts_echat_screen_new_choose_contacts);
		mChooseActionButton	= (Button) findViewById(R.id.choose_action_btn);
		Button mEditMemberButton = (Button ) findViewById(R.id.edit_member_btn);
		mStartConversationTextView = (TextView) findViewById(R.id.start_conv_btn);
		mAddMemberTextView = (TextView) findViewById(R.id.add_member_btn);
		mChooseActionButtonLayout = (LinearLayout) findViewById(R.id.choose_action_btn_line_layout);
		mBottomViewLayout = (RelativeLayout) findViewById(R.id.choose_action_btn_layout);
		// Must exist before loadContacts executes it.
		mContactsLoader = new ContactsLoader(this);
		
		// Taps before the adapter exists do nothing, because the handler checks mContactAdapter.
		mContactList.setOnItemClickListener(getOnItemClickListener());
		mEditMemberButton.setOnClickListener(getOnClickListenerForCreate());
		mChooseActionButton.setOnClickListener(getOnClickListenerForCreate());
		mStartConversationTextView.setOnClickListener(getOnClickListenerForCreate());
		mAddMemberTextView.setOnClickListener(getOnClickListenerForCreate());
		
		if (mSelectionList != null && mSelectionList.size() > 0) {
			updateStatus();
		}
		
	}
	
	

	/**
	 * One listener instance per button, each dispatching on the clicked view's id.
	 */
	private View.OnClickListener getOnClickListenerForCreate() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int i = v.getId();
				if (i == R.id.choose_action_btn) {
					if (AppUtility.isNetworkAvailable(ContactsActivity.this)) {
						// Modes 1 and 999 return the selection to the caller. Mode 0 opens group
						// creation with it. Any other mode does nothing.
						if (mMode == 999 || mMode == 1) {
							setgroupMembers();
						} else if (mMode == 0) {
							Intent intent = new Intent(context, CreateGroupChatActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							ArrayList<Contact> participants= new ArrayList<Contact>();
							participants.addAll(mSelectionList);

							intent.putParcelableArrayListExtra("participants", participants);
							// Request 679 is shared with the edit screen; onActivityResult
							// replaces the selection from either result.
							startActivityForResult(intent, 679);
						}
					} else {
						AppUtility.noNetworkAlertDialog(ContactsActivity.this);
					}
				} else if (i == R.id.edit_member_btn) {
					// Unlike the other buttons, editing is not gated on network availability.
					sendEditMemberEvent();
					
					//call edit members activity
					Intent intent = new Intent(ContactsActivity.this, EditContactMemberListActivity.class);
					intent.putExtra("moreparticipent", 0);
					ArrayList<Contact> selectedMembers = new ArrayList<Contact>();
					selectedMembers.addAll(mSelectionList);
					intent.putParcelableArrayListExtra("participants", selectedMembers);
					startActivityForResult(intent, 679);

				} else if (i == R.id.start_conv_btn) {
					if (AppUtility.isNetworkAvailable(ContactsActivity.this)) {
						// Hidden in either callback of createNewRoomApi.
						showProgress();
						createNewRoomApi();
					} else {
						AppUtility.noNetworkAlertDialog(ContactsActivity.this);
					}
				} else if (i == R.id.add_member_btn) {
					if (AppUtility.isNetworkAvailable(ContactsActivity.this)) {
						setgroupMembers();
					} else {
						AppUtility.noNetworkAlertDialog(ContactsActivity.this);
					}
				}
			}
		};
	}
	
	/**
	 * The caller receives the selection under "participants" with result code 697, not RESULT_OK,
	 * and this screen closes.
	 */
	private void setgroupMembers() {
		Intent intents = new Intent();
		ArrayList<Contact> selectedList= new ArrayList<Contact>();
		selectedList.addAll(mSelectionList);
		intents.putParcelableArrayListExtra("participants", selectedList);
		setResult(697, intents);
		finish();
	}
	
	/**
	 * Reached from the start button. updateStatus shows that button only with exactly one
	 * selection in mode 0, so one contact is expected here. Element 0 would throw on an empty
	 * selection.
	 */
	private void createNewRoomApi() {
		
		ArrayList<Contact> selectedMember=new ArrayList<>();
		selectedMember.addAll(mSelectionList);
		Contact contact =(Contact) selectedMember.toArray()[0];
		// The new room takes the selected contact's display name.
		String roomName =contact.getContactMemberName();
		// No member ids are passed; members are identified only by the phone and e-mail arrays.
		String memberId[] =new String[]{};
		String memberPhone[] = ContactUtils.prepareMemberPhone(selectedMember);
		String memberEmail[] = ContactUtils.prepareMemberEmail(selectedMember);
		
	
		// On failure only the progress is hidden and a failure event sent, so the screen stays
		// open for another try.
		ChatRoom.createRoomWithName(this, roomName, "", "", "" , memberId, memberEmail, memberPhone, false, false , new OnCompletionListener() {
			
			@Override
			public void onSuccess(Object dataModel) {
				hideProgress();
				sendStartConversationEvent(true);
				closeActivity(dataModel);
			}

			@Override
			public void onError(Object errorMessage) {
				 hideProgress();
				 sendStartConversationEvent(false);
			}
		});
	}
	
	/**
	 * A null result leaves this screen open.
	 */
	private void closeActivity(Object chatRoom) {
    	if (chatRoom != null) {
    		ChatRoom room = (ChatRoom) chatRoom;
    		String roomId = room.getRoomId();
    		// Clears the stored active room id and the cached ChatRoom before opening the new
    		// room, so the chat window starts from the id in the intent.
    		AppConstants.saveAppConstant(this,"active_room_id","");
    		ChatRoom.clearInstance();
    		Intent intent = new Intent(getApplicationContext() , ChatWindowActivity.class );
    		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("intent_room_id", roomId);
    		startActivity(intent);
    		finish();
		}
    }

	@Override
	protected void onActivityResult(int requestcode, int resultcode, Intent intent) {
		super.onActivityResult(requestcode, resultcode, intent);
		// Result 101 finishes this screen for any request code. The code below still runs, but 101
		// differs from RESULT_OK, so the 679 branch is skipped.
		if (resultcode == 101) {
			finish();
		}
		// After edit or group creation returns RESULT_OK, the returned "removed_participants" list
		// becomes the whole selection, and the adapter is redrawn from the full contact list.
		if (requestcode == 679) {
			if (resultcode == Activity.RESULT_OK && intent != null) {
				
				ArrayList<Contact> ExistingContactMemberList = new ArrayList<Contact>();
				ExistingContactMemberList = intent.getExtras().getParcelableArrayList("removed_participants");
				
				if (mSelectionList != null) {
					
					ContactUtils.sortContacts(ExistingContactMemberList);
					mSelectionList.clear();
					mSelectionList.addAll(ExistingContactMemberList);
					updateStatus();
					if (mContactAdapter != null) {
						mContactAdapter.setDataSet(mContactUsersList, mSelectionList, mNewContacts);
					}
				}
			}
		}
	}

	/**
	 * Section header rows are ignored. A selected contact is deselected on tap. An unselected one
	 * is added unless it duplicates a current selection.
	 */
	private AdapterView.OnItemClickListener getOnItemClickListener() {
		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

				boolean isDuplicate = false;
				Contact selectedContactMember = null;

				if (mContactAdapter != null) {
					selectedContactMember = mContactAdapter.getItem(position);
				}
				if (selectedContactMember != null && !selectedContactMember.getSection()) {
					ImageView selectionMemberImageView = (ImageView) view.findViewById(R.id.selectionimg);

					if (mSelectionList.contains(selectedContactMember)) {
						// Typed contacts (null id) are also dropped from mNewContacts, and the
						// adapter is redrawn. Other contacts just get their check mark cleared in
						// place.
						if (selectedContactMember.getContactMemberId() == null) {
							mNewContacts.remove(selectedContactMember);
							mContactAdapter.setDataSet(mContactUsersList, mSelectionList, mNewContacts);
						} else {
							selectionMemberImageView.setImageDrawable(getResources().getDrawable(R.drawable.uncheck));
						}
						
						removeContact(selectedContactMember);
					} else {
						// Local phone contacts count as duplicates when one number ends with the other
						// after parentheses are stripped. For example "+919876543210" matches an
						// existing "9876543210". Other contacts must match the existing data
						// exactly.
						for (Contact existingMember : mSelectionList) {

							if (selectedContactMember.getIsLocal() && selectedContactMember.getType() == MyContactMimeType.PHONE) {
								// Removes whitespace, commas, plus and minus signs, then
								// parentheses. For example "+91 (987) 654-3210" becomes
								// "919876543210".
								String selectedMemberPhoneNumber = selectedContactMember.getContactMemberData().replaceAll("[\\s,+-]", "").replaceAll("[\\(\\))]", "");
								String existingMemberPhoneNumber = existingMember.getContactMemberData().replaceAll("[\\s,+-]", "").replaceAll("[\\(\\))]", "");
								if (selectedMemberPhoneNumber.endsWith(existingMemberPhoneNumber) || existingMemberPhoneNumber.endsWith(selectedMemberPhoneNumber)) {
									isDuplicate = true;
									showDuplicateMemberDialog();
								}
							} else if (existingMember.getContactMemberData()
							                                            .equals(selectedContactMember.getContactMemberData())) {
								showDuplicateMemberDialog();
								isDuplicate = true;
							}
						}
						// The loop does not stop at a match, so the dialog is shown once for every
						// matching selected contact.
						if (!isDuplicate) {
							
							selectionMemberImageView.setImageDrawable(getResources().getDrawable(R.drawable.checked));
							addContact(selectedContactMember);
						}
					}
				}
			}
		};
	}
	private void showDuplicateMemberDialog() {
		AppUtility.showAlert(this, getString(R.string.duplicate_string), getString(R.string.duplicate_contacts_description));
	}

	private void initParams() {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			
			// A missing key reads as false.
			Boolean isGroupInfo = extras.getBoolean("groupinfomembers");
			mMode = extras.getInt("mode", 0);

			// Mode 1 without the group-info flag: existing participant contacts are split by their
			// data. All-digit values such as "9876543210" go to the phone list. Anything else,
			// including "+919876543210", goes to the e-mail list.
			if (mMode == 1 && !isGroupInfo) {
				ArrayList<Contact> groupMembersList = extras.getParcelableArrayList("existingparticipent");
				for (Contact groupMember : groupMembersList) {
					if (groupMember != null) {
						if (groupMember.getContactMemberData().matches("[0-9]+")) {
							mUserPhoneNumberList.add(groupMember.getContactMemberData());
						} else {
							mUserEmailList.add(groupMember.getContactMemberData());
						}
					}
				}
			} else if (mMode == 1) {
				@SuppressWarnings("unchecked")
				ArrayList<User> groupUserList = (ArrayList<User>) extras.getSerializable("existing room members names");
				String pendingMemberJSON = intent.getStringExtra("existing pending members name");
				fetchPendingMembers(pendingMemberJSON);
				for (User existingMember : groupUserList) {
					if (existingMember != null) {
						mUserEmailList.add(existingMember.getEmail());
					}
				}
			}
		}
	}

	// Pending members are kept out of the contact list; numeric names and phone sign-up
	// addresses are treated as phone numbers, the rest as e-mail addresses
	private void fetchPendingMembers(String pendingMemberJson) {
		// Expects a JSON array of objects with a "name" key. Any exception is logged and ends the
		// loop, but entries added before it stay in the lists.
		try {

			JSONArray pendingMemberJSONArray = new JSONArray(pendingMemberJson);
			JSONObject jsonObject;
			for (int arrayindex = 0; arrayindex < pendingMemberJSONArray.length(); arrayindex++) {
				jsonObject = pendingMemberJSONArray.getJSONObject(arrayindex);
				if (jsonObject.getString("name").matches("[0-9]+") || AppUtility.isRegisteredThroughPhone(jsonObject.getString("name"))) {
					// Phone names are stored after conversion by AppUtility.getPhoneOrEmail, not
					// as raw names.
					mUserPhoneNumberList.add(AppUtility.getPhoneOrEmail(jsonObject.getString("name")));

				} else {
					mUserEmailList.add(jsonObject.getString("name"));
				}
			}
		} catch (Exception exception) {
			DebugUtility.printStackTrace(exception);
		}
	}

	/**
	 * With no selection, the bar is hidden. With one, the bar shows the single action text for the
	 * mode. With more, it shows the combined button labelled with the count: three contacts in
	 * mode 0 read as the make-group text followed by " (3)".
	 */
	public void updateStatus() {

		if (getSelectionCount() == 0) {
			mBottomViewLayout.setVisibility(View.GONE);
			mChooseActionButtonLayout.setVisibility(View.GONE);
		}
		if (getSelectionCount() == 1) {
			mBottomViewLayout.setVisibility(View.VISIBLE);
			mChooseActionButtonLayout.setVisibility(View.GONE);
			if (mMode == 0) {
			mStartConversationTextView.setVisibility(View.VISIBLE);
		} else if (mMode == 1 ||
			mMode == 999) {
			mAddMemberTextView.setVisibility(View.VISIBLE);
		}
		}
		if (getSelectionCount() > 1) {
			mBottomViewLayout.setVisibility(View.VISIBLE);
			mChooseActionButtonLayout.setVisibility(View.VISIBLE);
			mStartConversationTextView.setVisibility(View.GONE);
			mAddMemberTextView.setVisibility(View.GONE);
		}
		if (getSelectionCount() > 1) {
			if (mMode == 0) {
				mChooseActionButton.setText(getString(R.string.make_group_string) + " (" + getSelectionCount() + ")");
			} else if (mMode == 1 || mMode == 999){
				mChooseActionButton.setText(getString(R.string.add_members_text) + " (" + getSelectionCount() + ")");
			}
		}
	}

	/**
	 * A null set counts as zero.
	 */
	public int getSelectionCount() {
		return mSelectionList ==null ? 0 : mSelectionList.size();
	}
	
	/**
	 * Public so outside callers also trigger the bar refresh.
	 */
	public void addContact(Contact contact) {
		mSelectionList.add(contact);
		updateStatus();
	}
	
	public void removeContact(Contact contact) {
		mSelectionList.remove(contact);
		updateStatus();
	}
	
	private void initSearch(Menu menu) {
		
		// The same drawable instance is later compared by reference to tell whether the close
		// button is acting as the add button.
		final Drawable customCloseDrawable = getResources().getDrawable(R.drawable.invite_add);
		final SearchView searchView = (SearchView) findViewById(R.id.search_edittext);
		searchView.setQueryHint(getString(R.string.manually_add_email_ids));
		searchView.setIconifiedByDefault(false);
		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {

				// Recomputed on every change, including cleared text, from the full contact list.
				mFliteredContactList = ContactUtils.getFilteredList(newText, mContactUsersList);
				
				// Non-empty text shows only the filtered matches, with no typed contacts. Empty
				// text passes the last filter result together with the typed contacts.
				if (newText != null && newText.length() > 0) {
					
					final ImageView searchcloseButton = (ImageView) findViewById(R.id.search_close_btn);
					searchcloseButton.setImageDrawable(customCloseDrawable);
					if (mFliteredContactList != null) {

						if (mContactAdapter != null) {
							mContactAdapter.setDataSet(mFliteredContactList, mSelectionList,null);
						}

						if (!newText.isEmpty()) {
							sendContactsSearchEvent(mFliteredContactList.size(), newText);
						}

					} 
				} else {

					if (mContactAdapter != null) {
						mContactAdapter.setDataSet(mFliteredContactList, mSelectionList , mNewContacts);
					}

				}

				// The close button adds the typed e-mail address as a new contact
				final ImageView searchcloseButton = (ImageView) findViewById(R.id.search_close_btn);
				// The listener is set again on each text change; only the latest one stays on the
				// button.
				searchcloseButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {

						EditText et = (EditText) findViewById(R.id.search_src_text);

						ImageView searchcloseButton = (ImageView) view;
						Drawable currentButtonImage = searchcloseButton.getDrawable();
						// Acts only while the button shows the custom drawable, which is set once
						// non-empty text has been entered.
						if (currentButtonImage == customCloseDrawable) {
							String email = et.getText().toString();
							if (AppUtility.isValidEmail(email)) {
								// Only earlier typed addresses are checked, matched
								// case-insensitively. Server, phone and custom contacts with the
								// same address are not.
								for (Contact contact : mNewContacts) {
									if (email.equalsIgnoreCase(contact.getContactMemberData())) {
										
										if (mContactAdapter != null) {
											mContactAdapter.setDataSet(mContactUsersList, mSelectionList,mNewContacts);
										}
										et.setText("");
										AppUtility.showAlert(ContactsActivity.this, getString(R.string.alert), getString(R.string.conatct_already_added));
										return;
									}
								}
								// The null id marks it as a typed contact for the click handler;
								// it is selected at once.
								Contact newContact = new Contact(null, email, null, null, true, MyContactMimeType.EMAIL);
								mNewContacts.add(newContact);
								addContact(newContact);
								if (mContactAdapter != null) {
									mContactAdapter.setDataSet(mContactUsersList, mSelectionList,mNewContacts);
								}
								et.setText("");
								return;
								
							} else {
								AppUtility.showAlert(ContactsActivity.this, getString(R.string.enter_details), getString(R.string.email_address_error_message));
							}
						}
					}
				});
				return false;
			}
		};

		searchView.setOnQueryTextListener(queryTextListener);
	}
	
	/**
	 * Joins the selected data with ", " and strips the leading separator. For example, entries a
	 * and b give ", a, b" and then "a, b". A JSONException is only logged.
	 */
	private void sendEditMemberEvent() {
		String members = "";
		for (Contact c : mSelectionList) {
		members += ", "+ c.getContactMemberData();
		}
		members = members.replaceFirst(", ", "");
		JSONObject properties = new JSONObject();
		try {
			properties.put("email", CurrentUserInfo.currentUserEmailAddress(this));
			properties.put("Org", CurrentUserInfo.currentUserOrganization(context));
			properties.put("Success status", "Success");
			properties.put("Details of otherUsers", members);
			properties.put("Number of Items", mSelectionList.size());
			AnalyticsTrackingHelper.TrackEvent(this, "Edit members", properties, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Records whether room creation succeeded. A JSONException is only logged.
	 */
	private void sendStartConversationEvent(boolean success) {
		JSONObject properties = new JSONObject();
		try {
			properties.put("email", CurrentUserInfo.currentUserEmailAddress(this));
			properties.put("Org", CurrentUserInfo.currentUserOrganization(context));
			properties.put("Success status", success ? "Success" : "Failure");
			AnalyticsTrackingHelper.TrackEvent(this, "Start conversation clicked", properties, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sent only for non-empty search text, with the number of matches.
	 */
	private void sendContactsSearchEvent(int results, String textInput) {
		JSONObject properties = new JSONObject();
		try {
			properties.put("email", CurrentUserInfo.currentUserEmailAddress(this));
			properties.put("Org", CurrentUserInfo.currentUserOrganization(context));
			properties.put("Number of Items", results);
			properties.put("TextInput", textInput);
			AnalyticsTrackingHelper.TrackEvent(this, "Contacts- Search", properties, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Final step of every loading path. Custom contacts are added only when options explicitly
	 * name the custom source and a provider is set. A contact with both e-mail and phone adds two
	 * entries.
	 */
	private void addCustomContacs() {
		
		if (options != null && options.contains(Teamchat.ContactType.ShowCustomAddressBookContacts) && Teamchat.getContactProvider()!=null) {
			ArrayList<Teamchat.TCTeamchatContact> customContacts = Teamchat.getContactProvider().customContacts();
			if (customContacts != null) {
				for (Teamchat.TCTeamchatContact contact : customContacts) {
					if (!TextUtils.isEmpty(contact.email)) {
						Contact newContact = new Contact(contact.profileName, contact.email, null,null, true, MyContactMimeType.EMAIL);
						mContactUsersList.add(newContact);
					}
					if (!TextUtils.isEmpty(contact.phone)) {
						Contact newContact = new Contact(contact.profileName, contact.phone, null,null, true, MyContactMimeType.PHONE);
						mContactUsersList.add(newContact);
					}
				}
			}
		}
		hideProgress();
		// Sorts the full merged list once, just before the adapter is built.
		ContactUtils.sortContacts(mContactUsersList);
		// Until this runs, mContactAdapter is null, so taps and searches make no adapter updates.
		mContactAdapter = new AddressBookAdapter(this, mContactUsersList, mSelectionList);
		mContactList.setAdapter(mContactAdapter);
	}
	/**
	 * Reads phone numbers then e-mails on a background thread, using the phone and e-mail lists
	 * filled by loadContacts and initParams. The results are merged on the main thread in
	 * onPostExecute.
	 */
	private class ContactsLoader extends AsyncTask<Void, Void, ArrayList<Contact>> {

		private Context mContext;

		public ContactsLoader(Context context) {
			this.mContext = context;
		}

		@Override
		protected ArrayList<Contact> doInBackground(Void... params) {
			ArrayList<Contact> localContactList = new ArrayList<Contact>();
			// Both phone and e-mail contacts go into one HashSet before being copied to the
			// returned list.
			HashSet<Contact> unSortedList  = new HashSet<Contact>();
			ContactUtils.loadLocalContacts(ContactUtils.getLocalPhoneNumbers(mContext), MyContactMimeType.PHONE, unSortedList,mUserPhoneNumberList);
			ContactUtils.loadLocalContacts(ContactUtils.getLocalEmails(mContext), MyContactMimeType.EMAIL, unSortedList,mUserEmailList);
			localContactList.addAll(unSortedList);
			return localContactList;
		}

		@Override
		protected void onPostExecute(ArrayList<Contact> localContactList) {
			super.onPostExecute(localContactList);
			// Appends the phone contacts before addCustomContacs sorts everything and builds the
			// adapter.
			synchronized (mContactUsersList) {
				if (localContactList != null) {
					mContactUsersList.addAll(localContactList);
				}
				addCustomContacs();
				hideProgress();
			}
		}
	}

}
