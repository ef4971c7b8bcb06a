package com.zalrebex.teamchatsdk;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalrebex.teamchatsdk.adapter.TeamChatOpenGroupAdapter;
import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.OnCompletionListener;
import com.zalrebex.teamchatsdk.dao.PublicRoom;
import com.zalrebex.teamchatsdk.media.ui.listener.JoinPublicRoomListener;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;
import com.zalrebex.teamchatsdk.network.chat.GeneralAPI;
import com.zalrebex.teamchatsdk.network.chat.InviteMembersToRoomAPI;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Lists the server's public rooms (GET publicRoomsURL, a JSON array of
 * {_id, name, imgUrl, userJoined}) and lets the user join one: the user is added through
 * POST publicRoomsURL + roomId, then the room is fetched and stored like any other.
 * Reached from the drawer and from Teamchat.showPublicGroups.
 */
public class OpenGroupsActivity extends PrivateBaseActivity implements JoinPublicRoomListener {

    private final ArrayList<PublicRoom> mPublicRooms = new ArrayList<>();
    private TeamChatOpenGroupAdapter mOpenGroupAdapter;
    private TextView mEmptyTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.open_groups_layout);
        setTitle(getString(R.string.public_groups_screen_title));
        setHomeButtonEnable(true);
        setUnreadMessageCount(getIntent().getIntExtra("unread_count", 0));

        mEmptyTextView = (TextView) findViewById(R.id.open_groups_empty);
        mOpenGroupAdapter = new TeamChatOpenGroupAdapter(this, mPublicRooms, this);
        ((ListView) findViewById(R.id.open_groups_list)).setAdapter(mOpenGroupAdapter);
        fetchPublicRooms();
    }

    private void fetchPublicRooms() {
        if (!AppUtility.isNetworkAvailable(this)) {
            AppUtility.noNetworkAlertDialog(this);
            return;
        }
        showProgress();
        String url = AppConfiguration.currentConfiguration(this).getURL("publicRoomsURL");
        new GeneralAPI(this, url, new APIResponseListener() {
            @Override
            public void onSuccess(Object dataModel) {
                hideProgress();
                mPublicRooms.clear();
                if (dataModel instanceof JSONArray) {
                    JSONArray rooms = (JSONArray) dataModel;
                    Gson gson = new Gson();
                    for (int i = 0; i < rooms.length(); i++) {
                        try {
                            mPublicRooms.add(gson.fromJson(rooms.getJSONObject(i).toString(), PublicRoom.class));
                        } catch (Exception e) {
                            DebugUtility.printStackTrace(e);
                        }
                    }
                }
                mOpenGroupAdapter.notifyDataSetChanged();
                mEmptyTextView.setVisibility(mPublicRooms.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            protected void onNoResult() {
                mEmptyTextView.setVisibility(mPublicRooms.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }).start();
    }

    /**
     * Called by the adapter when the join icon of a room is tapped. The row shows the joined mark
     * once the room is stored locally.
     */
    @Override
    public void JoinPublicRoom(TeamChatOpenGroupAdapter.OpenGroupViewHolder holder, final PublicRoom room) {
        if (!AppUtility.isNetworkAvailable(this)) {
            AppUtility.noNetworkAlertDialog(this);
            return;
        }
        showProgress();
        final AppConfiguration configuration = AppConfiguration.currentConfiguration(this);
        String[] members = new String[]{String.valueOf(CurrentUserInfo.currentUserID(this))};
        String joinUrl = configuration.getURL("publicRoomsURL") + room.get_id();
        new InviteMembersToRoomAPI(this, members, new String[0], new String[0], joinUrl, new APIResponseListener() {
            @Override
            public void onSuccess(Object dataModel) {
                ChatRoom.getPublicRoomWithURL(OpenGroupsActivity.this, configuration.getRoomsURL() + room.get_id(), new OnCompletionListener() {
                    @Override
                    public void onSuccess(Object dataModel) {
                        hideProgress();
                        room.setUserJoined(true);
                        mOpenGroupAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Object errorMessage) {
                        hideProgress();
                        onNoResult();
                    }
                }, false);
            }

            @Override
            protected void onNoResult() {
                AppUtility.showToastMessage(OpenGroupsActivity.this, getString(R.string.public_group_join_failed));
            }
        }).start();
    }

    /**
     * Every outcome other than success hides the progress and ends in onNoResult.
     */
    private abstract class APIResponseListener implements OnAPIResponseListener {

        protected abstract void onNoResult();

        @Override
        public void onLoadingStart() {
        }

        @Override
        public void onError(Object dataModel) {
            hideProgress();
            onNoResult();
        }

        @Override
        public void onFailure(Object dataModel) {
            hideProgress();
            onNoResult();
        }

        @Override
        public void onCancel() {
            hideProgress();
            onNoResult();
        }

        @Override
        public void onConnectionFailure() {
            hideProgress();
            onNoResult();
        }
    }
}
