/*
 * Shows a group's pending invitees in a list, lets an admin remove them or send an SMS invite, and
 * filters the rows by a search query on their names. Two lists are kept: mUpdatedMemberList is the
 * full sorted source that the filter searches, and mCurrentDataItemList is what the list displays,
 * either a copy of the source or the last filter result. A removal goes through a confirmation
 * dialog, a server call and then a full refetch. The parsed refetch result replaces both lists and
 * reapplies any active search query. The host context must be a GroupInfoMembersActivity, which is
 * cast to act as both the progress owner and the removal listener.
 */
package com.zalrebex.teamchatsdk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.teamchatsdk.GroupInfoMembersActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.dao.OnCompletionListener;
import com.zalrebex.teamchatsdk.entity.ContactDataItem;
import com.zalrebex.teamchatsdk.listener.OnRemoveMemberListener;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.DebugUtility;
import com.zalrebex.teamchatsdk.utility.NativeMessageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PendingMembersAdapter extends BaseAdapter implements Filterable {

    /**
     * List given to the constructor; after construction the adapter works from the source and
     * display lists instead.
     */
    private ArrayList<ContactDataItem> mMemberList;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Boxed Boolean that getView unboxes, so it must be non-null whenever rows are drawn.
     */
    private Boolean mIsMemberAdmin;
    private String mRoomId;
    private OnRemoveMemberListener mRemoveMemberListener;
    /**
     * Rows currently displayed; getCount, getItem and both click handlers read it, so positions
     * always refer to the filtered view.
     */
    private ArrayList<ContactDataItem> mCurrentDataItemList;
    private PendingMembersFilter mPendingMemberFilter;
    /**
     * Full sorted list that the filter searches; it is the same object as the list last passed to
     * updateMemberList.
     */
    private ArrayList<ContactDataItem> mUpdatedMemberList;

    /**
     * @param context     context, expected to be a GroupInfoMembersActivity
     * @param memberList  contact list
     * @param isAdmin     whether admin
     * @param mStrRoomIds room id
     */
    public PendingMembersAdapter(Context context, ArrayList<ContactDataItem> memberList, Boolean isAdmin, String mStrRoomIds) {
        this.mContext = context;
        this.mMemberList = memberList;
        this.mIsMemberAdmin = isAdmin;
        this.mRoomId = mStrRoomIds;
        // The cast throws ClassCastException for any other kind of context, so the adapter can
        // only be built from that activity.
        mRemoveMemberListener = (GroupInfoMembersActivity) mContext;
        updateMemberList(mMemberList);
    }

    /**
     * Makes the given list the filter source and displays a shallow copy of it, so later filtering
     * replaces the displayed list without touching the source; a null list gives an empty display.
     */
    private void updateMemberList(ArrayList<ContactDataItem> memberList) {
        mUpdatedMemberList = memberList;
        mCurrentDataItemList = new ArrayList<>();
        if (memberList != null) {
            for (ContactDataItem dataItem : mUpdatedMemberList) {
                mCurrentDataItemList.add(dataItem);
            }
        }
    }

    /**
     * Sorts in place by display name, ignoring case, so for example "alice" comes before "Bob" and
     * "bob" before "Carol".
     */
    private void sortContactDataItemsList(ArrayList<ContactDataItem> memberList) {

        Collections.sort(memberList, new Comparator<ContactDataItem>() {
            @Override
            public int compare(ContactDataItem memberDataItem1, ContactDataItem memberDataItem2) {

                return (memberDataItem1.getDisplayName().compareToIgnoreCase(memberDataItem2.getDisplayName()));
            }
        });
    }

    @Override
    public int getCount() {
        // Returns zero instead of failing while the displayed list is null.
        int mListSize = 0;
        if (mCurrentDataItemList != null) {
            mListSize = mCurrentDataItemList.size();
        }
        return mListSize;
    }

    @Override
    public ContactDataItem getItem(int position) {
        return mCurrentDataItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int viewPosition, View convertView, ViewGroup parent) {

        final int position = viewPosition;
        ContactDataItem contact = getItem(position);
        ViewHolder viewHolder;
        // The inflater is looked up from the context on every call but is only used when a new row
        // has to be inflated.
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated and its views are cached in a ViewHolder tag; a recycled row
        // reuses the cached views.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = mInflater.inflate(
                    R.layout.group_info_pending_list_item, null);
            viewHolder.mMemberNameTextView = (TextView) convertView
                    .findViewById(R.id.memeber_name_echat_screen_chat_info_group);

            viewHolder.mInviteFieldView = (TextView) convertView.findViewById(R.id.adapter_pending_invite);
            viewHolder.mRemoveButton = (ImageButton) convertView.findViewById(R.id.pending_remove);
            viewHolder.mPendingImageView = (ImageView) convertView.findViewById(R.id.pending_type_image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Only for admins are the invite label and remove button made visible and the remove tap
        // wired; otherwise their visibility is left as the layout defines it.
        if (mIsMemberAdmin) {

            viewHolder.mInviteFieldView.setVisibility(View.VISIBLE);

            viewHolder.mRemoveButton.setVisibility(View.VISIBLE);
            ImageButton removeButton = (ImageButton) convertView.findViewById(R.id.pending_remove);

            removeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (AppUtility.isNetworkAvailable(mContext)) {
                        // The member is looked up by the row's position at click time, in whatever
                        // list is displayed then, and its pending id is what the server call
                        // removes.
                        onRemoveClickListener(viewPosition, mCurrentDataItemList.get(viewPosition).getPendingMemberId());

                    } else {

                        AppUtility.noNetworkAlertDialog(mContext);
                    }

                }
            });

        }

        // Names that AppUtility treats as phone registrations get a call icon and an active invite
        // link that sends an SMS; all others get an email icon and a disabled "invited" label.
        if (AppUtility.isRegisteredThroughPhone(contact.getDisplayName())) {
            viewHolder.mPendingImageView.setImageResource(R.drawable.call_icon);
            viewHolder.mInviteFieldView.setText(mContext.getString(R.string.pending_invite_text));
            viewHolder.mInviteFieldView.setEnabled(true);
            viewHolder.mInviteFieldView.setTextColor(mContext.getResources().getColor(R.color.group_change_admin_text_color));

            TextView inviteFieldView = (TextView) convertView.findViewById(R.id.adapter_pending_invite);

            inviteFieldView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onInviteClickListener(viewPosition);

                }
            });

        } else {
            viewHolder.mPendingImageView.setImageResource(R.drawable.email_icon);
            viewHolder.mInviteFieldView.setText(mContext.getString(R.string.pending_invited_text));
            viewHolder.mInviteFieldView.setEnabled(false);
            viewHolder.mInviteFieldView.setTextColor(mContext.getResources().getColor(R.color.gp_pending_invitee));
            // This empty listener replaces any SMS listener that a recycled row still carries from
            // an earlier phone entry, so tapping the label does nothing.
            viewHolder.mInviteFieldView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                }
            });


        }

        // Shows the phone number or email derived from the display name rather than the raw name.
        viewHolder.mMemberNameTextView.setText(AppUtility.getPhoneOrEmail(contact.getDisplayName()));
        return convertView;
    }

    /**
     * Sends the invite SMS to the number derived from the displayed member at this position; any
     * exception thrown while building or sending it is logged and swallowed.
     */
    protected void onInviteClickListener(int pos) {
        try {
            NativeMessageUtil.sendSMS(AppUtility.getPhoneOrEmail(mCurrentDataItemList.get(pos).getDisplayName()), mContext.getString(R.string.sms_invite_message), mContext);
        } catch (Exception e) {
            DebugUtility.printStackTrace(e);
        }
    }

    /**
     * Asks for confirmation and names the member. Only a positive answer shows progress, tells the
     * listener an API call has started (false) and fires the removal; a negative answer changes
     * nothing.
     */
    protected void onRemoveClickListener(final int position, final String pendingMemberId) {

        AppUtility.onDialogClick dialogInterface = new AppUtility.onDialogClick() {

            @Override
            public void onPositiveClick() {
                ((GroupInfoMembersActivity) mContext).showProgress();
                mRemoveMemberListener.onApiClickListener(false);
                removePendingMemberApiCall(pendingMemberId);
            }

            @Override
            public void onNegativeClick() {
            }
        };

        AppUtility.showDialog(mContext, mContext.getString(R.string.confirm), mContext.getString(R.string.gp_member_delete_alert_msg, mCurrentDataItemList.get(position).getDisplayName()), dialogInterface);
    }

    /**
     * On success, progress is hidden, the listener gets true and the list is refetched instead of
     * being edited locally. On error, progress is hidden and the list stays as it was.
     */
    private void removePendingMemberApiCall(String pendingMemberId) {
        ChatRoom.removePendingMemberForRoom(mContext, mRoomId, pendingMemberId, new OnCompletionListener() {
            @Override
            public void onSuccess(Object dataModel) {
                ((GroupInfoMembersActivity) mContext).hideProgress();
                mRemoveMemberListener.onApiClickListener(true);
                fetchPendingMembers();
            }

            @Override
            public void onError(Object errorMessage) {
                ((GroupInfoMembersActivity) mContext).hideProgress();
            }
        });
    }


    /**
     * Reloads the room's pending members from the server, rebuilds both lists from the response
     * and reports to the listener both the raw array and the parsed list.
     */
    private void fetchPendingMembers() {
        ((GroupInfoMembersActivity) mContext).showProgress();
        ChatRoom.pendingMembersForRoom(mContext, mRoomId, new OnCompletionListener() {
            @Override
            public void onSuccess(Object dataModel) {
                ((GroupInfoMembersActivity) mContext).hideProgress();
                JSONArray jsonArray = (JSONArray) dataModel;
                mRemoveMemberListener.onPendingMemberListener(jsonArray);

                ArrayList<ContactDataItem> addedMemberList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {

                        // Each entry is parsed as a JSON object that needs name, type and id; an
                        // entry missing any of them throws, is logged and is skipped, so the
                        // remaining entries still load.
                        JSONObject jsonObject = new JSONObject(jsonArray.getString(i));
                        ContactDataItem contactDataItem = new ContactDataItem(jsonObject.getString("name"),
                                jsonObject.getString("type"), "pending", jsonObject.getString("id"));

                        addedMemberList.add(contactDataItem);
                    } catch (Exception e) {
                        DebugUtility.printStackTrace(e);
                    }
                }

                synchronized (mCurrentDataItemList) {
                    // The sorted result becomes the display list, and updateMemberList then makes
                    // it the filter source and displays a copy, so source and display hold the
                    // same members.
                    mCurrentDataItemList = addedMemberList;
                    sortContactDataItemsList(mCurrentDataItemList);
                    notifyDataSetChanged();
                    updateMemberList(mCurrentDataItemList);
                }
                // If a search was ever made, a non-empty last query is reapplied to the new data
                // so the visible rows still match it; an empty query leaves the full copy
                // displayed.
                if (mPendingMemberFilter != null) {
                    String queryString = (String) mPendingMemberFilter.mSearchString;
                    if (!TextUtils.isEmpty(queryString) && queryString.length() > 0) {
                        getFilter().filter(queryString);
                    }
                } else {
                    notifyDataSetChanged();
                }
                // The listener receives the full list, because filter results are published later
                // on the UI thread.
                mRemoveMemberListener.onPendingMemberListener(mCurrentDataItemList);
            }

            @Override
            public void onError(Object errorMessage) {
                ((GroupInfoMembersActivity) mContext).hideProgress();
                DebugUtility.debugLog("error");
            }
        });
    }

    @Override
    public Filter getFilter() {
        // Created once and then reused, so its last search string survives refreshes and can be
        // reapplied.
        if (mPendingMemberFilter == null) {
            mPendingMemberFilter = new PendingMembersFilter();
        }
        return mPendingMemberFilter;
    }

    private class PendingMembersFilter extends Filter {
        /**
         * Last query given to performFiltering, including an empty or null one.
         */
        private CharSequence mSearchString;

        @Override
        protected FilterResults performFiltering(CharSequence searchString) {

            FilterResults results = new FilterResults();
            mSearchString = searchString;
            if (searchString == null || searchString.length() == 0) {
                results.values = mUpdatedMemberList;
                results.count = mUpdatedMemberList.size();
            } else {
                ArrayList<ContactDataItem> filteredRoomNames = new ArrayList<>();

                for (ContactDataItem room : mUpdatedMemberList) {
                    if (isSearchStringContains(room.getDisplayName(), searchString)) {
                        filteredRoomNames.add(room);
                    }
                }
                results.values = filteredRoomNames;
                results.count = filteredRoomNames.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The display list becomes the filter result; for an empty query that result is the
            // source list itself, not a copy.
            mCurrentDataItemList = (ArrayList<ContactDataItem>) results.values;
            notifyDataSetChanged();
        }

        /**
         * Lowercases both sides with the default locale but trims only the name, so any leading or
         * trailing spaces in the query must also appear inside the name for a match.
         */
        private boolean isSearchStringContains(String string,
                                               CharSequence searchString) {
            return string.toLowerCase(Locale.getDefault()).trim()
                    .contains(searchString.toString().toLowerCase(Locale.getDefault()));
        }

    }

    /**
     * Holds a row's views so that a recycled row skips the findViewById lookups.
     */
    public class ViewHolder {
        private TextView mMemberNameTextView;
        private TextView mInviteFieldView;
        private ImageButton mRemoveButton;
        private ImageView mPendingImageView;
    }

    /**
     * Applies a list supplied by the caller the same way a refetch does: it sorts the caller's own
     * list object in place, makes it the filter source, displays a copy and reapplies any
     * non-empty search.
     */
    public void refreshMemberListOnMemberAdded(ArrayList<ContactDataItem> pendingMemberList) {
        mCurrentDataItemList = pendingMemberList;
        sortContactDataItemsList(mCurrentDataItemList);
        notifyDataSetChanged();
        updateMemberList(mCurrentDataItemList);
        if (mPendingMemberFilter != null) {
            String queryString = (String) mPendingMemberFilter.mSearchString;
            if (!TextUtils.isEmpty(queryString) && queryString.length() > 0) {
                getFilter().filter(queryString);
            }
        } else {
            notifyDataSetChanged();
        }
    }

}
