/*
 * Lets the user start and cancel a system DownloadManager download of a zip file into the public
 * Downloads directory, and keeps a short rolling log of status messages on screen. onCreate binds
 * the views and registers a receiver for download-complete broadcasts, and onDestroy unregisters
 * it. The Start button parses the file name out of urlStr, enqueues the request and keeps the
 * returned id in downloadReference. The Pause button and the receiver both match against that same
 * id. startDownload builds a ResumableDownloader whose listener sends progress and messages back
 * to the UI thread.
 */
package com.zalrebex.teamchatsdk.media.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrebex.teamchatsdk.BaseActivity;
import com.zalrebex.teamchatsdk.R;

import java.io.File;

public class LMSDownloadActivity extends BaseActivity {
    private File fileDir;
    private String urlStr;
    private Button start, pause;
    private ProgressBar progressBar;
    private TextView progressBarTV;
    private ResumableDownloader mDownloader;
    private String filename;
    private String fileExtension;
    String zippath;
    String unzippedPath;
    private TextView messageTV;
    private String msg = "";
    private DownloadManager downloadManager;
    private long downloadReference;
    /**
     * Compares the broadcast's download id with the stored reference, so completions of other
     * apps' or earlier downloads are ignored; a missing extra yields -1, which never matches a
     * real id.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //check if the broadcast message is for our enqueued download
            long referenceId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            if (downloadReference == referenceId) {
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        urlStr = "https://files.example/builds/3.7.0/ZipTest/WebArchive_6.zip";
        initView();
        // The folder that startDownload writes into; the Start button's DownloadManager request
        // uses the Downloads root instead.
        fileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "resumedownload");
        zippath = Environment.getExternalStorageDirectory() + "/Download/WebArchive_6.zip";

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registration here must stay paired with unregisterReceiver in onDestroy, because
        // unregistering a receiver that was never registered throws.
        registerReceiver(downloadReceiver, filter);
        unzippedPath = Environment.getExternalStorageDirectory() + "/Download/unzipped";

    }

    private void loadwebview() {

    }


    private void initView() {
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        start = (Button) findViewById(R.id.start);
        pause = (Button) findViewById(R.id.pause);
        progressBarTV = (TextView) findViewById(R.id.progress_text);
        messageTV = (TextView) findViewById(R.id.download_message);
        // Range 0 to 100 matches the percentage values that the startDownload listener passes in.
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.setIndeterminate(false);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Must run before any download is started, since it fills filename and
                // fileExtension from urlStr.
                initUrl();

                downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                Uri Download_Uri = Uri.parse(urlStr);
                DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setTitle("My Data Download");
                request.setDescription("Android Data download using DownloadManager.");
                // Fixed name under public Downloads, the same file that zippath points to.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "WebArchive_6.zip");


                // The id is kept so the Pause button and the completion receiver refer to this
                // download.
                downloadReference = downloadManager.enqueue(request);
            }
        });
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // downloadManager is only assigned after the first Start click, so the null check
                // covers a Pause before any Start; the message is logged either way.
                if (downloadManager != null) downloadManager.remove(downloadReference);
                message("download canceled ");
            }
        });



    }

    private void initUrl() {
        // For a URL ending in ".../WebArchive_6.zip" this gives file "WebArchive_6.zip",
        // fileExtension ".zip" and filename "WebArchive_6"; the last path segment must contain a
        // dot.
        String file = urlStr.substring(urlStr.lastIndexOf("/") + 1);
        fileExtension = file.substring(file.lastIndexOf("."));
        filename = file.substring(0, file.lastIndexOf("."));
        message("file extension: " + fileExtension + "; file name: " + filename);
    }

    private void startDownload() {
        SharedPreferences settings = getSharedPreferences("downloader", Context.MODE_PRIVATE);
        // Needs initUrl to have run first, because the target path is fileDir plus filename and
        // fileExtension; the first argument is read from the "downloader" preferences and defaults
        // to "".
        mDownloader = new ResumableDownloader(settings.getString("PREFS_KEY_LASTMODIFIED", ""), urlStr, new File(fileDir.getAbsolutePath(), filename + fileExtension).getAbsolutePath(), this, new DownloadListener() {
            @Override
            public void progressUpdate(final String message, final int progress) {
                // Updates reporting 0 are dropped together with their message; a value of -1 still
                // lets the message through without moving the bar.
                if (progress == 0) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress > -1) {
                            progressBar.setProgress(progress);
                            progressBarTV.setText(" " + progress);
                        }
                        if (message != null) {
                            message(message);
                        }
                    }
                });

            }
        });
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        mDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mDownloader != null) mDownloader.clearListner();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(downloadReceiver);
    }

    /**
     * Prepends the newest line and trims from the end until at most 6 lines remain, so the oldest
     * are dropped. Example: with 6 lines stored, adding a 7th makes 7 parts; the loop first strips
     * the trailing newline, then drops the oldest line.
     */
    public void message(final String message) {
        Log.d("LMS", message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LMSDownloadActivity.this.msg = message + "\n" + LMSDownloadActivity.this.msg;
                while (LMSDownloadActivity.this.msg.split("\n").length > 6) {
                    LMSDownloadActivity.this.msg = LMSDownloadActivity.this.msg.substring(0, LMSDownloadActivity.this.msg.lastIndexOf("\n"));

                }
                messageTV.setText("\n" + msg);
            }
        });

    }
}
