/*
 * Sends one event and its value to the server's event call on a new thread, then signals the
 * callback.
 */
package com.tormedex.utils;

import android.content.Context;

import com.tormedex.net.NetClient;

import java.io.IOException;
import java.util.HashMap;

public class StatsReporter {

    /**
     * Called on the reporting thread, not the main thread, after either success or failure.
     */
    public interface Callback {
        void onReported();
    }

    /**
     * Sends the event and its value to the server off the main thread, then calls the callback.
     */
    public static void reportEvent(final Context context, final String event, final String value, final Callback callback) {
        new Thread() {
            public void run() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("event", event);
                params.put("value", value);
                try {
                    NetClient.getInstance(context).post("event", params);
                } catch (IOException e) {
                    ErrorLogger.log(e);
                }
                // Reached after a successful post and after a logged IOException alike, so a
                // waiting caller such as ReportCallback still gets its signal.
                callback.onReported();
            }
        }.start();
    }
}
