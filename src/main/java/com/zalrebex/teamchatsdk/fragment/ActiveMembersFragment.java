/*
 * Shows a room's active members in a list with a search box, where setMembers and onCreateView can
 * arrive in either order: each stores its part and calls showMembers, which binds only once the
 * view, the member list and the host activity all exist. Typing filters through the adapter's
 * filter, and refreshMembers pushes a new list into an existing adapter.
 */
package com.zalrebex.teamchatsdk.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.adapter.ActiveMembersAdapter;
import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.dao.RoomMember;

import java.util.List;

/**
 * The "Active" tab of GroupInfoMembersActivity: the room's members with a search field. The
 * list is built once both the view and the members (from GroupMemberSwipeTabPagerAdapter) are
 * there, whichever comes first.
 */
public class ActiveMembersFragment extends Fragment {

    private List<RoomMember> mMembers;
    private boolean mIsAdmin;
    private ChatRoom mChatRoom;
    private ListView mListView;
    private ActiveMembersAdapter mAdapter;

    public void setMembers(List<RoomMember> members, boolean isAdmin, ChatRoom chatRoom) {
        mMembers = members;
        mIsAdmin = isAdmin;
        mChatRoom = chatRoom;
        showMembers();
    }

    /**
     * Before any adapter exists the new list is only stored and showMembers builds one when it
     * can; afterwards the adapter is updated in place, so the admin flag and room from setMembers
     * stay in force.
     */
    public void refreshMembers(List<RoomMember> members) {
        mMembers = members;
        if (mAdapter != null) {
            mAdapter.refreshMemberListOnMemberAdded(members);
        } else {
            showMembers();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_members_page, container, false);
        mListView = (ListView) view.findViewById(R.id.members_page_list);
        EditText searchField = (EditText) view.findViewById(R.id.members_page_search);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keystrokes made before the adapter exists reach no filter; only text typed after
                // the list is bound is applied.
                if (mAdapter != null) {
                    mAdapter.getFilter().filter(s.toString());
                }
            }
        });
        showMembers();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clearing the view reference makes showMembers skip binding while the fragment has no
        // view; the adapter is kept and rebound when a new view is created.
        mListView = null;
        super.onDestroyView();
    }

    /**
     * The adapter needs the hosting GroupInfoMembersActivity, so it is made only once attached.
     */
    private void showMembers() {
        if (mListView == null || mMembers == null || getActivity() == null) {
            return;
        }
        if (mAdapter == null) {
            mAdapter = new ActiveMembersAdapter(getActivity(), mMembers, mIsAdmin, mChatRoom);
        }
        if (mListView.getAdapter() != mAdapter) {
            mListView.setAdapter(mAdapter);
        }
    }
}
