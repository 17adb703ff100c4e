package com.sina.sinavideo.core.v2.struct;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.sina.sinavideo.core.callback.ContextCallback;
import com.sina.sinavideo.core.v2.service.VDServiceException;
import com.sina.sinavideo.core.v2.util.VDContextHolder;
import com.sina.sinavideo.interfaces.callback.ResultCallback;
import com.sina.sinavideo.util.toast.ToastManager;
import com.sina.sinavideo.core.cache.ImageLoader;

public class VDBaseApplication extends Application {
	
	public ResultCallback listener = null;
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs before onCreate, so the context holder is filled before any component reads it.
		VDContextHolder.getInstance().attach(base);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		listener = new ContextCallback(this) {
			@Override
			public final void onResult(Object obj) {
			}
		};
		
		// The registry and ImageLoader hold the same callback instance.
		VDRegistry.SingletonHolder.instance.appListener = listener;
		ToastManager.init(this, 0, 0, 0);
		ImageLoader.init(this,listener);
	}
	
	@Override
	public void onTerminate() {
		
		try {
			// A VDServiceException from stopAll skips release. It is printed and termination goes
			// on. onTerminate runs only in emulated processes.
			VDLifecycleManager.SingletonHolder.instance.stopAll();
			VDLifecycleManager.SingletonHolder.instance.release();
		} catch (VDServiceException e) {
			e.printStackTrace();
		}
		
		super.onTerminate();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		try {
			// Trim errors are printed only.
			VDLifecycleManager.SingletonHolder.instance.trimMemory();
		} catch (VDServiceException e) {
			e.printStackTrace();
		}
	}
	

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
	}
}
