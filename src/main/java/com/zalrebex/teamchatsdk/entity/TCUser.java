package com.zalrebex.teamchatsdk.entity;

/**
 * A user as the SDK sees it. UserState keeps the order of User.UserState, since both are matched
 * against the same stored ordinals.
 */
public class TCUser implements IDataModel {

    private static final long serialVersionUID = 1L;

    public enum UserState {
        Default, Contact, Deleted
    }
}
