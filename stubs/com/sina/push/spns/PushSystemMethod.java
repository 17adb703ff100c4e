// Stand-in for the Sina push SDK: hands the app its push id and the messages given to deliver(), as intents to the app's receive service.
package com.sina.push.spns;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.sina.deviceidjnisdk.DeviceId;
import com.sina.push.spns.receiver.PushMsgRecvService;

/**
 * There is no push server. Each event is sent with Context.startService to the app's service
 * that declares the receive action given to initialize (in the app's package); the component is
 * resolved through the PackageManager and set on the intent. PushMsgRecvService.onStartCommand
 * turns the intent into an IEvent and calls onPush on the main thread.
 * - appStart() sends the push id: an AidEvent whose payload is "SPNS" followed by the device id.
 * - deliver(srcJson) stands for the push server sending a message: a PacketEvent whose
 *   PushDataPacket holds srcJson and the app id given to initialize.
 * Nothing is sent while the push service is disabled, and deliver sends nothing while the push
 * flag is 0. Under Robolectric, startService only records the intent: a test takes it with
 * shadowOf(application).getNextStartedService() and runs it with
 * Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).
 */
public class PushSystemMethod {

    private static PushSystemMethod instance;

    private final Context context;
    private String appId;
    private String packageName;
    private String receiveAction;
    private int canPushFlag;
    private boolean enabled;

    private PushSystemMethod(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushSystemMethod getInstance(Context context) {
        if (instance == null) {
            instance = new PushSystemMethod(context);
        }
        return instance;
    }

    public void initialize(String appId, String packageName, String userAgent, String serviceAction,
            String receiveAction, String appToken, String appKey) {
        this.appId = appId;
        this.packageName = packageName;
        this.receiveAction = receiveAction;
    }

    public void setCanPushFlag(int flag) {
        canPushFlag = flag;
    }

    public void setPushServiceEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void appStart() {
        send(new Intent().putExtra(PushMsgRecvService.EXTRA_AID, "SPNS" + DeviceId.getDeviceId(context)));
    }

    /** Stand-in plumbing: the push server's side, sending the app a message. */
    public void deliver(String srcJson) {
        if (canPushFlag != 0) {
            send(new Intent().putExtra(PushMsgRecvService.EXTRA_SRC_JSON, srcJson)
                    .putExtra(PushMsgRecvService.EXTRA_APP_ID, Integer.parseInt(appId)));
        }
    }

    private void send(Intent intent) {
        if (!enabled || receiveAction == null) {
            return;
        }
        intent.setAction(receiveAction).setPackage(packageName);
        ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
        if (service != null) {
            intent.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
        }
        context.startService(intent);
    }
}
