/*
 * Shows chat rooms in a filterable list; each row has the room name, last activity time, latest
 * message with a sender prefix, room image and unread count. updataDataSet keeps the full room
 * list in mRooms and a copy in mCurrentPrivateRoomList, which is what the list shows.
 * ChatRoomFilter searches mRooms by display name. On publishing, it swaps its result into
 * mCurrentPrivateRoomList, refreshes the list and reports the match count to the listener. getView
 * inflates or recycles a row and hands it to setHolder, which fills it from the shown list.
 */
package com.zalrebex.teamchatsdk.adapter;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalrebex.teamchatsdk.BaseActivity;
import com.zalrebex.teamchatsdk.ChatRoomsListActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.app.TeamchatImageLoader;
import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.Message;
import com.zalrebex.teamchatsdk.dao.User;
import com.zalrebex.teamchatsdk.sdk.TeamchatInfo;
import com.zalrebex.teamchatsdk.utility.AppUtility;

import java.util.ArrayList;
import java.util.Locale;

public class ChatRoomsListAdapter extends BaseAdapter implements Filterable{
	private BaseActivity mContext;
	/**
	 * Full, unfiltered rooms; the filter always searches this list.
	 */
	private ArrayList<ChatRoom> mRooms;
	private ChatRoomsListActivity.OnFilterListener mOnFilterListener;
	/**
	 * Rooms currently shown; getItem, setHolder and getCurrentChatRoom all read positions from
	 * this list.
	 */
	private ArrayList<ChatRoom> mCurrentPrivateRoomList;
	private ChatRoomFilter mChatRoomFilter;
	private ImageLoader mImageLoader;

	public ChatRoomsListAdapter(BaseActivity context, ArrayList<ChatRoom> rooms, ChatRoomsListActivity.OnFilterListener onFilterListener) {
		mContext =	context;
		mImageLoader = TeamchatImageLoader.getImageLoader();
		mOnFilterListener = onFilterListener;
		updataDataSet(rooms);
	}

	/**
	 * Shows every given room and drops any active filter. With null, the shown list is empty and
	 * mRooms stays null. It does not call notifyDataSetChanged itself.
	 */
	public void updataDataSet(final ArrayList<ChatRoom> rooms) {
		mRooms = rooms;
		mCurrentPrivateRoomList = new ArrayList<ChatRoom>();
		if (rooms != null) {
			for (ChatRoom roomName : mRooms) {
				mCurrentPrivateRoomList.add(roomName);
			}
		} 
	}
	
