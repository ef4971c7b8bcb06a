package com.zalrebex.teamchatsdk.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the chat window that is not a stored message (a date cell or the unread-count cell).
 * It is never saved and has no session, so it has no pending posts or senders.
 */
public class MessageNonDB extends Message {

    public MessageNonDB() {
    }

    @Override
    public List<PendingMessageInfo> getPendingMessages() {
        return new ArrayList<PendingMessageInfo>();
    }

    @Override
    public User getSenderUser() {
        return null;
    }

    @Override
    public User getFromUser() {
        return null;
    }

    @Override
    public void update() {
    }
}
