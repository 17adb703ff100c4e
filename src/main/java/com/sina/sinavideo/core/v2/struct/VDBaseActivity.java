package com.sina.sinavideo.core.v2.struct;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.sina.sinavideo.core.v2.util.VDContextHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class VDBaseActivity extends Activity {
	
	/**
	 * 永久缓存广播接收者
	 */
	private VDPermanentReceiver permanentReceiver = null;
	
	/**
	 * 监听永久缓存广播机制类
	 *
	 */
	protected class VDPermanentReceiver extends BroadcastReceiver {
		
		/**
		 * 广播对应监听
		 */
		private Map<String, Set<VDPermanent$VDPermanentListener>> listenerMap = new HashMap<String, Set<VDPermanent$VDPermanentListener>>();
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			Bundle bundle = intent.getExtras();
			// Every registered key is looked up as an extra. Missing ones are skipped, and one
			// that is present must be a VDPermanent.
			Set<String> keySet = listenerMap.keySet();
			for (String key : keySet) {
				VDPermanent aPermanent = bundle == null ? null : (VDPermanent)bundle.get(key);
				if (listenerMap == null || aPermanent == null)
					continue;
				Set<VDPermanent$VDPermanentListener> registeredListeners = listenerMap.get(key);
				for (VDPermanent$VDPermanentListener listener : registeredListeners) {
					VDBaseModel data = aPermanent.data;
				}
			}
		}
	}

	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		
		// Unregister from the LocalBroadcastManager of the holder context before
		// super.onDestroy().
		if (permanentReceiver != null) {
			LocalBroadcastManager.getInstance(VDContextHolder.getInstance().context)
			.unregisterReceiver(permanentReceiver);
		}
		
		// Only activities that are a VDActivityListener are removed from the registry singleton.
		if (this instanceof VDListeners.VDActivityListener)
			VDRegistry.SingletonHolder.instance.unregister((VDListeners.VDActivityListener)this);
		
		super.onDestroy();
	}

}
