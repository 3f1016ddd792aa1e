/*
 * Fetches one URL with HttpURLConnection and streams the body to TaskInfo.savePath in 8 KB chunks,
 * reporting each stage to the DownloadListener on the running thread. It writes totalSize and
 * downloadSize into the shared TaskInfo, which the listener reads during its callbacks. A non-200
 * status ends with onError(HTTP) before any file is created. Any IOException deletes the partial
 * file and ends with onError(IO).
 */
package com.tormedex.download.task;

import com.tormedex.bean.TaskInfo;
import com.tormedex.download.DownloadManager;
import com.tormedex.utils.ErrorLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file to its save path, telling the listener how it goes.
 */
public class DownloadTask implements Runnable {

    /**
     * HTTP means any status other than 200; IO means an IOException while connecting, reading or
     * writing.
     */
    public enum DownloadError {
        HTTP, IO
    }

    private TaskInfo info;
    private DownloadManager.DownloadListener listener;

    public DownloadTask(TaskInfo info, DownloadManager.DownloadListener listener) {
        this.info = info;
        this.listener = listener;
    }

    public void run() {
        File file = new File(info.savePath);
        try {
            listener.onConnecting(info);
            HttpURLConnection conn = (HttpURLConnection) new URL(info.url).openConnection();
            // Only 200 counts as success, and the file is not created on this path, so there is
            // nothing to delete.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                listener.onError(info, DownloadError.HTTP);
                return;
            }
            // This is -1 when the server sends no length; progress then stays 0, so onProgress is
            // never called.
            info.totalSize = conn.getContentLength();
            listener.onStarted(info);
            file.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    // Progress is read before and after adding len, so onProgress fires only when
                    // the whole percent changes. For example, with a 1000000-byte total each
                    // 8192-byte read adds under 1 percent, so there are at most 100 calls.
                    int progress = info.getDownloadProgress();
                    info.downloadSize += len;
                    if (info.getDownloadProgress() != progress) {
                        listener.onProgress(info);
                    }
                }
            }
            // Reached only after try-with-resources has closed both streams; the TaskInfo is
            // passed as the tag.
            listener.onDownloadFinished(file.getName(), info.url, info);
        } catch (IOException e) {
            ErrorLogger.log(e);
            // Removing the partial file leaves nothing at savePath after a failed download.
            file.delete();
            listener.onError(info, DownloadError.IO);
        }
    }
}
