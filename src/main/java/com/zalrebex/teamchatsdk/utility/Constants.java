/*
 * Gathers the string keys, numeric request, result and operation codes, folder paths and
 * user-facing messages that other classes share, grouped into a top-level set and static nested
 * holder classes. It has no methods and no logic: callers read the fields directly, for example
 * Constants.RichMedia.MB or Constants.ChooseContact.KEY_INTENT_MODE. Fields marked final hold
 * fixed values, while the public static fields without final are shared mutable state that any
 * code can reassign at runtime, and every reader then sees the new value. Final primitive and
 * String fields are compile-time constants, which the compiler copies into each class that uses
 * them.
 */
package com.zalrebex.teamchatsdk.utility;

/**
 * The nested holders are static, so their fields are reached through the class name alone, with no
 * Constants instance.
 */
public class Constants {

    /**
     * Because this is a final boolean constant, a block guarded by it is known false at compile
     * time, and other classes keep their own copy of the value, so changing it only takes effect
     * in classes that are recompiled.
     */
    public static final boolean DEBUG = false;
    /**
     * These match what Boolean.toString produces and what Boolean.parseBoolean reads as true or
     * false, so a flag stored as text can round-trip through them.
     */
    public static final String FALSE = "false";
    public static final String TRUE = "true";
    /**
     * Not final, so it is a shared float that any code may overwrite; classes that read it see the
     * current value, not a copy made at compile time.
     */
    public static float BASE_SCREEN_WIDTH = 1080;

    /**
     * Also a mutable static, so the flag can be switched at runtime for every class that reads it.
     */
    public static boolean NAVIGATION_DRAWER = true;

    /**
     * Autoboxing a boolean literal goes through Boolean.valueOf, which returns the shared
     * Boolean.TRUE and Boolean.FALSE objects; as boxed objects these are not compile-time
     * constants, so callers read them at runtime.
     */
    public static final Boolean BOOL_TRUE = true;
    public static final Boolean BOOL_FALSE = false;


    public static final String ACTION_LOCKED_ERR = "actionLockedErr";

    //xslt and form json input tag
    public static final String KEY_JSON_FIELDS = "fields";
    public static final String KEY_JSON_OPTIONS = "options";
    public static final String KEY_JSON_MSG = "msg";
    public static final String KEY_JSON_XSLT_NAME = "xslt";
    public static final String KEY_JSON_TYPE = "type";
    public static final String KEY_JSON_VALUE = "value";
    public static final String KEY_JSON_NAME = "name";
    /**
     * The key for an option's value is "val", not "value" as in KEY_JSON_VALUE, so the two lookups
     * hit different JSON fields.
     */
    public static final String KEY_JSON_OPTION_VALUE = "val";
    public static final String KEY_JSON_VALIDATOR = "validator";
    public static final String KEY_JSON_VALIDATOR_REGX = "regx";
    public static final String KEY_JSON_VALIDATOR_EMSG = "emsg";
    public static final String KEY_JSON_UNESCAPE_RICH_HTML = "unescaperichhtml";
    public static final String KEY_JSON_CHATLET_RUNTIME_VERSION = "crv";
    public static final String KEY_JSON_VALUE_DEFAULT_VAL = "defVal";
    //member responses keys
    public static final String KEY_JSON_MRESPS = "mresps";
    /**
     * JSON key lookups match the exact spelling, so the camel-case "userName" here and the
     * all-lowercase "userid" below must be used exactly as written.
     */
    public static final String KEY_JSON_MRESPS_USER = "user";
    public static final String KEY_JSON_MRESPS_USER_NAME = "userName";
    public static final String KEY_JSON_MRESPS_USERID = "userid";
    /**
     * All lowercase, unlike the camel-case "loggedUser" that follows.
     */
    public static final String KEY_JSON_DISPLAY_NAME = "displayname";
    public static final String KEY_JSON_LOGGED_USER = "loggedUser";
    public static final String KEY_JSON_XSLT_FORM = "xsltform";

