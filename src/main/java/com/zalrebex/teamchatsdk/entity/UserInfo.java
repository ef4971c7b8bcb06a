/*
 * Gson fills these fields by name from the server's user JSON, with the profile block read into
 * the nested Profile object; callers get only getters, and because IDataModel is Serializable
 * every nested type, the phone entries included, has to stay Serializable too.
 */
package com.zalrebex.teamchatsdk.entity;

import java.util.ArrayList;

/**
 * The signed-in user as the server describes it, read with Gson from
 * {id, type, email, org, profile: {profileName, imageUrl, bigImageUrl, description, gender,
 * lastLoginTime, registrationTime (ms), userLocation, phoneDetail: [PhoneDetail]}}.
 */
public class UserInfo implements IDataModel {

    private static final long serialVersionUID = 1L;
    /**
     * Boxed fields such as this id stay null when the key is absent from the JSON, so callers must
     * check before unboxing.
     */
    private Long id;
    private String type;
    private String email;
    private String org;
    private Profile profile;

    public Long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getEmail() {
        return email;
    }

    public String getOrg() {
        return org;
    }

    public Profile getProfile() {
        return profile;
    }

    public static class Profile implements IDataModel {

        private static final long serialVersionUID = 1L;
        private String profileName;
        private String imageUrl;
        private String bigImageUrl;
        private String description;
        private String gender;
        private Long lastLoginTime;
        private Long registrationTime;
        private String userLocation;
        /**
         * Null when the server sends no phoneDetail array; otherwise the getter hands out this
         * same list, so changes made through it alter the profile.
         */
        private ArrayList<PhoneDetail> phoneDetail;

        public String getProfileName() {
            return profileName;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getBigImageUrl() {
            return bigImageUrl;
        }

        public String getDescription() {
            return description;
        }

        public String getGender() {
            return gender;
        }

        public Long getLastLoginTime() {
            return lastLoginTime;
        }

        public Long getRegistrationTime() {
            return registrationTime;
        }

        public String getUserLocation() {
            return userLocation;
        }

        public ArrayList<PhoneDetail> getPhoneDetail() {
            return phoneDetail;
        }
    }
}
