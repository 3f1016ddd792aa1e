/*
 * Reads the status string out of any JSON answer from the server.
 */
package com.tormedex.bean;

import org.json.JSONObject;

/**
 * The part that every answer of the server has.
 */
public class PublicBean {

    private String status;

    public PublicBean(JSONObject json) {
        // optString gives an empty string, not an exception, when status is missing.
        status = json.optString("status");
    }

    public String getStatus() {
        return status;
    }
}
