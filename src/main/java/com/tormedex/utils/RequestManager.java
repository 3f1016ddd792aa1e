/*
 * A singleton that posts register with the given form fields and returns the JSON answer flattened
 * into a map of strings.
 */
package com.tormedex.utils;

import android.content.Context;

import com.tormedex.net.NetClient;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RequestManager {

    private static final RequestManager instance = new RequestManager();

    public static RequestManager getInstance() {
        return instance;
    }

    /**
     * Registers the device with the server; the answer's "result" is "success" when it took it.
     */
    public Map<String, String> register(HashMap<String, String> parameter, Context context, boolean isForce) throws Exception {
        // Throws when the network call fails or the body is not a JSON object.
        JSONObject json = new JSONObject(NetClient.getInstance(context).post("register", parameter));
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns numbers and nested values into their string form, so
            // {"result":"success","n":3} gives result=success and n=3.
            map.put(key, json.optString(key));
        }
        return map;
    }
}
