package com.zalrebex.teamchatsdk.media.utils;

/**
 * Progress of a ResumableDownloader. Called on the downloader's worker thread.
 */
public interface DownloadListener {

    /**
     * @param message  a status line, or null with progress only
     * @param progress percent done from 1 to 100, 0 when nothing new is known, or -1 when only the
     *                 message matters (start, failure)
     */
    void progressUpdate(String message, int progress);
}
