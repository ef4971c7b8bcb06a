/*
 * Updates the signed-in user's profile, optionally uploading a new picture first. Without an image
 * it sends UpdateProfileAPI at once with null image URLs. With an image it starts two uploads of
 * the same URI, under file IDs built from the user's profile-image prefix. Each successful upload
 * stores its URL and bumps a shared counter, and the profile request goes out only when the
 * counter reaches two, carrying both URLs. The fields hold this shared state, so one instance
 * serves one update call.
 */
package com.zalrebex.teamchatsdk.sdk;

import android.content.Context;
import android.net.Uri;

import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.entity.ResponseError;
import com.zalrebex.teamchatsdk.entity.UploadMetadata;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;
import com.zalrebex.teamchatsdk.network.aws.AWSMultipartUploader;
import com.zalrebex.teamchatsdk.network.registration.UpdateProfileAPI;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

/**
 * Profile update for the SDK (Teamchat.updateProfile). With an image, it is first uploaded twice,
 * as the thumbnail and as the large picture, the same way the edit-profile screen does; the
 * profile request then carries both URLs.
 */
public class UpdateProfile {

    /**
     * Filled by the upload callbacks and read by updateProfile; both stay null when no image is
     * given.
     */
    private String mThumbnailImageURL;
    private String mBigImageURL;
    /**
     * Counts successful uploads; the profile request waits for 2.
     */
    private int mNumberOfFilesUploaded;
    /**
     * Limits the failure report to a single handler call.
     */
    private boolean mUploadFailed;

    public void update(final String profileName, final String phone, final String countryCode, Uri profileImage,
                       Context context, final Teamchat.TeamchatCompletionHandler handler) {
        final Context appContext = context.getApplicationContext();
        if (profileImage == null) {
            updateProfile(appContext, profileName, phone, countryCode, handler);
            return;
        }
        // Both uploads share this prefix, so their file IDs differ only by suffix: for example,
        // "p1" gives "p1_thumbnailImage" and "p1_largeImage".
        String prefix = CurrentUserInfo.currentUserInfo(appContext).uniqueProfileImagePrefixIDForCurrentUser();
        final AWSMultipartUploader uploader = new AWSMultipartUploader(appContext);
        // true is the thumbnail pass; both passes send the same image through one uploader.
        for (final boolean thumbnail : new boolean[]{true, false}) {
            // Metadata is read on each pass, so each upload gets its own object to set a file ID
            // on.
            UploadMetadata metadata = AppUtility.getUploadMetadata(appContext, profileImage);
            if (metadata == null) {
                // Fallback when the image's metadata cannot be read, so the upload still starts
                // with only a file ID.
                metadata = new UploadMetadata();
            }
            metadata.setFileId(prefix + (thumbnail ? "_thumbnailImage" : "_largeImage"));
            uploader.startUpload(appContext, profileImage, metadata, new AWSMultipartUploader.OnFileUploadListner() {
                @Override
                public void onFileUploaded(String url) {
                    if (thumbnail) {
                        mThumbnailImageURL = url;
                    } else {
                        mBigImageURL = url;
                    }
                    // The profile request goes once both files are up.
                    if (++mNumberOfFilesUploaded == 2) {
                        // If one upload fails and the other succeeds the count stays at 1, so no
                        // profile request is sent; the failure has already been reported.
                        updateProfile(appContext, profileName, phone, countryCode, handler);
                    }
                }

                @Override
                public void onFileUploadError() {
                    DebugUtility.debugLog("UpdateProfile: upload failed");
                    // Reported once, even when both uploads fail.
                    if (!mUploadFailed) {
                        mUploadFailed = true;
                        done(handler, false, "Image upload failed", null);
                    }
                }
            });
        }
    }

    private void updateProfile(Context context, String profileName, String phone, String countryCode,
                               final Teamchat.TeamchatCompletionHandler handler) {
        // The token is read from the stored current user at the moment the request is sent.
        new UpdateProfileAPI(context, CurrentUserInfo.currentUserGupshupToken(context), profileName, countryCode,
                phone, mThumbnailImageURL, mBigImageURL, new OnAPIResponseListener() {
            @Override
            public void onSuccess(Object dataModel) {
                // Success reports the fixed text "Success", not the server's reply.
                done(handler, true, null, "Success");
            }

            @Override
            public void onError(Object error) {
                // Only a ResponseError supplies its own message; other error objects are reported
                // as "error".
                done(handler, false, error instanceof ResponseError ? ((ResponseError) error).getMessage() : "error", null);
            }

            @Override
            public void onFailure(Object dataModel) {
                done(handler, false, "failed", null);
            }

            @Override
            public void onLoadingStart() {
            }

            @Override
            public void onCancel() {
                done(handler, false, "canceled", null);
            }

            @Override
            public void onConnectionFailure() {
                done(handler, false, "Connection failure", null);
            }
        }).start();
    }

    private static void done(Teamchat.TeamchatCompletionHandler handler, boolean success, String error, String message) {
        if (handler != null) {
            handler.onTeamchatCompletion(success, error, message);
        }
    }
}
