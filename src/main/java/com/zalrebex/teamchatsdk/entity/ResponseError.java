package com.zalrebex.teamchatsdk.entity;

/**
 * An error the server gave for a request: its error code and the text to show.
 */
public class ResponseError implements IDataModel {

    private static final long serialVersionUID = 1L;
    private String error;
    private String message;
    private int statusCode;

    public ResponseError(String error, String message, int statusCode) {
        this.error = error;
        this.message = message;
        this.statusCode = statusCode;
    }

    public String getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return message;
    }
}