	@Override
	public int getCount() {
		// Zero when the shown list is null, as after a filter result whose values are null.
		return (mCurrentPrivateRoomList != null && mCurrentPrivateRoomList.size() > 0) ? mCurrentPrivateRoomList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mCurrentPrivateRoomList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if(convertView == null){
			convertView		=	LayoutInflater.from(mContext).inflate(R.layout.chatroom_list_item, null);
			int sdk = Build.VERSION.SDK_INT;
			// A selector id of zero or less keeps the layout's own background. setBackground
			// exists only from API 16 (Jelly Bean), so older versions use setBackgroundDrawable.
			if (TeamchatInfo.getInstance(mContext).chatListItemSelectorID > 0) {
				if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
					convertView.setBackgroundDrawable(mContext.getResources().getDrawable(TeamchatInfo.getInstance(mContext).chatListItemSelectorID));
				} else {
					convertView.setBackground(mContext.getResources().getDrawable(TeamchatInfo.getInstance(mContext).chatListItemSelectorID));
				}
			}
			holder  = getHolder(convertView);
			convertView.setTag(holder);
		}else {
			holder = (Holder) convertView.getTag();
		}
		setHolder(position,convertView);
		return convertView;
	}

	private  void setHolder(int position, View convertView) {
		
		final ChatRoom room 	=	mCurrentPrivateRoomList.get(position);
		final Holder holder 	=	(Holder) convertView.getTag();
		
		// Fields are cleared first because rows are recycled; without this, a room with no date or
		// message would keep the previous room's text.
		holder.mName.setText("");
		holder.mTime.setText("");
		holder.mUnreadCount.setText("");
		holder.mRecentMessage.setText("");
		
		holder.mName.setText(room.displayName(mContext));
		// The time is shown only for a positive activity date.
		if (room.getActivityDate() != null && room.getActivityDate() > 0) {
			final String formatedDate	=	AppUtility.formatTimeForStream((long) room.getActivityDate(), mContext);
			if (!TextUtils.isEmpty(formatedDate)) {
				holder.mTime.setText(formatedDate);
			}
		}
		
		final Message message = room.getLatestMessage(mContext);
		String fromUserName = "";
		
		if (room != null && message != null) {
			User senderUser = message.fromUser();
			if (senderUser == null) {
				senderUser = message.senderUser(); // Fall back to the sender user when no from-user is set.
			}
			
			String recentMessage; 
			// Smart messages use their display name as the preview; all other types use the
			// message text.
			if (message.getType() != null && message.getType() == Message.MessageType.Smart.ordinal()) {
				recentMessage = message.getDisplayName();
			} else {
				recentMessage = message.getText();
			}
			
			if (message.getType() != null && (message.getType() == Message.MessageType.Smart.ordinal() || 
					message.getType() == Message.MessageType.Text.ordinal()) && senderUser != null) {
				final long userId = CurrentUserInfo.currentUserID(mContext);
					if (senderUser.getUserId() == userId) {
						fromUserName = mContext.getString(R.string.me);
					} else if (!TextUtils.isEmpty(senderUser.getProfileName())) {
						fromUserName = senderUser.getProfileName() + ": ";
					} else {
						String email = senderUser.getEmail();
						if (email != null && email.contains("@")) {
							email = email.substring(0, email.indexOf("@"));
							fromUserName = email;
						}
					}
			}
			
			if (!TextUtils.isEmpty(recentMessage)) {
				holder.mRecentMessage.setText(fromUserName + " " + recentMessage);
				// The HTML font colors show the sender darker than the message; this replaces the
				// plain text set on the previous line.
				holder.mRecentMessage.setText(Html.fromHtml("<font color=\"#404040\">" + fromUserName + "</font><font color=\"#808080\"> " + recentMessage));
			} else {
				holder.mRecentMessage.setText("");
			}
		}
		
		// Cancelling the pending load for this recycled image view stops an earlier room's image
		// from arriving late over this row. The default image then stays when the room has no
		// image URL.
		mImageLoader.cancelDisplayTask(holder.mSenderImage);
		holder.mSenderImage.setImageResource(R.drawable.profile_default);
		
		if (room != null && !TextUtils.isEmpty(room.getImageUrl())) {
			mImageLoader.displayImage(room.displayImageUrl(mContext), holder.mSenderImage, TeamchatImageLoader.getDisplayRoundedImageOptions(mContext));
		}	
		
		if (room != null) {
			final long unreadCount = room.unreadMessagesCount(mContext);
			// VISIBLE is set explicitly because a recycled row may have been hidden for a room
			// with no unread messages.
			if (unreadCount > 0) {
				holder.mUnreadCount.setText(String.valueOf(unreadCount));
				holder.mUnreadCount.setVisibility(View.VISIBLE);
			} else {
				holder.mUnreadCount.setVisibility(View.GONE);
			}
		}
	}
	
	private static class Holder {
		private TextView mName;
		private TextView mUnreadCount;
		private TextView mTime;
		private TextView mRecentMessage;
		private ImageView mSenderImage;
	}
	
	private Holder getHolder(View convertView) {
		final Holder holder 		= 		new Holder();
		holder.mTime 				= 		(TextView) convertView.findViewById(R.id.echat_layout_group_item_textview_time);
		holder.mName 				= 		(TextView) convertView.findViewById(R.id.echat_layout_group_item_textview_groupname);
		holder.mUnreadCount 		=		(TextView) convertView.findViewById(R.id.echat_layout_group_item_textview_unreadcount);
		holder.mRecentMessage 		= 		(TextView) convertView.findViewById(R.id.echat_layout_group_item_textview_msg); 
		holder.mSenderImage 		=   	(ImageView) convertView.findViewById(R.id.profile_image);
		return holder;
	}
	
	@Override
	public Filter getFilter() {
		// Created once and reused, so getFilerText returns the last constraint filtered on.
		if (mChatRoomFilter == null) {
			mChatRoomFilter = new ChatRoomFilter();
		}
		return mChatRoomFilter;
	}
	
	public class ChatRoomFilter extends Filter {
		CharSequence mFilerText;
		
		public CharSequence getFilerText() {
			return mFilerText;
		}
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			mFilerText = constraint;
			final FilterResults results = new FilterResults();
			if (constraint != null && constraint.length() != 0) {
				final ArrayList<ChatRoom> filteredRoomNames = new ArrayList<ChatRoom>();
				for (final ChatRoom room : mRooms) {
					if (room.displayName(mContext).toLowerCase(Locale.ENGLISH).trim().contains(constraint.toString().toLowerCase(Locale.ENGLISH))) {
						filteredRoomNames.add(room);
					}
				}
				results.values = filteredRoomNames;
				results.count = filteredRoomNames.size();
			} else {
				// A null or empty constraint returns the full list itself, not a copy.
				results.values = mRooms;
				results.count = mRooms.size();
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			mCurrentPrivateRoomList = (ArrayList<ChatRoom>) results.values;
			notifyDataSetChanged();
			if (mOnFilterListener != null) {
				if (mCurrentPrivateRoomList != null) {
					mOnFilterListener.onFilter(mCurrentPrivateRoomList.size());
				}
			}
		}
	}
	
	/**
	 * Returns null when the position is past the end of the shown list, for example after
	 * filtering shrinks it.
	 */
	public ChatRoom getCurrentChatRoom(final int position) {
		return mCurrentPrivateRoomList != null && position < mCurrentPrivateRoomList.size() ? mCurrentPrivateRoomList.get(position) : null;
	}
}
