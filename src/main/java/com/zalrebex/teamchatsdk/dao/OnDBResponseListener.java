package com.zalrebex.teamchatsdk.dao;

/**
 * Result of a DatabaseAssistant operation, delivered on the UI thread.
 */
public interface OnDBResponseListener {

    void onResponse(Object object);
}
