package com.zalrebex.teamchatsdk.entity;

/**
 * Callback for one-shot helpers (SMS reader, address lookup).
 */
public interface ResponseCallback {

    void onResponse(Object responseData);

    void onSuccessResponse(Object responseData);

    void onFailureResponse(Object responseData);
}
