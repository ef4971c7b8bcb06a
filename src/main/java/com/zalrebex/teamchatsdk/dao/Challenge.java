package com.zalrebex.teamchatsdk.dao;

import java.io.Serializable;

/**
 * Entity mapped to table CHALLENGE: the challenge and salt the server gave for the next
 * registration request. DatabaseManager keeps a single row with id 1.
 */
public class Challenge implements Serializable {

    private Long id;
    private String challenge;
    private String salt;

    public Challenge() {
    }

    public Challenge(Long id) {
        this.id = id;
    }

    public Challenge(Long id, String challenge, String salt) {
        this.id = id;
        this.challenge = challenge;
        this.salt = salt;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

}
