/*
 * Lists chatlet categories or types; "heading" entries appear as pinned section headers and the
 * rest as rows with a name and an optional icon. The constructor copies the given list. getView
 * picks a layout by item type, builds a ViewHolder once for each new view and stores it as the
 * tag. setHolder fills in the name and picks an icon by position from one of two fixed arrays,
 * chosen by mIndex. getItemViewType uses the same "heading" test, so ListView hands back only
 * views of the matching layout for reuse.
 */
package com.zalrebex.teamchatsdk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.entity.ChatletCategoryItem;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.util.ArrayList;

import garvevia.PinnedSectionListView;

public class ChatletListAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter{
	
	/**
	 * Starts empty, so a null constructor list gives a count of zero.
	 */
	private ArrayList<ChatletCategoryItem> mChatletList = new ArrayList<ChatletCategoryItem>();
	private LayoutInflater mLayoutInflater;
	/**
	 * Selects which icon array setHolder uses.
	 */
	private int mIndex;
	
	private int[] STANDAD_ICONS = {R.drawable.sale, R.drawable.service, R.drawable.hr_admin, R.drawable.finance, R.drawable.tech_support, R.drawable.general, R.drawable.advanced};
	private int[] CUSTOM_ICONS = {R.drawable.poll, R.drawable.photo_poll, R.drawable.numeric ,R.drawable.text ,R.drawable.task_chatlet ,R.drawable.comment ,R.drawable.average_chatlet_icon,R.drawable.survey,R.drawable.checklist,R.drawable.location ,R.drawable.lookup,R.drawable.nomination, R.drawable.html5, R.drawable.numeric,
			R.drawable.text};
	
	private boolean mIsSubCategory;
	
	public static final int ITEM       = 0;
    public static final int SECTION    = 1;

	public ChatletListAdapter(Context context, final ArrayList<ChatletCategoryItem> chatletList, final int index, final  boolean isSubCategory) {
		mIndex = index;
		if (chatletList != null) {
			// Copied so later changes to the caller's list do not change the rows.
			mChatletList = new ArrayList<ChatletCategoryItem>(chatletList);
		}
		mLayoutInflater = LayoutInflater.from(context);
		mIsSubCategory = isSubCategory;
	}
	
	@Override
	public int getCount() {
		return (mChatletList != null && mChatletList.size() > 0 )? mChatletList.size() : 0;
	}
	 
	@Override
	public int getViewTypeCount() {
	    return 2;   //For Item and Section
	}
	

	@Override
	public Object getItem(int position) {
		return mChatletList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
        	// The layout is chosen only when inflating; a recycled convertView is reused as is,
        	// which relies on getItemViewType giving the same type for that position.
        	if (mChatletList.get(position).getChatletType().equals("heading")) {
        		convertView = mLayoutInflater.inflate(R.layout.chatlet_type_section_view, null);
        		viewHolder = getHolder(convertView, SECTION);
        		convertView.setTag(viewHolder);
        	} else {
        		convertView = mLayoutInflater.inflate(R.layout.chatlet_list_item_layout, null);
        		viewHolder = getHolder(convertView, ITEM);
        		convertView.setTag(viewHolder);
        	}
        }
        setHolder(convertView, position);
    	return convertView;
	}
	
    /**
     * Section holders fill only mDisplayText and leave mIcon null.
     */
    private ViewHolder getHolder(final View view, final int type) {
		final ViewHolder holder = 	new ViewHolder();
		if (type == ITEM) {
			holder.mIcon 		= 	(ImageView) view.findViewById(R.id.chatlet_icon);
			holder.mArrowImage 	= 	(ImageView) view.findViewById(R.id.arrowindicator);
			holder.mDisplayText = 	(TextView) view.findViewById(R.id.chatlet_display_text);
		} else {
			holder.mDisplayText = 	(TextView) view.findViewById(R.id.sectionName);
		}
		return holder;
	}

	private void setHolder(final View view, int position) {
		final ViewHolder holder  	=	(ViewHolder) view.getTag();
		final ChatletCategoryItem chatlet = (ChatletCategoryItem) mChatletList.get(position);
		DebugUtility.debugLog("setHolder Item Text: " + chatlet.getDisplayName());
		if (chatlet != null) {
			// With an empty name the text view is cleared.
			if (!TextUtils.isEmpty(chatlet.getDisplayName())) {
				holder.mDisplayText.setText(chatlet.getDisplayName());
				DebugUtility.debugLog("inside if Item Text: " + chatlet.getDisplayName());
			} else {
				holder.mDisplayText.setText("");
				DebugUtility.debugLog("isEmpty Item Text: " + chatlet.getDisplayName());
			}
	            // Null for headings, so headings never show an icon.
	            if (holder.mIcon != null) {
		            // Sub-category lists show no icons at all.
		            if (mIsSubCategory) {
		            	holder.mIcon.setVisibility(View.GONE);
		            } else {
			            holder.mIcon.setVisibility(View.VISIBLE);
		            	// Icons are chosen by list position, headings included. mIndex 0 uses
		            	// STANDAD_ICONS, 1 uses CUSTOM_ICONS, and any other value hides the icon.
		            	// Positions past the array end show no image.
		            	holder.mIcon.setImageDrawable(null);
		            	if (mIndex == 0) {
			            	if (position < STANDAD_ICONS.length) {
			            		holder.mIcon.setImageResource(STANDAD_ICONS[position]);
			            	}
		            	} else if (mIndex == 1) {
		            		if (position < CUSTOM_ICONS.length) {
			            		holder.mIcon.setImageResource(CUSTOM_ICONS[position]);
			            	}
		            	} else {
		            		holder.mIcon.setVisibility(View.GONE);
		            	}
		            }
	            }
		}
	}
	
	@Override
	public int getItemViewType(int position) {
	    // The comparison is case-sensitive, so only exactly "heading" is a section.
	    return (((ChatletCategoryItem)getItem(position)).getChatletType().equals("heading")) ? SECTION : ITEM;
	}

	@Override
	public boolean isItemViewTypePinned(int viewType) {
	    // Pinning SECTION keeps the current heading fixed at the top while scrolling.
	    return viewType == SECTION;
	}
	
	
	private class ViewHolder{
		private ImageView mIcon;
		private ImageView mArrowImage;
		private TextView mDisplayText;
	}

}
