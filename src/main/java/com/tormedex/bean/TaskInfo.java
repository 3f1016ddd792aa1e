/*
 * Mutable progress record that DownloadTask updates while the listener callbacks read it.
 */
package com.tormedex.bean;

/**
 * A download and how far it has come.
 */
public class TaskInfo {

    public String url;
    public String savePath;
    public long totalSize;
    public long downloadSize;

    public TaskInfo(String url, String savePath) {
        this.url = url;
        this.savePath = savePath;
    }

    // in percent
    public int getDownloadProgress() {
        // Whole percent, rounded down: 4096 of 8192 bytes gives 50, and an unknown total of -1
        // gives 0.
        return totalSize > 0 ? (int) (downloadSize * 100 / totalSize) : 0;
    }
}
