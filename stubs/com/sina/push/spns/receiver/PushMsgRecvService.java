// Stand-in for the Sina push SDK: the base of the app's receive service, which turns the intents sent by PushSystemMethod into events.
package com.sina.push.spns.receiver;

import android.app.Service;
import android.content.Intent;

import com.sina.push.spns.response.PushDataPacket;

public abstract class PushMsgRecvService extends Service {

    /** Stand-in plumbing: the intent extras PushSystemMethod sends. */
    public static final String EXTRA_AID = "spns.aid";
    public static final String EXTRA_SRC_JSON = "spns.src_json";
    public static final String EXTRA_APP_ID = "spns.app_id";

    public abstract void onPush(IEvent<?> event);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_AID)) {
            onPush(new AidEvent(intent.getStringExtra(EXTRA_AID)));
        } else if (intent != null && intent.hasExtra(EXTRA_SRC_JSON)) {
            onPush(new PacketEvent(new PushDataPacket(intent.getStringExtra(EXTRA_SRC_JSON),
                    intent.getIntExtra(EXTRA_APP_ID, 0))));
        }
        return START_NOT_STICKY;
    }
}
