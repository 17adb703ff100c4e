// Stand-in for the Sina Weibo SDK: answers a status update as the Weibo server would, from the token and text alone, posting nowhere.
package com.sina.weibo.sdk.openapi;

import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * update answers on the main looper: with a valid token, the JSON of the new status (created_at,
 * id, text); otherwise a WeiboException whose message is the JSON of an expired_token
 * error (error_code 21327).
 */
public class StatusesAPI {

    private static long lastId;

    private final Oauth2AccessToken accessToken;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public StatusesAPI(Oauth2AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public void update(String content, String lat, String lon, final RequestListener listener) {
        final String reply;
        final boolean ok = accessToken.isSessionValid();
        try {
            if (ok) {
                reply = new JSONObject()
                        .put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date()))
                        .put("id", nextId())
                        .put("text", content).toString();
            } else {
                reply = new JSONObject().put("error", "expired_token").put("error_code", 21327)
                        .put("request", "/2/statuses/update.json").toString();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    listener.onComplete(reply);
                } else {
                    listener.onWeiboException(new WeiboException(reply));
                }
            }
        });
    }

    private static synchronized long nextId() {
        return ++lastId;
    }
}
