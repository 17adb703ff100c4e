/*
 * Handles taps on push notifications: for the action that PushNotifier sets, it copies the message
 * id, text, coordinates and coordinate flag into an intent under the detail screen's keys and
 * starts MimiDetailActivity.
 */
package com.sina.mask.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sina.mask.activity.MimiDetailActivity;

public class ClickNotifyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		String msgType = intent == null ? "" : intent.getAction();
		if ("com.sina.mask.push.general.action".equals(msgType)) {
			Intent detailIntent = new Intent();
			detailIntent.setAction("intent_action");
			// Required because the context a receiver gets is not an activity.
			detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			detailIntent.putExtra("intent_data_sid", intent.getIntExtra("mid", -1));
			detailIntent.putExtra("intent_data_content", intent.getStringExtra("title"));
			// Missing coordinates default to 1002.0, and a missing id defaults to -1.
			detailIntent.putExtra("intent_data_latitude", intent.getDoubleExtra("lat", 1002.0));
			detailIntent.putExtra("intent_data_longitude", intent.getDoubleExtra("lng", 1002.0));
			detailIntent.putExtra("intent_data_is_sp_lonlat", intent.getBooleanExtra("is_sp_lonlat", false));
			detailIntent.putExtra("intent_data_is_push", true);
			
			detailIntent.setClass(context, MimiDetailActivity.class);

			context.startActivity(detailIntent);
		}
	}
}
