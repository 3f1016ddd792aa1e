/*
 * Turns DownloadManager callbacks for an update package into broadcasts on a single progress
 * action, then stops the owning LocalPushService once the download fails or finishes. Progress
 * broadcasts (type 1, notifyId 101) and the closing type 3 are sent only when the listener was
 * built with isAutoUpdateDownload set. The type 2 broadcast carrying updateURL (notifyId 102) is
 * sent on every successful finish. The service is reached through the UpdateCheckTask that created
 * the listener.
 */
package com.tormedex.service;

import android.content.Intent;

import com.tormedex.bean.TaskInfo;
import com.tormedex.download.DownloadManager;
import com.tormedex.download.task.DownloadTask;

/**
 * Reports the progress of an app update download as broadcasts.
 */
class DownloadProgressListener implements DownloadManager.DownloadListener {


    /**
     * Copied from the start intent's showDownloadProgress extra; it gates every progress-style
     * broadcast and is passed on as showDownloadProgress in the final one.
     */
    private boolean isAutoUpdateDownload;
    private String updateURL;

    /**
     * Held only to reach the enclosing service for sendBroadcast and stopSelf.
     */
    final LocalPushService.UpdateCheckTask updateTask;

    DownloadProgressListener(LocalPushService.UpdateCheckTask updateTask,boolean isAutoUpdateDownload, String updateURL) {
        this.updateTask = updateTask;
        this.isAutoUpdateDownload = isAutoUpdateDownload;
        this.updateURL = updateURL;
    }

    @Override
    public void onStarted(TaskInfo task) {
        if (isAutoUpdateDownload) {
            Intent intent = new Intent("com.tormedex.ak800200814.service.update.progress");
            intent.putExtra("type", 1);
            // The first progress broadcast always carries 0, before any bytes are reported.
            intent.putExtra("downloadProgress", 0);
            intent.putExtra("notifyId", 101);
            updateTask.getService().sendBroadcast(intent);
        }
    }



    @Override
    public void onProgress(TaskInfo task) {

        if (isAutoUpdateDownload) {
            Intent intent = new Intent("com.tormedex.ak800200814.service.update.progress");
            intent.putExtra("type", 1);
            intent.putExtra("downloadProgress", task.getDownloadProgress());

            intent.putExtra("notifyId", 101);
            updateTask.getService().sendBroadcast(intent);
        }
    }





    @Override
    public void onError(TaskInfo task, DownloadTask.DownloadError errorCode) {
        if (isAutoUpdateDownload) {
            Intent intent = new Intent("com.tormedex.ak800200814.service.update.progress");
            intent.putExtra("type", 3);
            intent.putExtra("notifyId", 101);
            updateTask.getService().sendBroadcast(intent);
        }
        // The service is stopped on error in both modes, so a failed download ends the run without
        // any type 2 broadcast.
        updateTask.getService().stopSelf();
    }

    @Override
    public void onDownloadFinished(String name, String url, Object tag) {
        if (isAutoUpdateDownload) {
            Intent endIntent = new Intent("com.tormedex.ak800200814.service.update.progress");
            endIntent.putExtra("type", 3);
            endIntent.putExtra("notifyId", 101);
            updateTask.getService().sendBroadcast(endIntent);
        }
        // Sent in both modes, so the finished package is announced even when no progress was
        // shown.
        Intent intent = new Intent("com.tormedex.ak800200814.service.update.progress");
        intent.putExtra("type", 2);
        intent.putExtra("showDownloadProgress", isAutoUpdateDownload);
        intent.putExtra("updateURL", updateURL);
        intent.putExtra("notifyId", 102);
        updateTask.getService().sendBroadcast(intent);
        updateTask.getService().stopSelf();
    }


    @Override
    public void onConnecting(TaskInfo task) {
    }



}
