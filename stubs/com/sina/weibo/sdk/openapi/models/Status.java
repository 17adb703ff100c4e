// Stand-in for the Sina Weibo SDK: a status read from the open API's JSON.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Status {

    public String created_at;
    public String id;
    public String text;

    /** Null when the text is not a JSON object. */
    public static Status parse(String jsonString) {
        try {
            return parse(new JSONObject(jsonString));
        } catch (JSONException e) {
            return null;
        }
    }

    static Status parse(JSONObject json) {
        Status status = new Status();
        status.created_at = json.optString("created_at");
        status.id = json.optString("id");
        status.text = json.optString("text");
        return status;
    }
}
