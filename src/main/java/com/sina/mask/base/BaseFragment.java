package com.sina.mask.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sina.mask.SinaMaskApplication;
import com.sina.mask.activity.MainActivity;
import com.sina.mask.request.SinaMaskRequest;
import com.sina.sinavideo.error.HttpError;
import com.sina.sinavideo.extra.RequestMarker;
import com.sina.sinavideo.request.RequestCallback;
import com.sina.sinavideo.util.Logger;

/**
 * Abstract class that should be the super class of all the Fragment classes we
 * use in our app. It contains all the common shared behavior of these
 * Fragments. The root view is created once and reused afterwards.
 */
public abstract class BaseFragment extends Fragment implements RequestCallback {
    /**
     * All the subclasses of this class should use this reference to send a
     * request.
     */
    protected SinaMaskRequest requestManager;
    /**
     * The root view of this fragment. It is kept and reused so that the view
     * is not created repeatedly; it also tells whether the view has already
     * been created in onCreateView.
     */
    private View rootView;

    /**
     * Must only run while the fragment is attached. getActivity() returns null after detach, and
     * this call then throws NullPointerException.
     */
    @Override
    final public void notifySuccess(final int id, Object object) {
        final RequestMarker marker = (RequestMarker) object;
        requestManager.removeId(this, id);
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                onSuccessReceived(id, marker);
            }
        });
    }

    /**
     * Lets an owner inject a manager before onCreate. onCreate and onCreateView only create one
     * when none was set.
     */
    public final void setRequestManager(final SinaMaskRequest request) {
        this.requestManager = request;
    }

    /**
     * Returns null before the fragment is attached, which is why both onCreate and onCreateView
     * try again when the field is still null.
     */
    private SinaMaskRequest createRequestManager() {
        return getActivity() == null ? null
                : ((SinaMaskApplication) getActivity().getApplication())
                        .getRequestManager();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a MainActivity host keeps a registry, and this fragment is registered there with
        // its layout id.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).registerFragment(getTabIndex(), this);
        }
    }

    /**
     * Retrieve the instance of <code>SinaMaskRequest</code> from
     * {@link SinaMaskApplication}.
     * 
     * {@inheritDoc}
     * 
     * @see android.support.v4.app.Fragment#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (requestManager == null) {
            requestManager = createRequestManager();
        }
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger.debug("BaseFragment", "BaseFragment onCreateView ===== mRequest = "
                + requestManager);
        if (requestManager == null) {
            requestManager = createRequestManager();
        }
        // The view is built once per fragment instance and returned again each time the fragment's
        // view is recreated. Widget state set on it therefore carries over.
        if (rootView == null) {
            rootView = createView(inflater);
        } else {
            // A reused view may still be attached to its previous container. Adding a child that
            // already has a parent throws IllegalStateException, so it is detached first.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    /**
     * Subclasses should implement this method to create their own view.This
     * method will be called in onCreateView if the root view is not created yet.
     * 
     * @param inflater
     *            a {@link LayoutInflater} instance
     * @return the root view of this fragment
     */
    protected abstract View createView(LayoutInflater inflater);

    @Override
    public void onDestroyView() {
        Logger.debug("BaseFragment", "BaseFragment onDestroyView ===== ");
        // rootView is kept here so the next onCreateView can return it.
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Logger.debug("BaseFragment", "BaseFragment onDestroy ===== ");
        // Callbacks are cancelled only when the fragment itself is destroyed, not when its view
        // is. Requests keep reporting while the view is torn down and rebuilt.
        super.onDestroy();
        if (requestManager != null) {
            requestManager.cancelCallback(this);
        }
    }

    @Override
    final public void notifyFailure(final int id, final HttpError error) {
        requestManager.removeId(this, id);
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Only the request id is passed on. The HttpError is dropped.
                onRequestError(id);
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
    protected abstract void onSuccessReceived(int requestId,
            RequestMarker marker);

    /**
     * Subclasses should implement this method to handle the failure request
     * response.This method is executed in the main thread so it is allowed to
     * use UI related code
     * 
     * @param requestId
     *            The corresponding request id
     */
    protected abstract void onRequestError(int requestId);

    protected abstract int getTabIndex();

}
