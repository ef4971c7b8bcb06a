package com.zalrebex.teamchatsdk.listener;

import com.zalrebex.teamchatsdk.entity.ChatletCategoryItem;

import java.io.Serializable;

/**
 * Told when a chatlet (a leaf of the menu) is picked, so its use can be counted. Serializable
 * because ChatletSubCategoryActivity reads it from an intent extra.
 */
public interface ChatletClickedListener extends Serializable {
    /**
     * @param categoryHierarchy the path of display names, e.g. "STANDARD->Sales->Customer visit"
     */
    void onChatletClicked(ChatletCategoryItem chatletCategoryItem, String categoryHierarchy);
}
