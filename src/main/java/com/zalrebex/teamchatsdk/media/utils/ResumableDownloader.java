package com.zalrebex.teamchatsdk.media.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into a file with an HTTP GET. When part of the file is already there and the
 * Last-Modified value of the earlier response is known, only the rest is asked for (Range with
 * If-Range), so a file that changed on the server comes back whole. The Last-Modified value of
 * each response is kept in the "downloader" preferences for the next resume.
 */
public class ResumableDownloader extends AsyncTask<Void, Void, Boolean> {

    private static final String PREFS_NAME = "downloader";
    private static final String PREFS_KEY_LASTMODIFIED = "PREFS_KEY_LASTMODIFIED";
    private static final int CONNECT_TIMEOUT = 10 * 1000;

    private final String mLastModified;
    private final String mUrl;
    private final String mDestinationPath;
    private final Context mContext;
    private volatile DownloadListener mListener;

    public ResumableDownloader(String lastModified, String url, String destinationPath, Context context, DownloadListener listener) {
        mLastModified = lastModified;
        mUrl = url;
        mDestinationPath = destinationPath;
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    /**
     * The download goes on, but nobody is told about it any more.
     */
    public void clearListner() {
        mListener = null;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File file = new File(mDestinationPath);
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            File folder = file.getParentFile();
            if (folder != null && !folder.exists()) {
                folder.mkdirs();
            }
            long done = file.exists() ? file.length() : 0;
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            if (done > 0 && !TextUtils.isEmpty(mLastModified)) {
                connection.setRequestProperty("Range", "bytes=" + done + "-");
                connection.setRequestProperty("If-Range", mLastModified);
            }
            int status = connection.getResponseCode();
            // 416: nothing is left after the bytes already held, so the file is complete.
            if (status == 416) {
                notifyListener("Download complete: " + file.getAbsolutePath(), 100);
                return true;
            }
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                notifyListener("Download failed: HTTP " + status, -1);
                return false;
            }
            // Any answer other than 206 carries the whole file, which replaces the part held.
            boolean resume = status == HttpURLConnection.HTTP_PARTIAL;
            if (!resume) {
                done = 0;
            }
            String lastModified = connection.getHeaderField("Last-Modified");
            mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(PREFS_KEY_LASTMODIFIED, lastModified != null ? lastModified : "").apply();

            long total = -1;
            String contentLength = connection.getHeaderField("Content-Length");
            if (!TextUtils.isEmpty(contentLength)) {
                total = done + Long.parseLong(contentLength.trim());
            }
            notifyListener(resume ? "Resuming at byte " + done : "Download started", -1);

            input = connection.getInputStream();
            output = new FileOutputStream(file, resume);
            byte[] buffer = new byte[8192];
            int count;
            int lastPercent = 0;
            while ((count = input.read(buffer)) != -1) {
                if (isCancelled()) {
                    notifyListener("Download paused at byte " + done, -1);
                    return false;
                }
                output.write(buffer, 0, count);
                done += count;
                if (total > 0) {
                    int percent = (int) (done * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        notifyListener(null, percent);
                    }
                }
            }
            output.flush();
            if (total > 0 && done != total) {
                notifyListener("Download failed: " + done + " of " + total + " bytes received", -1);
                return false;
            }
            notifyListener("Download complete: " + file.getAbsolutePath(), 100);
            return true;
        } catch (Exception e) {
            DebugUtility.printStackTrace(e);
            notifyListener("Download failed: " + e.getMessage(), -1);
            return false;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
                DebugUtility.printStackTrace(e);
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void notifyListener(String message, int progress) {
        DownloadListener listener = mListener;
        if (listener != null) {
            listener.progressUpdate(message, progress);
        }
    }
}
