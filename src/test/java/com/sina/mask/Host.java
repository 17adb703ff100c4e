package com.sina.mask;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sina.mask.server.MaskServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The host's part for the start command and the tests: the replacement server, and opening screens. */
public final class Host {
    public static MaskServer server;

    private Host() {}

    /** Starts the replacement server on a free port and points the app's proxy setting at it. */
    public static MaskServer startServer() {
        if (server == null) {
            try {
                server = MaskServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // HTTPS (Weibo's API) goes through the server's CONNECT tunnel, whose certificate the app trusts here
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(server.clientTlsContext().getSocketFactory());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        System.setProperty("amap.lat", "39.9042");
        System.setProperty("amap.lng", "116.4074");
        System.setProperty("amap.desc", "北京市东城区");
        return server;
    }

    /** Ends the app as its process end would, so that the next test's application starts afresh. */
    public static void end() {
        try {
            ((SinaMaskApplication) RuntimeEnvironment.getApplication()).cleanup();
        } catch (IllegalArgumentException alreadyEnded) {
            // a crash test has ended it already
        }
        Thread.setDefaultUncaughtExceptionHandler(null);
        // the process-wide singletons that the app never releases go with the process as well
        dropInstance(com.sina.mask.push.PushNotifier.class, "instance");
        dropInstance(com.sina.push.spns.PushSystemMethod.class, "instance");
        dropInstance(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
        dropInstance(com.sina.sinavideo.core.cache.ImageLoader.class, "instance");
    }

    private static void dropInstance(Class<?> singleton, String field) {
        try {
            java.lang.reflect.Field f = singleton.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Another user of the server that the app's proxy setting names: posts the form (name, value, ...) and parses the reply. */
    public static JSONObject call(String path, String... pairs) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return post(path, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** As call, but multipart: the fields (name, value, ...), then the file as img_content. */
    public static JSONObject upload(String path, String filename, String type, byte[] file, String... pairs) throws IOException {
        String boundary = "b" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < pairs.length; i += 2) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + pairs[i] + "\"\r\n\r\n" + pairs[i + 1] + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"img_content\"; filename=\"" + filename
                + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(file);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return post(path, "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    /** One write for the whole request, as the server answers HTTP/1.0 and closes; an error status throws. */
    private static JSONObject post(String path, String type, byte[] body) throws IOException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(("POST http://app.example/api/" + path + " HTTP/1.0\r\nHost: app.example\r\nConnection: close\r\n"
                + "Content-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        request.write(body);
        try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(System.getProperty("http.proxyPort")))) {
            socket.getOutputStream().write(request.toByteArray());
            String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!reply.startsWith("HTTP/1.1 200 ")) {
                throw new IOException(path + ": " + reply.split("\r\n", 2)[0]);
            }
            return JSON.parseObject(reply.substring(reply.indexOf("\r\n\r\n") + 4));
        }
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the activity that an Intent names, as the platform would. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        return open((Class<Activity>) Class.forName(name), intent);
    }

    /** Runs the main looper for the given time of the app's clock. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, while the app's worker threads answer. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Keeps what the app's threads throw, in place of the app's crash handler (end() takes it away). */
    public static List<Throwable> crashes() {
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        return thrown;
    }

    /** The app's thread of this name once it waits for a lock that the test holds, or null. */
    public static Thread blocked(String name) {
        Thread[] found = new Thread[1];
        waitFor(() -> {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals(name) && thread.getState() == Thread.State.BLOCKED) {
                    found[0] = thread;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Lets the screen's first requests and delayed work run for a while. */
    public static void settle() {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            idle(100);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The one visible view with this id below the root. */
    public static View visible(View root, int id) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root.getId() == id) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = visible(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The texts a user sees on the screen, one per line. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
