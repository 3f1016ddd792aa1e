/*
 * Two static helpers for paths.
 */
package com.tormedex.utils;

import java.io.File;

public class FileUtils {

    // the last part of the url's path
    public static String getFileName(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }
}
