package com.zalrebex.teamchatsdk.entity;

/**
 * What is known about a file before it is uploaded: the ID it is stored under, its name, size
 * and MIME type, a small base64 JPEG preview, for images the size in pixels,
 * and the caption typed for it.
 */
public class UploadMetadata implements IDataModel {

    private static final long serialVersionUID = 1L;
    private String fileId;
    private String fileName;
    private long fileSize;
    private String fileMime;
    private String thumbBase64;
    private ImageSize imageSize;
    private String caption;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileMime() {
        return fileMime;
    }

    public void setFileMime(String fileMime) {
        this.fileMime = fileMime;
    }

    public String getThumbBase64() {
        return thumbBase64;
    }

    public void setThumbBase64(String thumbBase64) {
        this.thumbBase64 = thumbBase64;
    }

    public ImageSize getImageSize() {
        return imageSize;
    }

    public void setImageSize(ImageSize imageSize) {
        this.imageSize = imageSize;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
