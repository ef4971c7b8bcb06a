package com.zalrebex.teamchatsdk.config;

import android.content.Context;
import android.text.TextUtils;

import com.zalrebex.teamchatsdk.sdk.Teamchat;
import com.zalrebex.teamchatsdk.utility.AppConstants;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * SDK side of the configuration. It reads the same config.json as the host's EnvironmentConfig,
 * merges the current environment over "common" and replaces "##BASEURL##" in every string value
 * with the SDK host URL (Teamchat.getHostURL), or with the environment's "baseURL" while no host
 * URL is set. Built once and cached until resetCurrentConfiguration.
 */
public class AppConfiguration {

    private static final String BASEURL_REPLACEMENT_SEQUENCE = "##BASEURL##";
    private static final String CONFIG_FILE_NAME = "config.json";

    private static AppConfiguration currentConfiguration;

    private JSONObject environments;
    private JSONObject values = new JSONObject();

    public static synchronized AppConfiguration currentConfiguration(Context context) {
        if (currentConfiguration == null) {
            AppConfiguration configuration = new AppConfiguration();
            configuration.load(context.getApplicationContext());
            currentConfiguration = configuration;
        }
        return currentConfiguration;
    }

    /**
     * The next currentConfiguration call reads config.json again with the host URL of that time.
     */
    public static synchronized void resetCurrentConfiguration(Context context) {
        currentConfiguration = null;
    }

    private void load(Context context) {
        try {
            JSONObject dict = new JSONObject(AppUtility.loadJSONFromAsset(context, CONFIG_FILE_NAME));
            JSONObject environmentsInfo = dict.getJSONObject("environmentsInfo");
            environments = environmentsInfo.getJSONObject("environments");

            // The saved choice wins over the file, as in EnvironmentConfig.
            String environment = AppConstants.getAppConstantString(context, "currentEnvironment");
            if (TextUtils.isEmpty(environment) || !environments.has(environment)) {
                environment = dict.optString("currentEnvironment");
            }

            JSONObject merged = new JSONObject(environmentsInfo.getJSONObject("common").toString());
            JSONObject environmentDict = environments.optJSONObject(environment);
            if (environmentDict != null) {
                Iterator<String> keys = environmentDict.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    merged.put(key, environmentDict.get(key));
                }
            }

            String baseURL = Teamchat.getHostURL(context);
            if (TextUtils.isEmpty(baseURL)) {
                baseURL = merged.optString("baseURL", "");
            }
            Iterator<String> keys = merged.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = merged.get(key);
                if (value instanceof String) {
                    value = ((String) value).replace(BASEURL_REPLACEMENT_SEQUENCE, baseURL);
                }
                values.put(key, value);
            }
        } catch (Exception e) {
            // A missing or malformed config.json leaves every value at its default.
            DebugUtility.printStackTrace(e);
        }
    }

    /**
     * The merged value of key with the host URL filled in, or null when config.json has no such key.
     */
    public String getURL(String key) {
        return values.has(key) ? values.optString(key) : null;
    }

    public JSONObject getEnvironments() {
        return environments;
    }

    public boolean isDisplayEnvironmentSelection() {
        return values.optBoolean("displayEnvironmentSelection", false);
    }

    /**
     * In milliseconds.
     */
    public int getConnectionTimeout() {
        return values.optInt("connectionTimeout", 20000);
    }

    /**
     * Ends in "/": callers append the room ID and sub paths.
     */
    public String getRoomsURL() {
        return getURL("roomsURL");
    }

    public String getLoadMoreRepliesURL() {
        return getURL("loadMoreRepliesURL");
    }

    public int getMaxPendingMessageRetryCount() {
        return values.optInt("maxPendingMessageRetryCount", 3);
    }

    public int getNumberOfMessagesLoadedOnce() {
        return values.optInt("numberOfMessagesLoadedOnce", 20);
    }

    public String getXsltCRV() {
        return values.optString("xsltCRV", "1");
    }

    /**
     * In minutes.
     */
    public int getDurationBetweenTextMessagesToGroup() {
        return values.optInt("durationBetweenTextMessagesToGroup", 5);
    }

    /**
     * In megabytes.
     */
    public int getFileUploadSizeLimit() {
        return values.optInt("fileUploadSizeLimit", 10);
    }
}
