package com.zalrebex.teamchatsdk.dao;

/**
 * Result of a model operation that may wait for the server.
 */
public interface OnCompletionListener {

    void onSuccess(Object dataModel);

    void onError(Object errorMessage);
}
