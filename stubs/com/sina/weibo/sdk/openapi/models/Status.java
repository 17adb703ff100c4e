// Stand-in for the Sina Weibo SDK: a status of the open API; parse only checks that the text is JSON and keeps none of its fields.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Status {

    /** Null when the text is not a JSON object. */
    public static Status parse(String jsonString) {
        try {
            new JSONObject(jsonString);
            return new Status();
        } catch (JSONException e) {
            return null;
        }
    }
}
