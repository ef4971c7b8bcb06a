package com.zalrebex.teamchatsdk.dao;

import android.content.Context;

import java.io.Serializable;

/**
 * Entity mapped to table FORM_JSON: a chatlet form definition (JSON text with "displayname",
 * "fields", ...) stored under its name.
 */
public class FormJSON implements Serializable {

    private String name;
    private String data;

    public FormJSON() {
    }

    public FormJSON(String name) {
        this.name = name;
    }

    public FormJSON(String name, String data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * The stored form with this name, or null when none is stored.
     */
    public static FormJSON formJSONWithName(String name, Context context) {
        return DatabaseManager.getInstance(context).getFormJson(name);
    }

}
