/*
 * Shows a group chat room's members in two swipeable tabs, active and pending, and lets the room's
 * creator invite more people. onCreate first reads the room id and loads the member list, then
 * works out whether the current user created the room. It then fetches pending members from the
 * server before building the pager; without a network the tabs are built at once with no pending
 * entries. Additions go through ContactsActivity and come back in onActivityResult, which adds the
 * contacts, reloads members and refetches pending ones. The fragments report removals and API
 * activity back through the OnRemoveMemberListener callbacks, which refresh tab counts and set
 * flags that back navigation reads.
 */
package com.zalrebex.teamchatsdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.teamchatsdk.adapter.GroupMemberSwipeTabPagerAdapter;
import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.OnCompletionListener;
import com.zalrebex.teamchatsdk.dao.RoomMember;
import com.zalrebex.teamchatsdk.dao.User;
import com.zalrebex.teamchatsdk.entity.Contact;
import com.zalrebex.teamchatsdk.entity.ContactDataItem;
import com.zalrebex.teamchatsdk.listener.OnRemoveMemberListener;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.Constants;
import com.zalrebex.teamchatsdk.utility.ContactUtils;
import com.zalrebex.teamchatsdk.utility.DebugUtility;
import com.zalrebex.teamchatsdk.utility.NetworkUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import garvevia.SlidingTabLayout;

public class GroupInfoMembersActivity extends PrivateBaseActivity implements View.OnClickListener,OnRemoveMemberListener
{
    /**
     * Loaded from roomId in initializeIntentParameters; supplies the member list, the initial
     * active count and addContacts.
     */
    private ChatRoom mChatRoom;
    private String roomId;
    private ViewPager mMembersPager;
    private SlidingTabLayout mSlidingTabLayout;
    /**
     * Tab titles, rebuilt from scratch on every update as a label followed by a count in
     * parentheses, for example the active label then "(5)".
     */
    private ArrayList<String> mTabsList = new ArrayList<>();

    /**
     * Replaced after a successful addition and whenever a fragment reports a changed active list.
     */
    private List<RoomMember> mRoomMembersList;
    /**
     * User objects of the current members; it is filled by fetchRoomMembers, so it must be cleared
     * first to avoid duplicates.
     */
    private ArrayList<User> mUserList = new ArrayList<>();
    /**
     * Built from the server's pending JSON, with every item tagged "pending".
     */
    private ArrayList<ContactDataItem> mPendingMemberList = new ArrayList<>();
    /**
     * Contacts chosen in ContactsActivity; its size picks the singular or plural toast once the
     * addition completes.
     */
    private ArrayList<Contact> mAddedExtraMembersList = new ArrayList<>();
    /**
     * Once true, later pending fetches refresh the existing adapter in place instead of building
     * new tabs.
     */
    private boolean mIsMoreMemberAdded=false;
    /**
     * Set to false by a fragment while its API call runs; onBackPressed ignores back until it is
     * true again.
     */
    private boolean mIsApiBoolean=true;
    /**
     * Set after members are added or removed, so the home button returns result 777 to the caller.
     */
    private boolean onMemberRemoved=false;

