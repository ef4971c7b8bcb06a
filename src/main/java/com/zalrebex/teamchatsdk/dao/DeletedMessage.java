package com.zalrebex.teamchatsdk.dao;

import android.content.Context;

import java.io.Serializable;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table DELETED_MESSAGE: a tombstone for a cleared message, so a copy the server
 * delivers again is dropped (ChatRoom.clearMessages, updateMessageDict).
 */
public class DeletedMessage implements Serializable {

    private String messageId;
    private String formId;
    private Long date;
    private String roomId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient DeletedMessageDao myDao;

    public DeletedMessage() {
    }

    public DeletedMessage(String messageId) {
        this.messageId = messageId;
    }

    public DeletedMessage(String messageId, String formId, Long date, String roomId) {
        this.messageId = messageId;
        this.formId = formId;
        this.date = date;
        this.roomId = roomId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getDeletedMessageDao() : null;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    public static DeletedMessage getDeletedMessage(Context context, String messageId) {
        return DatabaseManager.getInstance(context).getDeletedMessage(messageId);
    }

    public static DeletedMessage createDeletedMessageEntity(Context context, String messageId) {
        return DatabaseManager.getInstance(context).createDeletedMessageEntity(messageId);
    }

}
