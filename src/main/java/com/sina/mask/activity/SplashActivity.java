/*
 * Shows the splash layout, then after 2000 ms opens GuideActivity when the "has_seen_guide"
 * preference is false, otherwise MainActivity, and finishes. The opening is a delayed runnable
 * posted on jumpHandler, so onDestroy cancels it by clearing that handler. The back key is
 * ignored, and initialize runs on a separate thread.
 */
package com.sina.mask.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.sina.mask.R;
import com.sina.mask.base.BaseBroadcastReceiverActivity;
import com.sina.mask.utils.AppPrefs;
import com.sina.sinavideo.core.cache.ImageLoader;
import com.sina.sinavideo.error.HttpError;
import com.sina.sinavideo.extra.RequestMarker;
import com.sina.sinavideo.util.Logger;

public class SplashActivity extends BaseBroadcastReceiverActivity {
	private Handler jumpHandler;
	/**
	 * Guarded by the SplashActivity class lock in both the handler and onCreate, so at most one of
	 * them can claim the navigation.
	 */
	private boolean jumped;
	private ImageLoader imageLoader;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		jumpHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				synchronized (SplashActivity.class) {
					if(!jumped) {
						jumped = true;
						Logger.debug("SplashActivity", "jumpToNextActivity === ");
						Intent nextView = new Intent();
						if (!(AppPrefs.peekInstance().getBoolean(
								"has_seen_guide"))) {
							nextView.setClass(SplashActivity.this,
									GuideActivity.class);
						} else {
							nextView.setClass(SplashActivity.this,
									MainActivity.class);
						}
						startActivity(nextView);
						SplashActivity.this.finish();
					}
				}
			};
		};
		// initialize runs off the main thread so it cannot delay the splash layout.
		new Thread(){
			public void run(){
				initialize();
			};
		}.start();
		imageLoader = ImageLoader.getInstance();
		setContentView(R.layout.activity_splash);
		Logger.debug("SplashActivity", "handlerToFinish === ");
		// jumped is set here before any message can be handled, so jumpHandler's branch never
		// navigates. The delayed runnable below opens the next screen after 2000 ms; it is posted
		// on jumpHandler so that onDestroy removes it.
		if(!jumped) {
			synchronized (SplashActivity.class) {
				if(jumpHandler != null) {
					jumpHandler.removeMessages(0);
				}jumped = true;
				jumpHandler.postDelayed(new Runnable() {
					public void run() {
						Logger.debug("SplashActivity", "jumpToNextActivity === ");
						Intent nextView = new Intent();
						if (!(AppPrefs.peekInstance().getBoolean(
								"has_seen_guide"))) {
							nextView.setClass(SplashActivity.this,
									GuideActivity.class);
						} else {
							nextView.setClass(SplashActivity.this,
									MainActivity.class);
						}
						startActivity(nextView);
						SplashActivity.this.finish();
					}
	 			}, 2000);
			}
		}
	}
	
	/**
	 * Left empty so the back key cannot leave the splash before the next screen opens.
	 */
	public void onBackPressed() {
	}

	private static void initialize() {
	}

	@Override
	protected final void onSuccessReceived(final int requestId, final RequestMarker result) {

	}

	@Override
	protected final void onErrorReceived(int requestId, HttpError error) { }
	
	protected void onDestroy() {
		if (jumpHandler != null) {
			// A null token removes all pending messages and runnables, which cancels the delayed
			// navigation when the splash is left early.
			jumpHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}
}
