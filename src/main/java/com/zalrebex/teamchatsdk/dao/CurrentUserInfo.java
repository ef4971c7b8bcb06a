/*
 * Holds the signed-in user's row: the session token and expiry, event and contact sync times,
 * phone and profile fields, local id counters, and settings taken from the user config. The
 * greenDAO parts link an instance to its DAO. __setDaoSession attaches it, getUser lazily loads
 * the User whose key is userId, and delete, update and refresh go through the attached DAO,
 * throwing DaoException while it is detached. Static helpers look the row up through
 * DatabaseManager on every call and read one value from it or from its User.
 * getUserConfigWithCompletionHandler fetches the config over the network, copies the known keys
 * into the fields, saves the row with update() and only then calls the listener.
 */
package com.zalrebex.teamchatsdk.dao;

import android.content.Context;

import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.network.BaseAPI;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;

import java.io.Serializable;

import org.json.JSONObject;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table CURRENT_USER_INFO: the signed-in user's session (token, event cursor),
 * profile details, the per-user counters and the settings of the user config. There is one row;
 * the static helpers read it and return null (0 for numbers) when nobody is signed in.
 */
public class CurrentUserInfo implements Serializable {

    /**
     * Exact value written by setIsPhoneVerified. currentUserIsPhoneVerified compares it ignoring
     * case, so "verified" also counts.
     */
    private static final String PHONE_VERIFIED = "VERIFIED";

    /**
     * Stored as the ordinal in STATUS, so constants may only be appended.
     */
    public enum UserState {
        Default, ProfileCreated, RegisteredAfterDeletedFromOrg
    }

    /**
     * Primary key of this row and also the key getUser uses to load the related User.
     */
    private Long userId;
    private Short status;
    private String type;
    private String userDescription;
    private String gender;
    private Long lastLoginTime;
    private String countryCode;
    private String phoneNumber;
    private String phoneVerificationStatus;
    private Long phoneCreateDate;
    private Long phoneUpdateDate;
    private String phoneStatus;
    private String userLocation;
    private Long registarationTime;
    /**
     * Returned by currentUserGupshupToken. A null value is returned as null.
     */
    private String gupshupToken;
    private Long tokenEXpiry;
    private Boolean styleSheetsUpdated;
    private Boolean formJSONsUpdated;
    private Boolean roomsFetched;
    private Long usersLastUpdateTime;
    private Long privateEventTime;
    private String deviceToken;
    private Boolean deviceTokenSent;
    private String env;
    private String coBrandingAssetsBaseUrl;
    private Boolean showCoBrandingSplashScreen;
    private Integer version;
    /**
     * Nullable counter. pendingMessageIdIndex() reads a null value as 0.
     */
    private Long pendingMessageIdIndex;
    /**
     * Nullable counter. richMediaInfoIdIndex() reads a null value as 0.
     */
    private Long richMediaInfoIdIndex;
    private String baseUrl;
    private String pictureBucketName;
    private Boolean showAppLockScreen;
    private Boolean sandBoxingEnabled;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient CurrentUserInfoDao myDao;

    /**
     * Cached result of getUser, valid only while user__resolvedKey equals userId.
     */
    private User user;
    /**
     * The userId that user was loaded for. It is null until the first load or setUser.
     */
    private Long user__resolvedKey;

    public CurrentUserInfo() {
    }

    public CurrentUserInfo(Long userId) {
        this.userId = userId;
    }

