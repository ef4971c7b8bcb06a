/*
 * Drives a three-tab pager of chatlet pages: standard, custom and most used. setHomeTabs copies
 * the flat category list, slices it into standard and custom lists using the header items named
 * STANDARD and CUSTOM, then starts a background thread that builds the most-used list from stored
 * JSON entries. Only after that are the tab titles added, so getCount is zero until setHomeTabs
 * runs. getItem then creates a fresh StandardChatLetsFragment for each position. Each fragment's
 * arguments carry the room id from the bundle given to setBundle, the tab's own list and the whole
 * category list.
 */
package com.zalrebex.teamchatsdk.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.entity.ChatletCategoryItem;
import com.zalrebex.teamchatsdk.entity.ChatletList;
import com.zalrebex.teamchatsdk.fragment.StandardChatLetsFragment;
import com.zalrebex.teamchatsdk.listener.ChatletClickedListener;
import com.zalrebex.teamchatsdk.utility.AppUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ChatletsMenuTabsAdapter extends FragmentPagerAdapter {

	/**
	 * Titles are read once from string resources in a fixed order, and that order must match the
	 * cases in getItem: 0 standard, 1 custom, 2 most used.
	 */
	public ChatletsMenuTabsAdapter(FragmentManager fm, Context mcontext) {
		super(fm);
		mContext = mcontext;
		mTabStrings = new String[] { mContext.getString(R.string.chatlet_category_standard), 
				                     mContext.getString(R.string.chatlet_category_custom), 
				                     mContext.getString(R.string.chatlet_category_mostused) };

	}

	/**
	 * Supplies only the "intent_room_id" value, so setBundle has to be called before pages are
	 * created for the room id to reach them.
	 */
	private Bundle mBundle;
	private List<String> mTabsList = new ArrayList<String>();
	private ArrayList<ChatletList> mChatletList = new ArrayList<ChatletList>();
	/**
	 * Header names are compared case-insensitively against display names in
	 * indexOfObjectWithDisplayName, and the same strings are written into each item's category.
	 */
	private String KEY_STANDARD = "STANDARD";
	private String KEY_CUSTOM = "CUSTOM";
	private String KEY_MOST_USED = "MOST USED";

	private String[] mTabStrings;
	private ArrayList<ChatletCategoryItem> mChatleCategoryItemsList = new ArrayList<ChatletCategoryItem>();
	private ArrayList<ChatletCategoryItem> mStandardChatletList = new ArrayList<ChatletCategoryItem>();
	private ArrayList<ChatletCategoryItem> mCustomChatletList = new ArrayList<ChatletCategoryItem>();
	private ArrayList<ChatletCategoryItem> mMostUsesChatletList = new ArrayList<ChatletCategoryItem>();
	
	/**
	 * Holds only the most recently created fragment; each call to getItem overwrites it.
	 */
	private StandardChatLetsFragment mChatLetsFragment;
	private ChatletClickedListener mChatletClickedListener;
	private Context mContext = null;

	/**
	 * The copy is shallow, so setCategory and setCategoryHierarchy calls made later change the
	 * caller's item objects too.
	 */
	public void setHomeTabs(ArrayList<ChatletCategoryItem> chatletList) {
		mChatleCategoryItemsList = new ArrayList<ChatletCategoryItem>(chatletList);
		
		configureChatletCategories();
		
		// Titles are appended to mTabsList on every call rather than replacing it.
		for (int i = 0; i < mTabStrings.length; i++) {
			mTabsList.add(mTabStrings[i]);
		}
		
	}

	public void setBundle(Bundle bundle) {
		mBundle = bundle;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTabsList.get(position).toString();
	}

	/**
	 * The three cases differ only in which list goes under "chatlet_list". An index outside 0 to 2
	 * returns null.
	 */
	@Override
	public Fragment getItem(int index) {

		Fragment fragment = null;
		switch (index) {

		case 0:
			mChatLetsFragment = new StandardChatLetsFragment();
			Bundle args = new Bundle();
			// Defaults to an empty string when no bundle was set. A bundle that lacks the key
			// yields whatever getString returns for a missing key.
			String roomID = "";
			if (mBundle != null) {
				roomID = mBundle.getString("intent_room_id");
			}
			args.putString("intent_room_id", roomID);
			args.putInt("index", index);
			args.putSerializable("chatlet_list",mStandardChatletList);
			args.putSerializable("whole_chatlet_list",mChatleCategoryItemsList);
			mChatLetsFragment.setArguments(args);
			fragment = mChatLetsFragment;
			break;
		case 1:
			mChatLetsFragment = new StandardChatLetsFragment();
			Bundle args1 = new Bundle();
			String roomID1 = "";
			if (mBundle != null) {
				roomID1 = mBundle
						.getString("intent_room_id");
			}
			args1.putString("intent_room_id", roomID1);
			args1.putInt("index", index);
			args1.putSerializable("chatlet_list",mCustomChatletList);
			args1.putSerializable("whole_chatlet_list",mChatleCategoryItemsList);
			mChatLetsFragment.setArguments(args1);
			fragment = mChatLetsFragment;
			break;
			
		case 2:
			mChatLetsFragment = new StandardChatLetsFragment();
			Bundle args2 = new Bundle();
			String roomID2 = "";
			if (mBundle != null) {
				roomID2 = mBundle.getString("intent_room_id");
			}
			args2.putString("intent_room_id", roomID2);
			args2.putInt("index", index);
			// This reads whatever list the most-used thread has assigned at the moment the page is
			// built.
			args2.putSerializable("chatlet_list",mMostUsesChatletList);
			args2.putSerializable("whole_chatlet_list",mChatleCategoryItemsList);
			mChatLetsFragment.setArguments(args2);
			fragment = mChatLetsFragment;
			break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return mTabsList.size();
	}
	
	/**
	 * For example, with display names [STANDARD, a, b, CUSTOM, c], the standard slice is indices 1
	 * to 2, giving [a, b]. The custom slice is [c], or c's subcategories if c has any.
	 */
	private void configureChatletCategories() {
		
		int startIndex = indexOfObjectWithDisplayName(KEY_STANDARD);
		int endIndex = indexOfObjectWithDisplayName(KEY_CUSTOM);

		// With no CUSTOM header, the standard slice runs to the end of the list. With no STANDARD
		// header, startIndex is -1, so the slice starts at index 0.
		if(endIndex == -1) {
			endIndex = mChatleCategoryItemsList.size();
		}
		
		mStandardChatletList = new ArrayList<ChatletCategoryItem>(mChatleCategoryItemsList.subList(startIndex + 1, endIndex));
		
		if(mStandardChatletList != null) {
			
			for (ChatletCategoryItem categoryItem : mStandardChatletList) {
				
				if(categoryItem != null) {
					categoryItem.setCategory(KEY_STANDARD);
				}
				
			}
			
		}

		// Without a CUSTOM header the custom list keeps its previous contents, which start out
		// empty.
		startIndex = indexOfObjectWithDisplayName(KEY_CUSTOM);
		endIndex = mChatleCategoryItemsList.size();
		
		if( startIndex != -1 ) {
			
		    mCustomChatletList = new ArrayList<ChatletCategoryItem>(mChatleCategoryItemsList.subList(startIndex + 1, endIndex));
		    
		    if(mCustomChatletList != null && !mCustomChatletList.isEmpty()) {
		    	
		    	ChatletCategoryItem categoryItem = mCustomChatletList.get(0);
		    	
		    	// Only the first item after the CUSTOM header is checked. If it has subcategories,
		    	// those replace the whole slice as the custom list.
		    	if(categoryItem.getSubCategories().size() > 0) {
		    		mCustomChatletList = categoryItem.getSubCategories();
		    	}
		    	
		    	for (ChatletCategoryItem customCategoryItem : mCustomChatletList) {
		    		if(customCategoryItem != null) {
		    			customCategoryItem.setCategory(KEY_CUSTOM);
		    		}
				}
		    	
		    }
			
		}
		
		// Runs asynchronously, so this method returns before the most-used list is rebuilt.
		configureMostUsedChatletsArray();
	   
		
	}
	
	/**
	 * Resolves one stored most-used entry to its item in the category tree, or returns null. The
	 * entry's key is a path such as "CUSTOM->Greetings->Hello". Here the search starts inside the
	 * subcategories of the item displayed as "Make your own chatlets", then finds "Greetings",
	 * then finds "Hello" among its subcategories. That last item is returned with the key stored
	 * as its hierarchy.
	 */
	private ChatletCategoryItem categoryItemForDictionary(JSONObject categoryItemObject) {

    	ChatletCategoryItem categoryItem = null;
    	
    	String categoryHierarchy = "";
    	Iterator<String> iter = categoryItemObject.keys();
    	
        while (iter.hasNext()) {
        	
            // Only the first key the iterator yields is used; an empty object leaves the path as
            // an empty string.
            categoryHierarchy = iter.next();
            break;
            
        }
    	
    	// An empty path splits to a single empty segment. That segment is dropped below, and null
    	// is returned.
    	String[] categories = categoryHierarchy.split("->");
    	
    	ArrayList<ChatletCategoryItem> categoryItems = new ArrayList<ChatletCategoryItem>(mChatleCategoryItemsList);
        int categoryIndex = -1;
        
        if(categories != null && categories.length > 0) {
        	
        	String categoryFirst = categories[0];
        	
        	// This comparison is case-sensitive, unlike the header lookup in
        	// indexOfObjectWithDisplayName. For any other first segment, the search starts from
        	// the whole flat list.
        	if( categoryFirst.equals("CUSTOM") ) {
        		
        		for (int i = 0; i < categoryItems.size(); i++) {
        			
    				categoryItem = categoryItems.get(i);
    				
    				if(categoryItem.getDisplayName().equals("Make your own chatlets")) {
    					categoryIndex = i;
    					break;
    				}
    				
    			}
        		
        		if(categoryIndex >= 0) {
    				
    				categoryItem = categoryItems.get(categoryIndex);
    				categoryItems = categoryItem.getSubCategories();
    				
    			}
        		
        	}
        	
        }
    	
    	// The first segment only chooses where the search starts and is not itself matched by
    	// name.
    	categories = Arrays.copyOfRange(categories, 1, categories.length);
    	
    	for (String category : categories) {
    		
    		categoryIndex = -1;
    		
    		for (int i = 0; i < categoryItems.size(); i++) {
    			
				categoryItem = categoryItems.get(i);
				
				if(categoryItem.getDisplayName().equals(category)) {
					categoryIndex = i;
					break;
				}
				
			}
    		
    		// If a segment matches no item at the current level, the whole lookup fails and
    		// returns null.
    		if(categoryIndex >= 0) {
				
				categoryItem = categoryItems.get(categoryIndex);
				categoryItems = categoryItem.getSubCategories();
				
			} else {
				
				categoryItem = null;
				break;
				
			}

    		
		}
    	

    	if(categoryItem != null) {
    		
    		categoryItem.setCategoryHierarchy(categoryHierarchy);
    		
    	}
    	
    	return categoryItem;
    	
    }

	/**
	 * Replaces the most-used list on a new thread, taking at most the first 10 stored entries.
	 * Entries that do not resolve to an item are skipped, so the list can hold fewer than 10. A
	 * null result from storage leaves the current list unchanged.
	 */
	public void configureMostUsedChatletsArray() { 

		Thread backgroundThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				/* Keep a local copy of the first 10 most used chatlets and discard the rest */
                ArrayList<JSONObject> mostUsedChatletsArray = AppUtility.getMostUsedChatletAsArraylist(mContext);
                
                if( mostUsedChatletsArray != null) {
                	
                	// For example, 14 stored entries give a length of 10, while 3 entries give 3.
                	int length = Math.min(mostUsedChatletsArray.size(), 10);
                	ArrayList<JSONObject> tempArray = new ArrayList<JSONObject>();
                	
                	for (int i = 0; i < length; i++) {

                		tempArray.add(i, mostUsedChatletsArray.get(i));
                		
					}
                	
                	mostUsedChatletsArray = tempArray;
                    
                    ArrayList<ChatletCategoryItem> chatlelList = new ArrayList<ChatletCategoryItem>();
                    ChatletCategoryItem categoryItem;
                    
                    for (int i = 0; i < mostUsedChatletsArray.size(); i++) {
                    	
                    	JSONObject categoryItemObject = mostUsedChatletsArray.get(i);
                    	
                    	categoryItem = categoryItemForDictionary(categoryItemObject);
                    	
                    	if(categoryItem != null) {
                    		chatlelList.add(categoryItem);
                    	}
                    	
    				}
                    
                    // This assignment happens on the background thread, not the thread that calls
                    // getItem.
                    mMostUsesChatletList = new ArrayList<ChatletCategoryItem>(chatlelList);
               
                }
				
			}
		});
		backgroundThread.start();

	}
	
	/**
	 * Returns the index of the first item whose display name matches, ignoring case, or -1 when
	 * none matches.
	 */
	private int indexOfObjectWithDisplayName(String name) {
		
		int categoryIndex = -1;
		
		for (int i = 0; i < mChatleCategoryItemsList.size(); i++) {
			
			ChatletCategoryItem categoryItem = mChatleCategoryItemsList.get(i);
			
			if(categoryItem.getDisplayName().equalsIgnoreCase(name)) {
				categoryIndex = i;
				break;
			}
			
		}
		
		return categoryIndex;
		
	}

}
