/*
 * Keeps track of which request ids were issued for each callback, so requests can be cancelled by
 * id, by callback or all at once through the executor held in requestManager. Subclasses register
 * ids with addId. removeId drops one id and deletes a callback's entry once its list is empty.
 * Every change to the map happens under a lock on the map itself. This keeps the check-then-put in
 * addId and the edits to each list atomic, even though the map is also a ConcurrentHashMap.
 */
package com.sina.sinavideo.core.http.record;

import android.content.Context;

import com.sina.sinavideo.extra.RequestMarker;
import com.sina.sinavideo.request.RequestCallback;
import com.sina.sinavideo.request.RequestExecutor;
import com.sina.sinavideo.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 请求记录
 */
public class RequestRecorder {

    protected Context context;
    protected RequestExecutor requestManager;
    /**
     * Maps each callback to the ids of its outstanding requests, and a callback with no ids has no
     * entry. Registering the same id twice for one callback stores it twice.
     */
    protected Map<RequestCallback<RequestMarker>, List<Integer>> callbackIds;

    /**
     * 构造函数
     * @param executor - 请求执行器
     * @param c - 上下文环境
     */
    public RequestRecorder(RequestExecutor executor, Context c) {
        context = c;
        requestManager = executor;
        callbackIds = new ConcurrentHashMap<RequestCallback<RequestMarker>, List<Integer>>();
    }

    /**
     * 添加请求
     * @param c - 请求回调<RequestCallback<RequestMarker>>
     * @param requestId - 请求的ID
     */
    protected final void addId(RequestCallback<RequestMarker> c, int requestId) {
        synchronized (callbackIds) {
            if(callbackIds.containsKey(c)) {
                // The separate containsKey and get calls agree with each other because every
                // method here that changes the map holds this same lock.
                callbackIds.get(c).add(requestId);
            } else {
                List<Integer> requestIds = new ArrayList<Integer>();
                requestIds.add(requestId);
                callbackIds.put(c, requestIds);
            }
        }
    }
    
    /**
     * 移除请求
     * @param c - 请求回调<RequestCallback<RequestMarker>>
     * @param requestId - 请求的ID
     */
    public final void removeId(RequestCallback<RequestMarker> c, int requestId) {
        synchronized (callbackIds) {
                // A null callback is logged and ignored, since ConcurrentHashMap.get throws on a
                // null key.
                if (c == null) {
                    Logger.debug("RecordRequest", "callback is Null");
                    return;
                }
                
                List<Integer> requestIds = callbackIds.get(c);
                if(requestIds != null && requestIds.contains(requestId)) {
                    // The id is turned into a position first, because List.remove with an int
                    // argument removes by index, not by value. For a duplicate id only the first
                    // copy is removed.
                    int index = requestIds.indexOf(requestId);
                    requestIds.remove(index);

                    if(requestIds.size() == 0) {
                        callbackIds.remove(c);
                    }
                }
        }
    }

    /**
     * 取消请求
     * @param requestId - 请求的ID
     */
    public final void cancelRequest(int requestId) {
        requestManager.cancelById(requestId);
    }

    /**
     * 取消全部请求
     */
    public final void cancelAll() {
        // The executor cancels everything first. Each list is then cleared as it is taken out, so
        // any list obtained earlier from the map also ends up empty. ConcurrentHashMap allows
        // removing keys while iterating its key set.
        requestManager.cancelAll();

        synchronized (callbackIds) {
            Set<RequestCallback<RequestMarker>> keys = callbackIds.keySet();
        	for(RequestCallback<RequestMarker> key : keys) {
                callbackIds.remove(key).clear();
            }
            callbackIds.clear();
        }
    }

    /**
     * 移除请求的回调
     * @param c - 请求回调<RequestCallback<RequestMarker>>
     */
    public final void cancelCallback(RequestCallback<RequestMarker> c) {
        List<Integer> ids = null;
        synchronized (callbackIds) {
            Set<RequestCallback<RequestMarker>> callbacks = callbackIds.keySet();
            for(RequestCallback<RequestMarker> callback : callbacks) {
                // The callback is matched by reference rather than equals, and only the first
                // match is removed.
                if (callback == c) {
                    ids = callbackIds.remove(callback);
                    break;
                }
            }
        }

        // Cancelling runs after the lock is released, on a list already detached from the map, so
        // the map is not held while calling into the executor.
        if(ids != null && ids.size() > 0) {
            for(Integer id : ids) {
            	requestManager.cancelById(id);
            }
            ids.clear();
        }
    }
}