    //email,phone keys in contacts
    public static final String EMAIL = "email";
    public static final String PHONES = "phones";
    public static final String EMAILS = "emails";
    public static final String NAME = "name";
    public static final String MEMBER = "member";
    /**
     * Holds just "pending", a different string from the MEMBER key above it.
     */
    public static final String MEMBER_PENDING = "pending";
    public static final String MEMBERS = "members";
    public static final String MEMBERS_LIST = "members_list";
    public static final String HIDE_MEMBER_PROFILE = "hideMemberProfile";

    //pending member keys
    public static final String PENDING_MEMBER_ID = "id";
    /**
     * These pending-member keys hold the same plain strings as NAME and EMAIL, so either constant
     * reads the same JSON field.
     */
    public static final String PENDING_MEMBER_NAME = "name";
    public static final String PENDING_MEMBER_EMAIL = "email";
    public static final String PENDING_MEMBER_PHONE = "phone";
    public static final String PENDING_MEMBER_TYPE = "type";

    //Seprate keys
    public static final String KEY_SMART_MESSAGE_PHOTO_CAPTION = "caption";
    /**
     * Has the same value as the photo caption key, so both kinds of smart message store their
     * caption under one "caption" field.
     */
    public static final String KEY_SMART_MESSAGE_DOWNLOAD_CAPTION = "caption";
    /**
     * An int limit of 140, kept as a number rather than text so it can be compared directly with a
     * length.
     */
    public static final int MAX_CAPTION_CHAR = 140;


    /**
     * RequestConstants has a field with the same simple name that holds "1.1", so code that
     * imports both must qualify which VERSION it means.
     */
    public static final String VERSION = "v";

    public static final String INTENT_CHATLET_CATEGORY_HIERARCHY = "chatlet_category_hierarchy";
    public static final String INTENT_CHATLET_CLICK_INTERFACE = "chatlet_click_interface";
    public static final String INTENT_COMPOSE_CHATLET_MESSAGE = "compose_chatlet_message";
    public static final String INTENT_COMPOSE_CHATLET_PARAM = "compose_chatlet_param";
    public static final String INTENT_COMPOSE_CHATLET_TYPE = "compose_chatlet_type";
    public static final String INTENT_COMPOSE_CHATLET_FORM_TYPE = "compose_chatlet_form_type";
    public static final String INTENT_COMPOSE_CHATLET_FORM_JSON = "compose_chatlet_form";
    public static final String INTENT_COMPOSE_CHATLET_HEADER = "compose_chatlet_header";
    public static final String INTENT_COMPOSE_CHATLET_ACTION = "compose_chatlet_action";
    /**
     * Equal to INTENT_VALUE_IS_JSON below; both are the plain string "json".
     */
    public static final String INTENT_COMPOSE_CHATLET_ACTION_IS_JSON = "json";

    public static final String INTENT_VALUE_IS_JSON = "json";
    /**
     * Each folder path is built by joining two literals, which the compiler folds into one
     * constant; it starts and ends with a slash, so a base directory can go in front and a file
     * name can follow with no extra separator.
     */
    public static final String IMAGE_FOLDER = "/Teamchat2/" +
            "Teamchat_Images/";
    public static final String IS_FROM_CHATWINDOW = "from_chatwindow";
    public static final String VIDEO_FOLDER = "/Teamchat2/" +
            "Teamchat_Videos/";
    public static final String DOC_FOLDER = "/Teamchat2/" +
            "Teamchat_Documents/";
    public static final String AUDIO_FOLDER = "/Teamchat2/" +
            "Teamchat_Audios/";

    public static final String INTENT_SUBCATEGORY_LIST = "sub_category_list";
    public static final String INTENT_SUBCATEGORY_LIST_HEADER = "sub_category_list_header";
    public static final String INTENT_WHOLE_CHATLET_LIST = "chatlet_whole_chatlet_list";

    public static final String CHATLET_FILE_NAME = "chatlet_file_name";


    public static final String AMAZON_URL_PLACEHOLDER_STRING = "AmazonURLPlaceHolderString";

    public static final String AmazonURLPlaceHolderString = "AmazonURLPlaceHolder";

