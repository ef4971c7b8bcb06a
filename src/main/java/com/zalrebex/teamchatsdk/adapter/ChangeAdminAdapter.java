/*
 * Builds an alphabetically sectioned member list for choosing a new admin, for use in a
 * pinned-section list view. The constructor and setDataSet both run addSectionHeader. It copies
 * the given members into the adapter's own list and inserts a header entry whenever the initial
 * letter changes. getView and getItemViewType then read that merged list and tell headers from
 * members by each item's section flag. Headers are reported as the pinned view type, so they stick
 * to the top while scrolling.
 */
package com.zalrebex.teamchatsdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalrebex.teamchatsdk.BaseActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.app.TeamchatImageLoader;
import com.zalrebex.teamchatsdk.entity.ContactDataItem;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.util.ArrayList;

import garvevia.PinnedSectionListView;

public class ChangeAdminAdapter extends ArrayAdapter<ContactDataItem> implements PinnedSectionListView.PinnedSectionListAdapter {
	
	public static final int ITEM       = 0;
    public static final int SECTION    = 1;
    private BaseActivity mContext;
    private ArrayList<ContactDataItem> mMemberDataItemList;
    
    private ImageLoader	mImageLoader;
	
	public ChangeAdminAdapter(BaseActivity context, ArrayList<ContactDataItem> memberList) {
		super(context,R.layout.section_view, memberList);
		mContext = context;
		mImageLoader = TeamchatImageLoader.getImageLoader();
		mMemberDataItemList = new ArrayList<ContactDataItem>(); // Own list, so section headers can be added to it.
		addSectionHeader(memberList);	
	}
	
	/**
	 * Example: "alice", "Bob", "bob2", "3d" yields a, alice, B, Bob, bob2, #, 3d. No header comes
	 * before bob2 because "b" matches "B" ignoring case, and "3" is not a letter so it becomes
	 * "#". A header is added only when the initial differs from the previous one, so input not
	 * grouped by initial repeats a letter.
	 */
	private void addSectionHeader(ArrayList<ContactDataItem> activeMembersList) {
		if(mMemberDataItemList == null){
			mMemberDataItemList = activeMembersList; 
		}
		if(activeMembersList !=null){
			// Starts as a space so the first member always differs and gets a header.
			String headerName = " ";
			for(ContactDataItem contactData: activeMembersList){
				String firstLetterOfName = contactData.getDisplayName().substring(0,1);
				if(!isAlpha(firstLetterOfName)){
					firstLetterOfName = "#";
				}
				if(!firstLetterOfName.equalsIgnoreCase(headerName)){
					headerName = firstLetterOfName;
					ContactDataItem newContact = new ContactDataItem(firstLetterOfName, false);
					newContact.setIsSection(true);
					mMemberDataItemList.add(newContact); // Adding Section Headers in Member Data Items List.
				}
				mMemberDataItemList.add(contactData);
			}
		}
	}

	@Override
	public int getCount() {
		// Counts headers plus members from the merged list, not from the list passed to the
		// superclass.
		return mMemberDataItemList.size();
	}
	
	@Override
	public ContactDataItem getItem(int position) {
	    return mMemberDataItemList.get(position);
	}

	@Override
	public int getViewTypeCount() {
	    return 2; //For Header and Item
	}

	@Override
	public long getItemId(int position) {
	    return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		
		DebugUtility.debugLog("position is "+position);
		final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final ContactDataItem contactDataItem = getItem(position);

	    // The passed view is replaced rather than reused, so each call inflates a fresh layout of
	    // the right kind.
	    if (contactDataItem.isIsSection()) {
	        view = inflater.inflate(R.layout.section_view, null);
	        final TextView sectionNameTextView = (TextView) view.findViewById(R.id.sectionName);
	        String memberName = mMemberDataItemList.get(position).getDisplayName();
			// Headers hold one character, so letters are shown in upper case and "#" is shown as
			// is.
			if (isAlpha(memberName)) {
				sectionNameTextView.setText(memberName.toUpperCase());
			} else {
				sectionNameTextView.setText(memberName);
			}
	        // Show header;
	        view.setTag(contactDataItem); 
	    } else {
	        view = inflater.inflate(R.layout.group_info_admin_change_selection, parent, false);
	        final ImageView profileImageView = (ImageView) view.findViewById(R.id.selection_profile_image);
			final TextView nameTextView = (TextView) view.findViewById(R.id.selection_name);
			final TextView emailIdTextView = (TextView) view.findViewById(R.id.selection_email);
			
			// A missing name or email shows the NA string; a missing image URL leaves the layout's
			// own image in place.
			String memberName = contactDataItem.getDisplayName();
			if (memberName != null) {
				nameTextView.setText(memberName);
			} else {
				nameTextView.setText(mContext.getString(R.string.NA));
			}
			if (contactDataItem.getEmailId() != null) {
				emailIdTextView.setText(AppUtility.getPhoneOrEmail(contactDataItem.getEmailId()));
			} else { 
				emailIdTextView.setText(mContext.getString(R.string.NA));
			}
			if (contactDataItem.getImageUrl() != null) {
				mImageLoader.displayImage(contactDataItem.getImageUrl(), profileImageView, TeamchatImageLoader.getDisplayRoundedImageOptions(mContext));
			}
			
			view.setTag(contactDataItem); 
	    }
		
		return view;
	}
	
	/**
	 * True only for one or more ASCII letters, so digits, punctuation and accented letters all
	 * fall under "#".
	 */
	private boolean isAlpha(String name) {
		return name.matches("[a-zA-Z]+");
	}

	@Override
	public int getItemViewType(int position) {
	    // Returns 0 or 1, which stays within the two types declared by getViewTypeCount.
	    return (getItem(position).isIsSection()) ? SECTION : ITEM;
	}

	@Override
	public boolean isItemViewTypePinned(int viewType) {
	    return viewType == SECTION;
	}
	
	/**
	 * Clears first so old headers and members are not kept, then rebuilds headers and redraws the
	 * list.
	 */
	public void setDataSet(final ArrayList<ContactDataItem> memberDataItemList) {
		mMemberDataItemList.clear();
		addSectionHeader(memberDataItemList);
        notifyDataSetChanged();
    }
	
}
