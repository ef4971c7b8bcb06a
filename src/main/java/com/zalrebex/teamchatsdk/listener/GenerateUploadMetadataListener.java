package com.zalrebex.teamchatsdk.listener;

import android.graphics.Bitmap;
import android.net.Uri;

import com.zalrebex.teamchatsdk.entity.UploadMetadata;

/**
 * Told once a picked picture is cropped and described for upload.
 */
public interface GenerateUploadMetadataListener {
    /**
     * @param bitmap     the cropped picture
     * @param captureUri the cropped file (a path without scheme)
     * @param meta       file id, name, size, mime, thumbnail and size of the picture
     */
    void onMetaDataAvailable(Bitmap bitmap, Uri captureUri, UploadMetadata meta);
}
