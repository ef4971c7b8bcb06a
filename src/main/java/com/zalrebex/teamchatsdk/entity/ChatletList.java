package com.zalrebex.teamchatsdk.entity;

/**
 * Element type of the chatlet-menu screens' list fields, which nothing fills; the menu itself is
 * held as ChatletCategoryItem trees.
 */
public class ChatletList {
}
