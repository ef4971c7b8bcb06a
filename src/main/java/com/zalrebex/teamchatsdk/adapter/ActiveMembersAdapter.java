/*
 * Shows a chat room's members in a list, lets an admin remove members, and opens a member's detail
 * screen on tap. The constructor drops duplicate user ids, sorts by profile name (email as
 * fallback) and moves the current user to the top. It then copies the result into two lists:
 * mUpdatedMemberList, the unfiltered source the search filter reads, and mRoomMemberList, the rows
 * getView draws. A removal goes from a confirmation dialog to ChatRoom.removeMember, then rebuilds
 * the list from the room's members and re-runs any active search query. The Context must be a
 * GroupInfoMembersActivity, because it is cast to that type for the remove listener, the progress
 * display and starting activities.
 */
package com.zalrebex.teamchatsdk.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.teamchatsdk.ActiveMemberDetailActivity;
import com.zalrebex.teamchatsdk.GroupInfoMembersActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.analytics.AnalyticsTrackingHelper;
import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.OnCompletionListener;
import com.zalrebex.teamchatsdk.dao.RoomMember;
import com.zalrebex.teamchatsdk.listener.OnRemoveMemberListener;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.DebugUtility;
import com.zalrebex.teamchatsdk.utility.NetworkUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

import garvevia.TeamchatTextView;

/**
 * <h1>ActiveMembersAdapter class</h1>
 * ActiveMembersAdapter is the adapter class for displaying the active members
 * of a chat room
 * 
 */

public class ActiveMembersAdapter extends BaseAdapter implements Filterable {

	/**
	 * Rows currently drawn; publishResults replaces this field, so it may hold only the members
	 * matching the last query.
	 */
	private ArrayList<RoomMember> mRoomMemberList;
	/**
	 * Full member list in display order; the filter always searches this list, never
	 * mRoomMemberList.
	 */
	private List<RoomMember> mUpdatedMemberList;
	private Context mContext;
	private Boolean mIsMemberAdmin = false;
	private ChatRoom mChatRoom;
	private OnRemoveMemberListener mRemoveListener;
	/**
	 * Created lazily by getFilter. While it is null no search has run, so the refresh methods just
	 * notify instead of filtering again.
	 */
	private ActiveMembersFilter mActiveMembersFilter;

	/**
	 * The Constructor
	 * 
	 * @param context
	 * @param memberList
	 * @param isAdmin
	 * @param chatRoom
	 */
	public ActiveMembersAdapter(Context context, List<RoomMember> memberList,
			Boolean isAdmin, ChatRoom chatRoom) {
		mIsMemberAdmin = isAdmin;
		mContext = context;
		// Deduping comes before sorting because the TreeSet leaves the list in user id order; the
		// sort and the self move that follow set the final order.
		removeDuplicateRoomMembers(memberList);
		mChatRoom = chatRoom;
		sortContactDataItemsList(memberList);

		setPositionOfSelfMember(memberList);
		// Throws ClassCastException unless the context is a GroupInfoMembersActivity.
		mRemoveListener = (GroupInfoMembersActivity) mContext;
		updateDataSet(memberList);
	}

	/**
	 * Moves the current user's entry to index 0. The remove inside the loop is followed at once by
	 * break, so the loop never steps on after the list changes. If no entry matches, the list is
	 * left as it is.
	 */
	private void setPositionOfSelfMember(List<RoomMember> memberList) {

		RoomMember member = null;
		for (RoomMember roomMember : memberList) {
			if (isCurrentUser(roomMember)) {
				member = roomMember;
				memberList.remove(member);
				break;
			}
		}
		if (member != null) {
			memberList.add(0, member);
		}
	}

	/**
	 * Keeps one member per user id by rewriting the caller's list in place, so that list must be
	 * mutable. TreeSet.add ignores an element equal to one already present, so the first
	 * occurrence wins: ids 5, 3, 5 become 3, 5. An empty input list is left untouched.
	 */
	private void removeDuplicateRoomMembers(List<RoomMember> roomMemberList) {
		Set<RoomMember> members = new TreeSet<RoomMember>(
				new Comparator<RoomMember>() {

					@Override
					public int compare(RoomMember roomMember1, RoomMember roomMember2) {
						long memberUserId1 = roomMember1.getUserId();
						long memberUserId2 = roomMember2.getUserId();
						return memberUserId1 == memberUserId2 ? 0
								: (memberUserId1 < memberUserId2 ? -1 : 1);
					}
				});
		members.addAll(roomMemberList);
		if (members.size() > 0) {
			roomMemberList.clear();
			roomMemberList.addAll(members);
		}
	}

