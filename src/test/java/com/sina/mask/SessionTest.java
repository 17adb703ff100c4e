/*
 * Robolectric tests of the start-up jobs that talk to a local MaskServer, which is started once
 * for the class. Each test first waits until the app's request manager holds a session id from the
 * start-up login. The tests then drive requests, services or the main screen and check reply
 * codes, the push token the server stored, or the update dialog. Codes gathers reply codes from
 * request callbacks, and the tests poll its size to know a reply has arrived. After each test the
 * server-version property is cleared and Host.end runs.
 */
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Start-up jobs that talk to the server: session, push registration, update check. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Shared by every test in the class; it is assigned once in startServer before any test runs.
     */
    private static MaskServer server;

    @BeforeClass
    public static void startServer() {
        server = Host.startServer();
    }

    @After
    public void end() {
        // Only aNewerServerVersionOffersItsDownloadAddress sets this property, so clearing it
        // keeps the next test on the default version.
        System.clearProperty("mask.server.version");
        Host.end();
    }

    /**
     * Gets the application's request manager and waits for the start-up login to give it a session
     * id; the assertion fails the test if no id ever appears.
     */
    private static SinaMaskRequest request() {
        SinaMaskRequest request = ((SinaMaskApplication) RuntimeEnvironment.getApplication()).getRequestManager();
        assertTrue(Host.waitFor(() -> request.getSessionId() != null));
        return request;
    }

    /** Keeps the server's code of each reply. */
    static final class Codes implements RequestCallback<RequestMarker> {
        /**
         * Callbacks add to this list while the test reads it inside waitFor; a copy-on-write list
         * lets the two go on at once.
         */
        final List<String> codes = new CopyOnWriteArrayList<>();

        @Override
        public void notifySuccess(int serial, RequestMarker data) {
            // Every success is taken to carry a BaseResponseModel, whose code is stored in the
            // order the replies arrive.
            codes.add(((BaseResponseModel) data).getCode());
        }

        @Override
        public void notifyFailure(int serial, HttpError error) {
            // A failure still adds an entry, so size-based waits move on and the following code
            // assertion shows "failed".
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

        // Every session on the server becomes invalid, so the next request still carries the old
        // id.
        server.expireSessions();
        request.getFollowStatus(replies);
        assertTrue(Host.waitFor(() -> codes.size() == 2));
        assertEquals("A00004", codes.get(1));
        // A new id shows that the app logged in again after the expired reply.
        assertTrue(Host.waitFor(() -> !first.equals(request.getSessionId())));
        request.getFollowStatus(replies);
        assertTrue(Host.waitFor(() -> codes.size() == 3));
        // With the fresh session, the third request gets the same code as the first one did.
        assertEquals("A00006", codes.get(2));
    }

    @Test
    public void aReplyWithoutAContentTypeIsStillReadAndTheCookieItSetsGoesBackWhole() throws Exception {
        SinaMaskRequest request = request();
        byte[] reply = Host.call("follow/get_follow_status", "session_id", request.getSessionId()).toJSONString()
                .getBytes(StandardCharsets.UTF_8);
        List<String> cookies = new CopyOnWriteArrayList<>();
        // Kept so the finally block can point the app back at the usual proxy.
        String proxy = System.getProperty("http.proxyPort");
        // a front that answers with the server's reply, a cookie of base64 text and no Content-Type
        try (ServerSocket front = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread answering = new Thread(() -> {
                // accept throws once the socket is closed; the catch swallows that, and the loop
                // test then ends the thread.
                while (!front.isClosed()) {
                    try (Socket client = front.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                        String cookie = "";
                        int length = 0;
                        // Headers end at the blank line; if the stream ends first, readLine gives
                        // null, and the NullPointerException this causes is caught below.
                        for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                            // 8 is the length of "Cookie: ", so only the value is kept; a request
                            // without the header records "".
                            cookie = line.startsWith("Cookie: ") ? line.substring(8) : cookie;
                            // 16 is the length of "Content-Length: ".
                            length = line.startsWith("Content-Length: ") ? Integer.parseInt(line.substring(16)) : length;
                        }
                        // Drains the request body so the whole request is read before the reply is
                        // written.
                        in.read(new char[length]);
                        cookies.add(cookie);
                        client.getOutputStream().write(("HTTP/1.1 200 OK\r\nSet-Cookie: sid=YWJjZA==; Path=/\r\nContent-Length: " + reply.length
                                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        client.getOutputStream().write(reply);
                    } catch (IOException | NullPointerException e) {
                        // closed
                    }
                }
            });
            // A daemon thread does not keep the JVM running if the loop never ends.
            answering.setDaemon(true);
            answering.start();
            // The app's requests now go to the front instead of the usual proxy.
            System.setProperty("http.proxyPort", String.valueOf(front.getLocalPort()));
            Codes replies = new Codes();
            request.getFollowStatus(replies);
            assertTrue(Host.waitFor(() -> replies.codes.size() == 1));
            request.getFollowStatus(replies);
            assertTrue(Host.waitFor(() -> replies.codes.size() == 2));
            assertEquals("[A00006, A00006]", replies.codes.toString());
            // The first request carries no cookie. The second sends back the cookie the front set,
            // with its '=' characters intact, as "sid=YWJjZA==;".
            assertEquals("[, sid=YWJjZA==;]", cookies.toString());
        } finally {
            System.setProperty("http.proxyPort", proxy);
        }
    }

    @Test
    public void thePushIdHandedToTheAppIsStoredByTheServerForThisDevice() {
        request();
        String deviceId = DeviceId.getDeviceId(RuntimeEnvironment.getApplication());
        Intent aid = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Skips any other started services; if none is left, aid becomes null and the
        // assertNotNull below fails.
        while (aid != null && !SinaSpnsMsgService.class.getName().equals(aid.getComponent().getClassName())) {
            aid = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull(aid);
        // Runs the push service with the intent the app started, which hands the push id to the
        // app.
        Robolectric.buildService(SinaSpnsMsgService.class, aid).create().startCommand(0, 1);
        // The server keys tokens by the first 32 characters of the device id and stores "SPNS"
        // followed by the full id.
        assertTrue(Host.waitFor(() -> ("SPNS" + deviceId).equals(server.getPushToken(deviceId.substring(0, 32)))));
    }

    @Test
    public void aNewerServerVersionOffersItsDownloadAddress() {
        // Set before the start-up check runs, so the app sees version 1.10.0 as newer.
        System.setProperty("mask.server.version", "1.10.0");
        request();
        Host.open(MainActivity.class, null);
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("版本 1.10.0", ((TextView) dialog.findViewById(R.id.textview_middle)).getText().toString());
        // The right button accepts the offer and starts a VIEW intent for the download address.
        dialog.findViewById(R.id.button_right).performClick();
        Intent download = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://app.example/download/mask-1.10.0.apk", download.getDataString());
    }

    @Test
    public void theSameVersionShowsNothing() {
        request();
        Host.open(MainActivity.class, null);
        // Two settles give the start-up version check room to run, so the null check below is not
        // made too early.
        Host.settle();
        Host.settle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
