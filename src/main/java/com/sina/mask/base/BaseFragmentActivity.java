package com.sina.mask.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.sina.mask.SinaMaskApplication;
import com.sina.mask.request.SinaMaskRequest;
import com.sina.mask.utils.RetryThrottle;
import com.sina.sinavideo.error.HttpError;
import com.sina.sinavideo.extra.RequestMarker;
import com.sina.sinavideo.request.RequestCallback;
import com.sina.sinavideo.util.Logger;
import com.umeng.analytics.MobclickAgent;

/**
 * Fragment-activity counterpart of BaseActivity, with the same request and analytics lifecycle.
 * Here failures reach subclasses only as a request id, and no toast is dismissed on destroy.
 */
public abstract class BaseFragmentActivity extends FragmentActivity implements
        RequestCallback {

    protected SinaMaskRequest requestManager;

    @Override
    final public void notifySuccess(final int id, Object object) {
        final RequestMarker marker = (RequestMarker) object;
        requestManager.removeId(this, id);
        this.runOnUiThread(new Runnable() {
            public void run() {
                onSuccessReceived(id, marker);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestManager = ((SinaMaskApplication) getApplication())
                .getMessageManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (requestManager != null) {
            getApplicationContext();
            RetryThrottle.canRetry();
        }
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        RetryThrottle.checkNetwork(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        Logger.debug("BaseFragmentActivity", "onDestroy ===== ");
        if (requestManager != null) {
            requestManager.cancelCallback(this);
        }
        super.onDestroy();
        // Cleared only after cancelCallback has detached this activity.
        requestManager = null;
    }

    @Override
    final public void notifyFailure(final int id, final HttpError error) {
        requestManager.removeId(this, id);
        this.runOnUiThread(new Runnable() {
            public void run() {
                // The value passed on is the request id, whatever the parameter is named. The
                // HttpError is not forwarded.
                onErrorCode(id);
            }
        });
    }

    protected abstract void onSuccessReceived(int requestId,
            RequestMarker marker);

    protected abstract void onErrorCode(int errorCode);

}
