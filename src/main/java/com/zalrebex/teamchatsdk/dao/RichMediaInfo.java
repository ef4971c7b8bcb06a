package com.zalrebex.teamchatsdk.dao;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zalrebex.teamchatsdk.network.aws.Common;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.io.File;
import java.io.Serializable;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table RICH_MEDIA_INFO: one media file of a pending post and the state of its
 * upload. uploadedMediaInfo holds the MultiMediaHandler.MultiMediaInfo as JSON; once uploaded it
 * carries the file's public URL (amazonTinyURL).
 */
public class RichMediaInfo implements Serializable, Comparable<RichMediaInfo> {

    /**
     * Stored as ordinals. Every state before CompletedUploadingToAmazon means the upload is not
     * finished (PendingMessageInfo and the chat row compare with &lt;), so states may only be
     * added before it in that sense, never reordered.
     */
    public enum RichMediaUploadState {
        None, Init, Uploading, UploadFailed, CompletedUploadingToAmazon
    }

    /**
     * Told of the upload progress (0-100), possibly off the UI thread.
     */
    public interface UploadProgressListner {
        void onUploadProgress(int progress);
    }

    private String richMediaId;
    private Short state;
    private Short tryCount;
    private Short uploadingProgress;
    private String fileName;
    private String assetURL;
    private String uploadedMediaInfo;
    private Long richMediaInfoIdIndex;
    private String pendingMessageId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient RichMediaInfoDao myDao;

    private transient UploadProgressListner uploadProgressListner;

    private PendingMessageInfo pendingMessage;
    private String pendingMessage__resolvedKey;

    public RichMediaInfo() {
    }

    public RichMediaInfo(String richMediaId) {
        this.richMediaId = richMediaId;
    }

    public RichMediaInfo(String richMediaId, Short state, Short tryCount, Short uploadingProgress, String fileName,
                         String assetURL, String uploadedMediaInfo, Long richMediaInfoIdIndex, String pendingMessageId) {
        this.richMediaId = richMediaId;
        this.state = state;
        this.tryCount = tryCount;
        this.uploadingProgress = uploadingProgress;
        this.fileName = fileName;
        this.assetURL = assetURL;
        this.uploadedMediaInfo = uploadedMediaInfo;
        this.richMediaInfoIdIndex = richMediaInfoIdIndex;
        this.pendingMessageId = pendingMessageId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getRichMediaInfoDao() : null;
    }

    public String getRichMediaId() {
        return richMediaId;
    }

    public void setRichMediaId(String richMediaId) {
        this.richMediaId = richMediaId;
    }

    public Short getState() {
        return state;
    }

    public void setState(Short state) {
        this.state = state;
    }

    public Short getTryCount() {
        return tryCount;
    }

    public void setTryCount(Short tryCount) {
        this.tryCount = tryCount;
    }

    public Short getUploadingProgress() {
        return uploadingProgress;
    }

    public void setUploadingProgress(Short uploadingProgress) {
        this.uploadingProgress = uploadingProgress;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getAssetURL() {
        return assetURL;
    }

    public void setAssetURL(String assetURL) {
        this.assetURL = assetURL;
    }

    public String getUploadedMediaInfo() {
        return uploadedMediaInfo;
    }

    public void setUploadedMediaInfo(String uploadedMediaInfo) {
        this.uploadedMediaInfo = uploadedMediaInfo;
    }

    public Long getRichMediaInfoIdIndex() {
        return richMediaInfoIdIndex;
    }

    public void setRichMediaInfoIdIndex(Long richMediaInfoIdIndex) {
        this.richMediaInfoIdIndex = richMediaInfoIdIndex;
    }

    public String getPendingMessageId() {
        return pendingMessageId;
    }

    public void setPendingMessageId(String pendingMessageId) {
        this.pendingMessageId = pendingMessageId;
    }

    /** To-one relationship, resolved on first access. */
    public PendingMessageInfo getPendingMessage() {
        String __key = this.pendingMessageId;
        if (pendingMessage__resolvedKey == null || pendingMessage__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PendingMessageInfoDao targetDao = daoSession.getPendingMessageInfoDao();
            PendingMessageInfo pendingMessageNew = targetDao.load(__key);
            synchronized (this) {
                pendingMessage = pendingMessageNew;
                pendingMessage__resolvedKey = __key;
            }
        }
        return pendingMessage;
    }

    public void setPendingMessage(PendingMessageInfo pendingMessage) {
        synchronized (this) {
            this.pendingMessage = pendingMessage;
            pendingMessageId = pendingMessage == null ? null : pendingMessage.getPendingMessageId();
            pendingMessage__resolvedKey = pendingMessageId;
        }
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

    public static RichMediaInfo createEntity(Context context, String richMediaId) {
        return DatabaseManager.getInstance(context).createRichMediaInfoEntity(richMediaId);
    }

    /**
     * Sets the state and saves it.
     */
    public void changeToState(RichMediaUploadState uploadState) {
        state = (short) uploadState.ordinal();
        update();
    }

    public boolean isCompleted() {
        return state != null && state == RichMediaUploadState.CompletedUploadingToAmazon.ordinal();
    }

    public boolean isFailed() {
        return state != null && state == RichMediaUploadState.UploadFailed.ordinal();
    }

    public int getUploadProgress() {
        return uploadingProgress != null ? uploadingProgress : 0;
    }

    /**
     * Stores the progress and tells the registered listener.
     */
    public void changeUploadProgress(int progress) {
        uploadingProgress = (short) progress;
        update();
        UploadProgressListner listner = uploadProgressListner;
        if (listner != null) {
            listner.onUploadProgress(progress);
        }
    }

    /**
     * The chat row registers again on every bind, so only the latest listener is kept.
     */
    public void registerForUploadProgress(UploadProgressListner listner) {
        uploadProgressListner = listner;
    }

    /**
     * Deletes the file at assetURL when it is a copy the app made for the upload (the compressed
     * image or the camera photo under Teamchat2/Teamchat_Images); a file the user picked stays.
     */
    public void removeTemporaryRichMediaFile() {
        try {
            if (!TextUtils.isEmpty(assetURL)) {
                File file = new File(Uri.parse(assetURL).getPath());
                File temporaryDir = Common.getDir("/Teamchat2/Teamchat_Images/");
                if (temporaryDir != null && temporaryDir.equals(file.getParentFile()) && file.delete()) {
                    DebugUtility.debugLog("removed temporary file " + file);
                }
            }
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
    }

    /**
     * Ascending by richMediaInfoIdIndex, so the first selected media comes first.
     */
    @Override
    public int compareTo(RichMediaInfo another) {
        long index = richMediaInfoIdIndex != null ? richMediaInfoIdIndex : 0;
        long anotherIndex = another.getRichMediaInfoIdIndex() != null ? another.getRichMediaInfoIdIndex() : 0;
        return index < anotherIndex ? -1 : (index == anotherIndex ? 0 : 1);
    }

}