    public static final String CHATLET_LIST = "chatlet_list";

    public static final String WHOLE_CHATLET_LIST = "whole_chatlet_list";

    public static final String ERROR_CHATLET = "Please go to settings and download the latest chatlets.";

    public static final String PROFILE_PATH = "profile.jpg";

    /**
     * The prefix ends in an underscore and the extension below carries its own dot, so joining
     * "profile_" with "42" and ".jpg" gives "profile_42.jpg".
     */
    public static final String GROUP_IMAGE_PATH = "profile_";

    public static final String GROUP_IMAGE_PATH_EXTENSION = ".jpg";
    /**
     * A String whose text begins with a slash, not an int, so it must be parsed before it can be
     * used as a number.
     */
    public static final String MAXIMUM_SIZE_OF_PROFILE_NAME = "/20";

    public static final String KEY_WEB_VIEW = "intent_web_view";

    public static final String NOTIFICATION_CLEAR_CONVERSATION = "Clear_Conversation";

    public static final String NOTIFICATION_LEAVE_AND_DELETE_CONVERSATION = "Leave_And_Delete_Conversation";

    public static final String SHOW_CO_BRANDING_SCREEN_WHILE_INITIALIZATION = "showCoBrandingScreenWhileInitialization";

    public static final String ATTACH_MEDIA_PATH = "attach_";

    public static final String ATTACH_MEDIA_FILE_NAME = "attach_media";

    //notification preference keys
    public static final String NOTIFICATION_VIBRATION = "notification_vibration";
    /**
     * The three notification preference keys share the "notification_" prefix and differ only in
     * the suffix.
     */
    public static final String NOTIFICATION_LIGHT = "notification_light";
    public static final String NOTIFICATION_SOUND = "notification_sound";

    public static final String TERMS_AND_CONDITIONS = "Terms of Service";

    public static final String PRIVACY_POLICY = "Privacy Policy";
    public static String CONTACT_ADDED_MSG = "Contact is successfully added";

    public static final String ANDROID_OS = "Android";
    public static final String PICKER_SELCTION_INFO_KEY = "PickerSelectionInfoKey";
    public static final String MEDIA_INFO_KEY = "MediaInfoKey";
    public static final String NOT_AVAILABLE = "Not Available";

    //TeamChatCustomUrlScheme
    public static final String TEAMCHAT_CUSTOM_URL_SCHEME = "teamchat:";
    public static final String INTENT_SERVER_CONFIG = "intent_server_config";
    public static final String SERVER_CONFIG_FILE_NAME = "app_config.json";

    //image picking request codes
    public static final int PICK_FROM_CAMERA = 1;
    /**
     * The three picker codes 1, 2 and 3 differ from each other and are final, so they can serve as
     * case labels in a switch.
     */
    public static final int CROP_FROM_CAMERA = 2;
    public static final int PICK_FROM_FILE = 3;

    /**
     * The final REQUEST_CODE ints are compile-time constants and can serve as switch case labels;
     * values are copied into the classes that use them.
     */
    public static final int REQUEST_CODE_SERVER_CONFIG = 1;
    public static final int REQUEST_CODE_SHOW_FORMS_LIST_ACTIVITY = 2;
    public static final int REQUEST_CODE_COMPOSE_SCREEN_ACTIVIty = 3;
    public static final int REQUEST_CODE_DETAIL_ACTIVIty = 4;
    public static final int REQUEST_CODE_LOCATION_ACTIVIty = 5;
    public static final int REQUEST_CODE_CHATLET_SUB_CATEGORY_ACTIVITY = 6;
    public static final int REQUEST_CODE_GROUP_INFO_ACTIVITY = 7;
    public static final int REQUEST_CODE_GROUP_INFO_MEMBER_ACTIVITY = 8;
    public static final int REQUEST_CODE_GROUP_INFO_MEMBER_DETAIL_ACTIVITY = 9;
    public static final int REQUEST_CODE_CHAT_WINDOW_ACTIVITY = 10;
    public static final int REQUEST_CODE_ADMIN_START_CONVERSATION = 11;
    public static final int REQUEST_CODE_UPDATE_PROFILE = 12;
    public static final int REQUEST_CODE_MEMBER_DETAIL_ACTIVITY = 11;
    public static final int REQUEST_CODE_SELECT_CONTACT = 13;
    public static final int REQUEST_CODE_SEND_CONTACT = 14;
    /**
     * Sits at 777, well apart from the small request codes around it.
     */
    public static final int RESULT_GROUP_EDIT_REMOVE_MEMMBER = 777;
    public static final int REQUEST_CODE_SEND_UPLOAD_METADATA = 15;
    public static final int REQUEST_CODE_SEND_VIDEO = 16;

