package com.sina.sinavideo.core.v2.base;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.sina.sinavideo.core.cache.ImageLoader;
import com.sina.sinavideo.core.callback.ContextCallback;
import com.sina.sinavideo.core.v2.service.VDServiceException;
import com.sina.sinavideo.core.v2.struct.VDLifecycleManager;
import com.sina.sinavideo.core.v2.struct.VDRegistry;
import com.sina.sinavideo.core.v2.util.VDContextHolder;
import com.sina.sinavideo.interfaces.callback.ResultCallback;
import com.sina.sinavideo.util.toast.ToastManager;

public class VDBaseApplication extends Application {
	
	public ResultCallback listener = null;
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// attachBaseContext runs before onCreate, so the holder has a context before ToastManager,
		// ImageLoader or VDFileUtil read it. attach must come before init.
		VDContextHolder.getInstance().attach(base);
		VDContextHolder.getInstance().init();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		listener = new ContextCallback(this) {
			@Override
			public final void onResult(Object obj) {
			}
		};
		
		// The registry and ImageLoader share this one callback instance.
		VDRegistry.getInstance().appListener = listener;
		ToastManager.init(this, 0, 0, 0);
		ImageLoader.init(this,listener);
	}
	
	@Override
	public void onTerminate() {
		
		try {
			// If stopAll throws, release is skipped and the error is only printed. Android calls
			// onTerminate only in emulated processes.
			VDLifecycleManager.getInstance().stopAll();
			VDLifecycleManager.getInstance().release();
		} catch (VDServiceException e) {
			e.printStackTrace();
		}
		
		super.onTerminate();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		try {
			// A trim failure is printed and not rethrown.
			VDLifecycleManager.getInstance().trimMemory();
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
