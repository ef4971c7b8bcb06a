package com.zalrebex.teamchatsdk.dao;

import java.io.Serializable;

/**
 * A public room as the server lists it (read with Gson); not stored. Joining one makes it a
 * ChatRoom.
 */
public class PublicRoom implements Serializable {

    private String _id;
    private String name;
    private String imgUrl;
    private boolean userJoined;

    public String get_id() {
        return _id;
    }

    public String getName() {
        return name;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public boolean isUserJoined() {
        return userJoined;
    }

    public void setUserJoined(boolean userJoined) {
        this.userJoined = userJoined;
    }
}
