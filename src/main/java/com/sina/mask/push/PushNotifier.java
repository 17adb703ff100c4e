/*
 * Process-wide singleton that shows push notifications and registers the device's push id with the
 * server. The receiving service hands parsed PushData to showNotification, which builds a
 * custom-layout notification whose tap broadcasts the message fields to ClickNotifyReceiver.
 * register sends a newly seen id through the SinaMaskRequest helper, with this object as the
 * callback that logs the reply. init must run first, because showNotification dereferences the
 * stored context and register only sends when a helper is set.
 */
package com.sina.mask.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.sina.mask.R;
import com.sina.mask.receiver.ClickNotifyReceiver;
import com.sina.mask.request.SinaMaskRequest;
import com.sina.sinavideo.request.RequestCallback;
import com.sina.sinavideo.error.HttpError;
import com.sina.sinavideo.extra.RequestMarker;
import com.sina.sinavideo.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PushNotifier implements RequestCallback {
	/**
	 * Incremented for each notification and added to the title's hash, so two notifications with
	 * the same title still get different ids instead of replacing each other.
	 */
	public static int notifyIdSeed = "sinamask".hashCode();
	private Context context;
	private SinaMaskRequest helper = null;
	private String registrationId=null;

	private static PushNotifier instance = null;
	private PushNotifier() {
	}
	/**
	 * Creates the instance lazily, taking the class lock only while none exists yet.
	 */
	public static PushNotifier getInstance() {
		if (instance == null) {
			synchronized (PushNotifier.class) {
				if (instance == null) {
					instance = new PushNotifier();
				}
			}
		}
		return instance;
	}

	public void init(Context context, SinaMaskRequest helper) {
		this.context = context;
		this.helper = helper;
	}

	public void showNotification(PushData data) {
		String title = data.getContent();
		Context context = this.context;
		String mimiContent = data.getSecret();
		int mimiId = data.getSid();
		double lat = data.getLat();
		double lng = data.getLng();
		boolean isSpLonlat = data.isSpLonlat();
		Logger.info("abc", "mimiContent == " + mimiContent + " - mimiID = " + mimiId + " - lat = " + lat + " - lng = " + lng);

		Notification notification = new Notification(R.drawable.sinamask_notification_icon, title, System.currentTimeMillis());

		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
		contentView.setImageViewResource(R.id.image, R.drawable.sinamask_icon);
		contentView.setTextViewText(R.id.title, context.getString(R.string.app_name));
		contentView.setTextViewText(R.id.text, title);
		contentView.setTextViewText(R.id.time, new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));

		Intent i = new Intent();
		i.setClass(context, ClickNotifyReceiver.class);
		i.putExtra("title", mimiContent);
		i.putExtra("mid", mimiId);
		i.putExtra("lat", lat);
		i.putExtra("lng", lng);
		i.putExtra("is_sp_lonlat", isSpLonlat);
		i.setAction("com.sina.mask.push.general.action");
		// The current time, truncated to int, is the request code, so each notification gets its
		// own PendingIntent and a later notification doesn't overwrite an earlier one's extras.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), i, PendingIntent.FLAG_IMMUTABLE);

		notification.contentView = contentView;
		// Tapping the notification also removes it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.contentIntent = pIntent;

		System.out.println("---------------displayNotificationMessage-----------");
		NotificationManager notifyManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyManager.notify((++notifyIdSeed+title.hashCode()), notification);

	}

	public void register(String id) {
		// Ignores null and the id already held, so repeated deliveries of one id send a single
		// request; the id is stored even without a helper, so retryRegister can send it later.
		if(id!=null && !id.equals(registrationId)){
			registrationId=id;
			if(helper!=null){
				helper.addToken(id, this);
			}
		}
	}
	
	/**
	 * Resends the last stored id, which is still null if register never accepted one.
	 */
	public void retryRegister(){
		if(helper!=null){
			helper.addToken(registrationId, this);
		}
	}
	
	/**
	 * Replies are only logged; nothing here retries a failed registration.
	 */
	@Override
	public final void notifySuccess(int requestId, Object obj) {
		RequestMarker markerResult = (RequestMarker) obj;
		Logger.info("SpnsClientHelper", "onComplete --  requestId = " + requestId + " --- obj = " + markerResult);
	}

	@Override
	public final void notifyFailure(int requestId, HttpError e) {
		Logger.info("SpnsClientHelper", "onFailure --  requestId = " + requestId + " --- e = " + e);
	}
}
