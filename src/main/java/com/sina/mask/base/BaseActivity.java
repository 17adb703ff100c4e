package com.sina.mask.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.sina.mask.SinaMaskApplication;
import com.sina.mask.presenter.Presenter;
import com.sina.mask.utils.AppPrefs;
import com.sina.mask.view.TitleBar;
import com.sina.sinavideo.core.activity.input.ActivityInput;
import com.sina.mask.request.SinaMaskRequest;
import com.sina.mask.utils.RetryThrottle;
import com.sina.sinavideo.error.HttpError;
import com.sina.sinavideo.extra.RequestMarker;
import com.sina.sinavideo.request.RequestCallback;
import com.sina.sinavideo.util.Logger;
import com.sina.sinavideo.util.ui.ToastManager;
import com.umeng.analytics.MobclickAgent;

/**
 * Abstract class that should be the super class of all the Activity classes we
 * use in our app. It contains all the common shared behavior of these
 * Activities.
 */
public abstract class BaseActivity<T extends Presenter> extends Activity implements RequestCallback,
        PresenterScreens.Hooks {
    /**
     * Presenter-based screens (getLayoutId() not 0): the presenter from createPresenter, the title
     * bar above the layout, and the receiver of the presenter's results.
     */
    protected T mManager;
    protected TitleBar mTitleBar;
    private BroadcastReceiver managerReceiver;

    /**
     * All the subclasses of this class should use this reference to send a
     * request.
     */
    protected SinaMaskRequest requestManager;

    /**
     * Final so every subclass gets the same bookkeeping. The id is removed from the request
     * manager before the result is posted to the UI thread. The payload must be a RequestMarker,
     * or the cast throws ClassCastException.
     */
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

    /**
     * Retrieve the instance of <code>SinaMaskRequest</code> from
     * {@link SinaMaskApplication}.
     * 
     * {@inheritDoc}
     * 
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires getApplication() to return a SinaMaskApplication. Any other
        // application class throws ClassCastException here.
        requestManager = ((SinaMaskApplication) getApplication())
                .getRequestManager();
        if (getLayoutId() != 0) {
            mTitleBar = new TitleBar(this);
            View content = PresenterScreens.setContent(this, mTitleBar, getLayoutId());
            mManager = (T) createPresenter(getSinaApplication().getApiClient());
            findView(content);
            managerReceiver = PresenterScreens.register(this, mManager, this);
        }
    }

    /** The layout under the title bar; 0 (the default) leaves the content to the subclass. */
    public int getLayoutId() {
        return 0;
    }

    public Presenter createPresenter(ActivityInput input) {
        return null;
    }

    /** Called once the layout is set and the presenter made, with the inflated layout. */
    public void findView(View root) {
    }

    /** Adds the actions whose local broadcasts go to onOtherBroadcast. */
    public void registerFilter(IntentFilter filter) {
    }

    /** A result of the presenter (extras Presenter.STATUS, DATA, TYPE). */
    public void onReceive(Context context, Intent intent) {
    }

    public void onOtherBroadcast(Context context, Intent intent) {
    }

    public final AppPrefs getSp() {
        return AppPrefs.peekInstance();
    }

    public final SinaMaskApplication getSinaApplication() {
        return (SinaMaskApplication) getApplication();
    }

    @Override
    protected void onDestroy() {
        Logger.debug("BaseActivity", "onDestroy ===== " + getClass().getSimpleName());
        // Detaching this callback stops responses that arrive later from being delivered to a
        // destroyed activity.
        if (requestManager != null) {
            requestManager.cancelCallback(this);
        }
        // Dismisses any toast still showing through the shared ToastManager so it does not outlive
        // this screen.
        ToastManager.peekInstance().dismiss();
        if (managerReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
        super.onDestroy();
        // Cleared only after cancelCallback and super.onDestroy have run, so the guarded checks in
        // onResume and onDestroy treat the manager as gone.
        requestManager = null;
    }

    @Override
    final public void notifyFailure(final int id, final HttpError error) {
        requestManager.removeId(this, id);
        this.runOnUiThread(new Runnable() {
            public void run() {
                onErrorReceived(id, error);
            }
        });
    }

    /**
     * Subclasses should implement this method to handle the success request
     * response.This method is executed in the main thread so it is allowed to
     * use UI related codes.
     * 
     * @param requestId
     *            The corresponding request id
     * @param marker
     *            The {@link RequestMarker} delivered with the response.
     */
    protected void onSuccessReceived(int requestId,
            RequestMarker marker) {
    }

    /**
     * Subclasses should implement this method to handle the failure request
     * response.This method is executed in the main thread so it is allowed to
     * use UI related codes.
     * 
     * @param requestId
     *            The corresponding request id
     * @param error
     *            The corresponding {@link HttpError} instance
     */
    protected void onErrorReceived(int requestId, HttpError error) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (requestManager != null) {
            RetryThrottle.canRetry();
        }
        // MobclickAgent.onResume and onPause are paired in every activity so the session time
        // between them is measured.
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
        // Runs on every stop, including moves between this app's own screens.
        RetryThrottle.checkNetwork(getApplicationContext());
    }

}
