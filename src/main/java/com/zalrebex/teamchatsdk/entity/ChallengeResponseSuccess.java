package com.zalrebex.teamchatsdk.entity;

import com.zalrebex.teamchatsdk.dao.Challenge;

/**
 * Answer of GetChallengeAPI: the challenge and salt that sign the next registration request.
 */
public class ChallengeResponseSuccess implements IDataModel {

    private static final long serialVersionUID = 1L;
    private transient Challenge challenge;

    public ChallengeResponseSuccess(Challenge challenge) {
        this.challenge = challenge;
    }

    public Challenge getChallenge() {
        return challenge;
    }
}