    /**
     * Each argument is assigned to the field of the same name. The new object has no session, so
     * getUser (when it has to load), delete, update and refresh throw until __setDaoSession is
     * called.
     */
    public CurrentUserInfo(Long userId, Short status, String type, String userDescription, String gender,
            Long lastLoginTime, String countryCode, String phoneNumber, String phoneVerificationStatus,
            Long phoneCreateDate, Long phoneUpdateDate, String phoneStatus, String userLocation,
            Long registarationTime, String gupshupToken, Long tokenEXpiry, Boolean styleSheetsUpdated,
            Boolean formJSONsUpdated, Boolean roomsFetched, Long usersLastUpdateTime, Long privateEventTime,
            String deviceToken, Boolean deviceTokenSent, String env, String coBrandingAssetsBaseUrl,
            Boolean showCoBrandingSplashScreen, Integer version, Long pendingMessageIdIndex,
            Long richMediaInfoIdIndex, String baseUrl, String pictureBucketName, Boolean showAppLockScreen,
            Boolean sandBoxingEnabled) {
        this.userId = userId;
        this.status = status;
        this.type = type;
        this.userDescription = userDescription;
        this.gender = gender;
        this.lastLoginTime = lastLoginTime;
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
        this.phoneVerificationStatus = phoneVerificationStatus;
        this.phoneCreateDate = phoneCreateDate;
        this.phoneUpdateDate = phoneUpdateDate;
        this.phoneStatus = phoneStatus;
        this.userLocation = userLocation;
        this.registarationTime = registarationTime;
        this.gupshupToken = gupshupToken;
        this.tokenEXpiry = tokenEXpiry;
        this.styleSheetsUpdated = styleSheetsUpdated;
        this.formJSONsUpdated = formJSONsUpdated;
        this.roomsFetched = roomsFetched;
        this.usersLastUpdateTime = usersLastUpdateTime;
        this.privateEventTime = privateEventTime;
        this.deviceToken = deviceToken;
        this.deviceTokenSent = deviceTokenSent;
        this.env = env;
        this.coBrandingAssetsBaseUrl = coBrandingAssetsBaseUrl;
        this.showCoBrandingSplashScreen = showCoBrandingSplashScreen;
        this.version = version;
        this.pendingMessageIdIndex = pendingMessageIdIndex;
        this.richMediaInfoIdIndex = richMediaInfoIdIndex;
        this.baseUrl = baseUrl;
        this.pictureBucketName = pictureBucketName;
        this.showAppLockScreen = showAppLockScreen;
        this.sandBoxingEnabled = sandBoxingEnabled;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // The DAO is taken from the session, so passing null detaches the entity for both relation
        // loading and active operations.
        myDao = daoSession != null ? daoSession.getCurrentUserInfoDao() : null;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Short getStatus() {
        return status;
    }

    public void setStatus(Short status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public void setUserDescription(String userDescription) {
        this.userDescription = userDescription;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Long getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(Long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneVerificationStatus() {
        return phoneVerificationStatus;
    }

    public void setPhoneVerificationStatus(String phoneVerificationStatus) {
        this.phoneVerificationStatus = phoneVerificationStatus;
    }

    public Long getPhoneCreateDate() {
        return phoneCreateDate;
    }

    public void setPhoneCreateDate(Long phoneCreateDate) {
        this.phoneCreateDate = phoneCreateDate;
    }

    public Long getPhoneUpdateDate() {
        return phoneUpdateDate;
    }

    public void setPhoneUpdateDate(Long phoneUpdateDate) {
        this.phoneUpdateDate = phoneUpdateDate;
    }

    public String getPhoneStatus() {
        return phoneStatus;
    }

    public void setPhoneStatus(String phoneStatus) {
        this.phoneStatus = phoneStatus;
    }

    public String getUserLocation() {
        return userLocation;
    }

    public void setUserLocation(String userLocation) {
        this.userLocation = userLocation;
    }

    public Long getRegistarationTime() {
        return registarationTime;
    }

    public void setRegistarationTime(Long registarationTime) {
        this.registarationTime = registarationTime;
    }

    public String getGupshupToken() {
        return gupshupToken;
    }

    public void setGupshupToken(String gupshupToken) {
        this.gupshupToken = gupshupToken;
    }

    public Long getTokenEXpiry() {
        return tokenEXpiry;
    }

    public void setTokenEXpiry(Long tokenEXpiry) {
        this.tokenEXpiry = tokenEXpiry;
    }

    public Boolean getStyleSheetsUpdated() {
        return styleSheetsUpdated;
    }

    public void setStyleSheetsUpdated(Boolean styleSheetsUpdated) {
        this.styleSheetsUpdated = styleSheetsUpdated;
    }

    public Boolean getFormJSONsUpdated() {
        return formJSONsUpdated;
    }

    public void setFormJSONsUpdated(Boolean formJSONsUpdated) {
        this.formJSONsUpdated = formJSONsUpdated;
    }

    public Boolean getRoomsFetched() {
        return roomsFetched;
    }

    public void setRoomsFetched(Boolean roomsFetched) {
        this.roomsFetched = roomsFetched;
    }

    public Long getUsersLastUpdateTime() {
        return usersLastUpdateTime;
    }

    public void setUsersLastUpdateTime(Long usersLastUpdateTime) {
        this.usersLastUpdateTime = usersLastUpdateTime;
    }

    public Long getPrivateEventTime() {
        return privateEventTime;
    }

    public void setPrivateEventTime(Long privateEventTime) {
        this.privateEventTime = privateEventTime;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public Boolean getDeviceTokenSent() {
        return deviceTokenSent;
    }

    public void setDeviceTokenSent(Boolean deviceTokenSent) {
        this.deviceTokenSent = deviceTokenSent;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public String getCoBrandingAssetsBaseUrl() {
        return coBrandingAssetsBaseUrl;
    }

    public void setCoBrandingAssetsBaseUrl(String coBrandingAssetsBaseUrl) {
        this.coBrandingAssetsBaseUrl = coBrandingAssetsBaseUrl;
    }

    public Boolean getShowCoBrandingSplashScreen() {
        return showCoBrandingSplashScreen;
    }

    public void setShowCoBrandingSplashScreen(Boolean showCoBrandingSplashScreen) {
        this.showCoBrandingSplashScreen = showCoBrandingSplashScreen;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Long getPendingMessageIdIndex() {
        return pendingMessageIdIndex;
    }

    public void setPendingMessageIdIndex(Long pendingMessageIdIndex) {
        this.pendingMessageIdIndex = pendingMessageIdIndex;
    }

    public Long getRichMediaInfoIdIndex() {
        return richMediaInfoIdIndex;
    }

    public void setRichMediaInfoIdIndex(Long richMediaInfoIdIndex) {
        this.richMediaInfoIdIndex = richMediaInfoIdIndex;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getPictureBucketName() {
        return pictureBucketName;
    }

    public void setPictureBucketName(String pictureBucketName) {
        this.pictureBucketName = pictureBucketName;
    }

    public Boolean getShowAppLockScreen() {
        return showAppLockScreen;
    }

    public void setShowAppLockScreen(Boolean showAppLockScreen) {
        this.showAppLockScreen = showAppLockScreen;
    }

    public Boolean getSandBoxingEnabled() {
        return sandBoxingEnabled;
    }

    public void setSandBoxingEnabled(Boolean sandBoxingEnabled) {
        this.sandBoxingEnabled = sandBoxingEnabled;
    }

    /** To-one relationship, resolved on first access. */
    public User getUser() {
        Long __key = this.userId;
        // The User is reloaded only when the key has changed since the last load. For example,
        // with userId 42 the first call loads user 42 and later calls return the cached object.
        // After setUserId(43) the keys differ and the next call loads again.
        if (user__resolvedKey == null || !user__resolvedKey.equals(__key)) {
            // The session is needed only for a reload. A user that is already cached is returned
            // even when the entity is detached.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UserDao targetDao = daoSession.getUserDao();
            User userNew = targetDao.load(__key);
            // The load runs outside the lock and only the pair (user, key) is written under it.
            // Two threads may both load, but each leaves a user matching its key.
            synchronized (this) {
                user = userNew;
                user__resolvedKey = __key;
            }
        }
        return user;
    }

    public void setUser(User user) {
        // Sets the user, userId and resolved key together, so getUser returns this user without a
        // query. A null user clears userId as well.
        synchronized (this) {
            this.user = user;
            userId = user == null ? null : user.getUserId();
            user__resolvedKey = userId;
        }
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // delete, update and refresh all require an attached entity, which __setDaoSession
        // provides.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    public static CurrentUserInfo currentUserInfo(Context context) {
        // Each static helper below calls this, so every helper does its own DatabaseManager
        // lookup.
        return DatabaseManager.getInstance(context).getCurrentUserInfo(context);
    }

    public static CurrentUserInfo createEntity(Context context, Long userId) {
        return DatabaseManager.getInstance(context).createCurrentUserInfoEntity(userId);
    }

    private static User currentUser(Context context) {
        CurrentUserInfo currentUserInfo = currentUserInfo(context);
        // Goes through getUser, so it can trigger the lazy User load described above.
        return currentUserInfo != null ? currentUserInfo.getUser() : null;
    }

    private static long valueOf(Long value) {
        // Unboxes safely: a null Long becomes 0.
        return value != null ? value : 0;
    }

    public static long currentUserID(Context context) {
        CurrentUserInfo currentUserInfo = currentUserInfo(context);
        // Returns 0 both when there is no row and when the row's userId is null.
        return currentUserInfo != null ? valueOf(currentUserInfo.userId) : 0;
    }

    /**
     * When the contacts were last brought up to date; 0 means never.
     */
    public static long currentUserLastUpdatedTime(Context context) {
        CurrentUserInfo currentUserInfo = currentUserInfo(context);
        return currentUserInfo != null ? valueOf(currentUserInfo.usersLastUpdateTime) : 0;
    }

    /**
     * Time of the latest private event received; the event stream resumes from it.
     */
    public static long currentUserPrivateEventTime(Context context) {
        CurrentUserInfo currentUserInfo = currentUserInfo(context);
        return currentUserInfo != null ? valueOf(currentUserInfo.privateEventTime) : 0;
    }

    public static String currentUserGupshupToken(Context context) {
        CurrentUserInfo currentUserInfo = currentUserInfo(context);
        return currentUserInfo != null ? currentUserInfo.gupshupToken : null;
    }

    public static String currentUserPhoneNumber(Context context) {
        CurrentUserInfo currentUserInfo = currentUserInfo(context);
        return currentUserInfo != null ? currentUserInfo.phoneNumber : null;
    }

    public static String currentUserCountryCode(Context context) {
        CurrentUserInfo currentUserInfo = currentUserInfo(context);
        return currentUserInfo != null ? currentUserInfo.countryCode : null;
    }

    public static boolean currentUserIsPhoneVerified(Context context) {
        CurrentUserInfo currentUserInfo = currentUserInfo(context);
        // False when there is no row or when the status is null, because equalsIgnoreCase(null) is
        // false.
        return currentUserInfo != null && PHONE_VERIFIED.equalsIgnoreCase(currentUserInfo.phoneVerificationStatus);
    }

    public static String currentUserEmailAddress(Context context) {
        User user = currentUser(context);
        return user != null ? user.getEmail() : null;
    }

    public static String currentUserOrganization(Context context) {
        User user = currentUser(context);
        return user != null ? user.getOrganisation() : null;
    }

    public static String currentUserProfileName(Context context) {
        User user = currentUser(context);
        return user != null ? user.getProfileName() : null;
    }

    public static String currentUserProfileImageUrl(Context context) {
        User user = currentUser(context);
        return user != null ? user.getImageUrl() : null;
    }

    public static String currentUserBigImageUrl(Context context) {
        User user = currentUser(context);
        return user != null ? user.getBigImageUrl() : null;
    }

    /**
     * Kept as phoneVerificationStatus, "VERIFIED" or "UNVERIFIED", as DatabaseManager writes it.
     */
    public void setIsPhoneVerified(boolean isPhoneVerified) {
        // The only two values this method writes. Any value other than "VERIFIED", in any case,
        // reads as unverified.
        phoneVerificationStatus = isPhoneVerified ? PHONE_VERIFIED : "UNVERIFIED";
    }

    public long pendingMessageIdIndex() {
        return valueOf(pendingMessageIdIndex);
    }

    public long richMediaInfoIdIndex() {
        return valueOf(richMediaInfoIdIndex);
    }

    public boolean showCoBrandingSplashScreen() {
        // A null flag counts as false. The same rule applies to the two methods below.
        return showCoBrandingSplashScreen != null && showCoBrandingSplashScreen;
    }

    public boolean showAppLockScreen() {
        return showAppLockScreen != null && showAppLockScreen;
    }

    public boolean sandBoxingEnabled() {
        return sandBoxingEnabled != null && sandBoxingEnabled;
    }

    /**
     * Prefix of the upload keys of this user's profile pictures.
     */
    public String uniqueProfileImagePrefixIDForCurrentUser() {
        // String.valueOf on the Long gives its decimal text, so userId 42 yields "42". A null
        // userId yields the text "null".
        return String.valueOf(userId);
    }

    /**
     * Fetches the user config (GET userConfigURL), a JSON object with env, coBrandingAssetsBaseUrl,
     * showCoBrandingSplashScreen, showAppLockScreen and pictureBucketName; keys it lacks keep their
     * values. The listener gets this object, or the error the request gave.
     */
    public void getUserConfigWithCompletionHandler(final Context context, final OnCompletionListener listener) {
        // Adapts BaseAPI's six callbacks to the listener's two. Only a JSONObject result counts as
        // success. Every other outcome, including a success that carries something else, reaches
        // onError.
        OnAPIResponseListener responseListener = new OnAPIResponseListener() {
            @Override
            public void onSuccess(Object dataModel) {
                if (dataModel instanceof JSONObject) {
                    JSONObject config = (JSONObject) dataModel;
                    // optString keeps the current value when a key is missing. Boolean keys fall
                    // back to the null-safe getters, so after a successful fetch both flags are
                    // true or false, never null. For example, {"env":"x"} changes env only and
                    // turns a null showAppLockScreen into false.
                    env = config.optString("env", env);
                    coBrandingAssetsBaseUrl = config.optString("coBrandingAssetsBaseUrl", coBrandingAssetsBaseUrl);
                    showCoBrandingSplashScreen = config.optBoolean("showCoBrandingSplashScreen", showCoBrandingSplashScreen());
                    showAppLockScreen = config.optBoolean("showAppLockScreen", showAppLockScreen());
                    pictureBucketName = config.optString("pictureBucketName", pictureBucketName);
                    // Persists the new values before the listener is told. The entity must be
                    // attached, or update throws here and the listener is never called.
                    update();
                    listener.onSuccess(CurrentUserInfo.this);
                } else {
                    listener.onError(dataModel);
                }
            }

            @Override
            public void onLoadingStart() {
            }

            @Override
            public void onFailure(Object dataModel) {
                listener.onError(dataModel);
            }

            @Override
            public void onError(Object dataModel) {
                listener.onError(dataModel);
            }

            @Override
            public void onCancel() {
                // A cancel is reported as the fixed string "cancel", and a connection failure
                // below as "connection_failure", so callers must tell them apart from server
                // errors by value.
                listener.onError("cancel");
            }

            @Override
            public void onConnectionFailure() {
                listener.onError("connection_failure");
            }
        };
        BaseAPI userConfigAPI = new BaseAPI(context, responseListener) {
            {
                // The instance initializer runs after BaseAPI's constructor, so mUrl is set, from
                // the current configuration's "userConfigURL", before start() is called.
                mUrl = AppConfiguration.currentConfiguration(context).getURL("userConfigURL");
            }
        };
        userConfigAPI.showErrorMessage(false);
        userConfigAPI.start();
    }

}
