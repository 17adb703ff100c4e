/*
 * Receives events from the push client: data packets for app id 6006 are parsed into PushData,
 * shown as a notification, counted as an analytics event and announced by a local broadcast; id
 * events starting with SPNS go to PushNotifier for server registration.
 */
package com.sina.mask.push;

import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sina.push.spns.receiver.AidEvent;
import com.sina.push.spns.receiver.IEvent;
import com.sina.push.spns.receiver.PacketEvent;
import com.sina.push.spns.receiver.PushMsgRecvService;
import com.sina.push.spns.response.PushDataPacket;
import com.sina.sinavideo.util.Logger;
import com.umeng.analytics.MobclickAgent;

public class SinaSpnsMsgService extends PushMsgRecvService {

	private Intent pushIntent;

	@Override
	public void onPush(IEvent<?> event) {
		if (event == null)
			return;
		if (event instanceof PacketEvent) {
			PacketEvent pacEvent = (PacketEvent) event;
			PushDataPacket packet = (PushDataPacket) pacEvent.getPayload();
			if (packet != null && packet.getSrcJson() != null && packet.getAppID() == Integer.parseInt("6006")) {
				try {
					Logger.debug("SinaSpnsMsgService", "onPush == packet.getSrcJson() = " + packet.getSrcJson());
					
					// Any error while parsing or showing, including a null result from the parser,
					// is logged and swallowed, so the local broadcast below is still sent.
					PushData pushData = (PushData) PushDataParser.parseModel(packet.getSrcJson());
					PushNotifier.getInstance().showNotification(pushData);
					//统计
					MobclickAgent.onEvent(this, "android_push");

				} catch (Exception e) {
					Logger.errorWithThrowable("SinaSpnsMsgService", "onPush == PacketEvent exception!", e);
					e.printStackTrace();
				}

				// One broadcast intent is created on the first packet and reused for every later
				// one.
				if (pushIntent == null) {
					pushIntent = new Intent("com.sina.mask.onpush");
				}

				LocalBroadcastManager.getInstance(this).sendBroadcast(pushIntent);
			}
		} else if (event instanceof AidEvent) {
			AidEvent aidEvent = (AidEvent) event;
			String id = (String) aidEvent.getPayload();
			if (id != null && id.startsWith("SPNS")) {
				PushNotifier.getInstance().register(id);
			}
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
