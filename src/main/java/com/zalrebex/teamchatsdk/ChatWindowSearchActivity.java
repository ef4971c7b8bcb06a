package com.zalrebex.teamchatsdk;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.teamchatsdk.adapter.ChatWindowMessagesAdapter;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.Message;
import com.zalrebex.teamchatsdk.utility.AppConstants;
import com.zalrebex.teamchatsdk.utility.Constants;

import java.util.ArrayList;

/**
 * Searches the messages of the active room (the "active_room_id" constant) for the typed text
 * and shows the matches as chat rows. Results of the screens opened from a row are passed on to
 * the chat window.
 */
public class ChatWindowSearchActivity extends PrivateBaseActivity {

    private ChatWindowMessagesAdapter mMessagesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.chat_window_search_layout);
        setHomeButtonEnable(false);
        setTitle(getString(R.string.message_search_hint));

        String roomId = AppConstants.getAppConstantString(this, "active_room_id");
        mMessagesAdapter = new ChatWindowMessagesAdapter(this, new ArrayList<Message>(), roomId, CurrentUserInfo.currentUserID(this));
        ListView messageList = (ListView) findViewById(R.id.chat_message_list);
        final TextView noResultView = (TextView) findViewById(R.id.message_search_no_result);
        messageList.setEmptyView(noResultView);
        messageList.setAdapter(mMessagesAdapter);

        EditText searchField = (EditText) findViewById(R.id.message_search_field);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The notice is only meant for a search that found nothing.
                noResultView.setText(TextUtils.isEmpty(s.toString().trim()) ? "" : getString(R.string.message_search_no_result));
                mMessagesAdapter.getFilter().filter(s.toString());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11 && resultCode == Constants.RESULT_CODE_GROUP_INFO_MEMBER_STARTCONVERSATION) {
            // A conversation started from a member's details: the chat window passes 108 on to
            // the room list, which opens the room named by "room_id".
            setResult(Constants.RESULT_CODE_NEW_CONVERSATION, data);
            finish();
        } else if (requestCode == 12 && resultCode == Constants.RESULT_CODE_EDIT_PROFILE_FROM_CHATWINDOW) {
            mMessagesAdapter.resetMe();
            mMessagesAdapter.notifyDataSetChanged();
        } else if (resultCode == Constants.RESULT_CODE_CHATLET_POSTED) {
            setResult(Constants.RESULT_CODE_CHATLET_POSTED, data);
            finish();
        }
    }
}
