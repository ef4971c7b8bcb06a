package com.zalrebex.teamchatsdk.network.aws;

import android.content.Context;
import android.net.Uri;

import com.zalrebex.teamchatsdk.entity.UploadMetadata;
import com.zalrebex.teamchatsdk.network.BaseAPI;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

/**
 * Uploads a file in the background to the app's file store (see UploaderBase) and tells the
 * listener, on the main thread, the file's public URL or the failure.
 */
public class AWSMultipartUploader extends UploaderBase {

    public interface OnFileUploadListner {
        void onFileUploaded(String url);

        void onFileUploadError();
    }

    public AWSMultipartUploader(Context context) {
        super(context);
    }

    /**
     * file may be a file URI, a bare path or a content URI; the file is stored under
     * metadata.getFileId().
     */
    public void startUpload(Context context, final Uri file, final UploadMetadata metadata, final OnFileUploadListner listener) {
        BaseAPI.runInBackground(new Runnable() {
            @Override
            public void run() {
                String url = null;
                try {
                    url = upload(file, metadata);
                } catch (Exception e) {
                    DebugUtility.printStackTrace(e);
                }
                final String uploadedUrl = url;
                BaseAPI.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (uploadedUrl != null) {
                            listener.onFileUploaded(uploadedUrl);
                        } else {
                            listener.onFileUploadError();
                        }
                    }
                });
            }
        });
    }
}
