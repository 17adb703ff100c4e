package com.sina.sinavideo.core.v2.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.sina.sinavideo.util.ServiceUtil;

/**
 * 定时唤醒
 *
 */
public class VDDaemonService extends Service {  

	
	
	private TimeTickReceiver timeTickReceiver;
	
	private ServiceRestartReceiver serviceRestartReceiver;
	
	/**
	 * Static and never set in this class. While it is null, both receivers return without acting.
	 */
	private static Class<?> watchedClass = null;
	

	@Override 
	public void onCreate() { 
		super.onCreate(); 
		// Below API 18 the service runs in the foreground with an empty Notification. onDestroy
		// undoes this under the same check.
		if (Build.VERSION.SDK_INT < 18) {
			startForeground(97789, new Notification()); 
		}
		serviceRestartReceiver = new ServiceRestartReceiver();
		IntentFilter filter = new IntentFilter();
		// Each of these frequent system broadcasts is a chance to check the watched service.
		// TIME_TICK arrives once a minute and reaches only receivers registered in code.
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		filter.addAction("android.net.wifi.SCAN_RESULTS");
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction("android.location.GPS_FIX_CHANGE");
		registerReceiver(serviceRestartReceiver, filter);
	} 
	

	@Override
	public void onDestroy() { 
		super.onDestroy();
		if (Build.VERSION.SDK_INT < 18) {
			stopForeground(true); 
		}
		// Both receivers are unregistered first, then the service starts itself again.
		unregisterReceiver(timeTickReceiver) ;
		unregisterReceiver(serviceRestartReceiver);
		startService(new Intent(this, VDDaemonService.class)) ;
	} 
	

	@Override 
	public IBinder onBind(Intent intent) { 
		return null; 
	} 
	

	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) { 
		// onStartCommand runs for every start request. The null check keeps the tick receiver from
		// being registered twice.
		if (timeTickReceiver == null) { 
			timeTickReceiver = new TimeTickReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_TIME_TICK);
			registerReceiver(timeTickReceiver, filter) ; 
		} 
		// The restart mode comes from Service's default return value, not from the flags argument
		// passed here.
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	} 
	

	/** 
	 * 收到系统广播时，若被监视的服务未运行则重新启动
	 */
	
	final class ServiceRestartReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			
			if (watchedClass == null) {
				return ;
			}
			
			// startService here is the enclosing service's method, since the receiver is an inner
			// class.
			if (!ServiceUtil.isRunning(context, watchedClass.getName())) {
				Intent timeIntent = new Intent(context, watchedClass);
				startService(timeIntent);
			}	
		}
	}
	
	final class TimeTickReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();			
			if (Intent.ACTION_TIME_TICK.equals(action)) {
				if (watchedClass == null) {
					return ;
				}
				
				if (!ServiceUtil.isRunning(context, watchedClass.getName())) {
					Intent timeIntent = new Intent(context, watchedClass);
					startService(timeIntent);
				}	
			}
		}
		
	}
}