    /**
     * Paired keys for an upload: one for the metadata extra and one for the URI extra.
     */
    public static final String INTENT_SEND_UPLOAD_METADATA = "uploadmetadata";
    public static final String INTENT_SEND_UPLOAD_URI = "uploaduri";


    /**
     * These ints and strings are not final, so they cannot be case labels in a switch and can be
     * reassigned at runtime by any class.
     */
    public static int RESULT_GROUP_ADMIN_DELETED = 101;
    public static int REQUEST_GROUP_INFO = 102;
    public static int RESULT_CODE_GROUP_INFO_CLEAR_MSGS = 103;
    public static int REQUEST_CODE_GROUP_INFO_CLEAR_MSGS = 104;
    public static int RESULT_CODE_CHATLET_POSTED = 105;
    public static int RESULT_CODE_GROUP_INFO_MEMBER_STARTCONVERSATION = 106;
    public static int RESULT_CODE_GROUP_MEMBER_START_CONVERSATION = 107;
    public static int RESULT_CODE_NEW_CONVERSATION = 108;
    /**
     * A mutable String key; a class that reassigns it changes the key every other reader uses.
     */
    public static String RESULT_DATA = "result_data";
    public static int RESULT_CODE_EDITABLE_LOCATION = 106;
    public static int RESULT_CODE_GROUP_INFO_MEMBER_STARTCONVERSATION_ADMIN = 109;
    public static int RESULT_CODE_EDIT_PROFILE_FROM_CHATWINDOW = 110;
    public static String INTENT_VALUE_LOCATION_ADDRESS = "address";
    public static String INTENT_VALUE_LOCATION_COORDINATES = "location_coordinates";

    //web view
    public static final String URL_TO_OPEN = "url_to_open";

    public static final String WELCOME_MESSAGE = "welcomeMessage";


    public static int REQUEST_CODE_CHAT_SEARCH = 110;
    /**
     * The key text contains spaces; string keys are compared by content, so the exact spacing must
     * be kept.
     */
    public static String NUMBER_OF_TIMES_USED = "Number of times used";
    public static String INTENT_VALUE_LOCATION_PROVIDER = "location_provider";
    public static String READ_RECIEPT = "ReadReciept";
    public static final String IMAGE_URL = "imgUrl";
    public static final String BIG_IMAGE_URL = "bigImgUrl";
    public static final String ISO_COUNTRY = "isoCountry";


    public static final String NEW_NAME = "newName";


    public static final String INTENT_EMAIL = "intent_email";
    public static final String INTENT_SIGN_IN = "intent_sign_in";
    public static final String INTENT_ROOM_ID = "intent_room_id";
    public static final String INTENT_CONTACT_SELECTION = "contact_selection";
    /**
     * The key is one run of lowercase letters with no separators.
     */
    public static final String CHECK_TOUR_BOOL = "checktourbool";
    public static final String KEY_DOWNLOADED = "downloaded";
    public static final String UNREAD_COUNT = "unread_count";
    public static final String METHOD = "method";
    public static final String INDEX = "index";

