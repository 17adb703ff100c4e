// Stand-in for the WeChat SDK: shares nowhere; it keeps the last request sent and answers it through the app's WXEntryActivity as WeChat does.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * sendReq checks the request as WeChat would (a message with a web page URL of 1 to 10240
 * characters, a thumbnail of at most 32 KB) and returns false, sending nothing, when it fails.
 * Otherwise it keeps the request in lastReq and, on the main looper, starts the activity
 * "<package>.wxapi.WXEntryActivity" (new task) with the answer in its extras: errCode 0.
 * handleIntent reads that answer back and calls onResp; it returns false for an intent without
 * one.
 */
public final class WXApiImpl implements IWXAPI {

    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";

    /** Stand-in plumbing: the last request sendReq accepted. */
    public static volatile BaseReq lastReq;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    WXApiImpl(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean registerApp(String appId) {
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (req == null || !req.checkArgs()) {
            return false;
        }
        lastReq = req;
        final Intent answer = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_ERR_CODE, 0);
        handler.post(new Runnable() {
            @Override
            public void run() {
                context.startActivity(answer);
            }
        });
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler eventHandler) {
        if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
            return false;
        }
        BaseResp resp = new BaseResp();
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
        eventHandler.onResp(resp);
        return true;
    }
}
