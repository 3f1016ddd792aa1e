/*
 * Each startDownload call wraps the url and save path in a new TaskInfo and runs a DownloadTask on
 * its own new thread. As a result, every DownloadListener callback arrives on that background
 * thread, not on the caller's thread.
 */
package com.tormedex.download;

import android.content.Context;

import com.tormedex.bean.TaskInfo;
import com.tormedex.download.task.DownloadTask;

/**
 * Runs downloads on background threads.
 */
public class DownloadManager {

    /**
     * DownloadTask calls onConnecting first, then either onError, or onStarted, any number of
     * onProgress calls, and finally onDownloadFinished or onError.
     */
    public interface DownloadListener {

        void onConnecting(TaskInfo task);

        void onStarted(TaskInfo task);

        void onProgress(TaskInfo task);

        void onDownloadFinished(String name, String url, Object tag);

        void onError(TaskInfo task, DownloadTask.DownloadError errorCode);
    }

    private static final DownloadManager instance = new DownloadManager();

    public static DownloadManager getInstance() {
        return instance;
    }

    /**
     * Returns at once; there is no queue, so every call starts a separate thread.
     */
    public void startDownload(Context context, boolean isApk, String url, String savePath, DownloadListener listener) {
        new Thread(new DownloadTask(new TaskInfo(url, savePath), listener)).start();
    }
}