    /**
     * Keys and codes for choosing contacts, reached as Constants.ChooseContact.NAME.
     */
    public static class ChooseContact {
        public static final String KEY_INTENT_MODE = "mode";
        public static final int VALUE_INTENT_MODE_FRESH = 0;
        public static final int VALUE_INTENT_MODE_ADD_NEW = 1;
        public static final String VALUE_INTENT_EXTRA_PARTICIPANTS = "participants";
        public static final String VALUE_INTENT_REMOVED_PARTICIPANTS = "removed_participants";
        /**
         * The three VALUE_INTENT_MODE ints 0, 1 and 999 are distinct, so each mode maps to one
         * value.
         */
        public static final int VALUE_INTENT_MODE_FROM_ROOMLIST = 999;
        public static final int CREATE_GROUP_REQUEST_CODE = 2;
        public static final int CREATE_GROUP_RESULT_CODE = 3;

        /**
         * These codes are 100 and 101, separate from the 2 and 3 held by the CREATE_GROUP codes
         * above.
         */
        public static final int REQUEST_CREATE_GROUP_CODE = 100;
        public static final int RESULT_SUCCESS_CREATE_GROUP_CODE = 101;
        public static final String MORE_PARTICIPENT = "moreparticipent";
        public static final String VALUE_INTENT_EXITING_PARCIPENT = "existingparticipent";
        public static final String VALUE_INTENT_FROM_CREATE_GROUP = "create_group";
        public static final String GROUP_INFO_MEMBERS = "groupinfomembers";
        /**
         * The key strings here contain spaces, which are kept as part of the key.
         */
        public static final String EXISTING_ROOM_MEMBERSNAME = "existing room members names";
        public static final String EXISTING_ROOM_PENDINGMEMBERS ="existing pending members name" ;
        public static final int EXITING_MEMBERS = 689;

        //existing slected members
        public static final int EXISTING_SLECTTING_MEMBERS = 679;
        //existing group member request and _code
        public static final int EXISTING_GROUP_MEMBERS = 679;
        //existing participent request code
        public static final int VALUE_INTENT_PARTICIPENT = 678;
        // group member constant
        public static final int VALUE_INTENT_GROUP_MEMBERS = 1;

        //signed contact
        public static final String ISUSER_SIGIN = "Issigin";

        /**
         * Final int 697, apart from the other 67x and 68x codes in this holder.
         */
        public static final int EXTRA_ROOM_MEMBERS_RESULT = 697;

    }

    /**
     * Its KEY_JSON fields repeat the top-level keys with the same values, so both read the same
     * JSON fields, but each copy is a separate field and editing one leaves the other unchanged.
     */
    public static class SMConstants {
        public static final String KEY_INTENT_EXTRA_HTML_STRING = "html";
        public static final String KEY_INTENT_EXTRA_JSON = "json";
        public static final String KEY_INTENT_EXTRA_TITLE = "title";
        public static final String KEY_INTENT_EXTRA_TYPE = "type";
        public static final String KEY_INTENT_EXTRA_SCREEN_TYPE = "screenType";
        /**
         * The two screen-type values, "reply" and "compose", are the strings stored under
         * KEY_INTENT_EXTRA_SCREEN_TYPE.
         */
        public static final String VALUE_INTENT_EXTRA_SCREEN_TYPE_REPLY = "reply";
        public static final String VALUE_INTENT_EXTRA_SCREEN_TYPE_COMPOSE = "compose";


        //xslt and form json input tag
        public static final String KEY_JSON_FIELDS = "fields";
        public static final String KEY_JSON_OPTIONS = "options";
        public static final String KEY_JSON_MSG = "msg";
        public static final String KEY_JSON_XSLT_NAME = "xslt";
        public static final String KEY_JSON_TYPE = "type";
        public static final String KEY_JSON_VALUE = "value";
        public static final String KEY_JSON_NAME = "name";
        public static final String KEY_JSON_OPTION_VALUE = "val";
        public static final String KEY_JSON_VALIDATOR = "validator";
        public static final String KEY_JSON_VALIDATOR_REGX = "regx";
        public static final String KEY_JSON_VALIDATOR_EMSG = "emsg";
        public static final String KEY_JSON_UNESCAPE_RICH_HTML = "unescaperichhtml";
        public static final String KEY_JSON_CHATLET_RUNTIME_VERSION = "crv";
        public static final String KEY_JSON_VALUE_DEFAULT_VAL = "defVal";
        //member responses keys
        public static final String KEY_JSON_MRESPS = "mresps";
        public static final String KEY_JSON_MRESPS_USER = "user";
        public static final String KEY_JSON_MRESPS_USER_NAME = "userName";
        public static final String KEY_JSON_MRESPS_USERID = "userid";
        public static final String KEY_JSON_DISPLAY_NAME = "displayname";
        public static final String KEY_JSON_LOGGED_USER = "loggedUser";

