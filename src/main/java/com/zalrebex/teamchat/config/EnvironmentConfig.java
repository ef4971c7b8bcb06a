/*
 * Holds the app's environment configuration, loaded from the bundled config.json asset into a
 * static singleton that stays until resetCurrentConfiguration clears it. Loading parses the JSON,
 * lets an environment name saved in app constants override the file's currentEnvironment, and then
 * applies that environment. Applying it merges the environment's keys over environmentsInfo.common
 * and puts baseURL in place of the placeholder in string values. The merged result fills the key
 * fields, the baseURL becomes Teamchat's host URL, and the name is saved back for the next load.
 */
package com.zalrebex.teamchat.config;

import android.content.Context;
import android.text.TextUtils;

import com.zalrebex.teamchatsdk.entity.IDataModel;
import com.zalrebex.teamchatsdk.sdk.Teamchat;
import com.zalrebex.teamchatsdk.utility.AppConstants;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class EnvironmentConfig implements IDataModel {

    /**
     * Only the first occurrence in each string value is replaced; for example "##BASEURL##/api"
     * becomes the environment's baseURL followed by "/api".
     */
    private static final String BASEURL_REPLACEMENT_SEQUENCE = "##BASEURL##";
    public static final String CONFIG_FILE_NAME = "config.json";

    private static final long serialVersionUID = 1L;
    /**
     * Built on the first currentConfiguration call and dropped by resetCurrentConfiguration.
     */
    private static EnvironmentConfig currentConfiguration;
    String bugSenseAppKey;
    String mixPanelAppKey;
    String pushNotificationCertificateName;
    String currentEnvironment;
    String baseURL;
    String appId;
    String apiKey;
    public static final String SENDERID = "YOUR_GCM_SENDER_ID";
    boolean displayEnvironmentSelection;
    /**
     * environments maps each environment name to its own settings, and environmentsInfo also holds
     * the common block those settings are merged into.
     */
    JSONObject environments;
    JSONObject environmentsInfo;

    /**
     * After a reset the next call reads config.json again and reapplies the saved environment
     * choice.
     */
    public static EnvironmentConfig currentConfiguration(Context context) {
        if (currentConfiguration == null) {
            currentConfiguration = new EnvironmentConfig();
            currentConfiguration.setWithDictionary(context, AppUtility.loadJSONFromAsset(context.getApplicationContext(),
                    EnvironmentConfig.CONFIG_FILE_NAME));
        }
        return currentConfiguration;
    }

    /**
     * dict is the raw JSON text. A parse error or a missing required key is logged and stops the
     * load, and fields already set keep their values.
     */
    public void setWithDictionary(Context context, String dict) {
        try {
            JSONObject updatedDict = new JSONObject(dict);

            // A previously saved environment choice takes precedence over the file's default.
            String currentEnvironment = AppConstants.getAppConstantString(context, "currentEnvironment");

            if (currentEnvironment != null) {
                updatedDict.put("currentEnvironment", currentEnvironment);
            } else {
                // With nothing saved, the file must contain currentEnvironment, or getString
                // throws and the load is abandoned.
                currentEnvironment = updatedDict.getString("currentEnvironment");
            }

            updatedDict.remove("currentEnvironment");
            parseDefaultValues(updatedDict);
            // The file must contain environmentsInfo, and environmentsInfo must contain
            // environments. If either is missing, a JSONException ends the load before any
            // environment is applied.
            this.environmentsInfo = updatedDict.getJSONObject("environmentsInfo");
            this.environments = environmentsInfo.getJSONObject("environments");

            updatedDict.remove("environmentsInfo");

            this.currentEnvironment = currentEnvironment;
            setCurrentEnvironment(context, this.currentEnvironment);
        } catch (JSONException error) {
            DebugUtility.printStackTrace(error);
        }
    }

    /**
     * A null or empty name does nothing. Otherwise the name must be a key of environments that has
     * a baseURL, or the JSONException is logged after currentEnvironment has already been changed.
     */
    public void setCurrentEnvironment(Context context, String environment) {
        try {
            if (TextUtils.isEmpty(environment) == false) {
                this.currentEnvironment = environment;

                JSONObject configurationDict = environments.getJSONObject(environment);
                JSONObject updateConfigurationDict = new JSONObject();

                baseURL = configurationDict.getString("baseURL");
                // The host URL is set before the merge, so it changes even if a later step fails.
                Teamchat.setHostURL(baseURL, context);

                // Environment keys overwrite common keys with the same name. The common object is
                // changed in place, so after switching environments, keys the new environment
                // lacks still hold the earlier environment's values.
                JSONObject commonConfigurationDict = environmentsInfo.getJSONObject("common");
                Iterator<String> keyIterator = configurationDict.keys();
                while (keyIterator.hasNext()) {
                    String tmp_key = (String) keyIterator.next();
                    try {
                        commonConfigurationDict.put(tmp_key, configurationDict.get(tmp_key));
                    } catch (JSONException e) {
                        DebugUtility.printStackTrace(e);
                    }
                }

                Iterator<String> keys = commonConfigurationDict.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = commonConfigurationDict.get(key);
                    if (value instanceof String) {
                        // Non-string values such as booleans are copied below without
                        // substitution.
                        String newValue = ((String) value).replaceFirst(EnvironmentConfig.BASEURL_REPLACEMENT_SEQUENCE, baseURL);
                        updateConfigurationDict.put(key, newValue);
                    } else {
                        updateConfigurationDict.put(key, value);
                    }
                }

                // Reads baseURL again from the merged result, where the environment entry's value
                // has replaced any common one.
                parseCommonJson(context, updateConfigurationDict);

                // Saved only after the whole apply succeeds, so the next load restores this
                // environment.
                AppConstants.saveAppConstant(context, "currentEnvironment", this.currentEnvironment);
            }
        } catch (JSONException error) {
            DebugUtility.printStackTrace(error);
        }
    }

    public String getCurrentEnvironment() {
        return currentEnvironment;
    }

    public String getBugSenseAppKey() {
        return bugSenseAppKey;
    }

    public String getMixPanelAppKey() {
        return mixPanelAppKey;
    }


    public String getBaseURL(Context context) {
        return baseURL;
    }

    public String getAppId() {
        return appId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public JSONObject getEnvironments() {
        return environments;
    }

    /**
     * Absent keys become null, or false for displayEnvironmentSelection. For example, a
     * configuration without mixPanelAppKey makes getMixPanelAppKey return null.
     */
    private void parseCommonJson(Context context, JSONObject updateConfigurationDict) {
        if (updateConfigurationDict != null) {
            mixPanelAppKey = getStringFromJson(updateConfigurationDict, "mixPanelAppKey");
            pushNotificationCertificateName = getStringFromJson(updateConfigurationDict, "pushNotificationCertificateName");
            bugSenseAppKey = getStringFromJson(updateConfigurationDict, "bugSenseAppKey");
            baseURL = getStringFromJson(updateConfigurationDict, "baseURL");
            displayEnvironmentSelection = getBooleanFromJson(updateConfigurationDict, "displayEnvironmentSelection");
            appId = getStringFromJson(updateConfigurationDict, "appId");
            apiKey = getStringFromJson(updateConfigurationDict, "apiKey");
        }
    }

    private void parseDefaultValues(JSONObject updateConfigurationDict) {
        if (updateConfigurationDict != null) {
            currentEnvironment = getStringFromJson(updateConfigurationDict, "currentEnvironment");
        }
    }

    /**
     * These lookup helpers return a fallback of null, false or -1 when the key is absent or its
     * value can't be read as the requested type, and they log only the read error.
     */
    private String getStringFromJson(JSONObject commonConfigurationDict, String key) {
        try {
            if (commonConfigurationDict.has(key)) {
                return commonConfigurationDict.getString(key);
            }
        } catch (JSONException e) {
            DebugUtility.printStackTrace(e);
        }
        return null;
    }

    private boolean getBooleanFromJson(JSONObject commonConfigurationDict, String key) {
        try {
            if (commonConfigurationDict.has(key)) {
                return commonConfigurationDict.getBoolean(key);
            }
        } catch (JSONException e) {
            DebugUtility.printStackTrace(e);
        }
        return false;
    }

    private int getIntFromJson(JSONObject commonConfigurationDict, String key) {
        try {
            if (commonConfigurationDict.has(key)) {
                return commonConfigurationDict.getInt(key);
            }
        } catch (JSONException e) {
            DebugUtility.printStackTrace(e);
        }
        return -1;
    }

    private double getDoubleFromJson(JSONObject commonConfigurationDict, String key) {
        try {
            if (commonConfigurationDict.has(key)) {
                return commonConfigurationDict.getDouble(key);
            }
        } catch (JSONException e) {
            DebugUtility.printStackTrace(e);
        }
        return -1;
    }


    /**
     * The next currentConfiguration call rebuilds the configuration from config.json.
     */
    public static void resetCurrentConfiguration(Context context) {
        currentConfiguration = null;
    }

    public boolean isDisplayEnvironmentSelection() {
        return displayEnvironmentSelection;
    }
}