	/**
	 * updateDataSet method replaces the displayed room member list
	 */
	public void updateDataSet(List<RoomMember> roomMemberList) {

		// Both fields get new lists, so later sorting or clearing of the caller's list does not
		// change what is shown.
		mUpdatedMemberList = new ArrayList<RoomMember>();
		mUpdatedMemberList.addAll(roomMemberList);
		mRoomMemberList = new ArrayList<RoomMember>();
		if (roomMemberList != null && roomMemberList.size() > 0) {
			mRoomMemberList.addAll(roomMemberList);
		}
	}

	/**
	 * getCount method returns size of mRoomMemberList i.e. number of rows to
	 * be displayed
	 */
	@Override
	public int getCount() {
		int count = 0;
		if (mRoomMemberList != null) {
			count = mRoomMemberList.size();
		}
		return count;
	}

	/**
	 * getItem method returns the RoomMember object from the position
	 */
	@Override
	public RoomMember getItem(int position) {
		return mRoomMemberList.get(position);
	}

	/**
	 * getItemId method always returns 0
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * ActiveMembersView class implements View Holder Pattern.
	 */
	public class ActiveMembersView {
		private TeamchatTextView mMemberNameView;
		private TeamchatTextView mAdminFieldView;
		private ImageButton mRemoveButton;
	}

	/**
	 * getView method returns View for each row of the members list view, using
	 * the View Holder Pattern for faster view traversal and render.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int memberPosition = position;
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final ActiveMembersView view;
		if (convertView == null) {
			view = new ActiveMembersView();
			convertView = inflater.inflate(R.layout.group_info_active_member_list_item, null);
			view.mMemberNameView = (TeamchatTextView) convertView.findViewById(R.id.member_name);
			view.mAdminFieldView = (TeamchatTextView) convertView.findViewById(R.id.isadmin);
			view.mRemoveButton = (ImageButton) convertView.findViewById(R.id.active_remove);
			convertView.setTag(view);
		} else {
			view = (ActiveMembersView) convertView.getTag();
			// A recycled row may still show the admin label from an earlier member, so the label
			// is hidden before the rules below decide it again.
			view.mAdminFieldView.setVisibility(View.GONE);
		}

		if (memberPosition < mRoomMemberList.size()) {
			final RoomMember roomMember = mRoomMemberList.get(memberPosition);
			if (roomMember != null) {

				// Taken with the checks below, the admin label ends up visible only for the room
				// creator. The remove button ends up visible only when the viewer is an admin and
				// the row is not the viewer, because the admin check that follows always overrides
				// the button visibility set here.
				if (isCurrentUser(roomMember) && roomMember.getIsCreator()) {
					if (roomMember.getIsCreator()) {
						view.mAdminFieldView.setVisibility(View.VISIBLE);
						view.mRemoveButton.setVisibility(View.GONE);
					} else {
						view.mAdminFieldView.setVisibility(View.GONE);
						view.mRemoveButton.setVisibility(View.VISIBLE);
					}
				} else {
					if (roomMember.getIsCreator()) {
						view.mAdminFieldView.setVisibility(View.VISIBLE);
						view.mRemoveButton.setVisibility(View.GONE);
					}
				}

				if (mIsMemberAdmin) {
					view.mRemoveButton.setVisibility(View.VISIBLE);
				} else {
					view.mRemoveButton.setVisibility(View.GONE);
				}

				TextView memberName = (TextView) convertView.findViewById(R.id.member_name);

				// The viewer's own row shows the "you" string instead of a name and never shows a
				// remove button.
				if (isCurrentUser(roomMember)) {
					view.mRemoveButton.setVisibility(View.GONE);
					view.mMemberNameView.setText(mContext.getString(R.string.you));
					memberName.setTextColor(mContext.getResources().getColor(R.color.group_change_admin_text_color));
				} else {
					memberName.setTextColor(mContext.getResources().getColor(R.color.settings_description));
					// A member without a profile name shows the NA string.
					if (getProfileName(roomMember) != null) {
						view.mMemberNameView.setText(getProfileName(roomMember));
					} else {
						view.mMemberNameView.setText(mContext.getString(R.string.NA));
					}
				}

				RelativeLayout member_layout = (RelativeLayout) convertView
						.findViewById(R.id.member_layout);

				// The listener is set again on every bind, so a recycled row never keeps an
				// earlier member's handler. A tap on the viewer's own row does nothing; other rows
				// open the detail screen only when the network is up.
				member_layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (NetworkUtility.isNetworkAvailable(mContext)) {
							if (!isCurrentUser(roomMember)) {
								// The member is looked up by position at click time, in
								// mRoomMemberList as it stands then.
								navigateToMemberDetailsPage(getItem(
										memberPosition).getUserId(),
										mChatRoom.getRoomId());
							}
						} else {
							AppUtility.noNetworkAlertDialog(mContext);
						}
					}
				});

				ImageButton removeButton = (ImageButton) convertView
						.findViewById(R.id.active_remove);
				removeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (NetworkUtility.isNetworkAvailable(mContext)) {
							onRemoveButtonClick(getItem(memberPosition));
						} else {
							AppUtility.noNetworkAlertDialog(mContext);
						}
					}
				});
			}
		}
		return convertView;
	}

	/**
	 * Starts ActiveMemberDetailActivity through the hosting activity with request code 9, so the
	 * result arrives in that activity's onActivityResult. The user id is passed as a string.
	 */
	private void navigateToMemberDetailsPage(Long userId, String roomId) {
		Intent memberDetailsPage = new Intent(mContext,
				ActiveMemberDetailActivity.class);
		memberDetailsPage.putExtra("room_id", roomId);
		memberDetailsPage.putExtra("adminOnly", false);
		memberDetailsPage.putExtra("userId", userId.toString());
		((GroupInfoMembersActivity) mContext).startActivityForResult(
				memberDetailsPage, 9);
	}

