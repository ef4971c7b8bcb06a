package com.zalrebex.teamchatsdk.network;

/**
 * Result callbacks of the API classes. They are always called on the main thread.
 */
public interface OnAPIResponseListener {

    /**
     * Called on the main thread just before the request is sent.
     */
    void onLoadingStart();

    /**
     * The server answered the request. dataModel is the parsed result (an entity, or an org.json
     * JSONObject / JSONArray).
     */
    void onSuccess(Object dataModel);

    /**
     * The server refused the request with a reason, given as a ResponseError.
     */
    void onError(Object dataModel);

    /**
     * The server answered with an HTTP error status or an unreadable body, given as a Failure.
     */
    void onFailure(Object dataModel);

    void onCancel();

    /**
     * There is no network, or the server could not be reached.
     */
    void onConnectionFailure();
}
