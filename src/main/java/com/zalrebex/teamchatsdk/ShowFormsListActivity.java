/*
 * Loads chatlet definitions and shows them in tabs, and counts how often each chatlet is picked.
 * JSON is first read from a local file on a worker thread; if that yields nothing and the network
 * is up, GetChatletsAPI is called instead. Either JSON source is parsed on a second worker thread.
 * Each thread reports back through ChatletLoadHandler: message 19 carries the file text to
 * loadChatLets, and message 20 tells setUpTabs that the parsed list is ready.
 * mChatleCategoryItemsList is written by the parse thread and read only after message 20 arrives.
 * A click updates a persisted most-used list and asks the tab adapter to refresh it.
 */
package com.zalrebex.teamchatsdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.zalrebex.teamchatsdk.adapter.ChatletsMenuTabsAdapter;
import com.zalrebex.teamchatsdk.entity.ChatletCategoryItem;
import com.zalrebex.teamchatsdk.entity.ChatletList;
import com.zalrebex.teamchatsdk.entity.ResponseError;
import com.zalrebex.teamchatsdk.listener.ChatletClickedListener;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;
import com.zalrebex.teamchatsdk.network.chat.GetChatletsAPI;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.Constants;
import com.zalrebex.teamchatsdk.utility.DebugUtility;
import com.zalrebex.teamchatsdk.utility.SharedPrefrencesUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import garvevia.SlidingTabLayout;

/**
 * This activity loads Chatlets from a file or the API & shows them to user.
 */
public class ShowFormsListActivity extends PrivateBaseActivity implements OnAPIResponseListener, ChatletClickedListener {

    private SlidingTabLayout mSlidingTabLayout;
    private ViewPager mViewPager;
    private String mRoomId;
    /**
     * Built in onCreate on the main thread, so every message the worker threads send is handled on
     * the main looper, where touching views is allowed.
     */
    private ChatletLoadHandler mChatletLoadHandler;
    private ChatletClickedListener mChatletClickedListener;
    private final String KEY_DEFAULT = "default";
    private final String KEY_ID = "id";
    private final String KEY_TYPE = "type";
    private final String KEY_PARAMS = "params";
    private final String KEY_DISPLAY = "display";
    private final String HEADING = "heading";
    private final String KEY_STANDARD = "STANDARD";
    private final String KEY_CUSTOM = "CUSTOM";
    private final String KEY_MOST_USED = "MOST USED";

    private static String NUMBER_OF_TIMES_USED = "Number of times used";

    private ArrayList<ChatletList> mChatletList = new ArrayList<ChatletList>();
    /**
     * Replaced as a whole by the parse thread rather than filled in place; setUpTabs passes
     * whatever list it holds at that moment to the adapter.
     */
    private ArrayList<ChatletCategoryItem> mChatleCategoryItemsList = new ArrayList<ChatletCategoryItem>();


    /**
     * Standard, Custom & Most Used Chatlets lists
     */
    private ArrayList<ChatletCategoryItem> mStandardChatletList = new ArrayList<ChatletCategoryItem>();
    private ArrayList<ChatletCategoryItem> mCustomChatletList = new ArrayList<ChatletCategoryItem>();
    private ArrayList<ChatletCategoryItem> mMostUsesChatletList = new ArrayList<ChatletCategoryItem>();


