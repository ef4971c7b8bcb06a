package com.zalrebex.teamchatsdk.config;

/**
 * One row of the server-environment list: the environment's name, its base URL and whether it is
 * the one in use.
 */
public class Config {

    private String configName;
    private String configURL;
    private boolean checked;

    public Config(String configName, String configURL, boolean checked) {
        this.configName = configName;
        this.configURL = configURL;
        this.checked = checked;
    }

    public String getConfigName() {
        return configName;
    }

    public String getConfigURL() {
        return configURL;
    }

    public boolean isChecked() {
        return checked;
    }
}
