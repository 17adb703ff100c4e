/*
 * Turns a pushed data packet into a posted system notification. onPreExecute reads the packet's
 * MPS part to fill in the title, the text, the icon and the intent to fire. onExecute then uses
 * those fields, so it depends on onPreExecute running first; onPostExecute does nothing. Action
 * function "6" turns the tap target into a broadcast that carries the packet, and it makes
 * onPreExecute throw when the image at the MPS data URL fails to load.
 */
package com.sina.push.spns.packetprocess;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.l;
import android.text.TextUtils;

import com.sina.push.spns.response.ACTS;
import com.sina.push.spns.response.MPS;
import com.sina.push.spns.response.PushDataPacket;
import com.sina.push.spns.utils.LogUtil;
import com.sina.push.spns.utils.PreferenceUtil;
import com.sina.push.spns.utils.SinaPushUtil;

@SuppressLint("NewApi")
public class NotificationProcess extends APacketProcess {
	private NotificationManager mNotificationManager;
	private Context mContext;
	private l.d mBuilder;
	private int mIconResId = 0;
	private String mActFuncName;

	private Intent mIntent;

	private String mTitle;
	private String mContent;

	public NotificationProcess(Context context, PushDataPacket p) {
		super(context, p);
		mContext = context;
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onPreExecute() {
		MPS mps = mPacket.getMPS();
		int type = mps.getType();
		// Only the first title argument is used by %1$s; an empty argument list makes
		// String.format throw MissingFormatArgumentException.
		mTitle = String.format("%1$s", mps.getTitleArgs().toArray());
		// Type 0 shows the data field as the text; any other type shows the description.
		if (type == 0) {
			mContent = mps.getData();
		} else {
			mContent = mps.getDesc();
		}
		String iconName = mps.getIcon();
		if (!TextUtils.isEmpty(iconName)) {
			// The extension is dropped because resource names have none, so "alert.png" is looked
			// up as drawable/alert; getIdentifier returns 0 when nothing matches.
			if (iconName.contains(".")) {
				iconName = iconName.substring(0, iconName.indexOf("."));
			}
			mIconResId = mContext.getResources().getIdentifier(mContext.getPackageName() + ":drawable/" + iconName, null, null);
		}

		// Falls back to the application icon when no name was given or no drawable matched.
		if (mIconResId == 0) {
			mIconResId = mContext.getApplicationInfo().icon;
		}
		mIntent = APacketProcess.getActionIntent(mPacket);
		// Only the first ACTS entry's function name is considered.
		if (mPacket.getACTS() != null && mPacket.getACTS().size() > 0)
			mActFuncName = ((ACTS) mPacket.getACTS().get(0)).getFunName();
		if ("6".equals(mActFuncName)) {
			mIntent.setAction("com.sina.showdialog.action." + PreferenceUtil.getInstance(mContext).getAppId());
			mIntent.putExtra("key.packet", mPacket);
			final String url = mps.getData();
			LogUtil.verbose("NotificationProcess mImageUrl" + url);
			if (SinaPushUtil.loadBitmap(url) == null) {
				throw new IllegalArgumentException("load bitmap fail");
			}
		}
	}

	@Override
	public void onExecute() {
		// Nothing is posted when no icon id could be found, not even the application icon.
		if (mIconResId != 0) {
			mBuilder = new l.d(mContext).a(mIconResId).a(mTitle).b(mContent)
					.c(mContent);

			try {
				l.c bts = new l.c();
				bts.a(mContent);
				mBuilder.a(bts);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sound rules: with no sound named, only lights are used; with a named sound that has
			// no raw resource, the default sound is added; with a match, that raw resource's URI
			// is used and the defaults stay lights only.
			int defaults = Notification.DEFAULT_LIGHTS;

			String soundName = null;
			if (!TextUtils.isEmpty(mPacket.getMPS().getSound())) {
				soundName = mPacket.getMPS().getSound();
				if (soundName.contains(".")) {
					soundName = soundName.substring(0, soundName.indexOf("."));
				}
				int bellResId = mContext.getResources().getIdentifier(mContext.getPackageName() + ":raw/" + soundName, null, null);
				if (bellResId == 0) {
					// no matching raw resource: use the default sound
					defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
				} else {
					Uri soundUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + bellResId);
					mBuilder.a(soundUri);
					defaults = Notification.DEFAULT_LIGHTS;
				}
			}
			// A vibrate value of 1 adds default vibration on top of whichever defaults were chosen
			// above.
			if (mPacket.getMPS().getVibrate() == 1) {
				defaults |= Notification.DEFAULT_VIBRATE;
			}
			mBuilder.b();
			mBuilder.a();
			mBuilder.b(defaults);
			// The id is also the request code of the activity PendingIntent, so notifications with
			// different ids keep separate intents; the broadcast case always uses request code 0
			// with FLAG_ONE_SHOT.
			int notificationId = NotificationProcessManager.getInstance(mContext).genenateNotifyId();
			PendingIntent pendingIntent = null;
			// If creating the PendingIntent throws, the trace is printed and null is used in its
			// place.
			try {
				if ("6".equals(mActFuncName)) {
					pendingIntent = PendingIntent.getBroadcast(mContext, 0, mIntent, PendingIntent.FLAG_ONE_SHOT);
				} else {
					pendingIntent = PendingIntent.getActivity(mContext, notificationId, mIntent, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			mBuilder.a(pendingIntent);
			try {
				mNotificationManager.notify(notificationId, mBuilder.c());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onPostExecute() {
	}

}
