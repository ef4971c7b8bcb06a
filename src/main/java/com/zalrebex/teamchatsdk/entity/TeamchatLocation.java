/*
 * Holds a shared check-in location as eight strings set once in the constructor; nothing is parsed
 * or checked, so numeric values such as latitude and accuracy keep whatever text the caller
 * passed.
 */
package com.zalrebex.teamchatsdk.entity;

/**
 * A shared location as the check-in chatlet describes it (all values as text).
 */
public class TeamchatLocation {
    private final String mLng;
    private final String mLat;
    private final String mLocation;
    private final String mProvider;
    private final String mAccuracy;
    private final String mDate;
    private final String mUsername;
    private final String mLocname;

    /**
     * Longitude comes before latitude here; since every parameter is a String, swapped arguments
     * still compile.
     */
    public TeamchatLocation(String lng, String lat, String location, String provider, String accuracy,
                            String date, String username, String locname) {
        mLng = lng;
        mLat = lat;
        mLocation = location;
        mProvider = provider;
        mAccuracy = accuracy;
        mDate = date;
        mUsername = username;
        mLocname = locname;
    }
}
