package com.zalrebex.teamchatsdk.dao;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.io.Serializable;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table ASSET: a downloaded media file, found by its remote URL. For a web
 * archive the messageId column holds the DownloadManager id of its download (MediaLoader).
 */
public class Asset implements Serializable {

    /**
     * Stored as the ordinal in WEB_ARCHIVE_STATE.
     */
    public enum WebArchiveState {
        NotDownloaded, Downloading, Downloaded, Extracted
    }

    private Long id;
    private String remoteURL;
    private String localURL;
    private String messageId;
    private Short webArchiveState;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient AssetDao myDao;

    public Asset() {
    }

    public Asset(Long id) {
        this.id = id;
    }

    public Asset(Long id, String remoteURL, String localURL, String messageId, Short webArchiveState) {
        this.id = id;
        this.remoteURL = remoteURL;
        this.localURL = localURL;
        this.messageId = messageId;
        this.webArchiveState = webArchiveState;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getAssetDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRemoteURL() {
        return remoteURL;
    }

    public void setRemoteURL(String remoteURL) {
        this.remoteURL = remoteURL;
    }

    public String getLocalURL() {
        return localURL;
    }

    public void setLocalURL(String localURL) {
        this.localURL = localURL;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public Short getWebArchiveState() {
        return webArchiveState;
    }

    public void setWebArchiveState(Short webArchiveState) {
        this.webArchiveState = webArchiveState;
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

    public void setWebrWebArchiveState(WebArchiveState state) {
        webArchiveState = state == null ? null : (short) state.ordinal();
    }

    /**
     * The stored state; a Downloading archive whose download has ended in the DownloadManager
     * moves to Downloaded, or back to NotDownloaded when the download failed, and is saved.
     */
    public WebArchiveState getWebArchiveState(Context context) {
        if (webArchiveState == null) {
            return null;
        }
        WebArchiveState state = WebArchiveState.values()[webArchiveState];
        if (state == WebArchiveState.Downloading && !TextUtils.isEmpty(messageId)) {
            Cursor cursor = null;
            try {
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                cursor = downloadManager.query(new DownloadManager.Query().setFilterById(Long.parseLong(messageId)));
                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        state = WebArchiveState.Downloaded;
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        state = WebArchiveState.NotDownloaded;
                    }
                }
            } catch (Exception ex) {
                DebugUtility.printStackTrace(ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (state != WebArchiveState.Downloading) {
                setWebrWebArchiveState(state);
                update();
            }
        }
        return state;
    }

    public static Asset assetWithRemoteURL(Context context, String remoteURL) {
        return DatabaseManager.getInstance(context).getAssetWithUrl(remoteURL);
    }

    /**
     * Records a downloaded media file of the message.
     */
    public static Asset addAssetWithRemoteURL(Context context, String remoteURL, String localURL, Message message) {
        return addAssetWithRemoteURL(context, remoteURL, localURL, message != null ? message.getMessageId() : null,
                WebArchiveState.NotDownloaded);
    }

    /**
     * Creates the asset of this URL when there is none, then stores the given values in it.
     */
    public static Asset addAssetWithRemoteURL(Context context, String remoteURL, String localURL, String messageId,
                                              WebArchiveState state) {
        Asset asset = assetWithRemoteURL(context, remoteURL);
        if (asset == null) {
            asset = DatabaseManager.getInstance(context).createAssetEntity(remoteURL);
        }
        asset.setLocalURL(localURL);
        asset.setMessageId(messageId);
        asset.setWebrWebArchiveState(state);
        asset.update();
        return asset;
    }

}
