/*
 * Shows an editable list of contacts. Each row has a name, a detail line, a round profile image
 * and a remove control, and tapping remove deletes that contact and refreshes the list. The
 * adapter keeps the caller's list object itself, so removals are seen through getEditContactList
 * and by anyone else holding that list. Rows are recycled, with their child views cached in a
 * holder stored as the view's tag.
 */
package com.zalrebex.teamchatsdk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.app.TeamchatImageLoader;
import com.zalrebex.teamchatsdk.entity.Contact;
import com.zalrebex.teamchatsdk.utility.ContactUtils;

import java.util.ArrayList;

public class EditMemberAdapter extends BaseAdapter {

	
	private LayoutInflater mLayoutInFlater;
	private ImageLoader mImageLoader;
	private Context mContext;
	
	private ArrayList<Contact> mContactList = new ArrayList<Contact>();
	
	public EditMemberAdapter(Context context, ArrayList<Contact> contateList) {
		mContext = context;		
		mLayoutInFlater = LayoutInflater.from(mContext);
		mImageLoader = ImageLoader.getInstance();
		mContactList = contateList;
	}
	
	/**
	 * Locks on the list object, but getView, setholder and the remove listener read and change the
	 * list without that lock.
	 */
	@Override
	public int getCount() {
		synchronized (mContactList) {
			
			return mContactList.size();
			
		}
	}

	@Override
	public Contact getItem(int position) {
		synchronized (mContactList) {
			
			return mContactList.get(position);
			
		}
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}
	
	/**
	 * Returns the live list, which reflects every removal made through the rows.
	 */
	public ArrayList<Contact> getEditContactList(){
		
		return mContactList;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// Holders are only created for newly inflated rows; recycled rows reuse the holder already
		// in their tag.
		if (convertView == null) {
			convertView = mLayoutInFlater.inflate(R.layout.edit_member_adapter_view, parent, false);
		
			EditMemberViewHolder editMemberViewHolder = getHolder(convertView);
			convertView.setTag(editMemberViewHolder);

		}
		
		setholder(convertView, position);


		return convertView;
	}
	
	public EditMemberViewHolder getHolder(View view){
		
		EditMemberViewHolder editMemberViewHolder = new EditMemberViewHolder();
		editMemberViewHolder.mEditMemberNameTextView = (TextView) view.findViewById(R.id.textView1);
		editMemberViewHolder.mEditMemberDataTextView = (TextView) view.findViewById(R.id.textView2);
		editMemberViewHolder.mEditMemberProfileImageView = (ImageView) view.findViewById(R.id.porfile_pic);
		editMemberViewHolder.mRemoveMemberlayout = (LinearLayout) view.findViewById(R.id.removememberl);
		
		return editMemberViewHolder;
		
	}
	
	private void setholder(View view,final int position) {
	
    	EditMemberViewHolder editmemberHolder = (EditMemberViewHolder) view.getTag();
    	final Contact contact = mContactList.get(position);
    	
        /*set datas*/
    	
    	editmemberHolder.mEditMemberNameTextView.setText(contact.getContactMemberName());
    	editmemberHolder.mEditMemberDataTextView.setText(contact.getContactMemberData());
    	// Cancels any image load still pending for a recycled row. It then resets to the default
    	// picture, so the previous contact's image does not appear and a contact with no picture
    	// shows the placeholder.
    	mImageLoader.cancelDisplayTask(editmemberHolder.mEditMemberProfileImageView);
    	editmemberHolder.mEditMemberProfileImageView.setImageResource(R.drawable.profile_default);
    	
    	// Local contacts get their thumbnail from the device contacts by picture id, where 0 means
    	// no picture. Other contacts load from a URL through the image loader.
    	if (contact.getIsLocal()) {
    		
    		if (contact.getProfilePicId() != 0) {
    			Bitmap bitmap = ContactUtils.fetchThumbnail(contact.getProfilePicId(), mContext);
    			if ( bitmap != null ) {
    				// The corner radius is half the image size dimension, which makes the
    				// thumbnail round.
    				RoundedBitmapDisplayer.RoundedDrawable drawable = new RoundedBitmapDisplayer.RoundedDrawable(bitmap, (int) (mContext.getResources().getDimension(R.dimen.chat_room_list_image_size) / 2),
                            0);
    				editmemberHolder.mEditMemberProfileImageView.setImageDrawable(drawable);
    			}
    		} 
    		
    	} else {
    		
    		// A null or empty URL skips loading, leaving the placeholder set above.
    		if (contact.getProfilePicimgUrl() != null && !contact.getProfilePicimgUrl().equals("")) {
    			mImageLoader.displayImage(contact.getProfilePicimgUrl(), editmemberHolder.mEditMemberProfileImageView,
                        TeamchatImageLoader.getDisplayRoundedImageOptions(mContext));
    		} 
    		
    	}
    	    	
    	// A new listener is attached on every bind, so a recycled row always removes the contact
    	// at the position it currently shows.
    	editmemberHolder.mRemoveMemberlayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clickedView) {
				Contact contact = mContactList.get(position);
				// remove(Object) drops the first element equal to this contact;
				// notifyDataSetChanged then rebinds the rows at their shifted positions.
				mContactList.remove(contact);
				notifyDataSetChanged();
				
			}
		});
		
	}
	

private class EditMemberViewHolder{
	
	
    private TextView mEditMemberNameTextView;
    private TextView mEditMemberDataTextView;
    private ImageView mEditMemberProfileImageView;
    private LinearLayout mRemoveMemberlayout;
	
}
}
