/*
 * Lists one tab's chatlet rows from fragment arguments and acts on a tap: rows with subcategories
 * open ChatletSubCategoryActivity with the whole menu attached, rows of type "heading" do nothing,
 * and any other row is reported to the host activity and launched in ComposeScreenActivity.
 * composeIntent decides whether the chatlet's action is inline JSON or a stored form name and
 * fills the compose extras to match; both activities are started from the host activity so it
 * receives their results.
 */
package com.zalrebex.teamchatsdk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.teamchatsdk.ChatletSubCategoryActivity;
import com.zalrebex.teamchatsdk.ComposeScreenActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.adapter.ChatletListAdapter;
import com.zalrebex.teamchatsdk.dao.FormJSON;
import com.zalrebex.teamchatsdk.dao.SmartMsgFormManager;
import com.zalrebex.teamchatsdk.entity.ChatletCategoryItem;
import com.zalrebex.teamchatsdk.listener.ChatletClickedListener;
import com.zalrebex.teamchatsdk.utility.Constants;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tab of the chatlet menu (index 0 standard, 1 custom, 2 most used). Arguments:
 * "intent_room_id", "index", "chatlet_list" (the rows shown) and "whole_chatlet_list" (the whole
 * menu, for ChatletSubCategoryActivity's most-used lookup). A category opens
 * ChatletSubCategoryActivity; a chatlet is reported to the activity (a ChatletClickedListener)
 * and opens the compose screen.
 */
public class StandardChatLetsFragment extends Fragment {

    private String mRoomId;
    private ArrayList<ChatletCategoryItem> mChatletList;
    private ArrayList<ChatletCategoryItem> mWholeChatletList;

    /**
     * The empty public constructor lets the framework recreate the fragment, so all data has to
     * come through the arguments bundle that onCreateView reads.
     */
    public StandardChatLetsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chatlet_subcategory_layout, container, false);
        Bundle args = getArguments();
        // Requires an arguments bundle; getArguments is used here without a null check.
        mRoomId = args.getString("intent_room_id");
        mChatletList = (ArrayList<ChatletCategoryItem>) args.getSerializable(Constants.CHATLET_LIST);
        mWholeChatletList = (ArrayList<ChatletCategoryItem>) args.getSerializable(Constants.WHOLE_CHATLET_LIST);
        // A missing list shows an empty tab rather than giving the adapter and the click handler a
        // null list.
        if (mChatletList == null) {
            mChatletList = new ArrayList<ChatletCategoryItem>();
        }
        ListView listView = (ListView) view.findViewById(R.id.chatlet_sub_category_list);
        listView.setAdapter(new ChatletListAdapter(getActivity(), mChatletList, args.getInt(Constants.INDEX), false));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                chatletSelected(mChatletList.get(position));
            }
        });
        return view;
    }

    /**
     * The hierarchy is "STANDARD->Name" or "CUSTOM->Name"; most-used rows carry their full path.
     */
    private void chatletSelected(ChatletCategoryItem chatlet) {
        // For example, a row with category "STANDARD", display name "Poll" and no stored hierarchy
        // gives "STANDARD->Poll".
        String categoryHierarchy = chatlet.getCategoryHierarchy() != null ? chatlet.getCategoryHierarchy()
                : chatlet.getCategory() + "->" + chatlet.getDisplayName();
        if (chatlet.getSubCategories() != null) {
            Intent intent = new Intent(getActivity(), ChatletSubCategoryActivity.class);
            intent.putExtra("sub_category_list", chatlet.getSubCategories());
            intent.putExtra("sub_category_list_header", chatlet.getDisplayName());
            intent.putExtra("intent_room_id", mRoomId);
            intent.putExtra("chatlet_category_hierarchy", categoryHierarchy);
            intent.putExtra("chatlet_whole_chatlet_list", mWholeChatletList);
            // Started from the host activity rather than the fragment, so the result goes to the
            // activity's onActivityResult under this request code.
            getActivity().startActivityForResult(intent, Constants.REQUEST_CODE_CHATLET_SUB_CATEGORY_ACTIVITY);
        } else if (!"heading".equals(chatlet.getChatletType())) {
            ((ChatletClickedListener) getActivity()).onChatletClicked(chatlet, categoryHierarchy);
            getActivity().startActivityForResult(composeIntent(chatlet), Constants.REQUEST_CODE_COMPOSE_SCREEN_ACTIVIty);
        }
    }

    /**
     * The chatlet's id names a stored form, or is an inline action JSON whose fields get the
     * params merged in; the extras are those ChatletSubCategoryActivity sends.
     */
    private Intent composeIntent(ChatletCategoryItem chatlet) {
        JSONObject action = null;
        JSONObject form = null;
        try {
            // Requires a non-null action; a null one throws a NullPointerException here, which the
            // JSONException catch does not handle.
            if (chatlet.getAction().startsWith("{")) {
                action = new JSONObject(chatlet.getAction());
                // The params JSON is merged with the action and written back under the fields key;
                // a malformed params string throws JSONException, leaving action parsed but
                // without the merged fields.
                action.put(Constants.KEY_JSON_FIELDS, SmartMsgFormManager.mergeParamsWithAction(new JSONObject(chatlet.getParams()), action));
            } else {
                FormJSON formJSON = FormJSON.formJSONWithName(chatlet.getAction(), getActivity().getApplicationContext());
                // An unknown form name, or a form without data, leaves form null, so the intent
                // falls back to the raw action text and, if action is also null, an empty type.
                if (formJSON != null && formJSON.getData() != null) {
                    form = new JSONObject(formJSON.getData());
                }
            }
        } catch (JSONException e) {
            DebugUtility.printStackTrace(e);
        }
        JSONObject chatletJson = form != null ? form : action;
        Intent intent = new Intent(getActivity().getApplicationContext(), ComposeScreenActivity.class);
        intent.putExtra("intent_room_id", mRoomId);
        intent.putExtra("compose_chatlet_header", chatlet.getDisplayName());
        intent.putExtra("compose_chatlet_type", chatletJson != null ? chatletJson.optString(Constants.KEY_JSON_TYPE) : "");
        intent.putExtra("compose_chatlet_param", chatlet.getParams());
        intent.putExtra("compose_chatlet_action", action != null ? action.toString() : chatlet.getAction());
        // True whenever no stored form was loaded, including when both parses failed.
        intent.putExtra("json", form == null);
        intent.putExtra("compose_chatlet_form", form != null ? form.toString() : "");
        // Passed as an ordinal, so reordering PostChatLetType changes what the compose screen
        // receives.
        intent.putExtra("compose_chatlet_form_type", ChatletSubCategoryActivity.PostChatLetType.createNew.ordinal());
        return intent;
    }
}
