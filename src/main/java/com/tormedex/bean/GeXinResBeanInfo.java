/*
 * Wraps the JSON answer of NetClient.uploadClientId and exposes only its status field, read
 * through PublicBean.
 */
package com.tormedex.bean;

import org.json.JSONObject;

/**
 * The server's answer to the push client id upload.
 */
public class GeXinResBeanInfo {

    private PublicBean publicBean;

    public GeXinResBeanInfo(JSONObject json) {
        // Parsed once here, so every getPublicBean call returns the same object.
        publicBean = new PublicBean(json);
    }

    public PublicBean getPublicBean() {
        return publicBean;
    }
}
