package com.zalrebex.teamchatsdk.entity;

import java.io.Serializable;

/**
 * Width and height of an image in pixels; travels inside UploadMetadata.
 */
public class ImageSize implements Serializable {
    private final int mImageWidth;
    private final int mImageHeight;

    public ImageSize(int imageWidth, int imageHeight) {
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }
}
