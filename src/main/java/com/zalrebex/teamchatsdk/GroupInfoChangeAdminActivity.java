/*
 * Lets the user pick another member of a chat room to become its admin. onCreate reads a room id
 * from the launching intent, loads that room's members through DatabaseManager, turns every member
 * except the current user into a ContactDataItem, sorts them and shows them in a pinned-section
 * list. Tapping a member opens a confirmation dialog; confirming calls ChatRoom.changeAdmin, and
 * on success the activity returns result code 4000 with the new admin's name, image URL and id
 * before closing. A search box filters the list, an analytics event records each outcome, and
 * mIsApiCalled keeps the back button from closing the screen while the request runs.
 */
package com.zalrebex.teamchatsdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.zalrebex.teamchatsdk.adapter.ChangeAdminAdapter;
import com.zalrebex.teamchatsdk.analytics.AnalyticsTrackingHelper;
import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.DatabaseManager;
import com.zalrebex.teamchatsdk.dao.OnCompletionListener;
import com.zalrebex.teamchatsdk.dao.RoomMember;
import com.zalrebex.teamchatsdk.dao.User;
import com.zalrebex.teamchatsdk.entity.ContactDataItem;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.DebugUtility;
import com.zalrebex.teamchatsdk.utility.DialogUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import garvevia.PinnedSectionListView;

public class GroupInfoChangeAdminActivity extends PrivateBaseActivity{

