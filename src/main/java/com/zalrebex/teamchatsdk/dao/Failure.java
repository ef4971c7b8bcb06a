package com.zalrebex.teamchatsdk.dao;

/**
 * A request the server answered with an HTTP error: its status code and reason.
 */
public class Failure {

    private final int statusCode;
    private final String reason;

    public Failure(int statusCode, String reason) {
        this.statusCode = statusCode;
        this.reason = reason;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return statusCode + " " + reason;
    }
}