        //handle api error:
        public static final String KEY_API_ERROR_REASON = "errorReason";


        //input json keys
        public static final String VALUE_JSON_KEY_TYPE_HIDDEN = "hidden";
        /**
         * Field type values as they appear in JSON; note that the spinner constant holds "select"
         * and the radio one holds camel-case "radioGroup".
         */
        public static final String VALUE_JSON_KEY_TYPE_INPUT = "input";
        public static final String VALUE_JSON_KEY_TYPE_LABEL = "label";
        public static final String VALUE_JSON_KEY_TYPE_RADIO = "radioGroup";
        public static final String VALUE_JSON_KEY_TYPE_LIST = "list";
        public static final String VALUE_JSON_KEY_TYPE_SPINNER = "select";
        public static final String KEY_CONTENT = "content";
        public static final String KEY_TEXT = "text";
        public static final String KEY_USERNAME = "username";
        public static final String KEY_USER_ID = "userid";
        public static final String KEY_USERE_MAIL = "useremail";
        public static final String KEY_DATE = "date";
        public static final String KEY_DATA = "data";
        public static final String KEY_USER = "user";

        //smart message key : code, CONSTS
        public static final String KEY_SMART_MESSAGE_QUES = "ques";
        /**
         * Plural "values", as distinct from the singular KEY_JSON_VALUE.
         */
        public static final String KEY_VALUES = "values";
        public static final String KEY_SMART_MESSAGE_HREF = "href";
        /**
         * "msgType" and "action" are named as parts of an href, apart from the plain "type" key
         * below.
         */
        public static final String KEY_SMART_MESSAGE_TYPE_IN_HREF = "msgType";
        public static final String KEY_SMART_MESSAGE_TYPE = "type";
        public static final String KEY_SMART_MESSAGE_DOWNLOAD_FILEID = "fileId";
        public static final String KEY_SMART_MESSAGE_DOWNLOAD_SAVEFILE = "save_file";
        public static final String KEY_SMART_MESSAGE_DOWNLOAD_FILENAME = "fileName";
        public static final String KEY_SMART_MESSAGE_DOWNLOAD_FILEMIME = "fileMime";
        public static final String KEY_SMART_MESSAGE_DOWNLOAD_URL = "fileUrl";
        public static final String KEY_SMART_MESSAGE_REMOTE_URL = "remote_url";
        public static final String KEY_SMART_MESSAGE_ACTION_IN_HREF = "action";
        /**
         * The two action values, "respond" and "submit", are lowercase words to match against the
         * action key.
         */
        public static final String VALUE_SMART_MESSAGE_ACTION_TYPE_RESPOND = "respond";
        public static final String VALUE_SMART_MESSAGE_ACTION_TYPE_SUBMIT = "submit";

        public static final int REPLY_SMART_MESSAGE_SCREEN_TEXTVIEW_PADDING_8 = 8;
        public static final int REPLY_SMART_MESSAGE_SCREEN_EDITTEXT_PADDING_BOTTOM = 16;
        /**
         * A float literal with the f suffix, while the two paddings above are ints.
         */
        public static final float REPLY_SMART_MESSAGE_SCREEN_TEXTVIEW_TEXT_SIZE = 18f;
    }

    public static class ArgumentsConstants {
        /**
         * Each token starts with '@', which sets these apart from the plain keys; the fields are
         * not final, so they can be reassigned.
         */
        public static String LOCATION = "@latlong";
        public static String ACCURACY = "@accuracy";
        public static String PROVIDER = "@provider";
        public static String LOCATION_NAME = "@locname";
    }

