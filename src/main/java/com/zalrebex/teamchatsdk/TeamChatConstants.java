package com.zalrebex.teamchatsdk;

/**
 * Intent extra keys shared by the SDK's screens.
 */
public class TeamChatConstants {

    /**
     * Extras of the profile screens (view / edit profile, phone verification and registration).
     */
    public static class ProfileConstants {
        /** int: which screen opened the editor */
        public static final String CALLER = "profile_caller";
        public static final String PROFILE_NAME = "profile_name";
        /** the picture URL going in; the local picture URI coming back */
        public static final String PROFILE_IMAGE = "profile_image";
        /** the number going in; in the editor's result, whether the number changed (boolean) */
        public static final String PHONE_NUMBER = "phone_number";
        public static final String COUNTRY_CODE = "country_code";
    }
}
