// Stand-in replacement of Weibo's API for this machine, statuses/update only: the app posts it over HTTPS through its proxy (see ProxyFront); statuses and their users are kept in memory.
package com.sina.mask.server;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * POST /2/statuses/update.json (status, access_token) answers as Weibo does: the new status with
 * its user, or, without a token, HTTP 403 with Weibo's error 21301. Each token the server has not
 * seen before becomes a new Weibo user.
 */
final class WeiboRoutes {
    static final String UPDATE = "/2/statuses/update.json";

    private final Map<String, JSONObject> users = new HashMap<>();
    private final List<String> statuses = new ArrayList<>();

    /** HTTP status and body of the answer to a statuses/update. */
    synchronized Object[] update(Map<String, String> p) {
        String token = p.get("access_token");
        if (token == null || token.isEmpty()) {
            JSONObject error = new JSONObject(true);
            error.put("error", "auth faild!");
            error.put("error_code", 21301);
            error.put("request", UPDATE);
            return new Object[] {403, error};
        }
        JSONObject user = users.get(token);
        if (user == null) {
            long id = 1000000000L + users.size() + 1;
            user = new JSONObject(true);
            user.put("id", id);
            user.put("screen_name", "微博用户" + (users.size() + 1));
            user.put("name", "微博用户" + (users.size() + 1));
            user.put("description", "");
            user.put("profile_image_url", "");
            user.put("avatar_large", "");
            user.put("avatar_hd", "");
            users.put(token, user);
        }
        String text = p.get("status") == null ? "" : p.get("status");
        statuses.add(text);
        JSONObject status = new JSONObject(true);
        status.put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date()));
        status.put("id", statuses.size());
        status.put("text", text);
        status.put("user", user);
        return new Object[] {200, status};
    }

    synchronized List<String> statuses() {
        return new ArrayList<>(statuses);
    }
}
