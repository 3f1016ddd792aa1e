/*
 * Forwards a log entry to the server's log call, merging the caller's map with the type and msg
 * fields.
 */
package com.tormedex.service;

import android.content.Context;

import com.tormedex.net.NetClient;
import com.tormedex.utils.ErrorLogger;

import java.io.IOException;
import java.util.HashMap;

public class PerpareDataService {

    /**
     * Sends a log entry to the server; called from background threads.
     */
    public static void uploadLog(Context context, String bookId, HashMap<String, String> map, int type, String msg) {
        // The map is copied so the caller's map stays unchanged; type and msg replace any keys of
        // the same name.
        HashMap<String, String> params = new HashMap<String, String>(map);
        params.put("type", String.valueOf(type));
        params.put("msg", msg);
        try {
            // Blocks on the network; an IOException is only logged, so the caller never learns
            // that the upload failed.
            NetClient.getInstance(context).post("log", params);
        } catch (IOException e) {
            ErrorLogger.log(e);
        }
    }
}