    public static class LocationConstants {
        public static String CALLER = "caller";
        /**
         * MENU, FORM and EDITABLE_FORM are 0, 1 and 2, all distinct; CALLER above is mutable.
         */
        public static final int FORM = 1;
        public static final int EDITABLE_FORM = 2;
        public static final int MENU = 0;
        /**
         * The base string ends with an open parameter and the second part starts with '&', so a
         * value must be placed between the two when they are concatenated.
         */
        public static final String STATIC_GOOGLE_MAP_URL = "http://maps.google.com/maps/api/staticmap?center=";
        public static final String STATIC_GOOGLE_MAP_URL_PART = "&zoom=5&size=60x60&sensor=false";

    }

    public static class RichMedia {
        /**
         * The four selection codes step by ten: 10, 20, 30 and 40.
         */
        public static final int PHOTO_SELECTED = 10;
        public static final int CAMERA_SELECTED = 20;
        public static final int FILE_SELECTED = 30;
        public static final int PHOTO_CONFIRMED = 40;
        public static final String CURR_UPLOAD_ID = "CURR_UPLOAD_ID";
        public static final String CURR_FILE_URL = "CURR_FILE_URL";

        public static final String MSG_CANCELED = "Upload cancelled";
        public static final String MSG_SENDING = "Sending...";
        public static final String MSG_CONNECTING = "Connecting...";
        public static final String MSG_ERROR_PREVIEW = "Couldn't preview. Please try again.";
        /**
         * Each SHOW_ key's value is the same text as its field name.
         */
        public static final String SHOW_CLOSE_BTN = "SHOW_CLOSE_BTN";
        public static final String SHOW_CANCEL_BTN = "SHOW_CANCEL_BTN";
        public static final String SHOW_SELECT_BTN = "SHOW_SELECT_BTN";
        public static final String MSG_NO_FILE = "No file to upload";
        /**
         * The folder named in this message matches FILE_RECD_FOLDER below, so changing one leaves
         * the text and the real path out of step unless both change.
         */
        public static final String MSG_DOWNLOAD = "Downloading the file to /teamchat/files/received/";
        public static final int IMG_THUMB_SCALE = 160;
        public static final int IMG_SCALE = 500;
        /**
         * 1024 * 1024 is computed in int as 1048576, well inside int range, then widened to long,
         * so multiplying sizes by MB is done in long.
         */
        public static final long MB = 1024 * 1024;
        /**
         * These paths are all lowercase, unlike the capitalized top-level folder paths, and on a
         * case-sensitive file system they name different directories.
         */
        public static final String IMG_TEMP_FOLDER = "/teamchat/temp/";
        public static final String IMG_SENT_FOLDER = "/teamchat/" + "teamchat_images/";
        public static final String FILE_RECD_FOLDER = "/teamchat/" + "files/received/";
        /**
         * One comma-separated list with no spaces and no leading dots, all lowercase, so an entry
         * only matches an extension written the same way, for example "pdf" rather than ".PDF".
         */
        public static final String FILE_TYPES_SUPPORTED = "xls,csv,xlsx,xltx,xltm,xlsb,xlam,xml,html,doc,txt,pdf,ps,rtf,wpd,docx,docm,dotx,dotm,odt,ppt,pptx,hlp,pptm,potx,potm,ppam,ppsx,ppsm,sldx,sldm,thmx,jpg,jpeg,png,gif,tiff,pst,bmp,exif,raw,ppm,pgm,pbm,pnm,webp,wav,aiff,au,mp3,wma,ra,ram,rm,mid,ogg,flv,avi,mov,mp4,mpg,wmv,3gp,asf";
        public static final String MENU_OPTION = "menu_option";
    }
    public static class ResponseConstants {
        /**
         * Response field keys, all plain lowercase words.
         */
        public static final String RESPONSE_TAG = "response_tag";
        public static final String CHALLENGE = "challenge";
        public static final String SALT = "salt";
        public static final String TOKEN = "token";
    }