    private PinnedSectionListView mActiveMemberListView;
    private List<RoomMember> mRoomMembersList;
    /**
     * Candidate rows built once from the room members; the adapter, the search filter and the
     * analytics event all read this same list.
     */
    private ArrayList<ContactDataItem> mMemberList = new ArrayList<ContactDataItem>();
    private ChatRoom mChatRoom = null;
    /**
     * The most recently tapped row, kept as a field because the dialog callback reads it after the
     * click handler has returned.
     */
    private ContactDataItem mMemberDataItem;
    private ChangeAdminAdapter mChangeAdminAdapter;
    /**
     * True while no change-admin request is running; it goes false on confirmation and back to
     * true only on success.
     */
    private boolean mIsApiCalled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.group_info_change_admin);
        setHomeButtonEnable(false);
        setTitle(getString(R.string.change_admin));
        // The list view must be looked up and the members loaded before
        // checkForRoomMembersAvailable attaches the adapter. finish() does not stop onCreate, so
        // after a bad intent the member list stays null and the alert branch runs.
        setUpActivityView();
        initializeIntentParameters();
        DebugUtility.debugLog("size of member list" +mMemberList.size());
        checkForRoomMembersAvailable();
    }

    private void checkForRoomMembersAvailable() {
        // A room of one member leaves nobody but the current user to choose, so two or more are
        // required. When this check fails, no click listener or adapter is ever set.
        if (mRoomMembersList != null && mRoomMembersList.size() > 1) {
            setUpOnClickListener();
            PopulateMemberList();
            sortContactsList(mMemberList);
            mChangeAdminAdapter =new ChangeAdminAdapter(this,mMemberList);
            mActiveMemberListView.setAdapter(mChangeAdminAdapter);
        }
        else{
            AppUtility.showAlert(context, getString(R.string.alert), getString(R.string.admin_member_not_avaliable));
        }
    }

    private void PopulateMemberList() {
        ContactDataItem contactDataItem;
        for (RoomMember roomMember : mRoomMembersList) {
            User user = roomMember.getRoomUser();
            // Rows are compared by member id, so the current user is left out of the candidates.
            long userId = CurrentUserInfo.currentUserID(this);
            // The current user is not offered as a new admin
            if (userId != roomMember.getUserId().longValue()) {
                if (user.getProfileName() != null) {
                    contactDataItem = new ContactDataItem(user.getProfileName(), user.getEmail(), user.getImageUrl(), user.getUserId(), roomMember);
                }
                else{
                    // A member without a profile name is listed under the NA string and still
                    // keeps the email.
                    contactDataItem = new ContactDataItem(getString(R.string.NA), user.getEmail(),  user.getImageUrl(),  user.getUserId(),roomMember);
                }
                mMemberList.add(contactDataItem);
            }
        }
    }

    private void initializeIntentParameters() {
        Intent intent = getIntent();
        if (intent != null){
            if (intent.hasExtra("intent_room_id")) {
                // The room id is carried in the "intent_room_id" extra; a missing extra, an empty
                // value or no intent at all each show the same toast and close the screen.
                String roomId = intent.getStringExtra("intent_room_id");
                if (!TextUtils.isEmpty(roomId)) {
                    DatabaseManager databaseManager = DatabaseManager.getInstance(this);
                    mChatRoom = databaseManager.fetchRoomById(roomId);
                    mRoomMembersList = mChatRoom.getMembers();
                    DebugUtility.debugLog("size:" + String.valueOf(mRoomMembersList.size()));
                }
                else {
                    DialogUtility.showToast(this, getString(R.string.Could_not_load_Group_Information));
                    finish();
                }
            }
            else {
                DialogUtility.showToast(this, getString(R.string.Could_not_load_Group_Information));
                finish();
            }
        }
        else {
            DialogUtility.showToast(this, getString(R.string.Could_not_load_Group_Information));
            finish();
        }
    }

    /**
     * Sorts in place: null display names come first, then names compared ignoring case, with email
     * as the tie-breaker under the same null-first rule. For example, "bob" sorts after "Alice",
     * and two rows both named "Sam" with emails "a@x" and null put the null-email row first.
     */
    public static void sortContactsList(ArrayList<ContactDataItem> contactsList) {
        Collections.sort(contactsList, new Comparator<ContactDataItem>() {
            @Override
            public int compare(ContactDataItem member1, ContactDataItem member2) {
                if (member1.getDisplayName() == null)
                    return member2.getDisplayName() == null ? 0 : -1;
                if (member2.getDisplayName() == null)
                    return 1;
                int result = member1.getDisplayName().compareToIgnoreCase(member2.getDisplayName());
                if (result == 0) {
                    if (member1.getEmailId() == null)
                        return member2.getEmailId() == null ? 0 : -1;
                    if (member2.getEmailId() == null)
                        return 1;
                    result = member1.getEmailId().compareToIgnoreCase(member2.getEmailId());
                }
                return result;
            }
        });
    }



    private void setUpOnClickListener() {
        mActiveMemberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast assumes each row's tag holds its ContactDataItem, which keeps clicks
                // correct when a filtered subset is shown.
                mMemberDataItem = (ContactDataItem) view.getTag();
                // Section header rows are ignored.
                if (!mMemberDataItem.isIsSection()) {
                    // When there is no display name, the email is used for both the dialog text
                    // and the returned name.
                    final String profileName = mMemberDataItem.getDisplayName() == null ? mMemberDataItem.getEmailId() : mMemberDataItem.getDisplayName();
                    final String imageUrl = mMemberDataItem.getImageUrl();
                    final Long userId = mMemberDataItem.getMemberId();
                    onChangeAdminApiCall(profileName, imageUrl,userId);

                }
            }
        });
    }
    private void onChangeAdminApiCall(final String name, final String imageUrl, final Long userId) {
        // Without a network connection only an alert is shown, and no dialog or request is made.
        if (AppUtility.isNetworkAvailable(context)) {
            AppUtility.onDialogClick dialogInterface = new AppUtility.onDialogClick() {
                @Override
                public void onPositiveClick() {
                    showProgress();
                    // Blocks back presses until the request finishes.
                    mIsApiCalled = false;
                    // Reads mMemberDataItem again, so the member changed is whichever row was
                    // tapped last.
                    if (!mMemberDataItem.isIsSection()) {
                        mChatRoom.changeAdmin(GroupInfoChangeAdminActivity.this, mMemberDataItem.getRoomMember(), new OnCompletionListener() {
                            @Override
                            public void onSuccess(Object dataModel) {
                                sendChangeAdminEvent(true);
                                hideProgress();
                                mIsApiCalled = true;
                                // The result has to be set before finish() so the calling activity
                                // receives it.
                                onSetResultAfterApiCall(name, imageUrl,userId);
                                finish();
                            }

                            @Override
                            public void onError(Object errorMessage) {
                                // On failure the screen closes without setting a result, so the
                                // caller gets no name or id.
                                sendChangeAdminEvent(false);
                                hideProgress();
                                finish();
                            }
                        });


                    }
                }

                @Override
                public void onNegativeClick() {
                    // Cancelling also records a Change Admin event, with the status set to
                    // Success.
                    sendChangeAdminEvent(true);
                }
            };
            // The dialog text is the gp_change_description string formatted with the chosen
            // member's name.
            AppUtility.showDialog(this, getString(R.string.gp_change_admin), getString(R.string.gp_change_description, name), dialogInterface);
        } else {
            AppUtility.noNetworkAlertDialog(context);
        }
    }

    /**
     * The caller receives result code 4000 with extras "name", "imgUrl" and "userId", the id
     * passed as a string rather than a long.
     */
    private void onSetResultAfterApiCall(String name, String imageUrl, final Long userId){
        Intent i = new Intent();
        i.putExtra("name",name);
        i.putExtra("imgUrl", imageUrl);
        i.putExtra("userId", userId.toString());
        setResult(4000, i);

    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the change admin request is running
        if (mIsApiCalled) {
            finish();
        }
    }

    private void setUpActivityView() {
        mActiveMemberListView = (PinnedSectionListView) findViewById(R.id.admin_selction_list);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_search, menu);
        // The search view is wired up every time the options menu is created.
        initSearch(menu);
        return super.onCreateOptionsMenu(menu);
    }


    private void initSearch(Menu menu) {

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.search_hint_change_admin));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String string) {

                // The same guard as in checkForRoomMembersAvailable, so the adapter is known to
                // exist before it is given a new data set.
                if (mRoomMembersList != null && mRoomMembersList.size() > 1) {
                    // Each keystroke filters the full mMemberList again, so deleting characters
                    // brings hidden rows back.
                    mChangeAdminAdapter.setDataSet(getFilteredList(string.toString()));
                }
                // Returning false leaves the default handling of query changes in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }
        });
    }

    private ArrayList<ContactDataItem> getFilteredList(String searchString) {
        ArrayList<ContactDataItem> filteredList = new ArrayList<ContactDataItem>();
        // Each item's matches method decides whether it stays in the result; the list is walked
        // while holding its lock.
        synchronized (mMemberList) {
            for (ContactDataItem currentMemberList : mMemberList) {
                if (currentMemberList.matches(searchString)) {
                    filteredList.add(currentMemberList);
                }
            }
            return filteredList;
        }
    }

    /**
     * Tracks a "Change Admin" analytics event with the current user's email and organisation, the
     * group name, a Success or Failure status and the member count.
     */
    private void sendChangeAdminEvent(boolean success) {
        String emails = "";
        for (ContactDataItem c: mMemberList) {
            emails += ", "+ c.getEmailId();
        }
        emails.replaceFirst(", ", "");

        JSONObject properties = new JSONObject();
        try {
            properties.put("email", CurrentUserInfo.currentUserEmailAddress(this));
            properties.put("Org", CurrentUserInfo.currentUserOrganization(context));
            properties.put("Group Name", mChatRoom.getName());
            properties.put("Success status", success ? "Success":"Failure");
            properties.put("isAdmin", "Yes");
            // The count comes from the room's full member list, which includes the current user,
            // not from mMemberList.
            properties.put("NumberOfMembers", mChatRoom.getMembers().size());
            properties.put("HasPicture", AnalyticsTrackingHelper.isProfilePicPresent(this));
            AnalyticsTrackingHelper.TrackEvent(this, "Change Admin", properties, false);
        } catch (JSONException e) {
            // A JSON error is printed to the log, and no event is sent.
            e.printStackTrace();
        }
    }
}
