package com.zalrebex.teamchatsdk.entity;

/**
 * The session token of a verified user, read with Gson from {"token": "...", "expiry": ms}.
 */
public class Token implements IDataModel {

    private static final long serialVersionUID = 1L;
    private String token;
    private long expiry;

    public String getToken() {
        return token;
    }

    public long getExpiry() {
        return expiry;
    }
}
