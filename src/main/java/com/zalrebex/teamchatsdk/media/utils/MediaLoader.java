/*
 * Downloads a remote file into a sandbox folder chosen by its MIME type, with a progress dialog,
 * records it as an Asset and reports either the local path or an error string to a
 * FileLoadListener. findLocalUrl is the entry point: it answers from an existing Asset file when
 * one is present, and otherwise runs the task. The task flows from onPreExecute (dialog) through
 * doInBackground (stream to disk), then onProgressUpdate, then onPostExecute (Asset record, media
 * scan, callback). Static helpers handle web-archive zips through the system DownloadManager.
 * downloadWebArchive stores the download id in the Asset, cancelWebArchiveDownload reads it back,
 * unZip extracts and marks the Asset Extracted, and deleteFolder resets it to NotDownloaded. The
 * static downloadManager is shared by the enqueue and cancel paths.
 */
package com.zalrebex.teamchatsdk.media.utils;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;

import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.dao.Asset;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.Message;
import com.zalrebex.teamchatsdk.network.aws.Common;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.DebugUtility;
import com.zalrebex.teamchatsdk.utility.NetworkUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import garvevia.SmartMessageWebViewClient;

public class MediaLoader extends AsyncTask<String, String, String> {
    private final SmartMessageWebViewClient.FileLoadListener mListener;
    private final Context mContext;
    private String mFilMime;
    private File mFile;
    private ProgressDialog mProgressDialog;
    private String mFileName;
    /**
     * Starts as "No" and is only overwritten by a catch branch or by the final check in
     * doInBackground, which sets "Yes" when the file is complete.
     */
    private String mSuccess = "No";
    private String mMessageId;
    /**
     * Static, so a cancel issued from a different call can reach the same service instance that
     * enqueued the download.
     */
    private static DownloadManager downloadManager;
    private String mRemoteURL;

    public MediaLoader(Context context, SmartMessageWebViewClient.FileLoadListener listener) {
        mListener = listener;
        mContext = context;
    }

