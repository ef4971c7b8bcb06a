package com.zalrebex.teamchatsdk.entity;

/**
 * Answer of RegistrationAPI: the address the one-time code was sent to.
 */
public class RegistrationResponseSuccess implements IDataModel {

    private static final long serialVersionUID = 1L;
    private String email;

    public RegistrationResponseSuccess(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
