package com.zalrebex.teamchatsdk.network.aws;

import android.content.Context;
import android.net.Uri;

import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.entity.UploadMetadata;
import com.zalrebex.teamchatsdk.network.BaseAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Sends one file to the file store named by "uploadURL" in config.json: PUT uploadURL + fileId with
 * the bytes, the file's Content-Type and its name in "X-File-Name". The store answers
 * {"url": …}, the public HTTP address the file is served from.
 */
public abstract class UploaderBase {

    protected final Context mContext;

    public UploaderBase(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Uploads the file at uri (a file URI, a bare path or a content URI) on the calling thread and
     * returns its public URL.
     */
    protected String upload(Uri uri, UploadMetadata metadata) throws Exception {
        InputStream in;
        long length = -1;
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            length = file.length();
            in = new FileInputStream(file);
        } else {
            in = mContext.getContentResolver().openInputStream(uri);
        }
        String fileName = metadata.getFileName() != null ? metadata.getFileName() : new File(uri.getPath()).getName();
        String url = AppConfiguration.currentConfiguration(mContext).getURL("uploadURL")
                + URLEncoder.encode(metadata.getFileId(), "UTF-8");
        HttpURLConnection connection = BaseAPI.openConnection(mContext, "PUT", url);
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType(metadata, fileName));
            connection.setRequestProperty("X-File-Name", URLEncoder.encode(fileName, "UTF-8"));
            if (length >= 0) {
                connection.setFixedLengthStreamingMode(length);
            } else {
                connection.setChunkedStreamingMode(64 * 1024);
            }
            copy(in, connection.getOutputStream());
            int status = connection.getResponseCode();
            String body = BaseAPI.readBody(connection);
            if (status < 200 || status >= 300) {
                throw new IOException("upload failed: " + status + " " + body);
            }
            return new JSONObject(body).getString("url");
        } finally {
            in.close();
            connection.disconnect();
        }
    }

    /**
     * The metadata's MIME type when it is a full one ("image/png"), else guessed from the name,
     * else image/jpeg.
     */
    private static String contentType(UploadMetadata metadata, String fileName) {
        String mime = metadata.getFileMime();
        if (mime != null && mime.contains("/")) {
            return mime;
        }
        mime = Common.getMimeType(fileName);
        return "application/octet-stream".equals(mime) ? "image/jpeg" : mime;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.close();
    }
}