	/**
	 * Asks for confirmation with the member's profile name in the message. Only the positive
	 * choice starts the removal; the negative choice changes nothing.
	 */
	protected void onRemoveButtonClick(final RoomMember roomMember) {

		AppUtility.onDialogClick dialogInterface = new AppUtility.onDialogClick() {

			@Override
			public void onPositiveClick() {
				((GroupInfoMembersActivity) mContext).showProgress();
				// false tells the listener a request is in flight; removeMember sends true once
				// the request succeeds.
				mRemoveListener.onApiClickListener(false);
				removeMember(roomMember);
			}

			@Override
			public void onNegativeClick() {
			}
		};

		String userName = getProfileName(roomMember);
		String dialogMessage = mContext.getString(
				R.string.gp_member_delete_alert_msg, userName);

		AppUtility.showDialog(mContext, mContext.getString(R.string.confirm),
				dialogMessage, dialogInterface);
	}

	private void removeMember(final RoomMember roomMember) {

		mChatRoom.removeMember(mContext, roomMember,
				new OnCompletionListener() {

					@Override
					public void onSuccess(Object dataModel) {
						((GroupInfoMembersActivity) mContext).hideProgress();
						mRemoveListener.onApiClickListener(true);
						// On success the list is rebuilt from the room's members as getMembers
						// returns them, and the same list is then handed to the activity.
						updateRoomMemberListOnMemberDeleted(mChatRoom
								.getMembers());
						mRemoveListener.onActiveMemberListener(mChatRoom
								.getMembers());
						sendRemoveMemberEvent(true);
					}

					@Override
					public void onError(Object errorMessage) {
						((GroupInfoMembersActivity) mContext).hideProgress();
						sendRemoveMemberEvent(false);
					}
				});
	}

	public void updateRoomMemberListOnMemberDeleted(
			List<RoomMember> membersList) {
		// Clears the old display list before updateDataSet replaces both fields with new lists.
		mRoomMemberList.clear();
		updateDataSet(membersList);
		sortContactDataItemsList(mRoomMemberList);
		setPositionOfSelfMember(mRoomMemberList);
		// The master list is refilled in the final display order, so a later empty query shows the
		// same order.
		mUpdatedMemberList.clear();
		mUpdatedMemberList.addAll(mRoomMemberList);
		if(mActiveMembersFilter!=null){
			final String query=(String) mActiveMembersFilter.mSearchString;
			// With an active query the new list is filtered again and publishResults notifies the
			// view; otherwise the full list is shown at once. isEmpty already covers a zero
			// length.
			if (!TextUtils.isEmpty(query)&& query.length()>0) {		
				getFilter().filter(query);
			} else {
				notifyDataSetChanged();
			}
		} else {
			notifyDataSetChanged();
		}
	}

	/**
	 * Sorts in place by profile name, ignoring case. If either name is null, the two emails are
	 * compared instead; if either email is also null, the pair counts as equal. Example: names
	 * "bob" and null with emails "a@x" and "c@x" are compared by email, so the first sorts ahead.
	 * Any exception from the sort is logged and swallowed.
	 */
	private void sortContactDataItemsList(List<RoomMember> roomMemberList) {

		try {
			if(roomMemberList!=null){
			Collections.sort(roomMemberList, new Comparator<RoomMember>() {

				@Override
				public int compare(RoomMember roomMember1,
						RoomMember roomMember2) {
					int result = 0;
					String firstRoomMember = getProfileName(roomMember1);
					String secondRoomMember = getProfileName(roomMember2);
					if (firstRoomMember != null && secondRoomMember != null) {
						result = firstRoomMember
								.compareToIgnoreCase(secondRoomMember);
					} else {
						firstRoomMember = getProfileEmail(roomMember1);
						secondRoomMember = getProfileEmail(roomMember2);

						if (firstRoomMember != null && secondRoomMember != null) {
							result = firstRoomMember
									.compareToIgnoreCase(secondRoomMember);
						}
					}
					return result;
				}
			});
			}
		} catch (Exception e) {
			DebugUtility.printStackTrace(e);
		}

	}
	
