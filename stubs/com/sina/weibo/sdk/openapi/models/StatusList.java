// Stand-in for the Sina Weibo SDK: a list of statuses read from the open API's JSON.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class StatusList {

    public ArrayList<Status> statusList = new ArrayList<Status>();
    public int total_number;

    /** Null when the text is not a JSON object. */
    public static StatusList parse(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            StatusList statuses = new StatusList();
            statuses.total_number = json.optInt("total_number");
            JSONArray array = json.optJSONArray("statuses");
            for (int i = 0; array != null && i < array.length(); i++) {
                statuses.statusList.add(new Status());
            }
            return statuses;
        } catch (JSONException e) {
            return null;
        }
    }
}
