package com.sina.mask.presenter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sina.mask.json.response.BaseResponseModel;
import com.sina.sinavideo.error.HttpError;
import com.sina.sinavideo.extra.RequestMarker;
import com.sina.sinavideo.request.RequestCallback;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends requests through the API client and reports each result as a local broadcast with
 * getAction(): STATUS (boolean), DATA (the reply model) and TYPE (the int given to track).
 */
public abstract class Presenter<T> implements RequestCallback<RequestMarker> {
    public static final String STATUS = "com.sina.mask.manager.intent.STATUS";
    public static final String DATA = "com.sina.mask.manager.intent.DATA";
    public static final String TYPE = "com.sina.mask.manager.intent.TYPE";

    protected final Context context;
    protected final T apiClient;
    private final Map<Integer, Integer> types = new ConcurrentHashMap<Integer, Integer>();

    public Presenter(Context context, T apiClient) {
        this.context = context.getApplicationContext();
        this.apiClient = apiClient;
    }

    public String getAction() {
        return "com.sina.mask.manager.action." + getClass().getName();
    }

    /** Remembers the TYPE that the result of request id is broadcast with. */
    protected final void track(int id, int type) {
        types.put(id, type);
    }

    @Override
    public void notifySuccess(int id, RequestMarker data) {
        Integer type = types.remove(id);
        // A reply whose code is not success is reported as a failure.
        boolean ok = !(data instanceof BaseResponseModel) || ((BaseResponseModel) data).isSucc();
        send(ok, data instanceof Serializable ? (Serializable) data : null, type == null ? -1 : type);
    }

    @Override
    public void notifyFailure(int id, HttpError error) {
        Integer type = types.remove(id);
        send(false, null, type == null ? -1 : type);
    }

    private void send(boolean status, Serializable data, int type) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(result(status, data, type));
    }

    /** The broadcast that reports a result. */
    protected Intent result(boolean status, Serializable data, int type) {
        Intent intent = new Intent(getAction());
        intent.putExtra(STATUS, status);
        intent.putExtra(DATA, data);
        intent.putExtra(TYPE, type);
        return intent;
    }
}
