/*
 * Robolectric tests that drive the main screen's newest, hot and look tabs against a MaskServer
 * started fresh for each test. Other users are simulated by login, post and vote helpers that call
 * the server through Host. The screen is then opened, and the rows are read back through the list
 * adapters. Each list is reached through the tag its pager fragment carries, and its grandparent
 * is the pull-to-refresh wrapper that pull, refreshed and scrollToEnd act on. Most assertions poll
 * with Host.waitFor, because the app's requests answer asynchronously.
 */
package com.sina.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.sina.mask.activity.HotMimiListActivity;
import com.sina.mask.activity.MainActivity;
import com.sina.mask.adapter.TopicMimiListAdapter;
import com.sina.mask.data.models.Mimi;
import com.sina.mask.database.HotMimiOperator;
import com.sina.mask.database.HotTopicOperator;
import com.sina.mask.database.MimiInfoOperator;
import com.sina.mask.server.MaskServer;
import com.sina.mask.utils.AppPrefs;
import com.sina.mask.view.TabView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The three feed tabs of the main screen, against the replacement server; other users post over plain HTTP. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FeedsTest {
    /**
     * Position used for every helper login and for most posts, and the value "amap.lat" is
     * restored to, so the nearby rows show "<100m".
     */
    private static final double LAT = 39.9042, LNG = 116.4074;
    /**
     * Static, so it keeps counting across tests; each post gets a strictly larger time, which is
     * what makes later posts sort as newer.
     */
    private static int posts;
    private MaskServer server;
    private String port;

    @BeforeClass
    public static void startServer() {
        Host.startServer();
    }

    /** Each test gets an empty server of its own, which the app (started lazily) logs in to. */
    @Before
    public void freshServer() throws Exception {
        // The previous proxy port is saved before it is overwritten, so end() can put it back.
        port = System.getProperty("http.proxyPort");
        server = MaskServer.start(0);
        // The app's HTTP is steered to this test's server through the proxy port property, using
        // the port the server actually bound.
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void end() {
        // Host is ended before the server stops, and only then is the previous proxy port
        // restored.
        Host.end();
        server.stop();
        System.setProperty("http.proxyPort", port);
    }

    @Test
    public void newestTabLocatesThenShowsNearbySecretsNewestFirstWithDistanceTopicAndEvent() throws Exception {
        String other = login("feeds-other");
        // 0.0125° of latitude is about 1.39 km, shown as "<2km"; 0.0002° of longitude at this
        // latitude is about 17 m, shown as "<100m". The nearer post is the later one, so it is
        // listed first.
        post(other, "远一点的秘密", LAT + 0.0125, LNG, null);
        post(other, "就在旁边的秘密", LAT, LNG + 0.0002, null);

        ListView list = openNewest();

        // The first two rows are the server's topics and come before any secret.
        assertRows(list, "分享赢好礼", "今天的小确幸", "就在旁边的秘密 <100m", "远一点的秘密 <2km");
        assertTrue(AppPrefs.peekInstance().getBoolean("is_upload_location"));

        // the adapter's own topics handed back to it stay
        TopicMimiListAdapter adapter = (TopicMimiListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The assertion that follows shows all four rows still present, even though the secret
        // list passed in is empty.
        adapter.setData(new ArrayList<>(), adapter.getTopics(), false);
        assertRows(list, "分享赢好礼", "今天的小确幸", "就在旁边的秘密 <100m", "远一点的秘密 <2km");
    }

    @Test
    public void theLocationGoesWithTheLoginUntilTheServerHasIt() throws Exception {
        post(login("feeds-other"), "一个秘密", LAT, LNG, null);
        // Without a latitude the app cannot locate, so rows carry no distance suffix and the
        // upload flag stays false.
        System.clearProperty("amap.lat");
        ListView list;
        try {
            list = openNewest();
            assertRows(list, "分享赢好礼", "今天的小确幸", "一个秘密");
            assertFalse(AppPrefs.peekInstance().getBoolean("is_upload_location"));
        } finally {
            // This is restored in finally, so a failing assertion cannot leave later tests without
            // a location.
            System.setProperty("amap.lat", String.valueOf(LAT));
        }

        // The list is definitely assigned here, because any throw from openNewest leaves the
        // method through the finally block.
        pull(list);
        assertRows(refreshed(list), "分享赢好礼", "今天的小确幸", "一个秘密 <100m");
        assertTrue(Host.waitFor(() -> AppPrefs.peekInstance().getBoolean("is_upload_location")));
    }

    @Test
    public void scrollingToTheLastNewestRowLoadsTheNextPage() throws Exception {
        String other = login("feeds-other");
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 25; i++) {
            post(other, "秘密" + i, LAT, LNG, null);
            // Inserting at the front builds the newest-first order the list should show.
            expected.add(0, "秘密" + i + " <100m");
        }
        ListView list = openNewest();
        // 22 is 2 topic rows plus a first page of 20 secrets, with the load-more footer excluded
        // by count().
        assertTrue(Host.waitFor(() -> count(list) == 22));
        assertEquals(View.VISIBLE, list.findViewById(R.id.load_more_text).getVisibility());

        scrollToEnd(list);

        // 27 is 2 topic rows plus all 25 secrets; subList(2, 27) skips the topics.
        assertTrue(Host.waitFor(() -> count(list) == 27));
        assertEquals(expected, rows(list).subList(2, 27));
        assertEquals(View.GONE, list.findViewById(R.id.load_more_text).getVisibility());
    }

    @Test
    public void theNextStartShowsTheCachedNewestListAndAFailedRefreshKeepsItWithTheErrorToast() throws Exception {
        String other = login("feeds-other");
        post(other, "第一个", LAT, LNG, null);
        post(other, "第二个", LAT, LNG, null);
        // This first start fills the local cache that the second MainActivity shows.
        openNewest();

        // Nothing listens on the closed port, so every later request from the app fails.
        System.setProperty("http.proxyPort", String.valueOf(closedPort()));
        MainActivity again = Host.open(MainActivity.class, null);
        ListView list = newestList(again);
        // The cached list holds only one of the two topics seen online.
        String[] cached = {"今天的小确幸", "第二个 <100m", "第一个 <100m"};
        assertRows(list, cached);

        // The time lets the tab's automatic refresh fire; it fails, the toast appears, and the
        // cached rows stay.
        Host.idle(650);
        assertTrue(Host.waitFor(() -> "请求失败".equals(ShadowToast.getTextOfLatestToast())));
        assertRows(list, cached);
    }

    @Test
    public void hotTabOrdersSecretsByScoreAndLoadsTheNextPage() throws Exception {
        String other = login("feeds-other");
        int liked = post(other, "被赞的", LAT, LNG, null);
        int loved = post(other, "最受欢迎", LAT, LNG, null);
        int hated = post(other, "被踩的", LAT, LNG, null);
        // Scores come to loved 2, liked 1 and hated -1, while the 998 plain posts stay at 0.
        vote(login("v1"), liked, 1);
        vote(login("v1"), loved, 1);
        vote(login("v2"), loved, 1);
        vote(login("v1"), hated, 2);
        for (int i = 0; i < 998; i++) {
            post(other, "平常的" + i, LAT, LNG, null);
        }

        MainActivity main = openMain();
        main.findViewById(R.id.main_title_hot).performClick();
        Host.idle(650);
        ListView list = hotList(main);
        // 1001 is 1 topic row plus a first page of 1000 secrets: loved, liked, then the 998 plain
        // ones newest first.
        assertTrue(Host.waitFor(() -> count(list) == 1001));
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(main.getResources().getColor(R.color.c_14112e),
                ((TextView) main.findViewById(R.id.main_title_hot)).getCurrentTextColor());
        assertEquals(Arrays.asList("今天的小确幸", "最受欢迎 <100m", "被赞的 <100m", "平常的997 <100m"),
                Arrays.asList(row(list, 0), row(list, 1), row(list, 2), row(list, 3)));

        scrollToEnd(list);
        // The second page adds only the -1 secret, as row 1001.
        assertTrue(Host.waitFor(() -> count(list) == 1002));
        assertEquals("被踩的 <100m", row(list, 1001));

        // The hot list and hot topics are also written to the local database, highest score first.
        List<Mimi> cached = HotMimiOperator.loadHotMimiList(main);
        assertEquals("最受欢迎", cached.get(0).getContent());
        assertEquals(2, cached.get(0).getScore());
        assertEquals("今天的小确幸", HotTopicOperator.loadHotTopicList(main).get(0).getTname());
    }

    @Test
    public void hotPlacesAndTopicsOpenTheSecretsOfThatPlaceOrTopic() throws Exception {
        String other = login("feeds-other");
        // About 0.84 km from the app's position (156 m north, 820 m west), so "<1km". The tid "2"
        // posts are about 5.5 km away, so ">2km".
        post(other, "天安门的秘密", 39.9056, 116.3978, "1");
        for (int i = 1; i <= 21; i++) {
            post(other, "吐槽" + i, 39.9371, 116.4550, "2");
        }

        MainActivity main = openMain();
        main.findViewById(R.id.main_title_look).performClick();
        Host.idle(1000);
        ListView places = lookList(main);
        // Row positions include the two section titles, so position 1 is the first place and
        // position 9 the second topic.
        assertRows(places, "热门地点", "天安门广场", "中关村", "三里屯", "国贸", "望京", "五道口",
                "热门话题", "今天的小确幸", "职场吐槽", "暗恋");

        assertRows(openHotList(places, 1, "天安门广场"), "天安门的秘密 <1km");

        ListView topic = openHotList(places, 9, "职场吐槽");
        // This screen has no topic rows; the first page is 20 secrets, the 21st arrives on
        // scrolling, and the oldest post ends up last.
        assertTrue(Host.waitFor(() -> count(topic) == 20));
        scrollToEnd(topic);
        assertTrue(Host.waitFor(() -> count(topic) == 21));
        assertEquals("吐槽1 >2km", row(topic, 20));
    }

    @Test
    public void aRowVotesOncePerSecretAndTheServerScoreReachesRowAndCache() throws Exception {
        String other = login("feeds-other");
        int liked = post(other, "要被顶的", LAT, LNG, null);
        int stamped = post(other, "要被踩的", LAT, LNG, null);
        vote(login("v1"), liked, 1);
        ListView list = openNewest();

        // The count changes locally at once, before the server answers; the wait then checks both
        // the server score and the cached score.
        row(list, "要被顶的").findViewById(R.id.roof_layout).performClick();
        assertEquals("2", ((TextView) row(list, "要被顶的").findViewById(R.id.count)).getText().toString());
        assertTrue(Host.waitFor(() -> score(liked) == 2 && cachedScore(list, liked) == 2));
        // A second vote on a secret already voted on does nothing, so liked stays at 2 while the
        // stamp on the other secret takes it to -1.
        row(list, "要被顶的").findViewById(R.id.stamp_layout).performClick();
        row(list, "要被踩的").findViewById(R.id.stamp_layout).performClick();
        assertTrue(Host.waitFor(() -> score(stamped) == -1 && cachedScore(list, stamped) == -1));
        assertEquals(2, score(liked));

        ListView hot = hotList((MainActivity) list.getContext());
        pull(hot);
        refreshed(hot);
        // After the refresh the voted row in the hot list offers no vote tap at all.
        assertFalse(row(hot, "要被顶的").findViewById(R.id.roof_layout).hasOnClickListeners());
        assertEquals("2", ((TextView) row(hot, "要被顶的").findViewById(R.id.count)).getText().toString());
    }

    @Test
    public void backOnTheMainScreenAfterMoreThanThirtySecondsTheNewestTabRefreshes() throws Exception {
        String other = login("feeds-other");
        post(other, "旧的", LAT, LNG, null);
        ActivityController<MainActivity> controller = main();
        ListView list = newestList(controller.get());
        Host.idle(650);
        assertRows(list, "分享赢好礼", "今天的小确幸", "旧的 <100m");

        post(other, "离开十秒时发的", LAT, LNG, null);
        controller.pause().stop();
        // Ten seconds away is under the threshold, so resuming must not reload.
        Host.idle(10000);
        controller.start().resume();
        Host.idle(700);
        // A real half-second sleep between idles gives any request that was started time to
        // answer, so a reload started too early would change the count.
        Thread.sleep(500);
        Host.idle(100);
        assertEquals(3, count(list));

        controller.pause().stop();
        // 31 seconds away crosses the threshold, and the post made earlier now shows first.
        Host.idle(31000);
        controller.start().resume();
        Host.idle(650);
        assertRows(list, "分享赢好礼", "今天的小确幸", "离开十秒时发的 <100m", "旧的 <100m");
    }

    @Test
    public void theEmptyViewShowsWhileAListHasNoRows() throws Exception {
        ListView list = openNewest();
        // With no secrets the list is hidden and its empty view shown, even though the server has
        // topics.
        View empty = list.getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("还没有秘密，点击屏幕右上角发一个吧",
                ((TextView) empty.findViewById(R.id.has_no_mimi_desc)).getText().toString());

        post(login("feeds-other"), "第一个秘密", LAT, LNG, null);
        pull(list);
        assertRows(list, "分享赢好礼", "今天的小确幸", "第一个秘密 <100m");
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void aTabsNotificationNumberIsAsLargeAsItsSizeSays() {
        // The view is given both tab icon attributes; the test checks only the size of the
        // notification number.
        AttributeSet icons = Robolectric.buildAttributeSet().addAttribute(R.attr.tab_chose_icon, "@drawable/switchbutton_mask")
                .addAttribute(R.attr.tab_unchoose_icon, "@drawable/switchbutton_frame").build();
        // 5sp by default, 10px at density 2
        TabView tab = new TabView(RuntimeEnvironment.getApplication(), icons);
        assertEquals(10f, ((TextView) tab.findViewById(R.id.tab_notif_number)).getTextSize(), 0.5f);
    }

    // --- the screens

    private static MainActivity openMain() {
        return main().get();
    }

    private static ActivityController<MainActivity> main() {
        SinaMaskApplication app = (SinaMaskApplication) RuntimeEnvironment.getApplication();
        // the splash's two seconds give the start-up login its answer first
        assertTrue(Host.waitFor(() -> app.getRequestManager().getSessionId() != null));
        // setup() takes the activity through create, start, resume and making it visible.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Opens the main screen and lets the newest tab's own first refresh come back. */
    private static ListView openNewest() throws Exception {
        ListView list = newestList(openMain());
        Host.idle(650);
        return refreshed(list);
    }

    private static ListView refreshed(ListView list) {
        // The list's grandparent is the pull-to-refresh wrapper. Once it stops refreshing, the
        // extra 600 ms let the answer reach the rows.
        assertTrue(Host.waitFor(() -> !((PullToRefreshAdapterViewBase<?>) list.getParent().getParent()).isRefreshing()));
        Host.idle(600);
        return list;
    }

    private static ListView newestList(FragmentActivity main) {
        return tab(main, 0);
    }

    private static ListView hotList(FragmentActivity main) {
        return tab(main, 1);
    }

    private static ListView lookList(FragmentActivity main) {
        return tab(main, 2);
    }

    private static ListView tab(FragmentActivity main, int page) {
        // This is the tag FragmentPagerAdapter gives its pages: page 0 is newest, 1 is hot, 2 is
        // look. It finds only pages the pager has already created.
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    /** Taps the row at this position of the places/topics list, then opens the screen it starts. */
    private static ListView openHotList(ListView places, int position, String title) throws Exception {
        View row = places.getAdapter().getView(position, null, places);
        // The row built by the adapter stands in for the tapped view; the id passed is 0.
        places.performItemClick(row, position, 0);
        // The tap starts HotMimiListActivity, which is then opened from the intent it was given.
        Intent intent = Host.nextStarted();
        assertEquals(HotMimiListActivity.class.getName(), intent.getComponent().getClassName());
        Activity screen = Host.open(intent);
        assertEquals(title, ((TextView) screen.findViewById(R.id.textview_title)).getText().toString());
        Host.idle(650);
        return (ListView) ((PullToRefreshAdapterViewBase<?>) screen.findViewById(R.id.listview)).getRefreshableView();
    }

    private static void pull(ListView list) {
        ((PullToRefreshAdapterViewBase<?>) list.getParent().getParent()).setRefreshing();
    }

    /** Scrolls to the last row and lets the list come to rest there, as a finger would. */
    private static void scrollToEnd(ListView list) {
        list.setSelection(list.getAdapter().getCount() - 1);
        // Measuring and laying out at 480x800 makes the selection take effect, so the last row
        // counts as visible.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        ((AbsListView.OnScrollListener) list.getParent().getParent())
                .onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static void assertRows(ListView list, String... expected) {
        // If polling times out, the assertEquals that follows fails with both lists in its
        // message.
        if (!Host.waitFor(() -> rows(list).equals(Arrays.asList(expected)))) {
            assertEquals(Arrays.asList(expected), rows(list));
        }
    }

    /** What each row of the list shows: a topic's title, or a secret's text and its distance. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count(list); i++) {
            rows.add(row(list, i));
        }
        return rows;
    }

    private static int count(ListView list) {
        // Footers such as the load-more row are left out, but the topic rows are counted. A list
        // that has no adapter yet counts as 0.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        TextView content = row.findViewById(R.id.content);
        TextView distance = row.findViewById(R.id.distance);
        // Topic rows have no distance view and are read by their first text. An empty distance, as
        // when no location is known, adds no suffix.
        if (distance == null) {
            return firstText(row);
        }
        String away = distance.getText().toString();
        return content.getText() + (away.isEmpty() ? "" : " " + away);
    }

    private static View row(ListView list, String content) {
        ListAdapter adapter = list.getAdapter();
        // The loop runs over every adapter position, footers included; rows without a content view
        // are skipped, and an error is thrown if no row matches.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView text = row.findViewById(R.id.content);
            if (text != null && text.getText().toString().equals(content)) {
                return row;
            }
        }
        throw new AssertionError("no row " + content);
    }

    /**
     * Depth-first search, in which the first TextView found wins even when its text is empty.
     */
    private static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    private static int cachedScore(ListView list, int id) {
        for (Mimi mimi : MimiInfoOperator.loadMimiList(list.getContext())) {
            if (mimi.getId() == id) {
                return mimi.getScore();
            }
        }
        // MIN_VALUE marks a secret missing from the cache, so it can never match a real score in a
        // wait.
        return Integer.MIN_VALUE;
    }

    private static int closedPort() throws Exception {
        // The socket closes when the try block ends, leaving a port nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // --- other users, over plain HTTP to the server

    private static String login(String device) throws Exception {
        // Each device ID logs in as its own user, and the session ID is what the other calls send.
        return Host.call("user/login", "uniqueid", device, "lat", String.valueOf(LAT), "lng", String.valueOf(LNG))
                .getJSONObject("data").getString("session_id");
    }

    private static int post(String session, String content, double lat, double lng, String tid) throws Exception {
        String[] form = {"session_id", session, "content", content, "lat", String.valueOf(lat), "lng", String.valueOf(lng),
                "time", String.valueOf(1400000000000L + ++posts), "tid", tid};
        // When tid is null, the last two entries, the "tid" pair, are dropped, so no topic is
        // sent.
        return Host.call("secret/add_mimi", tid == null ? Arrays.copyOf(form, form.length - 2) : form)
                .getJSONObject("data").getIntValue("id");
    }

    private static void vote(String session, int secret, int attitude) throws Exception {
        // Attitude 1 raises the score by one and 2 lowers it, as the tests' expected scores show.
        Host.call("attitude/add_secret_att", "session_id", session, "secretid", String.valueOf(secret), "attitude", String.valueOf(attitude));
    }

    /** The score a user who has never voted sees in the newest list. */
    private static int score(int secret) {
        // Checked exceptions are wrapped so this can be called inside the lambdas passed to
        // Host.waitFor.
        try {
            // A reader that has never voted asks for up to 1000 secrets in one page, enough for
            // any test here.
            for (Object o : Host.call("secret/get_new_list", "session_id", login("feeds-reader"), "pagesize", "1000")
                    .getJSONObject("data").getJSONObject("secretlist").getJSONArray("list")) {
                if (((JSONObject) o).getIntValue("id") == secret) {
                    return ((JSONObject) o).getIntValue("score");
                }
            }
            return Integer.MIN_VALUE;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