	@Override
	public Filter getFilter() {
		// The same filter is returned every time, so its stored query survives between calls.
		if (mActiveMembersFilter == null) {
		    mActiveMembersFilter=new ActiveMembersFilter();
		}
		return mActiveMembersFilter;
	}
	
	private class ActiveMembersFilter extends Filter {
		private CharSequence mSearchString;

		@Override
		protected FilterResults performFiltering(CharSequence searchString) {
			// Stored so the refresh methods can run the last query again after the member list
			// changes. An empty or null query returns the master list itself, not a copy. Any
			// other query keeps a member whose profile name or email contains it, ignoring case.
			mSearchString=searchString;
			FilterResults results = new FilterResults();
			if (searchString == null || searchString.length() == 0) {
				results.values = mUpdatedMemberList;
				results.count = mUpdatedMemberList.size();
			} else {
				final List<RoomMember> filteredMembersNames = new ArrayList<RoomMember>();
				for (RoomMember room : mUpdatedMemberList) {
					String roomMemberName = getProfileName(room);
					String email = getProfileEmail(room);
					if (isSearchStringContains(roomMemberName, searchString)
							|| isSearchStringContains(email, searchString)) {
						filteredMembersNames.add(room);
					}
				}
				results.values = filteredMembersNames;
				results.count = filteredMembersNames.size();
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// The cast holds because both kinds of result are ArrayLists. After an empty query,
			// the display list and the master list are the same object.
			mRoomMemberList = (ArrayList<RoomMember>) results.values;
			notifyDataSetChanged();
		}

		/**
		 * The field is lowercased and trimmed, but the query is only lowercased: the name " Alice
		 * " matches "li", while the query "al " matches nothing in "alice". Null fields never
		 * match.
		 */
		private boolean isSearchStringContains(String string,
				CharSequence searchStr) {
			if (string == null) {
				return false;
			}
			return string.toLowerCase(Locale.getDefault())
					.trim()
					.contains(
							searchStr.toString().toLowerCase(
									Locale.getDefault()));
		}

	}
	
	private boolean isCurrentUser(RoomMember roomMember) {
		long cacheUserId = CurrentUserInfo.currentUserID(mContext);
		// Compares the room user's boxed id with the cached current user id by value.
		if (roomMember.getRoomUser().getUserId().equals(cacheUserId)) {
			return true;
		} else {
			return false;
		}
	}
	private String getProfileEmail(RoomMember roomMember) {
		return roomMember.getRoomUser().getEmail();
	}

	private String getProfileName(RoomMember roomMember) {
		return roomMember.getRoomUser().getProfileName();
	}
	/**
	 * Refreshes after members are added and re-applies an active search the same way the deletion
	 * path does.
	 */
	public void refreshMemberListOnMemberAdded(List<RoomMember> roomMembersList) {
		updateRoomMemberListOnMemberAdded(roomMembersList);
		if(mActiveMembersFilter!=null){
			final String query=(String) mActiveMembersFilter.mSearchString;
			if (!TextUtils.isEmpty(query)&& query.length()>0) {		
				getFilter().filter(query);
			} else {
				notifyDataSetChanged();
			}
		} else {
			notifyDataSetChanged();
		}
	}

	/**
	 * Sorts and reorders the caller's list in place. Afterwards mUpdatedMemberList and
	 * mRoomMemberList refer to the same list until a filter result replaces mRoomMemberList.
	 */
	private void updateRoomMemberListOnMemberAdded(List<RoomMember> roomMembersList) {
		sortContactDataItemsList(roomMembersList);
		setPositionOfSelfMember(roomMembersList);
		mRoomMemberList.clear();
		mRoomMemberList.addAll(roomMembersList);
		mUpdatedMemberList = mRoomMemberList;
	}
	/**
	 * Logs a "Remove members" analytics event. isAdmin is always "Yes", and the member count is
	 * the room's count when the callback runs. If a put throws JSONException, the exception is
	 * printed and no event is sent.
	 */
	private void sendRemoveMemberEvent(boolean success) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("email", CurrentUserInfo.currentUserEmailAddress(mContext));
			jsonObject.put("Org", CurrentUserInfo.currentUserOrganization(mContext));
			jsonObject.put("Group Name", mChatRoom.getName());
			jsonObject.put("Success status", (success) ? "Success" : "Failure");
			jsonObject.put("isAdmin","Yes");
			jsonObject.put("NumberOfMembers",mChatRoom.getMembers().size());
			jsonObject.put("HasPicture", AnalyticsTrackingHelper.isProfilePicPresent(mContext));
			AnalyticsTrackingHelper.TrackEvent(mContext, "Remove members",jsonObject, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
