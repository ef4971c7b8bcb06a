/*
 * Shows one level of a chatlet category tree in a pinned-section list, and either drills down or
 * opens the composer when a row is tapped. Launch extras supply the list, title, room id,
 * hierarchy path and full tree through init. A later drill-down reuses init on this same screen.
 * Tapping a leaf first records its use in a saved most-used list kept in descending count order.
 * It then starts the compose screen with the chatlet's form data. A posted result from that screen
 * is passed back to the caller and this screen closes.
 */
package com.zalrebex.teamchatsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.zalrebex.teamchatsdk.adapter.ChatletListAdapter;
import com.zalrebex.teamchatsdk.dao.FormJSON;
import com.zalrebex.teamchatsdk.dao.SmartMsgFormManager;
import com.zalrebex.teamchatsdk.entity.ChatletCategoryItem;
import com.zalrebex.teamchatsdk.listener.ChatletClickedListener;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.Constants;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import garvevia.PinnedSectionListView;

public class ChatletSubCategoryActivity extends PrivateBaseActivity {

    /**
     * Only the ordinal of createNew is used here, sent as compose_chatlet_form_type when the
     * compose screen is opened.
     */
    public enum PostChatLetType{

        createNew,reply
    }


    /**
     * Items of the level on screen. subcategoryCheck indexes into this list by the tapped row
     * position, so it must match the adapter built from it in setUpViews.
     */
    private ArrayList<ChatletCategoryItem> mChatLetList;
    private PinnedSectionListView mSubCategoryListView;
    private String mHeader;
    private ChatletListAdapter mChatLetListAdapter;
    private String mRoomId;
    private ChatletClickedListener mChatletClickedListener;
    /**
     * Path of display names joined by "->" that leads to this level. Each tap appends the tapped
     * item's name, and the result is the key under which use counts are saved.
     */
    private String mCategoryHierarchy;
    /**
     * Root of the whole category tree, used to resolve saved paths back to items. It starts empty,
     * so lookups find nothing when the launch intent lacks the extra.
     */
    private ArrayList<ChatletCategoryItem> mChatleCategoryItemsFullList = new ArrayList<ChatletCategoryItem>();


    /**
     * init runs after the layout is added because setUpViews, called inside it, looks up the list
     * view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.chatlet_subcategory_layout);
        setHomeButtonEnable(false);
        Intent intent = getIntent();
        init(intent);
    }


    /**
     * Each field is overwritten only when its extra is present. A drill-down intent that omits the
     * listener and the full tree therefore keeps those values from the first launch. The views are
     * rebuilt at the end, which is how a drill-down replaces the list on screen.
     */
    private void init(Intent intent) {
        if (intent != null && intent.hasExtra("sub_category_list")) {
            mChatLetList = (ArrayList<ChatletCategoryItem>) intent
                    .getSerializableExtra("sub_category_list");
        }

        if (intent != null && intent.hasExtra("sub_category_list_header")) {
            mHeader = (String) intent
                    .getSerializableExtra("sub_category_list_header");
        }

        if (intent != null && intent.hasExtra("intent_room_id")) {
            mRoomId = intent
                    .getStringExtra("intent_room_id");
        }
        if (intent != null && intent.hasExtra("chatlet_click_interface")) {
            mChatletClickedListener = (ChatletClickedListener) intent
                    .getSerializableExtra("chatlet_click_interface");
        }
        if (intent != null && intent.hasExtra("chatlet_category_hierarchy")) {
            mCategoryHierarchy = intent
                    .getStringExtra("chatlet_category_hierarchy");
        }
        if (intent != null && intent.hasExtra("chatlet_whole_chatlet_list")) {
            mChatleCategoryItemsFullList = (ArrayList<ChatletCategoryItem>) intent
                    .getSerializableExtra("chatlet_whole_chatlet_list");
        }
        setUpViews();
        setItemClick();
    }

