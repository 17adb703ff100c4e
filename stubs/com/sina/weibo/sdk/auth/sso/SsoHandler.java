// Stand-in for the Sina Weibo SDK: a sign-in whose outcome is set by the system property weibo.auth.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * authorize reads weibo.auth when it is called and answers on the main looper:
 * "ok" signs in user "1" for 3600 s with a token made from the app key and the time (onComplete),
 * "code" completes with an authorization code and no token (onComplete), "cancel" calls onCancel,
 * and any other value or none calls onWeiboException("not signed in").
 * No sign-in screen is opened, so authorizeCallBack has no result to take.
 */
public class SsoHandler {

    private final WeiboAuth weiboAuth;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
        this.weiboAuth = weiboAuth;
    }

    public void authorize(final WeiboAuthListener listener) {
        final String outcome = System.getProperty("weibo.auth");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if ("ok".equals(outcome)) {
                    Bundle values = new Bundle();
                    values.putString("uid", "1");
                    values.putString("access_token", "2.00" + Integer.toHexString(
                            (weiboAuth.getAppKey() + System.currentTimeMillis()).hashCode()));
                    values.putString("expires_in", "3600");
                    listener.onComplete(values);
                } else if ("code".equals(outcome)) {
                    Bundle values = new Bundle();
                    values.putString("code", Integer.toHexString(weiboAuth.getAppKey().hashCode()));
                    listener.onComplete(values);
                } else if ("cancel".equals(outcome)) {
                    listener.onCancel();
                } else {
                    listener.onWeiboException(new WeiboException("not signed in"));
                }
            }
        });
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
