package com.zalrebex.teamchatsdk.dao;

import java.io.Serializable;

/**
 * Entity mapped to table MOST_USED_CHATLET. The table is part of the schema, but the most used
 * chatlets themselves are kept in the preferences (Constants.MOST_USED_CHATLET_PREF).
 */
public class MostUsedChatlet implements Serializable {

    private Long id;
    private String name;

    public MostUsedChatlet() {
    }

    public MostUsedChatlet(Long id) {
        this.id = id;
    }

    public MostUsedChatlet(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
