/*
 * Robolectric tests of sharing a secret or the event, and of leaving the app. A typical path posts
 * a secret as another device, opens the main screen, and taps the secret's row to open its detail
 * screen and share panel. It then picks a grid position and opens each intent that was started.
 * The checks cover the shares the server logged for this device as "sid:type" strings, posted
 * Weibo statuses, toasts, local broadcasts and the last parameters kept by the WeChat and QQ
 * classes. The "weibo.auth" property selects the sign-in outcome, and it is cleared after each
 * test.
 */
package com.sina.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sina.mask.activity.GetAwardActivity;
import com.sina.mask.activity.MainActivity;
import com.sina.mask.activity.MimiDetailActivity;
import com.sina.mask.activity.SinaWeiboShareActivity;
import com.sina.mask.server.MaskServer;
import com.sina.mask.utils.AppPrefs;
import com.sina.mask.utils.WeiboUserUtil;
import com.sina.mask.wxapi.WXEntryActivity;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXApiImpl;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Sharing a secret or the event (share panel, Weibo post screen, WeChat callback, award page) and leaving the app. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which the Conscrypt provider breaks, carries the Weibo post
public class ShareTest {
    /**
     * Toast text that every successful share path waits for.
     */
    private static final String SHARED = "分享成功";
    private static MaskServer server;

    @BeforeClass
    public static void startServer() {
        server = Host.startServer();
    }

    @After
    public void end() {
        // Only some tests set the sign-in outcome; clearing it stops one test's choice from
        // reaching the next.
        System.clearProperty("weibo.auth");
        Host.end();
    }

    @Test
    public void aSecretSharedToWeiboIsReportedThenItsEditedTextIsPostedOverTls() throws Exception {
        String content = "我偷偷把同事的咖啡换成了低因的";
        int sid = postSecret("share-author-1", content);
        // The share link the app builds from the secret's id; the assertions below expect it in
        // every shared text.
        String link = "http://share.example/api/other/share?sid=" + sid;
        // With "ok", the sign-in succeeds and the Weibo post screen opens, as the started intent
        // below confirms.
        System.setProperty("weibo.auth", "ok");
        Activity detail = openDetail(Host.open(MainActivity.class, new Intent()), content);
        // Share count before this test's own shares, so assertShares checks only the new ones.
        int shared = server.getShares(uniqueid()).size();
        View panel = detail.findViewById(R.id.share_slidingdrawer);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The panel labels in grid order; choose picks by these positions, from 0 (Weibo) to 5
        // (more).
        assertTrue(Host.texts(detail).contains("新浪微博\n朋友圈\n微信好友\nQQ空间\nQQ好友\n更多"));
        choose(panel, 0);

        Intent weibo = started();
        assertEquals(SinaWeiboShareActivity.class.getName(), weibo.getComponent().getClassName());
        Activity post = Host.open(weibo);
        EditText status = (EditText) post.findViewById(R.id.share_status);
        // The prefilled status is "【秘密】", then the content, a space and the link.
        assertEquals("【秘密】" + content + " " + link, status.getText().toString());
        // Editing the text checks that the edited status, not the prefilled one, is what gets
        // posted.
        status.setText("你们猜猜是谁 " + status.getText());
        post.findViewById(R.id.imageview_right).performClick();

        assertTrue(Host.waitFor(post::isFinishing));
        assertTrue(Host.waitFor(() -> SHARED.equals(ShadowToast.getTextOfLatestToast())));
        List<String> posted = server.getWeiboStatuses();
        assertEquals("你们猜猜是谁 【秘密】" + content + " " + link, posted.get(posted.size() - 1));
        // After signing in, the Weibo preferences hold a screen name that starts with "微博用户".
        assertTrue(post.getSharedPreferences("com_weibo_sdk_android", Context.MODE_PRIVATE)
                .getString("userinfo_screen_name", "").startsWith("微博用户"));
        // Choosing Weibo reports one share of type 3 for this secret.
        assertShares(shared, sid + ":3");
    }

