package com.zalrebex.teamchat;

import android.os.Environment;

import com.zalrebex.teamchat.config.TCApplication;
import com.zalrebex.teamchatsdk.imagecrop.UploadProfileImageUtility;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The app as the tests run it (robolectric.properties). Each test is a fresh install in a new
 * process: Robolectric gives it a new Application and data directory but keeps the loaded
 * classes, so the statics the last test left (singletons holding its context and database,
 * session state, handlers) are cleared before the app starts.
 */
public class TestApplication extends TCApplication {

    private static final String[] PROCESS_STATE = {"com.zalrebex.teamchat.config.EnvironmentConfig",
            "com.zalrebex.teamchat.AnalyticsTracker.TrackingHelper", "com.zalrebex.teamchatsdk.applock.LockManager",
            "com.zalrebex.teamchatsdk.config.AppConfiguration", "com.zalrebex.teamchatsdk.dao.ModelManager",
            "com.zalrebex.teamchatsdk.dao.PendingRichMediaUploadsManager", "com.zalrebex.teamchatsdk.dao.DatabaseManager",
            "com.zalrebex.teamchatsdk.dao.ChatRoom", "com.zalrebex.teamchatsdk.dao.User",
            "com.zalrebex.teamchatsdk.helper.PostFailureHandlerHelper", "com.zalrebex.teamchatsdk.sdk.TeamchatInfo",
            "com.zalrebex.teamchatsdk.sdk.TeamchatStateManager", "com.zalrebex.teamchatsdk.sdk.Teamchat",
            "com.zalrebex.teamchatsdk.EditMyProfileActivity", "com.zalrebex.teamchatsdk.utility.LocationUtil",
            "com.zalrebex.teamchatsdk.network.event.RestClient", "com.zalrebex.teamchatsdk.network.event.ConnectionManagementService",
            "com.zalrebex.teamchatsdk.imagecrop.UploadProfileImageUtility"};

    @Override
    public void onCreate() {
        try {
            for (String name : PROCESS_STATE) {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                        field.setAccessible(true);
                        field.set(null, field.getType().isPrimitive() ? Array.get(Array.newInstance(field.getType(), 1), 0) : null);
                    }
                }
            }
            // Its picture folder is set once per process, from this test's external storage.
            ReflectionHelpers.setStaticField(UploadProfileImageUtility.class, "mImageFolderPath",
                    Environment.getExternalStorageDirectory() + "/Teamchat2/Teamchat_Images/");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    /**
     * TeamchatApplication's finalize closes DatabaseManager's database; for the Application of an
     * earlier test that would be the database of the test now running.
     */
    @Override
    protected void finalize() {
    }
}
