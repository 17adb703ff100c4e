/*
 * Drives the app under Robolectric against the replacement server that Host starts, while a second
 * user is played by raw form posts through as and post. Each test first waits for the app's
 * session in me, seeds secrets and comments on the server, then opens screens and polls with
 * Host.waitFor until the app's worker threads have answered. The checks cover the followed-secrets
 * list with its unread and read colours and its local cache, the new-activity dot on the main
 * screen, and notifications built from push payloads. The server is started once per class, and
 * Host.end after each test resets the application and its singletons.
 */
package com.sina.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sina.deviceidjnisdk.DeviceId;
import com.sina.mask.activity.MainActivity;
import com.sina.mask.activity.MimiDetailActivity;
import com.sina.mask.activity.MyAttentionActivity;
import com.sina.mask.adapter.MimiListAdapter;
import com.sina.mask.database.MyAttentionStore;
import com.sina.mask.json.response.LoginGetSessionResponseModel;
import com.sina.mask.push.SinaSpnsMsgService;
import com.sina.push.spns.PushSystemMethod;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;

/** Followed secrets, the new-activity dot and push notifications. */
@RunWith(RobolectricTestRunner.class)
public class FollowTest {
    /**
     * Unique id of the second server user, who writes the secrets and comments that the app's user
     * should see; each as call logs this user in again to get a session.
     */
    private static final String OTHER = "srvfollow-other-user";

    /**
     * Runs once for the class; Host.startServer reuses a running server and points the proxy
     * properties at it again.
     */
    @BeforeClass
    public static void startServer() {
        Host.startServer();
    }

    @After
    public void end() {
        // Runs after every test, so that no screen, push singleton or local broadcast receiver
        // from one test reaches the next.
        Host.end();
    }

    /** The app's device id as the server knows it, once the app has its session. */
    private static String me() {
        Application app = RuntimeEnvironment.getApplication();
        // Polls for up to Host.waitFor's limit; a session that never arrives fails the test here
        // rather than in a later server call.
        assertTrue(Host.waitFor(() -> ((SinaMaskApplication) app).getRequestManager().getSessionId() != null));
        // Only the first 32 characters serve as the uniqueid, so a login with this value in as
        // reaches the same account as the app; a shorter device id would throw.
        return DeviceId.getDeviceId(app).substring(0, 32);
    }

    /** Another client of the server: logs in with this device id, then posts the form. */
    private static JSONObject as(String uniqueid, String path, Object... pairs) throws IOException {
        // The form is two slots longer so that session_id and its value come first; pairs must
        // alternate name and value, e.g. as(me, "comment/add", "secrectId", 5, "content", "x")
        // yields session_id, the session, secrectId, "5", content, "x".
        String[] form = new String[pairs.length + 2];
        form[0] = "session_id";
        // Logs in afresh on every call, so the session belongs to whichever uniqueid is passed,
        // not to the app.
        form[1] = Host.call("user/login", "uniqueid", uniqueid).getJSONObject("data").getString("session_id");
        for (int i = 0; i < pairs.length; i++) {
            // String.valueOf lets ints such as secret ids be passed as values.
            form[i + 2] = String.valueOf(pairs[i]);
        }
        return Host.call(path, form);
    }

    private static int post(String uniqueid, String content) throws IOException {
        // Returns the new secret's id from data.id; fastjson's getIntValue gives 0 when it is
        // absent.
        return as(uniqueid, "secret/add_mimi", "content", content).getJSONObject("data").getIntValue("id");
    }

    /** The user opens every followed secret, so that nothing earlier is left unseen. */
    private static void seeAll(String uniqueid) throws IOException {
        // The list is capped at 500 entries; fetching each secret's comment list is what counts as
        // opening it, so a test that needs the dot hidden at the start calls this first.
        for (Object o : as(uniqueid, "follow/get_my_follow_list", "size", 500).getJSONObject("data").getJSONArray("list")) {
            as(uniqueid, "comment/getlist", "sid", ((JSONObject) o).getIntValue("id"));
        }
    }

