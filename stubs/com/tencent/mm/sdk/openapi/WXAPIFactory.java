// Stand-in for the WeChat SDK: makes the app's link to WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public final class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApiImpl(context);
    }
}