    /**
     * Instance of Chatlet tab adapter
     */
    private ChatletsMenuTabsAdapter mChatletMenuAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.show_form_lists_tabs);
        setHomeButtonEnable(false);
        setTitle(mResources.getString(R.string.chatlets));
        findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);

        mChatletLoadHandler = new ChatletLoadHandler(this);
        Intent intent = getIntent();
        mChatletClickedListener = this;

        if (intent != null) {
            if (intent.hasExtra("intent_room_id")) {
                mRoomId = intent.getStringExtra("intent_room_id");
            }
        }
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_layout);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // Runs after the view lookups because setUpTabs, which runs later, needs mViewPager and
        // mSlidingTabLayout.
        loadChatLetsFromFile();
    }

    private void loadChatLetsFromFile() {
        showProgress();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The file is read off the main thread; the result may be empty and is passed on
                // unchecked, leaving loadChatLets to choose the fallback.
                String jsonString = AppUtility.getJsonFromFile(ShowFormsListActivity.this, "chatlet_file_name");
                Message message = Message.obtain();
                message.what = 19;
                message.obj = jsonString;
                mChatletLoadHandler.sendMessage(message);
            }
        });
        thread.start();
    }

    private void loadChatLets(String jsonString) {
        DebugUtility.debugLog(">>>loadChatLates");
        // An empty or null string means nothing was read from the file, so the API is tried; with
        // no network nothing more happens, and the handler has already hidden the progress.
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                if (jsonObject != null) {
                    parseJsonOnBGThread(jsonObject);
                }
            } catch (JSONException e) {
                // Malformed file JSON is only logged: no API fallback is tried and no tabs are
                // built.
                e.printStackTrace();
            }
        } else {
            if (AppUtility.isNetworkAvailable(this)) {
                showProgress();
                // This activity is both the context and the listener, so the result arrives in
                // onSuccess, onError, onFailure or onCancel.
                GetChatletsAPI getChatletsAPI = new GetChatletsAPI(this, null, this);
                getChatletsAPI.start();
            }
        }
    }

    /**
     * Expects a "default" object whose "id" names a sibling array in the same dictionary; each
     * object in that array becomes a ChatletCategoryItem built from the element and the whole
     * dictionary. Example: {"default":{"id":"root"},"root":[{..},{..}]} gives two items. If
     * "default" or its "id" is missing, the key stays "" and no array is found, so the result is
     * empty. A JSONException partway through keeps the items added so far.
     */
    private ArrayList<ChatletCategoryItem> initWthCategoryItemsFromDict(JSONObject dictionary) {
        ArrayList<ChatletCategoryItem> chatletCategoryItemsList = new ArrayList<ChatletCategoryItem>();
        if (dictionary != null && dictionary instanceof JSONObject) {
            String chatletListKey = "";
            if (dictionary.has(KEY_DEFAULT)) {
                try {
                    JSONObject defaultDict = dictionary.getJSONObject(KEY_DEFAULT);
                    if (defaultDict != null) {
                        if (defaultDict.has(KEY_ID)) {
                            chatletListKey = defaultDict.getString(KEY_ID);
                        }

                        JSONArray chatletArray = null;
                        if (dictionary.has(chatletListKey)) {
                            chatletArray = (JSONArray) dictionary.getJSONArray(chatletListKey);
                        }

                        // The null check in the loop condition covers the case where the named
                        // array is absent.
                        for (int i = 0; chatletArray != null && i < chatletArray.length(); i++) {
                            JSONObject dict = (JSONObject) chatletArray.getJSONObject(i);
                            if (dict != null) {
                                ChatletCategoryItem chatletCategoryItem = new ChatletCategoryItem(dict, dictionary);
                                chatletCategoryItemsList.add(chatletCategoryItem);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return chatletCategoryItemsList;
    }

    @Override
    public void onSuccess(Object dataModel) {
        // The flag is set as soon as any response arrives, before its type is checked or it is
        // parsed.
        SharedPrefrencesUtils.setBoolean(this, "fetched_chatlets", true);
        if (dataModel != null && dataModel instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) dataModel;
            if (jsonObject != null) {
                parseJsonOnBGThread(jsonObject);
            }
        }
    }


    @Override
    public void onError(Object dataModel) {
        hideProgress();
        // An alert appears only for a ResponseError with a non-empty message; other errors just
        // hide the progress.
        if (dataModel instanceof ResponseError) {
            ResponseError responseError = (ResponseError) dataModel;
            if (responseError != null && !TextUtils.isEmpty(responseError.getMessage())) {

                AppUtility.showAlert(this, mResources.getString(R.string.app_name), responseError.getMessage());
            }
        }
    }

    @Override
    public void onCancel() {
        hideProgress();
    }

    @Override
    public void onFailure(Object dataModel) {
        hideProgress();

    }

    @Override
    public void onLoadingStart() {
        hideProgress();
    }

    /**
     * Called only from the handler for message 20, so it runs on the main thread after the parse
     * thread has assigned the list; each call creates a new adapter.
     */
    private void setUpTabs() {
        mChatletMenuAdapter = new ChatletsMenuTabsAdapter(getSupportFragmentManager(), this);
        // The launching intent's extras, including intent_room_id when present, are handed to the
        // adapter.
        mChatletMenuAdapter.setBundle(getIntent().getExtras());
        mChatletMenuAdapter.setHomeTabs(mChatleCategoryItemsList);

        mViewPager.setAdapter(mChatletMenuAdapter);
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setBackgroundColor(mResources.getColor(R.color.colorPrimary));
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return mResources.getColor(R.color.green_text);
            }

            @Override
            public int getDividerColor(int position) {
                return Color.TRANSPARENT;
            }
        });
    }

    /**
     * Shared by the file path and the API path. Message 20 carries no payload, because the result
     * travels through the mChatleCategoryItemsList field.
     */
    private void parseJsonOnBGThread(final JSONObject response) {
        showProgress();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mChatleCategoryItemsList = initWthCategoryItemsFromDict(response);

                Message message = Message.obtain();
                message.what = 20;
                mChatletLoadHandler.sendMessage(message);
            }
        });

        thread.start();
    }

    /**
     * Handles a click on a chatlet.
     */

    @Override
    public void onChatletClicked(ChatletCategoryItem chatletCategoryItem, String categoryHierarchy) {
        selectedChatletCategoryItem(ShowFormsListActivity.this, chatletCategoryItem, categoryHierarchy);
    }


    /**
     * Counts a click on a chatlet in the saved most used chatlets list.
     */

    public void selectedChatletCategoryItem(Context context, ChatletCategoryItem chatletCategoryItem, String categoryHierarchy) {
        DebugUtility.debugLog("inside selectedChatletCategoryItem");
        // index is the position of the saved entry for this chatlet; newIndex is the higher slot
        // it moves to once its count grows.
        int index = -1, newIndex = -1;
        int numberOfTimesUsed = 0;
        JSONObject dict = null;
        /**
         * Get Most used chatlets as a list of JSONObjects
         */
        ArrayList<JSONObject> plistArray = AppUtility.getMostUsedChatletAsArraylist(context);
        Log.d("tag", "array before saving:\n" + plistArray);

        ArrayList<JSONObject> mostUsedChatletsArray;
        // A null or empty saved list starts a new list, so the first click on any chatlet is
        // appended below.
        if (plistArray != null && plistArray.size() > 0) {
            mostUsedChatletsArray = plistArray;
        } else {
            mostUsedChatletsArray = new ArrayList<>();
        }
        // Each saved entry is a one-key object of the form {hierarchy: "count"}, with the count
        // stored as a string; the first entry holding this key wins.
        for (int i = 0; i < mostUsedChatletsArray.size(); i++) {
            try {
                dict = mostUsedChatletsArray.get(i);
                if (dict.has(categoryHierarchy)) {
                    index = i;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (index >= 0) {
            try {
                try {
                    dict = mostUsedChatletsArray.get(index);
                    numberOfTimesUsed++;
                    if (dict.has(categoryHierarchy)) {
                        // Example: a stored "3" becomes 4 and is written back as "4". The
                        // increment on the line above is always overwritten here, because the
                        // entry was found by this same key.
                        numberOfTimesUsed = Integer.parseInt(dict.getString(categoryHierarchy)) + 1;
                        dict.put(categoryHierarchy, String.valueOf(numberOfTimesUsed));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // An entry already at the top keeps its place.
                if (index != 0) {
                    // Scans from the top and reads only the first key of each entry, since the
                    // inner loop breaks after one key either way; getInt accepts the numeric
                    // strings. Example: [a:5, b:3, c:4] with c clicked gives c = 5; a's 5 is not
                    // lower, b's 3 is, so newIndex = 1.
                    for (int j = 0; newIndex < 0 && j < mostUsedChatletsArray.size(); j++) {
                        try {
                            JSONObject dictionary = mostUsedChatletsArray.get(j);
                            Iterator<?> iter = dictionary.keys();
                            while (iter.hasNext()) {
                                String key1 = (String) iter.next();
                                int numberOfTimesUsedTemp = dictionary.getInt(key1);
                                if (numberOfTimesUsed > numberOfTimesUsedTemp) {
                                    newIndex = j;
                                    break;
                                }
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Entries move only upward. The clicked entry's own count equals the new
                    // count, so the scan never selects the clicked entry's own slot.
                    if (newIndex >= 0 && newIndex < index) {
                        mostUsedChatletsArray.add(newIndex, dict);
                        // Inserting at newIndex shifts the old copy down by one, hence index + 1.
                        // Continuing the example: [a, c, b, c] becomes [a, c, b].
                        mostUsedChatletsArray.remove(index + 1);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A chatlet not yet in the list starts at "1" at the bottom.
            JSONObject dictionary = new JSONObject();
            try {
                dictionary.put(categoryHierarchy, "1");
                mostUsedChatletsArray.add(dictionary);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The list is saved in every case; the adapter then reloads its most-used tab.
        AppUtility.saveMostUsedChatletAsArraylist(context, mostUsedChatletsArray);
        mChatletMenuAdapter.configureMostUsedChatletsArray();
    }

    @Override
    public void onConnectionFailure() {

    }

    /**
     * Runs the next loading step for each message: 19 passes the file text to loadChatLets, and 20
     * builds the tabs. Other codes only hide the progress.
     */
    private static class ChatletLoadHandler extends Handler {
        private ShowFormsListActivity mContext;

        public ChatletLoadHandler(ShowFormsListActivity context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The progress is hidden for every message; loadChatLets and parseJsonOnBGThread show
            // it again when more work follows.
            mContext.hideProgress();
            switch (msg.what) {
                case 20:
                    mContext.setUpTabs();
                    break;
                case 19:
                    mContext.loadChatLets((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // When a chatlet was posted from a screen opened here, the same result code and intent go
        // back to this activity's caller, and the chatlet list closes.
        if (resultCode == Constants.RESULT_CODE_CHATLET_POSTED) {
            setResult(Constants.RESULT_CODE_CHATLET_POSTED, intent);
            finish();
        }
    }
}