    private static int events(String name) {
        int n = 0;
        // The app's analytics calls show up in the Robolectric log under this tag, one "event
        // <name>" message per call, so the count is how often that event was logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
            n += item.msg.equals("event " + name) ? 1 : 0;
        }
        return n;
    }

    private static View row(Activity screen, String content) {
        // The pull-to-refresh container wraps the real ListView under android.R.id.list.
        ListView list = (ListView) screen.findViewById(R.id.mimi_myattention_list).findViewById(android.R.id.list);
        // Only children currently laid out are scanned, so a row scrolled off screen or not yet
        // bound counts as absent; null is what the waits and the removal check look for.
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            // Rows whose tag is not the adapter's holder are skipped.
            if (tag instanceof MimiListAdapter.ViewHolder
                    && content.equals(((MimiListAdapter.ViewHolder) tag).contentView.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static int color(View row) {
        // The content view's text colour is the only read or unread mark the tests check; a null
        // row throws here.
        return ((MimiListAdapter.ViewHolder) row.getTag()).contentView.getCurrentTextColor();
    }

    private static Intent pushIntent() {
        Intent intent;
        do {
            // Each call takes intents off the shadow application's queue of started services,
            // dropping those for other services, and gives the first one for the message service,
            // or null once the queue is empty.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !SinaSpnsMsgService.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /**
     * Delivers a raw push payload the way the push library would, then runs the message service it
     * asks for, so the service's handling happens on the test thread.
     */
    private static void push(String srcJson) {
        pushIntent(); // the push id handed over at start
        // deliver queues a start of the message service carrying the payload, which the next
        // pushIntent takes.
        PushSystemMethod.getInstance(RuntimeEnvironment.getApplication()).deliver(srcJson);
        Intent message = pushIntent();
        assertNotNull(message);
        // Robolectric runs onCreate and then onStartCommand with flags 0 and start id 1,
        // synchronously.
        Robolectric.buildService(SinaSpnsMsgService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void myAttentionsListFollowedSecretsWithNewActivityStandingOutUntilOpened() throws Exception {
        String me = me();
        // The nanoTime suffixes keep these texts apart from rows left on the shared server by
        // earlier tests, since row matches on the exact content.
        String mine = "我关注的秘密 " + System.nanoTime(), theirs = "我评论过的秘密 " + System.nanoTime();
        int mineId = post(me, mine);
        // Commenting on the other user's secret is how the app user comes to have it in the list;
        // nobody else comments on it afterwards, so it is expected in the read colour.
        as(me, "comment/add", "secrectId", post(OTHER, theirs), "content", "我也说一句");
        // The other user's comment is the new activity that should make the user's own secret
        // stand out.
        as(OTHER, "comment/add", "secrectId", mineId, "content", "有人说了一句");

        Host.open(MainActivity.class, null).findViewById(R.id.imageview_left).performClick();
        Intent attentions = Host.nextStarted();
        assertEquals(MyAttentionActivity.class.getName(), attentions.getComponent().getClassName());
        Activity screen = Host.open(attentions);
        // Runs 700 ms of the app's clock so that delayed loading starts, then waits in real time
        // for both rows to be bound.
        Host.idle(700);
        assertTrue(Host.waitFor(() -> row(screen, mine) != null && row(screen, theirs) != null));
        int unread = screen.getResources().getColor(R.color.c_333333), read = screen.getResources().getColor(R.color.c_c1c1c1);
        assertEquals(unread, color(row(screen, mine)));
        assertEquals(read, color(row(screen, theirs)));
        // Kept to compare with the cached list that is shown later.
        CharSequence time = ((TextView) row(screen, mine).findViewById(R.id.time)).getText();

        ListView list = (ListView) row(screen, mine).getParent();
        // The row's parent is the inner ListView; the adapter position comes from
        // getPositionForView, and the id passed is 0.
        list.performItemClick(row(screen, mine), list.getPositionForView(row(screen, mine)), 0);
        Intent detail = Host.nextStarted();
        assertEquals(MimiDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(mineId, detail.getIntExtra("intent_data_sid", -1));
        assertTrue(detail.getBooleanExtra("intent_data_is_push", false));
        Activity detailScreen = Host.open(detail);
        Host.idle(700);
        // Waits until the other user's comment is on the detail screen.
        assertTrue(Host.waitFor(() -> Host.texts(detailScreen).contains("有人说了一句")));
        ListView comments = ((PullToRefreshExpandableListView) detailScreen.findViewById(R.id.listview)).getRefreshableView();
        // Lets the detail list's posted selection run before its position is read.
        Host.idle(100);
        assertEquals(comments.getCount() - 1, comments.getSelectedItemPosition()); // scrolled to its end
        // Even a cancelled result from the detail makes the list recolour the opened row as read.
        shadowOf(screen).receiveResult(detail, Activity.RESULT_CANCELED, null);
        assertTrue(Host.waitFor(() -> color(row(screen, mine)) == read));

        // the cache (my_attention_info) shows the list again at once, with the opened secret read
        Activity again = Host.open(MyAttentionActivity.class, null);
        assertTrue(Host.waitFor(() -> row(again, mine) != null));
        assertEquals(read, color(row(again, mine)));
        // The cached row keeps the time text from the first load rather than computing a new one.
        assertEquals(time.toString(), ((TextView) row(again, mine).findViewById(R.id.time)).getText().toString());

        // a first page that comes back empty (this device's new session follows nothing) clears the list and the cache
        PullToRefreshListView pull = (PullToRefreshListView) again.findViewById(R.id.mimi_myattention_list);
        Host.idle(700);
        // Waits out the screen's own first refresh so that it cannot finish after the session
        // change below and refill the list.
        assertTrue(Host.waitFor(() -> !pull.isRefreshing()));
        // A hand-built session model holding the session of a just-created user with a unique id,
        // who follows nothing; the request manager then sends the list request as that user.
        LoginGetSessionResponseModel session = new LoginGetSessionResponseModel();
        session.setData(new LoginGetSessionResponseModel.DataObj());
        session.getData().setSession_id(Host.call("user/login", "uniqueid", "srvfollow-nothing-" + System.nanoTime())
                .getJSONObject("data").getString("session_id"));
        ((SinaMaskApplication) RuntimeEnvironment.getApplication()).getRequestManager().setSessionId(session);
        // Forces a pull refresh whose first page comes back empty.
        pull.setRefreshing();
        assertTrue(Host.waitFor(() -> !pull.isRefreshing() && row(again, mine) == null));
        // The local store is checked directly, since it is the cache that the next opening would
        // read.
        assertTrue(MyAttentionStore.queryAttentions(again).isEmpty());
    }

    @Test
    public void theDotShowsForAnotherUsersCommentOnAPushAndAFailedQueryDoesNotStopTheNext() throws Exception {
        String me = me();
        // Opens everything already followed, so that only the comment below can count as new.
        seeAll(me);
        int mineId = post(me, "等人评论的秘密");
        MainActivity main = Host.open(MainActivity.class, null);
        View dot = main.findViewById(R.id.mimi_had_new_attention);
        // This event is logged once the main screen's query of followed secrets has answered; with
        // nothing unseen, the dot stays hidden.
        assertTrue(Host.waitFor(() -> events("my_attention_state_true") >= 1));
        assertEquals(View.INVISIBLE, dot.getVisibility());

        as(OTHER, "comment/add", "secrectId", mineId, "content", "我来评论");
        // The current network info is kept so that it can be restored after the failing query.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the app's next query fails.
        shadowOf(cm).setActiveNetworkInfo(null);
        // This local broadcast is what makes the main screen query again, as a push would.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.sina.mask.onpush"));
        // The failed query logs the false-state event and leaves the dot hidden; the next
        // broadcast shows that the failure does not stop later queries.
        assertTrue(Host.waitFor(() -> events("my_attention_state_false") >= 1));
        assertEquals(View.INVISIBLE, dot.getVisibility());

        shadowOf(cm).setActiveNetworkInfo(network);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.sina.mask.onpush"));
        // With the network restored, the same broadcast finds the other user's comment and shows
        // the dot.
        assertTrue(Host.waitFor(() -> dot.getVisibility() == View.VISIBLE));

        main.findViewById(R.id.imageview_left).performClick();
        // The tap that opens the followed list hides the dot at once, with no waiting.
        assertEquals(View.INVISIBLE, dot.getVisibility());
    }

    @Test
    public void aPushShowsItsTextUpdatesTheDotAndItsTapOpensThatSecret() throws Exception {
        String me = me();
        // Clears earlier unseen activity so that the dot starts hidden.
        seeAll(me);
        int mineId = post(me, "被推送的秘密");
        MainActivity main = Host.open(MainActivity.class, null);
        assertTrue(Host.waitFor(() -> events("my_attention_state_true") >= 1));
        // The comment is added only after the first query has answered, so the dot can come only
        // from the push.
        as(OTHER, "comment/add", "secrectId", mineId, "content", "推送来的评论");

        // The fields sit under extra; content is the text the notification should show, and sid is
        // the secret that its tap should open.
        push("{\"extra\":{\"content\":\"有人评论了你的秘密\",\"secret\":\"被推送的秘密\",\"sid\":" + mineId
                + ",\"is_sp_lonlat\":1}}");
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow manager records what was posted; exactly one notification is expected.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // The custom content view is inflated into a real view so that its text can be read.
        View shown = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("有人评论了你的秘密", ((TextView) shown.findViewById(R.id.text)).getText().toString());
        // The push alone brings up the dot, with no broadcast sent by the test.
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.mimi_had_new_attention).getVisibility() == View.VISIBLE));

        notification.contentIntent.send();
        // Lets the sent PendingIntent reach the queue of started activities.
        Host.idle(10);
        Intent open = Host.nextStarted();
        assertEquals("intent_action", open.getAction());
        assertEquals(MimiDetailActivity.class.getName(), open.getComponent().getClassName());
        Activity detail = Host.open(open);
        Host.idle(700);
        assertTrue(Host.waitFor(() -> Host.texts(detail).contains("推送来的评论")));
        // The detail shows both the pushed comment and the secret's own text.
        assertTrue(Host.texts(detail).contains("被推送的秘密"));
    }

    @Test
    public void aPushWhosePayloadLacksItsContentShowsNothing() {
        // Called only to wait for the session before pushing.
        me();
        // First a payload whose extra is not an object, then one with an object but no content;
        // neither may post a notification.
        push("{\"extra\":\"\"}");
        push("{\"extra\":{\"sid\":1}}");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
