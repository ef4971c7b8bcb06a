package com.zalrebex.teamchatsdk.dao;

import android.content.Context;
import android.net.Uri;

import com.zalrebex.teamchatsdk.entity.UploadMetadata;
import com.zalrebex.teamchatsdk.network.aws.AWSMultipartUploader;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.util.HashMap;

/**
 * Uploads the media files of pending posts, one upload per RichMediaInfo at a time. A finished
 * upload stores the file's URL in the media info and, for a plain media post, builds the post's
 * text; then the posting queue is run again.
 */
public class PendingRichMediaUploadsManager {

    private static PendingRichMediaUploadsManager sInstance;

    /**
     * Uploads in flight, by rich media id. An upload whose entry was removed or replaced in the
     * meantime (cancelled, restarted) leaves the rich media as it is when it ends.
     */
    private final HashMap<String, Object> mUploadsInProgress = new HashMap<>();

    public static synchronized PendingRichMediaUploadsManager sharedInstance() {
        if (sInstance == null) {
            sInstance = new PendingRichMediaUploadsManager();
        }
        return sInstance;
    }

    /**
     * Starts the upload unless one is already running for this media.
     */
    public void uploadRichMedia(Context context, final RichMediaInfo richMediaInfo) {
        final Context appContext = context.getApplicationContext();
        final Object upload = new Object();
        synchronized (mUploadsInProgress) {
            if (mUploadsInProgress.containsKey(richMediaInfo.getRichMediaId())) {
                return;
            }
            mUploadsInProgress.put(richMediaInfo.getRichMediaId(), upload);
        }
        final MultiMediaHandler.MultiMediaInfo mediaInfo =
                MultiMediaHandler.MultiMediaInfo.multiMediaInfoFromJSONString(richMediaInfo.getUploadedMediaInfo());
        if (mediaInfo == null) {
            finishUpload(appContext, richMediaInfo, upload, null, null);
            return;
        }
        richMediaInfo.setState((short) RichMediaInfo.RichMediaUploadState.Uploading.ordinal());
        richMediaInfo.changeUploadProgress(0);

        UploadMetadata uploadMetadata = new UploadMetadata();
        uploadMetadata.setFileId(mediaInfo.getFileID());
        uploadMetadata.setFileName(mediaInfo.getFileName());
        uploadMetadata.setFileMime(mediaInfo.getFileMime());
        uploadMetadata.setFileSize(mediaInfo.getFileSize());
        DebugUtility.debugLog("uploading " + richMediaInfo.getAssetURL());
        new AWSMultipartUploader(appContext).startUpload(appContext, Uri.parse(richMediaInfo.getAssetURL()), uploadMetadata,
                new AWSMultipartUploader.OnFileUploadListner() {
                    @Override
                    public void onFileUploaded(String url) {
                        finishUpload(appContext, richMediaInfo, upload, mediaInfo, url);
                    }

                    @Override
                    public void onFileUploadError() {
                        finishUpload(appContext, richMediaInfo, upload, mediaInfo, null);
                    }
                });
    }

    /**
     * Stops waiting for the media's upload: it is marked failed, so it is not started again until
     * it is set back to Init (a retry).
     */
    public void cancelUploadingRichMedia(RichMediaInfo richMediaInfo) {
        if (richMediaInfo == null) {
            return;
        }
        synchronized (mUploadsInProgress) {
            mUploadsInProgress.remove(richMediaInfo.getRichMediaId());
        }
        richMediaInfo.changeToState(RichMediaInfo.RichMediaUploadState.UploadFailed);
        richMediaInfo.changeUploadProgress(0);
    }

    /**
     * Forgets every upload in flight (session reset).
     */
    public void clear() {
        synchronized (mUploadsInProgress) {
            mUploadsInProgress.clear();
        }
    }

    /**
     * url null means the upload failed.
     */
    private void finishUpload(Context context, RichMediaInfo richMediaInfo, Object upload,
                              MultiMediaHandler.MultiMediaInfo mediaInfo, String url) {
        synchronized (mUploadsInProgress) {
            if (mUploadsInProgress.get(richMediaInfo.getRichMediaId()) != upload) {
                return;
            }
            mUploadsInProgress.remove(richMediaInfo.getRichMediaId());
        }
        try {
            if (url == null) {
                DebugUtility.debugLog("upload failed " + richMediaInfo.getAssetURL());
                short tryCount = richMediaInfo.getTryCount() != null ? richMediaInfo.getTryCount() : 0;
                richMediaInfo.setTryCount((short) (tryCount + 1));
                richMediaInfo.changeToState(RichMediaInfo.RichMediaUploadState.UploadFailed);
            } else {
                mediaInfo.setAmazonTinyURL(url);
                richMediaInfo.setUploadedMediaInfo(mediaInfo.representMediaInfoAsString(mediaInfo));
                richMediaInfo.setState((short) RichMediaInfo.RichMediaUploadState.CompletedUploadingToAmazon.ordinal());
                richMediaInfo.changeUploadProgress(100);

                // A chatlet post carries placeholders that PendingMessageInfo replaces; a plain
                // media post gets its whole text here.
                PendingMessageInfo pendingMessageInfo = richMediaInfo.getPendingMessage();
                if (pendingMessageInfo != null && pendingMessageInfo.isRichMediaType()) {
                    pendingMessageInfo.setText(SmartMsgFormManager.constructShareMediaWithMediaDict(
                            mediaInfo.mediaInfoDictionary(mediaInfo)));
                    pendingMessageInfo.update();
                }
            }
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
        ModelManager.sharedModelManager().postPendingMessages(context);
    }
}
