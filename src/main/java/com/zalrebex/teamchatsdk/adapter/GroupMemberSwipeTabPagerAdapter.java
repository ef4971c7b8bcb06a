package com.zalrebex.teamchatsdk.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.dao.RoomMember;
import com.zalrebex.teamchatsdk.entity.ContactDataItem;
import com.zalrebex.teamchatsdk.fragment.ActiveMembersFragment;
import com.zalrebex.teamchatsdk.fragment.PendingMembersFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The two tabs of the members screen: page 0 lists the active members, page 1 the pending
 * invitees. The pages are handed their data here, also when the fragment manager restores them.
 */
public class GroupMemberSwipeTabPagerAdapter extends FragmentPagerAdapter {

    private List<RoomMember> mMembers;
    private boolean mIsAdmin;
    private ArrayList<ContactDataItem> mPendingMembers;
    private ChatRoom mChatRoom;
    private ArrayList<String> mTitles = new ArrayList<>();
    private ActiveMembersFragment mActivePage;
    private PendingMembersFragment mPendingPage;

    public GroupMemberSwipeTabPagerAdapter(FragmentManager fragmentManager, List<RoomMember> members, boolean isAdmin,
                                           ArrayList<ContactDataItem> pendingMembers, ChatRoom chatRoom) {
        super(fragmentManager);
        mMembers = members;
        mIsAdmin = isAdmin;
        mPendingMembers = pendingMembers;
        mChatRoom = chatRoom;
    }

    /**
     * The tab labels, read by getPageTitle each time the tab strip is rebuilt.
     */
    public void setHomeTabs(ArrayList<String> titles) {
        mTitles = new ArrayList<>(titles);
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new ActiveMembersFragment() : new PendingMembersFragment();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment page = (Fragment) super.instantiateItem(container, position);
        if (page instanceof ActiveMembersFragment) {
            mActivePage = (ActiveMembersFragment) page;
            mActivePage.setMembers(mMembers, mIsAdmin, mChatRoom);
        } else if (page instanceof PendingMembersFragment) {
            mPendingPage = (PendingMembersFragment) page;
            mPendingPage.setPendingMembers(mPendingMembers, mIsAdmin, mChatRoom.getRoomId());
        }
        return page;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position < mTitles.size() ? mTitles.get(position) : "";
    }

    /**
     * Shows the member lists after members were added.
     */
    public void refreshMemberList(List<RoomMember> members, ArrayList<ContactDataItem> pendingMembers) {
        mMembers = members;
        mPendingMembers = pendingMembers;
        if (mActivePage != null) {
            mActivePage.refreshMembers(members);
        }
        if (mPendingPage != null) {
            mPendingPage.refreshPendingMembers(pendingMembers);
        }
    }

    /**
     * Updates the pending page's empty notice to the new count.
     */
    public void refreshList(int pendingCount) {
        if (mPendingPage != null) {
            mPendingPage.showEmptyNotice(pendingCount == 0);
        }
    }
}