    @Test
    public void theOtherChoicesReportTheirTypeAndHandTheTextAndLinkToWeChatQqOrTheChooser() throws Exception {
        String content = "其实我一直不会游泳";
        int sid = postSecret("share-author-2", content);
        String link = "http://share.example/api/other/share?sid=" + sid;
        Activity detail = openDetail(Host.open(MainActivity.class, new Intent()), content);
        int shared = server.getShares(uniqueid()).size();
        View panel = detail.findViewById(R.id.share_slidingdrawer);

        choose(panel, 1); // WeChat moments, WeChat not installed
        // Without WeChat installed, the app shows this toast and starts nothing.
        assertEquals("没有安装该应用", ShadowToast.getTextOfLatestToast());
        // Registers the WeChat and QQ packages with the shadow package manager, so later choices
        // find them installed.
        install("com.tencent.mm", "com.tencent.mobileqq");

        choose(panel, 1);
        Intent wx = started();
        assertEquals(WXEntryActivity.class.getName(), wx.getComponent().getClassName());
        // The WeChat entry screen finishes as soon as it opens and shows the success toast.
        assertTrue(Host.open(wx).isFinishing());
        assertTrue(Host.waitFor(() -> SHARED.equals(ShadowToast.getTextOfLatestToast())));
        // The most recent request handed to the WeChat API, kept in a static field.
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXApiImpl.lastReq;
        // Scene 1 is what choosing moments (position 1) produces.
        assertEquals(1, req.scene);
        assertEquals(content, req.message.description);
        assertEquals(link, ((WXWebpageObject) req.message.mediaObject).webpageUrl);

        // Clears the earlier success toast, so the wait below only passes on a new one.
        ShadowToast.reset();
        choose(panel, 3); // QZone
        assertTrue(Host.waitFor(() -> SHARED.equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(link, Tencent.lastParams.getString("targetUrl"));
        assertEquals(content, Tencent.lastParams.getString("summary"));

        ShadowToast.reset();
        choose(panel, 4); // QQ friend
        assertTrue(Host.waitFor(() -> SHARED.equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(link, QQShare.lastParams.getString("targetUrl"));

        // Position 5 starts the system chooser wrapping a SEND intent.
        choose(panel, 5); // more: the system chooser
        Intent chooser = Host.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser text is the content, then "（来自秘密）" and the link, with no spaces between.
        assertEquals(content + "（来自秘密）" + link, send.getStringExtra(Intent.EXTRA_TEXT));

        // Both moments picks report type 2, including the one made before WeChat was installed.
        // QZone reports 0, QQ friend 4 and the chooser 5, and the sorted comparison ignores their
        // order.
        assertShares(shared, sid + ":2", sid + ":2", sid + ":0", sid + ":4", sid + ":5");
    }

    @Test
    public void aRefusedWeiboSignInOpensNoPostScreenAndAPostWithoutTokenFails() throws Exception {
        String content = "昨天的会我一句都没听";
        int sid = postSecret("share-author-3", content);
        Activity detail = openDetail(Host.open(MainActivity.class, new Intent()), content);
        int shared = server.getShares(uniqueid()).size();

        choose(detail.findViewById(R.id.share_slidingdrawer), 0);
        // weibo.auth is unset here, so the sign-in is refused and the app shows this toast.
        assertTrue(Host.waitFor(() -> ("Auth exception : not signed in").equals(ShadowToast.getTextOfLatestToast())));
        Host.idle(500);
        // After the refusal no post screen is started, even though the share below was still
        // reported.
        assertNull(Host.nextStarted());
        assertShares(shared, sid + ":3");

        // the post screen signs in on its own; cancelled there, a post goes out without a token
        System.setProperty("weibo.auth", "cancel");
        // The post screen is opened directly with a summary and a link, outside the share panel.
        Activity post = Host.open(SinaWeiboShareActivity.class, new Intent()
                .putExtra("data_bundle_summary", content).putExtra("data_bundle_video_url", "http://share.example/"));
        int before = server.getWeiboStatuses().size();
        post.findViewById(R.id.imageview_right).performClick();
        assertTrue(Host.waitFor(() -> "分享失败！".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(post.isFinishing());
        // On failure the screen stays open, hides its loading view and adds no status on the
        // server.
        assertEquals(View.GONE, post.findViewById(R.id.loading).getVisibility());
        assertEquals(before, server.getWeiboStatuses().size());

        // a sign-in that comes back with a code and no token is a failed Weibo share
        Host.idle(500);
        // A missing "shared_is_succ" extra reads as true, so only an explicit false matches the
        // list below.
        List<Boolean> results = flags("shared_result_action", "shared_is_succ");
        System.setProperty("weibo.auth", "code");
        Host.open(SinaWeiboShareActivity.class, new Intent().putExtra("data_bundle_summary", content));
        assertTrue(Host.waitFor(() -> results.equals(Arrays.asList(false))));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("\nObtained the code: "));
    }

    @Test
    public void theEventRowSharesTheEventThenOpensItsAwardPageWhichReportsWhenClosed() throws Exception {
        postSecret("share-author-4", "下周就要离职了，还没告诉任何人");
        System.setProperty("weibo.auth", "ok");
        MainActivity main = Host.open(MainActivity.class, new Intent());
        // Returns null if the row never shows, hence the assertNotNull.
        View eventButton = eventButton(main);
        assertNotNull(eventButton);
        int shared = server.getShares(uniqueid()).size();
        assertTrue(Host.texts(main).contains("分享赢好礼\n把你的秘密分享给朋友，就有机会领取奖品\n分享给好友领奖"));

        eventButton.performClick();
        // Gives the share panel time to open after the tap.
        Host.idle(1000);
        View panel = main.findViewById(R.id.share_slidingdrawer);
        assertEquals(View.VISIBLE, panel.getVisibility());
        choose(panel, 0);
        Activity post = Host.open(started());
        // The event share uses the event's text and its link instead of a secret's.
        assertEquals("【秘密】把你的秘密分享给朋友，就有机会领取奖品 http://app.example/event/100",
                ((EditText) post.findViewById(R.id.share_status)).getText().toString());
        post.findViewById(R.id.imageview_right).performClick();

        Intent award = started();
        assertEquals(GetAwardActivity.class.getName(), award.getComponent().getClassName());
        // After an event share, the award page is started, and the share is reported with id 0 and
        // type 3.
        assertShares(shared, "0:3");
        Activity page = Host.open(award);
        assertTrue(Host.texts(page).contains("分享赢好礼"));
        String url = shadowOf((WebView) page.findViewById(R.id.get_award_webview)).getLastLoadedUrl();
        // The award URL carries this device's uniqueid, the channel, client 2, the app version,
        // the OS release and the location.
        assertEquals("http://app.example/event/100/award?uniqueid=" + uniqueid() + "&channel=" + SinaMaskApplication.channel
                + "&client=2&version=1.2.5&system_version=" + android.os.Build.VERSION.RELEASE
                + "&lat=39.9042&lng=116.4074", url);

        // Registered before the page closes, so the broadcast sent on closing is caught.
        List<Boolean> finished = eventFinishes();
        page.findViewById(R.id.textview_left).performClick();
        assertTrue(page.isFinishing());
        // Closing without taking the award sends one broadcast with false, and the event row
        // stays.
        assertTrue(Host.waitFor(() -> finished.equals(Arrays.asList(false))));
        assertNotNull(eventButton(main));
    }

    @Test
    public void anAwardTakenOnThePageEndsTheEventSoLaterSharesOpenNoAwardPage() throws Exception {
        String content = "我给自己写过一封情书";
        postSecret("share-author-5", content);
        // Only WeChat is installed, so position 2 (WeChat friends) can share.
        install("com.tencent.mm");
        MainActivity main = Host.open(MainActivity.class, new Intent());
        eventButton(main).performClick();
        Host.idle(1000);
        choose(main.findViewById(R.id.share_slidingdrawer), 2);
        // Opens the WeChat entry screen; the award page is the next intent started after it.
        Host.open(started());
        Activity page = Host.open(started());
        assertEquals(GetAwardActivity.class.getName(), page.getClass().getName());

        // The JavaScript interface the page registers as "result"; calling attendSucceeded plays
        // the part of the page's script reporting a taken award.
        Object result = shadowOf((WebView) page.findViewById(R.id.get_award_webview)).getJavascriptInterface("result");
        Method attended = result.getClass().getMethod("attendSucceeded");
        // setAccessible lets the reflective call work even if the interface's class is not public.
        attended.setAccessible(true);
        attended.invoke(result);
        page.findViewById(R.id.textview_left).performClick();
        assertTrue(Host.waitFor(() -> !Host.texts(main).contains("分享给好友领奖")));
        // Taking the award clears "can_join_event" and removes the event row from the list.
        assertFalse(AppPrefs.peekInstance().getBoolean("can_join_event"));

        Activity detail = openDetail(main, content);
        choose(detail.findViewById(R.id.share_slidingdrawer), 2);
        ShadowToast.reset();
        Host.open(started());
        assertTrue(Host.waitFor(() -> SHARED.equals(ShadowToast.getTextOfLatestToast())));
        Host.idle(500);
        // Once the event is over, a successful share starts no award page.
        assertNull(Host.nextStarted());
    }

    @Test
    public void backTwiceWithinTwoSecondsOnTheMainScreenEndsTheApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        View panel = main.findViewById(R.id.share_slidingdrawer);
        // Opening the panel first checks that back closes it before any exit prompt appears.
        main.setSharePanelVisible(true);
        Host.idle(1000);
        main.onBackPressed(); // the open share panel takes the first press
        Host.idle(1000);
        assertEquals(View.GONE, panel.getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());

        main.onBackPressed();
        assertEquals("再按一次退出秘密", ShadowToast.getTextOfLatestToast());
        // 2100 ms is past the two-second window, so this press only starts a new window and the
        // app stays open.
        Host.idle(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // This press comes 1900 ms after the last one, inside the window, so the screen finishes.
        Host.idle(1900);
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // Destroying the main screen kills the process and drops the AppPrefs and WeiboUserUtil
        // instances.
        controller.pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(AppPrefs.peekInstance());
        assertNull(WeiboUserUtil.peekInstance());
    }

    /** Taps the newest list's row that shows this text, opens the detail it starts and its share panel. */
    private static Activity openDetail(MainActivity main, String content) throws Exception {
        // One-element arrays let the lambdas hand back the view they found.
        View[] row = new View[1];
        // Each attempt idles 50 ms first, so list loading can add the row between searches.
        assertTrue(Host.waitFor(() -> {
            Host.idle(50);
            return (row[0] = find(main.getWindow().getDecorView(), content)) != null;
        }));
        View item = row[0];
        // Climbs from the matching text view to the list item itself, which performItemClick
        // needs.
        while (!(item.getParent() instanceof ListView)) {
            item = (View) item.getParent();
        }
        ListView list = (ListView) item.getParent();
        list.performItemClick(item, list.getPositionForView(item), 0);
        Intent detail = Host.nextStarted();
        assertEquals(MimiDetailActivity.class.getName(), detail.getComponent().getClassName());
        Activity screen = Host.open(detail);
        // Opens the detail screen's share panel; the idle lets it finish showing.
        screen.findViewById(R.id.share_layout).performClick();
        Host.idle(1000);
        return screen;
    }

    private static View find(View view, String text) {
        // contentEquals compares the CharSequence from getText with the text, without turning it
        // into a String first.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth-first over the children; the first match in child order wins, and null means no
        // view shows the text.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The event row's share button in the newest list, once the list shows it. */
    private static View eventButton(MainActivity main) {
        View[] button = new View[1];
        // The wait's result is ignored, so a row that never appears gives null.
        Host.waitFor(() -> {
            Host.idle(50);
            return (button[0] = find(main.getWindow().getDecorView(), "分享给好友领奖")) != null;
        });
        return button[0];
    }

    private static void choose(View panel, int position) {
        GridView grid = (GridView) panel.findViewById(R.id.share_grid_view);
        // The child at this index is the cell at this position, as long as the whole grid is laid
        // out from position 0.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private static Intent started() {
        Intent[] next = new Intent[1];
        // Polls until some intent has been started, then returns it; the assertion fails if none
        // comes.
        assertTrue(Host.waitFor(() -> (next[0] = Host.nextStarted()) != null));
        return next[0];
    }

    private static List<Boolean> eventFinishes() {
        // Flags sent when the award page closes; the default true means only an explicit false
        // counts as not attended.
        return flags("intent_event_finish", "is_attend_event_succ");
    }

    /** The flag each local broadcast of this action carries, as they come. */
    private static List<Boolean> flags(String action, String name) {
        List<Boolean> flags = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Receivers added here stay registered until the test ends.
                flags.add(intent.getBooleanExtra(name, true));
            }
        }, new IntentFilter(action));
        return flags;
    }

    private static void install(String... packages) {
        for (String name : packages) {
            // A bare PackageInfo with just the name is enough for the app's installed-package
            // check.
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /** Waits for the server to hold these shares of this device after the first ones it held before. */
    private static void assertShares(int before, String... expected) {
        // Waits until at least the expected number of new shares exist. Extra shares then fail the
        // equality, because every share after before is compared.
        assertTrue(Host.waitFor(() -> server.getShares(uniqueid()).size() >= before + expected.length));
        List<String> shares = server.getShares(uniqueid());
        List<String> added = new ArrayList<>(shares.subList(before, shares.size()));
        // Both lists are sorted, so reports that arrive in any order still match; Arrays.sort also
        // reorders the caller's array.
        Collections.sort(added);
        Arrays.sort(expected);
        assertEquals(Arrays.asList(expected), added);
    }

    private static String uniqueid() {
        // The id this device sends, which the server uses to key its share records.
        return AppPrefs.peekInstance().getString("android_real_id", null);
    }

    /** Posts a secret as another device, with plain HTTP requests through the proxy. */
    private static int postSecret(String device, String content) throws IOException {
        // Logs in under a different uniqueid, so the secret belongs to another device, and takes
        // the session from the reply's data.
        String session = Host.call("user/login", "uniqueid", device, "lat", "39.9042", "lng", "116.4074")
                .getJSONObject("data").getString("session_id");
        // Returns the new secret's id, which appears in share links and in "sid:type" reports.
        return Host.call("secret/add_mimi", "content", content, "lat", "39.9042", "lng", "116.4074", "session_id", session)
                .getJSONObject("data").getIntValue("id");
    }
}
