/*
 * Lists public rooms with a name, a picture and a join or joined marker. A tap on the join icon is
 * passed, together with the row's holder and room, to a JoinPublicRoomListener. Each row's views
 * are cached in an OpenGroupViewHolder stored in its tag. Every getView call rebinds the text,
 * icons, image load and click listener, so a recycled row carries no stale state.
 */
package com.zalrebex.teamchatsdk.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalrebex.teamchatsdk.BaseActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.app.TeamchatImageLoader;
import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.dao.PublicRoom;
import com.zalrebex.teamchatsdk.media.ui.listener.JoinPublicRoomListener;

import java.util.ArrayList;

public class TeamChatOpenGroupAdapter extends BaseAdapter {

    /**
     * Held by reference; getCount and getItem read it directly, so it must not be null.
     */
    private ArrayList<PublicRoom> mPublicGroupList;
    private BaseActivity mContext;
    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;
    private JoinPublicRoomListener mJoinPublicRoomListener;

    /**
     * @param context         activity hosting the list
     * @param arrPublicGroups list of all public rooms
     * @param listener        listener for click events
     */
    public TeamChatOpenGroupAdapter(BaseActivity context,
                                    ArrayList<PublicRoom> arrPublicGroups, JoinPublicRoomListener listener) {
        this.mContext = context;
        this.mPublicGroupList = arrPublicGroups;
        this.mInflater = LayoutInflater.from(context);
        // Shared loader that fetches room pictures asynchronously.
        mImageLoader = TeamchatImageLoader.getImageLoader();
        mJoinPublicRoomListener = listener;
    }

    @Override
    public int getCount() {
        return mPublicGroupList.size();
    }

    @Override
    public Object getItem(int position) {
        return mPublicGroupList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final OpenGroupViewHolder groupViewHolder;
        final PublicRoom publicRoom = mPublicGroupList.get(position);
        if (convertView == null) {
            groupViewHolder = new OpenGroupViewHolder();
            // Inflating with the parent and false applies the parent's layout params without
            // attaching the row.
            convertView = mInflater.inflate(R.layout.open_group_list_item, parent, false);
            groupViewHolder.mGroupNameTextView = (TextView) convertView.findViewById(R.id.tvGroupName);
            groupViewHolder.mGroupPicImageView = (ImageView) convertView.findViewById(R.id.group_image);
            groupViewHolder.mJoinImageView = (ImageView) convertView.findViewById(R.id.btnJoin);
            groupViewHolder.mJoinedImAgeView = (ImageView) convertView.findViewById(R.id.btnDone);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (OpenGroupViewHolder) convertView.getTag();
        }
        if (publicRoom != null) {
            groupViewHolder.mGroupNameTextView.setText(publicRoom.getName());
            ChatRoom.chatRoomWithID(mContext, publicRoom.get_id());
        }

        // Joined rooms show the done icon and hide the join icon; rooms not joined, and a null
        // room, show join instead. Both branches set both icons because a recycled row may arrive
        // in either state.
        if (publicRoom != null && publicRoom.isUserJoined()) {
            groupViewHolder.mJoinImageView.setVisibility(View.GONE);
            groupViewHolder.mJoinedImAgeView.setVisibility(View.VISIBLE);
        } else {
            groupViewHolder.mJoinImageView.setVisibility(View.VISIBLE);
            groupViewHolder.mJoinedImAgeView.setVisibility(View.GONE);
        }

        // A room with an image URL gets a rounded asynchronous load. Otherwise any pending load on
        // this recycled image view is cancelled first, so it cannot replace the default picture
        // set next.
        if (publicRoom != null && !TextUtils.isEmpty(mPublicGroupList.get(position).getImgUrl())) {
            mImageLoader.displayImage(mPublicGroupList.get(position).getImgUrl(), groupViewHolder.mGroupPicImageView, TeamchatImageLoader.getDisplayRoundedImageOptions(mContext));
        } else {
            mImageLoader.cancelDisplayTask(groupViewHolder.mGroupPicImageView);
            groupViewHolder.mGroupPicImageView.setImageResource(R.drawable.profile_default);
        }

        // The listener is set again on every bind so it captures this row's room, and the holder
        // is passed so the receiver can reach the join and done icons.
        groupViewHolder.mJoinImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mJoinPublicRoomListener.JoinPublicRoom(groupViewHolder, publicRoom);
            }
        });

        return convertView;
    }


    /**
     * The join and done image views are public, so code that receives the holder outside this
     * class can toggle them; the name and picture views stay private.
     */
    public class OpenGroupViewHolder {
        private TextView mGroupNameTextView;
        private ImageView mGroupPicImageView;
        public ImageView mJoinImageView;
        public ImageView mJoinedImAgeView;
    }
}