    /**
     * Results reach the listener: a local path when the file is cached, "No internet" when
     * offline, null for an empty or null URL, and otherwise the outcome of the background task.
     * The fields are set before execution because doInBackground reads mFilMime, which must be
     * non-null.
     */
    public void findLocalUrl(String fileURL, String fileName, String fileMime, String messagId) {
        if (fileURL != null && !fileURL.equalsIgnoreCase("")) {
            mFileName = fileName;
            mFilMime = fileMime;
            mMessageId = messagId;
            Asset asset = Asset.assetWithRemoteURL(mContext, fileURL);
            // An Asset whose file is gone falls through to a fresh download instead of returning a
            // dead path.
            if (asset != null && asset.getLocalURL() != null) {
                File file = new File(asset.getLocalURL());
                if (file.exists()) {
                    mListener.onFileLoaded(file.getAbsolutePath());
                    return;
                }
            }
            if (NetworkUtility.isNetworkAvailable(mContext)) {
                // An AsyncTask instance can be executed only once, so each download needs a new
                // MediaLoader.
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileURL);
            } else {
                mListener.onFileLoaded("No internet");
            }
        } else mListener.onFileLoaded(null);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Failures while building or showing the dialog are only logged; the download still runs
        // without it.
        try {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setMessage(mContext.getString(R.string.downloading));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Stays indeterminate until onProgressUpdate receives the first positive percentage.
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressNumberFormat(null);
            mProgressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling makes the read loop stop and the finally block delete the partial
                    // file. Because AsyncTask then calls onCancelled rather than onPostExecute,
                    // the listener is not called after a cancel.
                    cancel(true);
                    mProgressDialog.dismiss();
                }
            });
            mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            mProgressDialog.show();
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
    }


    @Override
    protected String doInBackground(String... urls) {
        int count;
        FileOutputStream output = null;
        InputStream input = null;
        int length = 0;

        try {
            mRemoteURL = urls[0];
            java.net.URL url = new URL(mRemoteURL);

            URLConnection conection = url.openConnection();
            // Only the connect phase has a 10 second limit; reads are not given a timeout here.
            conection.setConnectTimeout(10 * 1000);

            conection.connect();
            // getting file length
            length = conection.getContentLength();


            // input stream to read file
            input = conection.getInputStream();

            // Requires free space of twice the reported length, for example 10 MB for a 5 MB file.
            // An unknown length of -1 always passes, because -1 times 2 is negative.
            if (!spaceAvailable(length)) {
                return "Required amount of memory is not available";
            }

            File folder = null;
            // The folder is picked by MIME prefix: image, video and audio each get their own
            // folder, and every other type goes to Documents.
            if (mFilMime.startsWith("image")) {
                folder = new File(Common.getSandBoxingDir(mContext, "/Teamchat2/Teamchat_Images/").getPath());
            } else if (mFilMime.startsWith("video")) {
                folder = new File(Common.getSandBoxingDir(mContext, "/Teamchat2/Teamchat_Videos/").getPath());
            } else if (mFilMime.startsWith("audio")) {
                folder = new File(Common.getSandBoxingDir(mContext, "/Teamchat2/Teamchat_Audios/").getPath());
            } else {
                folder = new File(Common.getSandBoxingDir(mContext, "/Teamchat2/Teamchat_Documents/").getPath());
            }
            String uuId = UUID.randomUUID().toString();
            // The caller's file name is always replaced by a random UUID, with an extension taken
            // from the MIME subtype only when sandboxing is off; "image/jpeg" gives "<uuid>.jpeg".
            if (CurrentUserInfo.currentUserInfo(mContext).sandBoxingEnabled()) {
                mFileName = uuId;
            } else {
                mFileName = uuId + getFileExtensionFromMime();
            }


            try {
                mFile = new File(folder, mFileName);
                // Any failure here, such as a missing folder, returns "Cannot write to disk"
                // before anything is written.
                mFile.createNewFile();
            } catch (Exception ex) {
                return "Cannot write to disk";
            }

            // Output stream to write file
            output = new FileOutputStream(mFile);

            byte data[] = new byte[1024];

            long total = 0;

            // Ends at end of stream or as soon as the task is cancelled, so a cancelled download
            // stops after at most one more 1024-byte chunk.
            while ((count = input.read(data)) != -1 && !isCancelled()) {
                total += count;
                // publishing the progress....
                // After this onProgressUpdate will be called
                int percentage = (int) (total * 100 / length);
                // With a known length, 512 of 2048 bytes gives 25. With length -1 the result is
                // negative and nothing is published, so the dialog stays indeterminate.
                if (percentage > 0)
                    publishProgress("" + percentage);

                // writing data to file

                output.write(data, 0, count);
            }
        } catch (IOException e) {
            // Any IOException from the connection, the stream or the file lands here; any other
            // exception gives "No internet".
            mSuccess = "Cannot write to disk";
        } catch (Exception e) {
            mSuccess = "No internet";
            e.printStackTrace();
        } finally {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
                if (input != null) {
                    input.close();
                }

                // Removes a partial file left by a cancel.
                if (isCancelled() && mFile != null) {
                    mFile.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Success is decided here, after any catch: the file must exist and match a non-zero
            // reported length, or, when the length is unknown, be read to the end without error.
            // Anything else, including a partial or cancelled file, is deleted.
            // An early return inside try still returns its own message.
            if (mFile != null && mFile.exists() && (length < 0 ? "No".equals(mSuccess) && !isCancelled()
                    : length != 0 && mFile.length() == length)) {
                mSuccess = "Yes";
            } else {
                if (mFile != null && mFile.exists()) {
                    mFile.delete();
                }
            }
        }

        // Returns either "Yes" or the first error message that was recorded.
        return mSuccess;
    }

    /**
     * Updating progress bar
     */
    @Override
    protected void onProgressUpdate(String... progress) {
        try {
            // setting progress percentage
            mProgressDialog.setMessage(mContext.getString(R.string.downloading));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
    }

    /**
     * After completing background task
     **/
    @Override
    protected void onPostExecute(String result) {
        try {
            mProgressDialog.dismiss();
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }

        // On success the remote URL is mapped to the local path for the message id, so a later
        // findLocalUrl finds the file in the cache. The media scan broadcast then makes the file
        // visible to gallery apps; any other result string goes to the listener as it is.
        if (mFile != null && result.equalsIgnoreCase("Yes")) {
            Message message = Message.messageWithID(mContext, mMessageId);
            Asset.addAssetWithRemoteURL(mContext, mRemoteURL, mFile.getAbsolutePath(), message);
            mListener.onFileLoaded(mFile.getAbsolutePath());
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(mFile);
            intent.setData(contentUri);
            mContext.sendBroadcast(intent);
        } else {
            mListener.onFileLoaded(result);
        }
    }

    @SuppressLint("NewApi")
    private boolean spaceAvailable(long fileSize) {
        // Measures the external storage root, not the sandbox folder the file is written to.
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long availableBlocks = 0;

        // Before API 18 only the int-returning StatFs methods exist; either branch multiplies
        // available blocks by block size to get bytes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availableBlocks = statFs.getAvailableBlocks();
            long blockSize = statFs.getBlockSize();
            availableBlocks = availableBlocks * blockSize;
        } else {
            availableBlocks = statFs.getAvailableBlocksLong();
            availableBlocks = availableBlocks * statFs.getBlockSizeLong();
        }

        // The factor of 2 leaves headroom beyond the file itself.
        return availableBlocks >= fileSize * 2;
    }

    private String getFileExtensionFromMime() {
        // Uses the subtype after the last slash: "video/mp4" gives ".mp4". A MIME string without a
        // slash becomes the whole string with a dot in front.
        String extension = "." + mFilMime.substring(mFilMime.lastIndexOf("/") + 1);
        return extension;
    }

    /**
     * method for unZipping the downloaded zip file
     */
    public static boolean unZip(Asset asset, Context context) {
        // Extracts the Asset's local zip into a folder of the same path without its extension. On
        // success it deletes the zip and points the Asset at the folder; on failure it deletes the
        // zip and resets the Asset to NotDownloaded so it can be downloaded again.
        boolean zipSuccess = false;
        // An archive already marked Extracted is reported as a success without touching any files;
        // its state is only written back again.
        if (asset.getWebArchiveState(context) == Asset.WebArchiveState.Extracted) {
            AppUtility.showToastMessage(context, "unzipp complete");
            asset.setWebrWebArchiveState(Asset.WebArchiveState.Extracted);
            asset.update();
            zipSuccess = true;
        } else {
            File zf = null;
            String sourcePath = asset.getLocalURL();
            // ".../abc.zip" becomes the folder ".../abc"; the local path must contain a dot.
            String targetLocation = sourcePath.substring(0, sourcePath.lastIndexOf("."));
            ZipInputStream zin = null;
            try {
                FileInputStream fin = new FileInputStream(sourcePath);
                zin = new ZipInputStream(fin);
                ZipEntry ze = null;
                zf = new File(sourcePath);
                long totalBytesToUnzip = zf.length();
                long bytesUnZipped = 0;
                Bundle notiBundle = new Bundle();
                boolean hasEntries = false;
                while ((ze = zin.getNextEntry()) != null) {
                    hasEntries = true;
                    try {
                        if (ze.isDirectory()) {
                            // Directory entries are created under the target folder.
                            dirChecker(ze.getName(), targetLocation + "/");
                        } else {
                            String outPath = targetLocation + "/" + ze.getName();
                            // keep extracted entries inside the target folder
                            if (!new File(outPath).getCanonicalPath().startsWith(new File(targetLocation).getCanonicalPath() + File.separator)) {
                                // The separator in the check stops a sibling folder such as
                                // ".../abc2" from passing as inside ".../abc". An entry like
                                // "../x" fails the check and aborts the whole extraction through
                                // the failure path.
                                throw new IOException("Zip entry outside target folder: " + ze.getName());
                            }
                            // Parent folders are created here because an archive may list a file
                            // before its directory entry, or have no directory entries at all.
                            new File(outPath).getParentFile().mkdirs();
                            FileOutputStream fout = new FileOutputStream(outPath);
                            try {
                                byte[] buffer = new byte[8192];
                                int len;
                                while ((len = zin.read(buffer)) != -1) {
                                    fout.write(buffer, 0, len);
                                }
                            } finally {
                                fout.close();
                            }
                            zin.closeEntry();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Rethrowing makes one bad entry fail the whole extraction instead of
                        // skipping it.
                        throw e;
                    }
                    // The progress estimate sums compressed sizes against the archive size: 3000
                    // of 12000 bytes gives 25.
                    bytesUnZipped += ze.getCompressedSize();
                    int progress = (int) ((bytesUnZipped * 100) / totalBytesToUnzip);
                }
                zin.close();
                // An archive with no entries is treated as a failure, so the Asset is reset
                // instead of marked Extracted.
                if (!hasEntries) {
                    throw new IOException("No entries in archive");
                }
                File file = new File(sourcePath);
                // The zip is removed only after every entry has been written.
                file.delete();
                zipSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the stream on paths where an exception skipped the close inside the try.
                if (zin != null) {
                    try {
                        zin.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (zipSuccess) {
                // The local URL now names the folder, which is why deleteFolder later takes its
                // directory branch.
                asset.setLocalURL(targetLocation);
                asset.setWebrWebArchiveState(Asset.WebArchiveState.Extracted);
                AppUtility.showToastMessage(context, "Extraction complete");
                asset.update();
            } else {
                if (zf != null) {
                    zf.delete();
                }
                asset.setWebrWebArchiveState(Asset.WebArchiveState.NotDownloaded);
                asset.update();
                AppUtility.showToastMessage(context, "unzipp error");
            }
        }
        return zipSuccess;
    }

    /**
     * helper method for unZip
     */
    private static void dirChecker(String dir, String location) {
        File f = new File(location + dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    /**
     * Queues a web archive with the system DownloadManager under a random name in the Documents
     * sandbox folder, unless the Asset's existing file is still present.
     */
    public static void downloadWebArchive(Context context, String urlStr) {
        String file = urlStr.substring(urlStr.lastIndexOf("/") + 1);
        int dot = file.lastIndexOf(".");
        // Without a dot the extension defaults to ".zip": a segment "archive" gives filename
        // "archive" and ".zip".
        String fileExtension = dot >= 0 ? file.substring(dot) : ".zip";
        String filename = dot >= 0 ? file.substring(0, dot) : file;
        Asset asset = Asset.assetWithRemoteURL(context, urlStr);
        // A missing Asset or local path throws here; that is caught and the download goes ahead.
        try {
            File assetFile = new File(asset.getLocalURL());
            if (assetFile.exists()) {
                AppUtility.showToastMessage(context, "already downloaded");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        File destination = new File(Common.getSandBoxingDir(context, "/Teamchat2/Teamchat_Documents/").getPath(), UUID.randomUUID().toString() + fileExtension);

        if (!destination.exists()) {
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri Download_Uri = Uri.parse(urlStr);
            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setTitle(filename);
            request.setDescription(context.getString(R.string.app_name));
            request.setDestinationUri(Uri.fromFile(destination));
            long downloadReference = downloadManager.enqueue(request);
            // The DownloadManager id is stored in the Asset's message-id field, where
            // cancelWebArchiveDownload reads it back, and the state is set to Downloading.
            Asset.addAssetWithRemoteURL(context, urlStr, destination.getAbsolutePath(), String.valueOf(downloadReference), Asset.WebArchiveState.Downloading);
        }
    }

    public static void cancelWebArchiveDownload(Context context, String urlStr) {
        // The service is fetched on demand when no earlier enqueue in this process has set it.
        if (downloadManager == null)
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Asset asset = Asset.assetWithRemoteURL(context, urlStr);
        // Needs the id that downloadWebArchive stored; afterwards the Asset is rewritten with an
        // empty path and id and the state NotDownloaded.
        downloadManager.remove(Long.parseLong(asset.getMessageId()));
        Asset.addAssetWithRemoteURL(context, urlStr, "", "", Asset.WebArchiveState.NotDownloaded);
    }

    /**
     * Handles both an extracted folder and a file that is not yet extracted; the Asset is reset to
     * NotDownloaded only when the delete succeeds.
     */
    public static boolean deleteFolder(Context context, Asset asset) {

        String sourcePath = asset.getLocalURL();
        boolean result = false;
        File dir = new File(sourcePath);
        if (dir.isDirectory()) {
            if (deleteDirectory(dir)) {
                AppUtility.showToastMessage(context, "successfully deleted");
                result = true;
            } else {
                AppUtility.showToastMessage(context, "Failed to delete");
                result = false;
            }
        } else {
            if (dir.delete()) {
                AppUtility.showToastMessage(context, "successfully deleted");
                result = true;
            } else {
                AppUtility.showToastMessage(context, "Failed to delete");
                result = false;
            }
        }
        if (result) {
            Asset.addAssetWithRemoteURL(context, asset.getRemoteURL(), "", "", Asset.WebArchiveState.NotDownloaded);
        }
        return result;

    }

    /**
     * Deletes depth-first and returns false at the first item that cannot be deleted, leaving the
     * rest in place; a path that does not exist returns the result of path.delete(), which is
     * false.
     */
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    if (!deleteDirectory(file)) return false;
                } else {
                    if (!file.delete()) return false;
                }
            }
        }
        // The directory itself goes last, because File.delete fails on a directory that is not
        // empty.
        return (path.delete());
    }
}
