/*
 * Describes one picked media file and converts it between three forms. These are the object built
 * from upload metadata, its Gson JSON string that is stored and later read back, and the JSON
 * entry put into an outgoing post. The public URL is set after upload through setAmazonTinyURL, so
 * mediaInfoDictionary gives an empty fileUrl and src until then.
 */
package com.zalrebex.teamchatsdk.dao;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalrebex.teamchatsdk.entity.ImageSize;
import com.zalrebex.teamchatsdk.entity.UploadMetadata;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Media picked for a post.
 */
public class MultiMediaHandler {

    /**
     * One picked file: where it is (assetURL), what it is, its preview and, once uploaded, its
     * public URL (amazonTinyURL, "" until then). Its JSON form (representMediaInfoAsString,
     * generateImageInfo) is read back by multiMediaInfoFromJSONString and is kept in
     * RichMediaInfo.uploadedMediaInfo.
     */
    public static class MultiMediaInfo {

        /**
         * Prepended to the base64 thumbnail to make it a data URI that can serve directly as an
         * image source.
         */
        private static final String PREVIEW_PREFIX = "data:image/jpg;base64,";

        private String fileID;
        private String fileName;
        private String fileMime;
        private long fileSize;
        private String thumbnailBase64;
        private String preview;
        private String caption;
        private String assetURL;
        /**
         * Gson reads and writes fields by name, so these field names are the keys of the stored
         * JSON; renaming one makes strings saved earlier lose that value.
         */
        private String amazonTinyURL = "";
        private ImageSize imageSize;

        public static MultiMediaInfo multiMediaInfoFromMetaData(Uri fileUri, UploadMetadata uploadMetadata) {
            MultiMediaInfo mediaInfo = new MultiMediaInfo();
            mediaInfo.fileID = uploadMetadata.getFileId();
            mediaInfo.fileName = uploadMetadata.getFileName();
            mediaInfo.fileMime = uploadMetadata.getFileMime();
            mediaInfo.fileSize = uploadMetadata.getFileSize();
            // A missing thumbnail becomes "" rather than null, which the preview step below relies
            // on.
            mediaInfo.thumbnailBase64 = uploadMetadata.getThumbBase64() != null ? uploadMetadata.getThumbBase64() : "";
            // Example: thumbnail "abc" gives preview "data:image/jpg;base64,abc"; an empty
            // thumbnail gives an empty preview rather than a bare prefix.
            mediaInfo.preview = TextUtils.isEmpty(mediaInfo.thumbnailBase64) ? "" : PREVIEW_PREFIX + mediaInfo.thumbnailBase64;
            mediaInfo.caption = uploadMetadata.getCaption() != null ? uploadMetadata.getCaption() : "";
            // A null Uri leaves assetURL null, so readers of assetURL must allow for that.
            mediaInfo.assetURL = fileUri != null ? fileUri.toString() : null;
            mediaInfo.imageSize = uploadMetadata.getImageSize();
            return mediaInfo;
        }

        /**
         * The picker info of a selection: the JSON form of its MultiMediaInfo.
         */
        public static JSONObject generateImageInfo(Uri fileUri, UploadMetadata uploadMetadata) {
            MultiMediaInfo mediaInfo = multiMediaInfoFromMetaData(fileUri, uploadMetadata);
            try {
                // The object goes to a Gson string and is then parsed into an org.json object, so
                // its keys are the field names; the static PREVIEW_PREFIX is not among them, since
                // Gson skips static fields.
                return new JSONObject(mediaInfo.representMediaInfoAsString(mediaInfo));
            } catch (JSONException e) {
                DebugUtility.printStackTrace(e);
                // A parse failure yields an empty object instead of null, so callers always
                // receive a JSONObject.
                return new JSONObject();
            }
        }

        /**
         * Null for a null or malformed string.
         */
        public static MultiMediaInfo multiMediaInfoFromJSONString(String jsonString) {
            try {
                // Keys absent from the string keep their field defaults, so amazonTinyURL stays ""
                // for media saved before its upload finished.
                return new Gson().fromJson(jsonString, MultiMediaInfo.class);
            } catch (Exception e) {
                DebugUtility.printStackTrace(e);
                return null;
            }
        }

        /**
         * Serializes the argument, not this instance; Gson leaves null fields out by default.
         */
        public String representMediaInfoAsString(MultiMediaInfo mediaInfo) {
            return new Gson().toJson(mediaInfo);
        }

        /**
         * The media entry a post or reply carries: fileUrl, fileName, fileMime, fileId, size,
         * preview, caption and, for an image, src, width and height.
         */
        public JSONObject mediaInfoDictionary(MultiMediaInfo mediaInfo) {
            // Reads only from the argument; the fields of the instance it is called on are not
            // used.
            JSONObject mediaDict = new JSONObject();
            try {
                mediaDict.put("fileUrl", mediaInfo.getAmazonTinyURL());
                mediaDict.put("fileName", mediaInfo.getFileName());
                mediaDict.put("fileMime", mediaInfo.getFileMime());
                mediaDict.put("fileId", mediaInfo.getFileID());
                mediaDict.put("size", mediaInfo.getFileSize());
                mediaDict.put("preview", mediaInfo.preview);
                mediaDict.put("caption", mediaInfo.getCaption());
                // Only images carry imageSize, so only they get src, width and height, with src
                // the same URL as fileUrl.
                if (mediaInfo.getImageSize() != null) {
                    mediaDict.put("src", mediaInfo.getAmazonTinyURL());
                    mediaDict.put("width", mediaInfo.getImageSize().getImageWidth());
                    mediaDict.put("height", mediaInfo.getImageSize().getImageHeight());
                }
            } catch (JSONException e) {
                // If a put fails, the entries added before it are still returned.
                DebugUtility.printStackTrace(e);
            }
            return mediaDict;
        }

        public String getFileID() {
            return fileID;
        }

        public String getFileName() {
            return fileName;
        }

        public String getFileMime() {
            return fileMime;
        }

        public long getFileSize() {
            return fileSize;
        }

        public String getThumbnailBase64() {
            return thumbnailBase64;
        }

        public String getCaption() {
            // Objects read back from JSON may lack a caption, so a null caption is returned as "".
            return caption != null ? caption : "";
        }

        public String getAssetURL() {
            return assetURL;
        }

        public String getAmazonTinyURL() {
            return amazonTinyURL;
        }

        public void setAmazonTinyURL(String amazonTinyURL) {
            this.amazonTinyURL = amazonTinyURL;
        }

        public ImageSize getImageSize() {
            return imageSize;
        }
    }
}
