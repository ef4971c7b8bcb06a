package com.zalrebex.teamchatsdk.network.aws;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.entity.ImageSize;
import com.zalrebex.teamchatsdk.utility.Constants;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.util.Locale;
import java.util.UUID;

/**
 * File helpers of the upload path: folders, file IDs, names, MIME types, previews and image
 * sizes.
 */
public class Common {

    /**
     * Longest side, in pixels, of an image after compressAndSaveImage.
     */
    private static final int MAX_IMAGE_SIDE = 1280;

    /**
     * subdir (e.g. "/Teamchat2/Teamchat_Images/") under external storage, created if missing.
     */
    public static File getDir(String subdir) {
        File dir = new File(Environment.getExternalStorageDirectory(), subdir);
        dir.mkdirs();
        return dir;
    }

    /**
     * With sandboxing on, subdir lies in the app's private files; otherwise as getDir.
     */
    public static File getSandBoxingDir(Context context, String subdir) {
        CurrentUserInfo currentUserInfo = CurrentUserInfo.currentUserInfo(context);
        if (currentUserInfo != null && currentUserInfo.sandBoxingEnabled()) {
            File dir = new File(context.getFilesDir(), subdir);
            dir.mkdirs();
            return dir;
        }
        return getDir(subdir);
    }

    public static String getNewFileId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The display name of a content URI, or the last path part of a file URI.
     */
    public static String getFileName(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return new File(uri.getPath()).getName();
    }

    /**
     * From the URL's extension; "application/octet-stream" when unknown.
     */
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mime = null;
        if (!TextUtils.isEmpty(extension)) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        }
        if (mime == null) {
            mime = URLConnection.guessContentTypeFromName(url);
        }
        return mime != null ? mime : "application/octet-stream";
    }

    /**
     * A small JPEG of the image at path, base64 encoded; "" when it cannot be read.
     */
    public static String getThumbBase64(String path) {
        return toBase64(decodeScaled(path, Constants.RichMedia.IMG_THUMB_SCALE), 60);
    }

    public static String getThumbBase64ForVideo(String path) {
        return toBase64(getThumbBase64ForVideoBitmap(path), 60);
    }

    /**
     * A frame of the video at path, or null.
     */
    public static Bitmap getThumbBase64ForVideoBitmap(String path) {
        try {
            return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        } catch (Exception e) {
            DebugUtility.printStackTrace(e);
            return null;
        }
    }

    /**
     * Asks the media scanner to add the file to the gallery.
     */
    public static void refreshGallery(Context context, Uri uri) {
        Uri fileUri = uri.getScheme() == null ? Uri.fromFile(new File(uri.getPath())) : uri;
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
    }

    /**
     * The image's width and height in pixels, read without decoding it.
     */
    public static ImageSize getImageSize(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri.getPath(), options);
        return new ImageSize(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    /**
     * A file URI for a content URI of the media store; other URIs are returned as they are.
     */
    public static Uri getFilePath(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                        return Uri.fromFile(new File(cursor.getString(0)));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return uri;
    }

    /**
     * Writes the image at source, scaled down by a power of two towards MAX_IMAGE_SIDE, as a JPEG named
     * fileName in the images folder, and returns its file URI. The source itself is returned when
     * it cannot be read.
     */
    public static Uri compressAndSaveImage(Uri source, String fileName) {
        Bitmap bitmap = decodeScaled(source.getPath(), MAX_IMAGE_SIDE);
        if (bitmap == null) {
            return source;
        }
        File target = new File(getDir(Constants.IMAGE_FOLDER), fileName);
        try {
            FileOutputStream out = new FileOutputStream(target);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            return Uri.fromFile(target);
        } catch (Exception e) {
            DebugUtility.printStackTrace(e);
            return source;
        }
    }

    private static Bitmap decodeScaled(String path, int maxSide) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSide) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            DebugUtility.printStackTrace(e);
            return null;
        }
    }

    private static String toBase64(Bitmap bitmap, int quality) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }
}
