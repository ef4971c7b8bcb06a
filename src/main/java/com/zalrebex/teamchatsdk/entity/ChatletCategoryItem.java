/*
 * Builds a tree of chatlet menu entries from a server response. Each node reads its type, display
 * label and id from one JSON object, and a node of type "list" finds its children by using its id
 * as a key in the shared chatlets object. The recursion runs through
 * configureSubCategoriesArrayForCategoryItem, which makes a child for each JSON object in that
 * array and stamps it with the parent's display name as its category. Nodes of other types keep
 * their "params" object serialised as a string instead.
 */
package com.zalrebex.teamchatsdk.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatletCategoryItem implements IDataModel {

    private String chatletType;
    private String category;
    private String action;
    private String displayName;
    /**
     * Filled only for "list" items, where it may be empty; null for every other type.
     */
    private ArrayList<ChatletCategoryItem> subCategories;
    private String params; //contains the params json object as a string
    /**
     * The parser never sets this; only setCategoryHierarchy does.
     */
    private String categoryHierarchy;

    public String getCategoryHierarchy() {
        return categoryHierarchy;
    }

    public void setCategoryHierarchy(String categoryHierarchy)
    {
        this.categoryHierarchy = categoryHierarchy;
    }

    /**
     * Gets the display name for the category
     */
    public String getDisplayName() {
        return displayName;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Gets the sub categories for the category
     * @return  Arraylist of ChatletCategoryItem's
     */
    public ArrayList<ChatletCategoryItem> getSubCategories() {
        return subCategories;
    }

    public String getChatletType() {
         return chatletType;
    }

    /**
     * Gets the category name.
     * @return  String
     */
    public String getCategory() {
        return category;
    }

    public String getAction() {
        return action;
    }

    /**
     * Gets the params json object as a string
     * @return  String
     */
    public String getParams() {
        return params;
    }

    /**
     * Initializes ChatletCategoryItem with provided params
     * @param categoryItem  Json Object containing chatlet category info.
     * @param jsonChatlets  Json object containing all chatlets in response.
     */
    public ChatletCategoryItem(JSONObject categoryItem, JSONObject jsonChatlets) {
        // A null source leaves every field null.
        if (categoryItem == null) {
            return;
        }

        try {
            if (categoryItem.has("type")) {
                chatletType = categoryItem.getString("type");
            }

            if (categoryItem.has("display")) {
                displayName = categoryItem.getString("display");
            }

            if (categoryItem.has("id")) {
                action = categoryItem.getString("id");
            }

            // displayName must already be read at this point, because the child builder copies it
            // into each child's category. If the id is not a key in jsonChatlets, the item gets an
            // empty child list.
            if ("list".equals(chatletType)) {
                JSONArray subCategoriesJsonArray = null;
                if (jsonChatlets.has(action))
                {
                    subCategoriesJsonArray = jsonChatlets.getJSONArray(action);
                }
                subCategories = configureSubCategoriesArrayForCategoryItem(subCategoriesJsonArray, jsonChatlets);
            } else {
                if (categoryItem.has("params")) {
                    JSONObject paramsJsonObject = categoryItem.getJSONObject("params");
                    params = paramsJsonObject.toString();
                }
            }


        } catch (JSONException ex) {
            // A JSONException keeps whatever fields were read before it failed.
            ex.printStackTrace();
        }
    }

    /**
     * Returns an empty list for a null array and skips, after logging, any element that is not a
     * JSON object. Example: a parent displayed as "Polls" with id "p1" and jsonChatlets
     * {"p1":[{...},{...}]} yields two children whose getCategory() is "Polls".
     */
    private ArrayList<ChatletCategoryItem> configureSubCategoriesArrayForCategoryItem(JSONArray subCategoriesJsonArray, JSONObject jsonChatlets) {

        ArrayList<ChatletCategoryItem> subCategoriesArray = new ArrayList<ChatletCategoryItem>();
        if (subCategoriesJsonArray == null) {
            return subCategoriesArray;
        }
        for (int i = 0; i < subCategoriesJsonArray.length(); i++) {

            JSONObject categoryItem = null;
            try {
                categoryItem = subCategoriesJsonArray.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (categoryItem != null) {
                ChatletCategoryItem subCategory = new ChatletCategoryItem(categoryItem, jsonChatlets);
                subCategory.setCategory(displayName);
                subCategoriesArray.add(subCategory);
            }
        }
        return subCategoriesArray;
    }

}
