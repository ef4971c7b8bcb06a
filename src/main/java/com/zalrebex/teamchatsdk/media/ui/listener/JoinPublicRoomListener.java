package com.zalrebex.teamchatsdk.media.ui.listener;

import com.zalrebex.teamchatsdk.adapter.TeamChatOpenGroupAdapter;
import com.zalrebex.teamchatsdk.dao.PublicRoom;

/**
 * Told when the join icon of a public group row is tapped.
 */
public interface JoinPublicRoomListener {
    void JoinPublicRoom(TeamChatOpenGroupAdapter.OpenGroupViewHolder holder, PublicRoom room);
}