    private GroupMemberSwipeTabPagerAdapter mSwipePageAdapter;
    /**
     * Raw pending JSON, forwarded as a string to ContactsActivity.
     */
    private JSONArray mPendingMembersJsonArray;
    /**
     * True only when the current user's member entry is the room creator; gates the add button and
     * is passed to the adapter.
     */
    private boolean mIsMemberAdmin=false;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.group_info_members_list);
        setTitle(getString(R.string.gp_members));
        findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);
        setHomeButtonEnable(false);
        // Must run before fetchMemberDetails, which reads the member list loaded here.
        initializeIntentParameters();
        fetchMemberDetails();
        networkCheckBeforeApiCall();
        // Runs after fetchMemberDetails because it reads mIsMemberAdmin.
        moreMemberLayoutDisplay();
    }

    /**
     * this method is used to display more member button only if user is admin of that group
     */
    private void moreMemberLayoutDisplay()
    {
        if(mIsMemberAdmin){
            LinearLayout addMemberLayout=(LinearLayout)findViewById(R.id.addmember);
            addMemberLayout.setVisibility(View.VISIBLE);
            TextView moreMemberTextView= (TextView) findViewById(R.id.add_more_member_textView);
            moreMemberTextView.setOnClickListener(this);
        }
    }


    private void networkCheckBeforeApiCall() {
        // With a network, the tabs are built in the fetch callback; otherwise they are built now
        // with an empty pending tab, and an alert is shown.
        if(NetworkUtility.isNetworkAvailable(this)) {
            fetchPendingMembers();
        } else {
            setViewPagerTabs();
            AppUtility.noNetworkAlertDialog(GroupInfoMembersActivity.this);
        }
    }

    private void fetchPendingMembers()
    {
        showProgress();
        // Progress stays visible until one of the callbacks hides it; on success dataModel is a
        // JSONArray of objects with name, type and id strings.
        ChatRoom.pendingMembersForRoom(this,roomId,new OnCompletionListener() {

            @Override
            public void onSuccess(Object dataModel) {
                hideProgress();
                mPendingMemberList.clear();
                mPendingMembersJsonArray = (JSONArray) dataModel;
                for(int i=0;i< mPendingMembersJsonArray.length();i++)
                {
                    DebugUtility.debugLog("array length"+mPendingMembersJsonArray.length());
                    try
                    {
                        // Each element is read as a string and parsed again; an element missing a
                        // key throws, is logged and skipped, and the rest are kept.
                        JSONObject jsobj=new JSONObject(mPendingMembersJsonArray.getString(i));
                        ContactDataItem contactDataItem=new ContactDataItem(jsobj.getString("name"),jsobj.getString("type"),"pending",jsobj.getString("id"));
                        mPendingMemberList.add(contactDataItem);
                    } catch (Exception e)
                    {
                        DebugUtility.printStackTrace(e);
                    }
                }
                    // The first fetch builds the tabs. After an addition the adapter already
                    // exists, so counts and lists are refreshed in place and a toast reports the
                    // count, for example "3 " plus the plural text, or the singular text for
                    // exactly one contact.
                    if(mIsMoreMemberAdded){
                        updateActiveMemberCount();
                        updatePendingMemberCount();
                        if (mSwipePageAdapter != null)
                        {
                            // Sorting is only needed for two or more items.
                            if (mPendingMemberList != null && mPendingMemberList.size() > 1)
                            {
                                sortContactDataItemsList(mPendingMemberList);
                            }
                            mSwipePageAdapter.refreshMemberList(mRoomMembersList, mPendingMemberList);
                            if (mAddedExtraMembersList != null && mAddedExtraMembersList.size() > 0) {
                                if(mAddedExtraMembersList.size()==1) {
                                    AppUtility.showToastMessage(GroupInfoMembersActivity.this, String.valueOf(mAddedExtraMembersList.size())+" "+ getString(R.string.member_added_text));
                                }else{
                                    AppUtility.showToastMessage(GroupInfoMembersActivity.this, String.valueOf(mAddedExtraMembersList.size())+" "+ getString(R.string.members_added_text));
                                }

                            }
                        }
                    } else{
                        setViewPagerTabs();
                    }

            }

            @Override
            public void onError(Object errorMessage) {
                hideProgress();
                DebugUtility.debugLog("error");
                setViewPagerTabs();
            }

        });

    }

    /**
     * Requires a non-empty "intent_room_id" extra; without it the activity finishes.
     */
    private void initializeIntentParameters()
    {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("intent_room_id")) {
                roomId = intent.getStringExtra("intent_room_id");
                if(!TextUtils.isEmpty(roomId))
                {
                    mChatRoom = ChatRoom.chatRoomWithID(this, roomId);
                    mRoomMembersList = mChatRoom.getMembers();
                }
                else
                    finish();
            } else {
                finish();
            }
        }else {
            finish();
        }
    }


    /**
     * Scans the members until it finds the current user's id; admin status is then that member's
     * creator flag. Members with no profile name are skipped, and if the user is not found the
     * flag stays false.
     */
    private void fetchMemberDetails()
    {
        if (mRoomMembersList != null) {
            for (RoomMember roomMember : mRoomMembersList) {
                User roomUser = roomMember.getRoomUser();
                if (roomUser.getProfileName() != null) {
                    long userID = CurrentUserInfo.currentUserID(this);
                    if(userID == roomMember.getUserId()) {
                        if (roomMember.getIsCreator())
                        {
                            mIsMemberAdmin = true;
                            break;
                        }
                        else
                        {
                            mIsMemberAdmin=false;
                            break;
                        }
                    }
                }
            }
       }
    }
    /**
     * Sorts in place by display name, ignoring case, so "bob" comes before "Carol".
     */
    private void sortContactDataItemsList(ArrayList<ContactDataItem> list) {
        Collections.sort(list, new Comparator<ContactDataItem>() {
            @Override
            public int compare(ContactDataItem contact1, ContactDataItem contact2) {
                return contact1.getDisplayName().compareToIgnoreCase(
                        contact2.getDisplayName());
            }
        });
    }

    /**
     * Builds the titles and a new adapter on every call. The first active count comes from the
     * room's total, while later updates use the list size.
     */
    private void setViewPagerTabs()
    {

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.gp_members_sliding_layout);
        mMembersPager=(ViewPager)findViewById(R.id.viewPager);
        mTabsList.clear();
        mTabsList.add(getString(R.string.active_tab)+"("+mChatRoom.getTotalMembers()+")");
        // The pending count shows 0 when the list is null or empty.
        if(mPendingMemberList!=null && mPendingMemberList.size()>0)
            mTabsList.add(getString(R.string.pending_tab)+"("+mPendingMemberList.size()+")");
        else
            mTabsList.add(getString(R.string.pending_tab)+"(0)");
        DebugUtility.debugLog("pass pending list"+mIsMemberAdmin);
        if(mPendingMemberList!=null && mPendingMemberList.size()>1) { sortContactDataItemsList(mPendingMemberList); }
        mSwipePageAdapter = new GroupMemberSwipeTabPagerAdapter(getSupportFragmentManager(),mRoomMembersList,mIsMemberAdmin,mPendingMemberList,mChatRoom);
        mSwipePageAdapter.setHomeTabs(mTabsList);
        mMembersPager.setAdapter(mSwipePageAdapter);
        mMembersPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }
        });

        // Called after setAdapter so that the tab strip can read its pages from the adapter.
        mSlidingTabLayout.setViewPager(mMembersPager);
        mSlidingTabLayout.setBackgroundColor(mResources.getColor(R.color.colorPrimary));
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return mResources.getColor(R.color.sliding_bar_green_color);
            }

            @Override
            public int getDividerColor(int position) {
                return 0;
            }
        });
    }

    @Override
    public void onClick(View view)
    {
        super.onClick(view);
        // The add-more text is the only view this class registers; a network is required before
        // contacts are picked.
        if(AppUtility.isNetworkAvailable(this)) {
            Intent intent = new Intent(this, ContactsActivity.class);
            // Cleared before the refill so that repeated clicks do not pile up duplicate users.
            mUserList.clear();
            fetchRoomMembers();
            intent.putExtra("existing room members names", mUserList);

            // The pending JSON is only sent once a fetch or a fragment has supplied it.
            if (mPendingMembersJsonArray != null) {
                intent.putExtra("existing pending members name", mPendingMembersJsonArray.toString());
            }
            intent.putExtra("groupinfomembers", true);
            intent.putExtra("mode", 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 1; the reply is handled by the result-code checks in onActivityResult.
            startActivityForResult(intent, 1);
        } else
            AppUtility.noNetworkAlertDialog(this);
    }

    /**
     * Appends to mUserList without clearing it, so every caller clears the list first.
     */
    public void fetchRoomMembers()
    {
        if(mRoomMembersList!=null)
        {
            for (RoomMember roomMember : mRoomMembersList)
            {
                User roomUser = roomMember.getRoomUser();
                mUserList.add(roomUser);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestcode, int resultcode, Intent data)
    {
        super.onActivityResult(requestcode, resultcode, data);
        // Result 697 carries the chosen contacts under "participants" as a Parcelable list of
        // Contact.
        if (resultcode == 697)
        {
            Bundle extraBundle = data.getExtras();
            mAddedExtraMembersList = extraBundle.getParcelableArrayList("participants");
            // No member ids are sent; contacts are added only by the email addresses and phone
            // numbers extracted by ContactUtils.
            String[] memberIds = new String[0];
            String[] memberPhoneNumbers = ContactUtils
                    .prepareMemberPhone(mAddedExtraMembersList);
            String[] memberEmailIds = ContactUtils
                    .prepareMemberEmail(mAddedExtraMembersList);
            showProgress();
            mChatRoom.addContacts(this, memberIds, memberEmailIds, memberPhoneNumbers,
                    new OnCompletionListener() {
                        @Override
                        public void onSuccess(Object dataModel) {
                            if (dataModel != null) {
                                hideProgress();
                                mIsMoreMemberAdded=true;
                                // resetMembers comes before getMembers so that the list is
                                // reloaded to include the new members; fetchPendingMembers then
                                // sees mIsMoreMemberAdded and refreshes the adapter and shows the
                                // toast.
                                mChatRoom.resetMembers();
                                mRoomMembersList=mChatRoom.getMembers();
                                onMemberRemoved=true;
                                if (mUserList != null)
                                {
                                    mUserList.clear();
                                    fetchRoomMembers();
                                }
                                fetchPendingMembers();

                            }

                        }

                        @Override
                        public void onError(Object errorMessage) {
                            hideProgress();
                            // A String error is shown as it is, and a null or blank error gets the
                            // generic failure text; any other error object shows no dialog.
                            if (errorMessage != null && errorMessage instanceof String) {
                                showAlertDialog(getString(R.string.failed), errorMessage
                                        .toString());
                            }
                            else if (errorMessage == null || errorMessage.toString().isEmpty())
                            {
                                showAlertDialog(getString(R.string.failed),
                                        getString(R.string.member_addition_failed_message));
                            }
                        }
                    });
        }
        else
        {
            // A start-conversation result from request 9 is passed up to the caller under a
            // different code, and this screen closes.
            if(resultcode==Constants.RESULT_CODE_GROUP_INFO_MEMBER_STARTCONVERSATION && requestcode==9){
                setResult(Constants.RESULT_CODE_GROUP_MEMBER_START_CONVERSATION, data);
                finish();
            }
        }
    }

    private void showAlertDialog(String tittle,String message)
    {
        AppUtility.showAlert(this,tittle,message);
    }


    /**
     * Rebuilds both titles from the current list sizes; setViewPager is called again so that the
     * strip redraws the new titles.
     */
    private void updateActiveMemberCount()
    {
        mTabsList.clear();
        mTabsList.add(getString(R.string.active_tab)+"("+mRoomMembersList.size()+")");
        mTabsList.add(getString(R.string.pending_tab)+"("+mPendingMemberList.size()+")");
        mSwipePageAdapter.setHomeTabs(mTabsList);
        mSlidingTabLayout.setViewPager(mMembersPager);
    }

    private void updatePendingMemberCount(){
        mTabsList.clear();
        mTabsList.add(getString(R.string.active_tab)+"("+mRoomMembersList.size()+")");
        mTabsList.add(getString(R.string.pending_tab)+"("+mPendingMemberList.size()+")");
        mSwipePageAdapter.setHomeTabs(mTabsList);
        mSlidingTabLayout.setViewPager(mMembersPager);
        // Unlike updateActiveMemberCount, this also tells the adapter the new pending count.
        mSwipePageAdapter.refreshList(mPendingMemberList.size());
    }

    /**
     * this method is Override to update active member list and active tab count
     * @param members
     */
    @Override
    public void onActiveMemberListener(List<RoomMember> members) {
        // Replaces the list, marks the change for the home-button result, rebuilds mUserList for
        // the next ContactsActivity launch and refreshes the titles.
        mRoomMembersList=members;
        onMemberRemoved=true;
        if(mUserList!=null)
        {
            mUserList.clear();
        }
        fetchRoomMembers();
        updateActiveMemberCount();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                DebugUtility.debugLog("the list item is clicked on back pressed..");
                // A result of 777 is set only if the membership changed; otherwise the activity
                // finishes without setting a result.
                if(onMemberRemoved){
                    setResult(777);
                    finish();
                }else {
                    finish();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * this method is Override to update pending member
     * @param dataModel
     */

    @Override
    public void onPendingMemberListener(ArrayList<ContactDataItem> dataModel) {
        // Replaces the list and refreshes both titles and the adapter's pending count.
        mPendingMemberList=dataModel;
        updatePendingMemberCount();
    }

    /**
     * this method is Override to update JsonArray
     * @param JsonArray
     */
    @Override
    public void onPendingMemberListener(JSONArray JsonArray) {
        // Stored so that the next ContactsActivity launch receives the latest pending JSON.
        mPendingMembersJsonArray=JsonArray;
    }

    /**
     * this method is Override to check api call is in progress or not
     * @param value
     */
    @Override
    public void onApiClickListener(Boolean value) {
        mIsApiBoolean=value;
    }

    @Override
    public void onBackPressed()
    {
        // Back does nothing while an API call is in progress. super is never called, and unlike
        // the home button this path never sets result 777.
        if (mIsApiBoolean)
        {
            finish();
        }
    }
}
