package com.zalrebex.teamchatsdk.entity;

/**
 * Answer of VerifyEmailWithOTPAPI, read with Gson from {"user": {...}, "token": {"token", "expiry"}}.
 */
public class VerifyEmailWithOTPResponseSuccess implements IDataModel {

    private static final long serialVersionUID = 1L;
    private UserInfo user;
    private Token token;

    public UserInfo getUser() {
        return user;
    }

    public Token getToken() {
        return token;
    }
}
