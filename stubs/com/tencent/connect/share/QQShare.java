// Stand-in for the QQ SDK: shares to a QQ friend nowhere; it keeps the parameters and answers as QQ does.
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

/**
 * shareToQQ keeps the parameters in lastParams and answers on the main looper: onComplete with
 * the JSON object {"ret":0} when "targetUrl" is set, else onError.
 */
public class QQShare {

    /** Stand-in plumbing: the parameters of the last share. */
    public static volatile Bundle lastParams;

    public QQShare(Context context, QQToken token) {
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        lastParams = params;
        Tencent.answer(params, listener);
    }
}
