/*
 * Shows a room's pending invitees with a search box and an empty-state notice. setPendingMembers
 * and onCreateView may come in either order; each stores its part and calls showPendingMembers,
 * which binds only when view, list and host activity are all present and then sets the notice from
 * the list size. refreshPendingMembers swaps a new list into the existing adapter or leaves it for
 * binding.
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
import com.zalrebex.teamchatsdk.adapter.PendingMembersAdapter;
import com.zalrebex.teamchatsdk.entity.ContactDataItem;

import java.util.ArrayList;

/**
 * The "Pending" tab of GroupInfoMembersActivity: the people invited but not yet joined, with a
 * search field and a notice when there are none.
 */
public class PendingMembersFragment extends Fragment {

    private ArrayList<ContactDataItem> mPendingMembers;
    private boolean mIsAdmin;
    private String mRoomId;
    private ListView mListView;
    private View mEmptyNotice;
    private PendingMembersAdapter mAdapter;

    public void setPendingMembers(ArrayList<ContactDataItem> pendingMembers, boolean isAdmin, String roomId) {
        mPendingMembers = pendingMembers;
        mIsAdmin = isAdmin;
        mRoomId = roomId;
        showPendingMembers();
    }

    /**
     * With an adapter the list is updated in place and the notice toggled here, a null list
     * counting as empty; without one, showPendingMembers returns early on a null list, so nothing
     * shows until a list arrives.
     */
    public void refreshPendingMembers(ArrayList<ContactDataItem> pendingMembers) {
        mPendingMembers = pendingMembers;
        if (mAdapter != null) {
            mAdapter.refreshMemberListOnMemberAdded(pendingMembers);
            showEmptyNotice(pendingMembers == null || pendingMembers.isEmpty());
        } else {
            showPendingMembers();
        }
    }

    /**
     * Does nothing while there is no view, since mEmptyNotice is cleared in onDestroyView.
     */
    public void showEmptyNotice(boolean show) {
        if (mEmptyNotice != null) {
            mEmptyNotice.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_members_page, container, false);
        mListView = (ListView) view.findViewById(R.id.members_page_list);
        mEmptyNotice = view.findViewById(R.id.members_page_empty);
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
                if (mAdapter != null) {
                    mAdapter.getFilter().filter(s.toString());
                }
            }
        });
        showPendingMembers();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Dropping both view references keeps refresh and notice calls off the views of a
        // destroyed layout; the adapter survives for the next onCreateView.
        mListView = null;
        mEmptyNotice = null;
        super.onDestroyView();
    }

    /**
     * The adapter needs the hosting GroupInfoMembersActivity, so it is made only once attached.
     */
    private void showPendingMembers() {
        if (mListView == null || mPendingMembers == null || getActivity() == null) {
            return;
        }
        if (mAdapter == null) {
            mAdapter = new PendingMembersAdapter(getActivity(), mPendingMembers, mIsAdmin, mRoomId);
        }
        if (mListView.getAdapter() != mAdapter) {
            mListView.setAdapter(mAdapter);
        }
        // Follows the stored list, not the search filter, so the notice stays hidden when a search
        // matches nobody.
        showEmptyNotice(mPendingMembers.isEmpty());
    }
}