    /**
     * Clicks reach subcategoryCheck with the row position, which indexes mChatLetList directly.
     */
    private void setItemClick() {
        if (mSubCategoryListView != null) {
            mSubCategoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    subcategoryCheck(i);
                }
            });
        }

    }


    /**
     * There are three outcomes, decided by the tapped item. An item with subcategories replaces
     * the list with them. A heading does nothing. Any other item is treated as a postable chatlet
     * and opens the composer.
     */
    private void subcategoryCheck(int position) {

        JSONObject actionObject = null;
        JSONObject formJsonObject = null;
        ChatletCategoryItem chatlet = mChatLetList.get(position);
        // For example, the path "Root->Sales" plus a tapped "Leads" gives "Root->Sales->Leads".
        String categoryHierarchy = mCategoryHierarchy + "->"
                + chatlet.getDisplayName();
        if (chatlet.getSubCategories() != null) {
            Intent intent = new Intent(this,
                    ChatletSubCategoryActivity.class);

            if (chatlet.getSubCategories() != null) {
                intent.putExtra("sub_category_list",
                        (chatlet.getSubCategories()));
            }
            if (chatlet.getSubCategories() != null) {
                // Each child is stamped with the parent's display name before it is shown.
                for (int i = 0; i < chatlet.getSubCategories().size(); i++) {
                    ChatletCategoryItem subChatlet = chatlet.getSubCategories()
                            .get(i);
                    subChatlet.setCategory(chatlet.getDisplayName());
                }
            }
            intent.putExtra("sub_category_list_header",
                    chatlet.getDisplayName());
            intent.putExtra("intent_room_id", mRoomId);
            intent.putExtra("chatlet_category_hierarchy",
                    categoryHierarchy);
            // This intent is never started. Passing it to init rebuilds this activity's list,
            // title, room id and path with the children.
            init(intent);

        }
        else if (!chatlet.getChatletType().equals("heading")) {

            // The use is recorded before the form is built, so a chatlet whose form fails to parse
            // is still counted.
            selectedChatletCategoryItem(this, chatlet, categoryHierarchy);

            JSONObject jsonObject = null;
            // An action starting with "{" is an inline form definition: its fields are merged with
            // the chatlet's params and stored back under "fields". Otherwise the action is a form
            // name looked up through FormJSON. A parse failure in either branch leaves jsonObject
            // null, and the type below then stays empty.
            if (chatlet.getAction().startsWith("{")) {
                String action = chatlet.getAction();

                try {
                    actionObject = new JSONObject(action);
                    JSONObject paramObject = new JSONObject(
                            chatlet.getParams());
                    JSONArray fieldArray = SmartMsgFormManager.mergeParamsWithAction(paramObject, actionObject);
                    actionObject.put("fields", fieldArray);
                    jsonObject = actionObject;
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }else {
                String action = chatlet.getAction();
                // The name is looked up with the application context. A missing entry, or one
                // without data, leaves jsonObject null.
                FormJSON formJson =
                        FormJSON.formJSONWithName(action, this.getApplicationContext());
                if (formJson != null && formJson.getData() != null) {
                    try {
                        jsonObject = new JSONObject(formJson.getData());
                        formJsonObject = jsonObject;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                // Whichever branch succeeded supplies the "type" sent to the composer. The empty
                // default covers a missing key or no form at all.
                String type = "";
                if (jsonObject != null && jsonObject.has("type")) {
                    type = jsonObject.getString("type");
                }
                Intent intent = new Intent(getApplicationContext(), ComposeScreenActivity.class);
                intent.putExtra("intent_room_id", mRoomId);
                intent.putExtra("compose_chatlet_header", chatlet.getDisplayName());
                intent.putExtra("compose_chatlet_type", type);
                intent.putExtra("compose_chatlet_param", chatlet.getParams().toString());

                // The form branch below writes "json" again, so the value that reaches the compose
                // screen is the one set there.
                if (actionObject != null) {
                    intent.putExtra("compose_chatlet_action", actionObject.toString());
                    intent.putExtra("json", true);

                } else {
                    intent.putExtra("compose_chatlet_action", chatlet.getAction());
                    intent.putExtra("json", false);
                }
                // A named form's parsed JSON goes to the composer as compose_chatlet_form. An
                // inline action sends an empty form string instead, because its definition already
                // travels in compose_chatlet_action.
                if (formJsonObject != null) {
                    intent.putExtra("json", false);
                    intent.putExtra("compose_chatlet_form", formJsonObject.toString());

                }
                else {
                    intent.putExtra("json", true);
                    intent.putExtra("compose_chatlet_form", "");

                }
                intent.putExtra("compose_chatlet_form_type", PostChatLetType.createNew.ordinal());

                // Request code 3 is the one onActivityResult checks before passing a posted result
                // back.
                startActivityForResult(intent, 3);



            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    private void setUpViews() {
        // The adapter is built from whatever mChatLetList holds at this moment, so each init call
        // shows a fresh list.
        mSubCategoryListView = (PinnedSectionListView) findViewById(R.id.chatlet_sub_category_list);
        mChatLetListAdapter = new ChatletListAdapter(this, mChatLetList, 0, true);
        mSubCategoryListView.setAdapter(mChatLetListAdapter);
        setTitle(mHeader);
    }


    /**
     * Raises the use count saved for the given path and keeps the saved list in descending count
     * order. Each entry is a JSON object whose single key is a path and whose value is its count
     * as a string. A path not yet saved is appended with count "1". The list is saved, and then
     * configureMostUsedChatletsArray is called.
     */
    public void selectedChatletCategoryItem(Context context, ChatletCategoryItem chatletCategoryItem, String categoryHierarchy) {

        DebugUtility.debugLog("inside selectedChatletCategoryItem");

        int i = 0;
        int index = -1;
        int newIndex = -1;

        // A null or empty saved list is replaced with a new empty list, so the first use starts a
        // fresh one.
        ArrayList<JSONObject> plistArray = AppUtility.getMostUsedChatletAsArraylist(context);

        ArrayList<JSONObject> mostUsedChatletsArray;

        if (plistArray != null && plistArray.size()>0)
        {
            mostUsedChatletsArray = plistArray;
        }
        else {
            mostUsedChatletsArray = new ArrayList<>();
        }



        // Linear search for the first entry containing the path; index stays -1 if none does.
        for (i = 0; i < mostUsedChatletsArray.size(); i++) {

            try {
                JSONObject dictionary = mostUsedChatletsArray.get(i);
                if (dictionary.has(categoryHierarchy)) {
                    index = i;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (index >= 0) {
            try {
                int numberOfTimesUsed = 0;
                JSONObject dict = null;
                try {
                    dict = mostUsedChatletsArray.get(index);
                    numberOfTimesUsed++;
                    if (dict.has(categoryHierarchy)) {
                        String numberOfTimesUsedStr = dict.getString(categoryHierarchy);
                        // The count is parsed from its string form and written back as a string,
                        // for example "4" becomes "5". A non-numeric value throws
                        // NumberFormatException, which the outer handler catches, and the list is
                        // still saved.
                        numberOfTimesUsed = Integer.parseInt(numberOfTimesUsedStr) + 1;
                        dict.put(categoryHierarchy, String.valueOf(numberOfTimesUsed));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The entry at position 0 is never moved.
                if (index != 0) {
                    // Get the new index position. Keep the previous objects sorted in the array
                    for (i = 0; i < mostUsedChatletsArray.size(); i++) {
                        try {
                            JSONObject dictionary = mostUsedChatletsArray.get(i);
                            Iterator<String> iter = dictionary.keys();
                            if (iter.hasNext()) {
                                String key1 = iter.next();
                                int numberOfTimesUsedTemp = dictionary.getInt(key1);
                                if (numberOfTimesUsed > numberOfTimesUsedTemp) {
                                    newIndex = i;
                                    break;
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The first entry whose count is lower than the new one is where the updated
                    // entry belongs. Inserting it there shifts the old reference from index to
                    // index+1, which is then removed. Example: counts 5,3,3,2 with index 2 raised
                    // to 4. The scan stops at i=1, the list becomes 5,4,3,4,2 after insertion, and
                    // 5,4,3,2 after removing position 3. If that first lower entry is already at
                    // index+1, or no entry is lower, nothing moves.
                    if (newIndex >= 0 && newIndex != index + 1) {
                        mostUsedChatletsArray.add(newIndex, dict);
                        mostUsedChatletsArray.remove(index + 1);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            // A first-time path is appended at the end with count "1".
            JSONObject dictionary = new JSONObject();

            try {
                dictionary.put(categoryHierarchy, "1");
                mostUsedChatletsArray.add(dictionary);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Save the sorted most used chatlets
        AppUtility.saveMostUsedChatletAsArraylist(context, mostUsedChatletsArray);

        configureMostUsedChatletsArray();
    }

    /*
     Takes a dictionary & converts the object to ChatletCategoryItem object
     */

    private ChatletCategoryItem categoryItemForDictionary(JSONObject categoryItemObject) {

        // Only the first key is read. An object with no keys leaves the path empty; splitting it
        // gives one empty segment, the walk below has nothing to do, and null is returned.
        String categoryHierarchy = "";
        Iterator<String> iter = categoryItemObject.keys();
        if (iter.hasNext()) {
            categoryHierarchy = iter.next();
        }

        String[] categories = categoryHierarchy.split("->");

        ArrayList<ChatletCategoryItem> categoryItems = new ArrayList<>(mChatleCategoryItemsFullList);

        int categoryIndex = -1;
        ChatletCategoryItem categoryItem = null;

        int i = 0;

        // A path beginning with "CUSTOM" starts its walk inside the top-level item named "Make
        // your own chatlets" instead of at the tree's root. If that item is absent, the walk
        // starts at the root.
        if (categories!= null && categories.length>0 && categories[0].equals("CUSTOM"))
        {
            for ( i = 0; i < categoryItems.size(); i++) {
                categoryItem = categoryItems.get(i);
                if (categoryItem.getDisplayName().equals("Make your own chatlets")) {
                    categoryIndex = i;
                    break;
                }
            }

            if (categoryIndex >= 0) {
                categoryItem = categoryItems.get(categoryIndex);
                categoryItems = categoryItem.getSubCategories();
            }

        }

        // The first segment is skipped in every case. Each remaining segment must match a display
        // name at the current level, and the walk then moves down to that item's subcategories.
        // For "Root->Sales->Leads", the walk finds Sales at the top level, then Leads among
        // Sales's children.
        String[] categories1 = Arrays.copyOfRange(categories, 1, categories.length);
        for(String category : categories1)
        {
            categoryIndex = -1;
            for ( i = 0; i < categoryItems.size(); i++) {
                categoryItem = categoryItems.get(i);
                if (categoryItem.getDisplayName().equals(category)) {
                    categoryIndex = i;
                    break;
                }
            }
            if(categoryIndex>=0)
            {
                categoryItem = categoryItems.get(categoryIndex);
                categoryItems = categoryItem.getSubCategories();
            }
            else
            {
                // Any segment with no match makes the whole path unresolvable.
                return null;
            }
        }

        // The returned item is the last one matched, tagged with the full saved path.
        if (categoryItem != null) {
            categoryItem.setCategoryHierarchy(categoryHierarchy);
        }
        return categoryItem;
    }

    /**
     * Reloads the saved list on a new thread. Each of its first ten entries is turned into a
     * category item by resolving its path against the full tree. Paths that no longer resolve are
     * left out.
     */
    public void configureMostUsedChatletsArray() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                int i;
                int j;
                ArrayList<JSONObject> mostUsedChatletsArray = null;
                mostUsedChatletsArray =AppUtility.getMostUsedChatletAsArraylist(ChatletSubCategoryActivity.this);

                if (mostUsedChatletsArray != null) {

                    // Only the first 10 most used chatlets are considered
                    int length = Math.min(mostUsedChatletsArray.size(), 10);
                    // At most ten entries are copied from the front of the saved list, which
                    // selectedChatletCategoryItem keeps in descending count order.
                    ArrayList<JSONObject> tempArray = new ArrayList<>();

                    for (i = 0; i < length; i++) {
                        tempArray.add(i, mostUsedChatletsArray.get(i));
                    }
                    mostUsedChatletsArray = tempArray;

                    ArrayList<ChatletCategoryItem> chatlelList = new ArrayList<>();
                    for (j = 0; j < mostUsedChatletsArray.size(); j++) {
                        JSONObject categoryItemObject = mostUsedChatletsArray.get(j);
                        ChatletCategoryItem categoryItem = categoryItemForDictionary(categoryItemObject);
                        if (categoryItem != null) {
                            chatlelList.add(categoryItem);
                        }
                    }
                }
            }
        });

        t.start();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {


            case 3:
                // Result code 6 is handled the same as RESULT_CODE_CHATLET_POSTED. Either one is
                // forwarded as RESULT_CODE_CHATLET_POSTED along with the composer's data, and this
                // screen closes.
                if (resultCode ==  Constants.RESULT_CODE_CHATLET_POSTED || resultCode == 6) {
                    setResult(Constants.RESULT_CODE_CHATLET_POSTED, intent);
                    finish();
                }
                break;
        }
    }

}
