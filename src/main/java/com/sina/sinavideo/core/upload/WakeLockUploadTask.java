/*
 * Connect task for uploads that keeps the CPU running: onStart acquires a partial wake lock after
 * the base start work, and onFinish releases it and drops the context afterward.
 */
package com.sina.sinavideo.core.upload;

import android.content.Context;
import android.os.PowerManager;

import com.sina.sinavideo.request.HttpRequest;
import com.sina.sinavideo.core.http.HttpHandlerImpl;

/**
 * 带WakeLock的上传任务
 * @param <T>
 */
public final class WakeLockUploadTask<T> extends HttpHandlerImpl.ConnectTask<T> {
	
	Context context;
	PowerManager.WakeLock wakeLock = null;

	public WakeLockUploadTask(HttpHandlerImpl httpHandlerImpl, HttpRequest<T> request, Context context) {
		// Qualified super call ties this inner-class task to the given handler instance.
		httpHandlerImpl.super(request);
		this.context = context;
	}
	
	@Override
	public final void onStart() {
		super.onStart();
		// The null check stops a second onStart from acquiring another lock.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UploadRunnable");
			wakeLock.acquire();
		}
	}

	@Override
	public final void onFinish() {
		super.onFinish();
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		// onStart must not run after this, since context is then null.
		context = null;
	}
}
