package com.zalrebex.teamchatsdk.listener;

import com.zalrebex.teamchatsdk.dao.RoomMember;
import com.zalrebex.teamchatsdk.entity.ContactDataItem;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The member lists of a room tell their screen about removals and running member calls.
 */
public interface OnRemoveMemberListener {
    /** The active members after one was removed. */
    void onActiveMemberListener(List<RoomMember> members);

    /** The pending invitees as fetched again from the server. */
    void onPendingMemberListener(ArrayList<ContactDataItem> pendingMembers);

    /** The server's raw invitee array. */
    void onPendingMemberListener(JSONArray pendingMembers);

    /** False while a member call runs, true when it has ended. */
    void onApiClickListener(Boolean idle);
}