    public static class RequestConstants {
        /**
         * The key "v" sits next to VERSION, which holds the text "1.1" and not a key.
         */
        public static final String V = "v";
        public static final String CHALLENGE = "challenge";
        public static final String EMAIL = "email";
        /**
         * OTP_CODE and SMS_VERIFICATION_CODE are both "code", so they refer to the same request
         * field.
         */
        public static final String OTP_CODE = "code";
        public static final String MEDIUM = "medium";
        public static final String PHONE = "phone";
        public static final String COUNTRY_CODE = "countryCode";
        public static final String SMS_VERIFICATION_CODE = "code";
        public static final String SIGNATURE = "signature";
        public static final String TOKEN = "token";
        public static final String USER_ID = "userId";
        public static final String VERSION = "1.1";
        public static final String METHOD = "method";
        /**
         * Dotted method names, held in the same holder as the METHOD key.
         */
        public static final String METHOD_GET_TOKEN = "echat.getToken";
        public static final String METHOD_SEND_SMS_CODE = "echat.resendSMSCode";
    }

    public static class InviteConstants {
        /**
         * The three contact-scope ints 0, 1 and 2 are not final, so they cannot be switch case
         * labels and may be reassigned.
         */
        public static String CALLER = "caller";
        public static int ALL_EMAIL_CONTACTS = 0;
        public static int ALL_DOMIAN_CONTACTS = 1;
        public static int ALL_SELECT_CONTACTS = 2;
    }

    public static class SMSMessageConstants {
        /**
         * The only field in its holder, and a mutable String.
         */
        public static String MESSAGE_DEFAULT = "sms_default_msg";
    }
    /**
     * Snake-case keys, while CHATROOM_ID below uses camel case.
     */
    public static final String ROOM_TYPE = "room_type";
    public static final String ROOM_ID = "room_id";

    public static final String EVENT_DATA = "event_data";
    public static final String EVENT_TYPE = "event_type";
    public static final String EVENT_USER_INFO = "event_user_info";

    /**
     * Starts with a dot, so appending it to a dotted name such as "com.example" gives
     * "com.example.EVENT".
     */
    public static final String EVENT_NAME = ".EVENT";

    public static final String CHATROOM_ID = "chatRoomId";

    /**
     * The sixteen operation codes in this block are all distinct final ints (1 to 3, 6 to 16, 19
     * and 20), so they can all be case labels in one switch.
     */
    public static final int FETCHED_STYLESHEET_XSLT = 10;

    public static final int FETCH_ROOMS = 11;

    public static final int FETCH_ROOM_BY_ID = 12;

    public static final int SAVE_PROFILE_INFO_FROM_SERVER = 6;

    public static final int GET_CURRENT_USER_INFO = 3;

    public static final int INSERT_FORM_JSONS = 8;

    public static final int INSERT_STYLESHEET_XSLTS = 7;

    public static final int SAVE_USER_INFO_AFTER_REGISTRATION = 2;

    public static final int SAVE_CHALLENGE = 1;

    public static final int INSERT_ROOMS = 9;

    public static final int LOAD_JSON_FROM_FILE = 19;

    public static final int PARSE_JSON = 20;

    public static final int FETCH_CONTACTS = 13;

    public static final int INSERT_CONTACTS = 14;

    public static final int SAVE_PROFILE_INFO = 15;

    /**
     * A String key in the middle of the int operation codes, not a code itself.
     */
    public static final String CONNECTION_FAILURE = "connection_failure";

    public static final int ADD_ROOM = 16;

    /**
     * Camel-case keys "adminOnly" and "isAdmin" hold admin flags.
     */
    public static final String ADMIN_ONLY = "adminOnly";

    public static final String IS_ADMIN = "isAdmin";

    /**
     * Camel-case name "mostUsedChatlet" for a preference entry.
     */
    public static final String MOST_USED_CHATLET_PREF = "mostUsedChatlet";


    /**
     * Lowercase with underscores, in the same style as the snake-case intent keys above.
     */
    public static final String KEY_GCM_REG_KEY = "gcm_reg_key";
}
