package com.sina.sinavideo.core.v2.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.sina.sinavideo.core.v2.struct.VDBaseModel;
import com.sina.sinavideo.core.v2.struct.VDListeners;
import com.sina.sinavideo.core.v2.struct.VDPermanent;
import com.sina.sinavideo.core.v2.struct.VDPermanent$VDPermanentListener;
import com.sina.sinavideo.core.v2.struct.VDRegistry;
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
		
		/**
		 * 广播接受函数
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Each key in listenerMap names an intent extra. Keys the intent does not carry are
			// skipped, and an extra that is present must be a VDPermanent or the cast throws.
			Bundle bundle = intent.getExtras();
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
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		
		super.onStop();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		
		// Removed from the LocalBroadcastManager of the holder's context, before super.onDestroy()
		// finishes the activity.
		if (permanentReceiver != null) {
			LocalBroadcastManager.getInstance(VDContextHolder.getInstance().context)
			.unregisterReceiver(permanentReceiver);
		}
		
		// Only activities that implement VDActivityListener are removed from VDRegistry.
		if (this instanceof VDListeners.VDActivityListener)
			VDRegistry.getInstance().unregister((VDListeners.VDActivityListener)this);
		
		super.onDestroy();
	}
}
