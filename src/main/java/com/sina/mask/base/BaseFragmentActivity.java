/*
 * Gives fragment-hosting activities the same request handling and optional presenter screen as
 * BaseActivity. onCreate takes the shared request manager from the application. Only when
 * getLayoutId returns a non-zero id does it build the title bar and content through
 * PresenterScreens, create the presenter from the API client, let findView bind the views, and
 * register the local receiver. Request results can arrive on any thread through notifySuccess and
 * notifyFailure, which remove the id from the request manager and then switch to the UI thread.
 * onDestroy detaches from the request manager and unregisters the receiver before the base
 * teardown.
 */
package com.sina.mask.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.sina.mask.SinaMaskApplication;
import com.sina.mask.presenter.Presenter;
import com.sina.mask.view.TitleBar;
import com.sina.sinavideo.core.activity.input.ActivityInput;
import com.sina.mask.request.SinaMaskRequest;
import com.sina.mask.utils.RetryThrottle;
import com.sina.sinavideo.error.HttpError;
import com.sina.sinavideo.extra.RequestMarker;
import com.sina.sinavideo.request.RequestCallback;
import com.sina.sinavideo.util.Logger;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragmentActivity<T extends Presenter> extends FragmentActivity implements
        RequestCallback, PresenterScreens.Hooks {

    /** The presenter-based screen members, as in BaseActivity. */
    protected T mManager;
    protected TitleBar mTitleBar;
    /**
     * Set only for layout screens by PresenterScreens.register; it stays null otherwise, which is
     * what the onDestroy check depends on.
     */
    private BroadcastReceiver managerReceiver;

    protected SinaMaskRequest requestManager;

    @Override
    final public void notifySuccess(final int id, Object object) {
        // The result object must be a RequestMarker, otherwise this cast throws
        // ClassCastException.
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
                .getRequestManager();
        if (getLayoutId() != 0) {
            mTitleBar = new TitleBar(this);
            View content = PresenterScreens.setContent(this, mTitleBar, getLayoutId());
            // The presenter is created after the content view is set, and findView receives that
            // inflated content before the receiver is registered.
            mManager = (T) createPresenter(getSinaApplication().getApiClient());
            findView(content);
            managerReceiver = PresenterScreens.register(this, mManager, this);
        }
    }

    /**
     * Returning 0, the default, skips the whole title bar and presenter setup in onCreate.
     */
    public int getLayoutId() {
        return 0;
    }

    public Presenter createPresenter(ActivityInput input) {
        return null;
    }

    public void findView(View root) {
    }

    public void registerFilter(IntentFilter filter) {
    }

    public void onReceive(Context context, Intent intent) {
    }

    public void onOtherBroadcast(Context context, Intent intent) {
    }

    public final SinaMaskApplication getSinaApplication() {
        return (SinaMaskApplication) getApplication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (requestManager != null) {
            // Runs only while a request manager is held, which is between onCreate and onDestroy;
            // the return value is ignored.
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
        // Detaches this activity's callbacks from the shared request manager before the base
        // teardown.
        if (requestManager != null) {
            requestManager.cancelCallback(this);
        }
        if (managerReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
        super.onDestroy();
        requestManager = null;
    }

    @Override
    final public void notifyFailure(final int id, final HttpError error) {
        requestManager.removeId(this, id);
        this.runOnUiThread(new Runnable() {
            public void run() {
                // Only the request id is passed on. The HttpError is not forwarded.
                onRequestError(id);
            }
        });
    }

    protected void onSuccessReceived(int requestId,
            RequestMarker marker) {
    }

    /**
     * Does nothing by default; subclasses override it to react to failures and receive only the
     * request id.
     */
    protected void onRequestError(int requestId) {
    }

}
