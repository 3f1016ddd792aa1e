/*
 * Keeps the update check's JSON and reads each field only when its getter is called, giving empty
 * strings for missing fields.
 */
package com.tormedex.bean;

import org.json.JSONObject;

/**
 * The server's answer to the update check.
 */
public class UpdateAppBean {

    private JSONObject json;

    public UpdateAppBean(JSONObject json) {
        this.json = json;
    }

    public PublicBean getPublicBean() {
        // Builds a fresh PublicBean on each call instead of keeping one, unlike GeXinResBeanInfo.
        return new PublicBean(json);
    }

    // "0" when the server has a newer version
    public String existNewVersion() {
        return json.optString("existNewVersion");
    }

    public String getUpdateVersion() {
        return json.optString("updateVersion");
    }

    public String getUpdateURL() {
        return json.optString("updateURL");
    }
}
