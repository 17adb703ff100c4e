// Stand-in for the QQ SDK: shares to QZone nowhere; it keeps the parameters and answers as QQ does.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * shareToQzone keeps the parameters in lastParams and answers on the main looper: onComplete with
 * the JSON object {"ret":0} when "targetUrl" is set, else onError.
 */
public class Tencent {

    /** Stand-in plumbing: the parameters of the last share. */
    public static volatile Bundle lastParams;

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        lastParams = params;
        answer(params, listener);
    }

    /** Stand-in plumbing, also for QQShare: answers a share on the main looper as QQ does. */
    public static void answer(final Bundle params, final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(params.getString("targetUrl"))) {
                    listener.onError(new UiError("targetUrl is empty"));
                    return;
                }
                try {
                    listener.onComplete(new JSONObject().put("ret", 0));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
