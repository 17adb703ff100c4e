// Stand-in for the QQ SDK: the app's QQ sign-in, holding its token.
package com.tencent.connect.auth;

import android.content.Context;

public class QQAuth {

    private final QQToken token = new QQToken();

    private QQAuth() {
    }

    public static QQAuth createInstance(String appId, Context context) {
        return new QQAuth();
    }

    public QQToken getQQToken() {
        return token;
    }
}
