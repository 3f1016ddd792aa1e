/*
 * Sends every request as a form POST to serverUrl/call through post, whose raw answer string the
 * typed helpers parse into beans. The server URL and versionName come from the package manager
 * each time an instance is made. getInstance builds a new instance on every call instead of
 * sharing one. post blocks until the whole answer has been read.
 */
package com.tormedex.net;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tormedex.bean.GeXinResBeanInfo;
import com.tormedex.bean.UpdateAppBean;
import com.tormedex.utils.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

/**
 * Talks to the app's server, whose address is the manifest's meta-data "server_url".
 */
public class NetClient {

    private String serverUrl;
    private String versionName;

    /**
     * On NameNotFoundException the error is only logged and both fields stay null.
     */
    private NetClient(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            serverUrl = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("server_url");
            versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * No caching: each call reads the manifest and package data again.
     */
    public static NetClient getInstance(Context context) {
        return new NetClient(context);
    }

    /**
     * Posts the parameters and the app's versionName as a form to the server's call and returns its answer.
     */
    public String post(String call, Map<String, String> params) throws IOException {
        // versionName always leads the form, and every key and value is URL-encoded as UTF-8. For
        // example, with versionName 1.0, {ids=1001-c1} becomes versionName=1.0&ids=1001-c1.
        StringBuilder form = new StringBuilder("versionName=" + URLEncoder.encode(versionName, "UTF-8"));
        for (Map.Entry<String, String> entry : params.entrySet()) {
            form.append('&').append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + "/" + call).openConnection();
        // Requesting output makes HttpURLConnection send the request as a POST with this body.
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        // getInputStream throws an IOException for error statuses such as 404 or 500, so a failed
        // call reaches callers as an exception.
        try (InputStream in = conn.getInputStream()) {
            // The \A delimiter makes next() return the whole body as one token; an empty body
            // makes next() throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    public String getPushNotice(String ids) throws IOException {
        // ids goes out as a single form field; its format is up to the caller.
        return post("pushNotice", Collections.singletonMap("ids", ids));
    }

    public GeXinResBeanInfo uploadClientId(String cid) throws IOException, JSONException {
        // An answer that is not a JSON object throws JSONException.
        return new GeXinResBeanInfo(new JSONObject(post("uploadClientId", Collections.singletonMap("cid", cid))));
    }

    public UpdateAppBean fetchUpdate() throws IOException, JSONException {
        // Sends no fields besides the versionName that post always adds.
        return new UpdateAppBean(new JSONObject(post("update", Collections.<String, String>emptyMap())));
    }
}
