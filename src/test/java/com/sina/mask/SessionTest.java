package com.sina.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.sina.deviceidjnisdk.DeviceId;
import com.sina.mask.activity.MainActivity;
import com.sina.mask.json.response.BaseResponseModel;
import com.sina.mask.push.SinaSpnsMsgService;
import com.sina.mask.request.SinaMaskRequest;
import com.sina.mask.server.MaskServer;
import com.sina.sinavideo.error.HttpError;
import com.sina.sinavideo.extra.RequestMarker;
import com.sina.sinavideo.request.RequestCallback;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Start-up jobs that talk to the server: session, push registration, update check. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private static MaskServer server;

    @BeforeClass
    public static void startServer() {
        server = Host.startServer();
    }

    @After
    public void end() {
        System.clearProperty("mask.server.version");
        Host.end();
    }

    private static SinaMaskRequest request() {
        SinaMaskRequest request = ((SinaMaskApplication) RuntimeEnvironment.getApplication()).getMessageManager();
        assertTrue(Host.waitFor(() -> request.getSessionId() != null));
        return request;
    }

    /** Keeps the server's code of each reply. */
    static final class Codes implements RequestCallback<RequestMarker> {
        final List<String> codes = new CopyOnWriteArrayList<>();

        @Override
        public void notifySuccess(int serial, RequestMarker data) {
            codes.add(((BaseResponseModel) data).getCode());
        }

        @Override
        public void notifyFailure(int serial, HttpError error) {
            codes.add("failed");
        }
    }

    @Test
    public void theStartLoginGivesASessionThatRequestsCarryAndAnExpiredOneLogsInAgain() {
        SinaMaskRequest request = request();
        String first = request.getSessionId();
        Codes replies = new Codes();
        List<String> codes = replies.codes;
        request.getFollowStatus(replies);
        assertTrue(Host.waitFor(() -> codes.size() == 1));
        assertEquals("A00006", codes.get(0));

        server.expireSessions();
        request.getFollowStatus(replies);
        assertTrue(Host.waitFor(() -> codes.size() == 2));
        assertEquals("A00004", codes.get(1));
        assertTrue(Host.waitFor(() -> !first.equals(request.getSessionId())));
        request.getFollowStatus(replies);
        assertTrue(Host.waitFor(() -> codes.size() == 3));
        assertEquals("A00006", codes.get(2));
    }

    @Test
    public void thePushIdHandedToTheAppIsStoredByTheServerForThisDevice() {
        request();
        String deviceId = DeviceId.getDeviceId(RuntimeEnvironment.getApplication());
        Intent aid = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (aid != null && !SinaSpnsMsgService.class.getName().equals(aid.getComponent().getClassName())) {
            aid = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull(aid);
        Robolectric.buildService(SinaSpnsMsgService.class, aid).create().startCommand(0, 1);
        assertTrue(Host.waitFor(() -> ("SPNS" + deviceId).equals(server.getPushToken(deviceId.substring(0, 32)))));
    }

    @Test
    public void aNewerServerVersionOffersItsDownloadAddress() {
        System.setProperty("mask.server.version", "1.10.0");
        request();
        Host.open(MainActivity.class, null);
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("版本 1.10.0", ((TextView) dialog.findViewById(R.id.textview_middle)).getText().toString());
        dialog.findViewById(R.id.button_right).performClick();
        Intent download = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://app.example/download/mask-1.10.0.apk", download.getDataString());
    }

    @Test
    public void theSameVersionShowsNothing() {
        request();
        Host.open(MainActivity.class, null);
        Host.settle();
        Host.settle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
