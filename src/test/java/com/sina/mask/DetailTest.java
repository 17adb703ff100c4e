package com.sina.mask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.sina.mask.activity.CommentPublishActivity;
import com.sina.mask.activity.ImagePreviewActivity;
import com.sina.mask.activity.MainActivity;
import com.sina.mask.activity.MimiDetailActivity;
import com.sina.mask.adapter.MimiListAdapter;
import com.sina.mask.data.models.Mimi;
import com.sina.mask.database.MyAttentionStore;
import com.sina.mask.receiver.ClickNotifyReceiver;
import com.sina.mask.utils.AppConstants;
import com.sina.mask.utils.FormatUtils;
import com.sina.sinavideo.core.cache.ImageLoader;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** A secret's detail (MimiDetailActivity), opened from a row of the newest list; a tall screen shows every comment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class DetailTest {
    /** The intent the tapped row started, and the detail it opened. */
    private Intent opened;
    private ActivityController<MimiDetailActivity> shown;

    @BeforeClass
    public static void startServer() {
        Host.startServer();
    }

    @After
    public void end() {
        Host.end();
    }

    @Test
    public void aRowOpensTheSecretWithItsCommentsInOrderAndMarksItRead() throws Exception {
        String author = login("detail-a1"), other = login("detail-b1");
        int sid = post(author, "楼下的猫每天来敲门", "39.91", "116.40");
        int first = comment(other, sid, "它也来敲我家", null);
        comment(author, sid, "是同一只吧", first);
        Mimi followed = new Mimi();
        followed.setId(sid);
        followed.setFollow_status(0);
        MyAttentionStore.saveAttentions(RuntimeEnvironment.getApplication(), Collections.singletonList(followed));
        JSONObject secret = secretAsSeenBy(other, sid).getJSONObject("secret");

        MimiDetailActivity detail = openRow(Host.open(MainActivity.class, new Intent()), sid);
        assertTrue(until(() -> commentRow(detail, "是同一只吧") != null));
        assertEquals("楼下的猫每天来敲门", text(detail, R.id.content));
        assertEquals(secret.getString("nickName"), text(detail, R.id.nickname));
        assertEquals(FormatUtils.formatTimeAgo(new Date(secret.getLongValue("publishTime") * 1000)), text(detail, R.id.public_time));
        assertEquals("2", text(detail, R.id.comment_count));
        String shown = Host.texts(detail);
        assertTrue(shown, shown.indexOf("它也来敲我家") < shown.indexOf("是同一只吧"));
        View firstRow = commentRow(detail, "它也来敲我家"), reply = commentRow(detail, "是同一只吧");
        JSONObject firstComment = secretAsSeenBy(other, sid).getJSONArray("list").getJSONObject(0);
        String otherName = firstComment.getString("nickName");
        assertEquals(otherName, text(firstRow, R.id.nickname));
        assertEquals(FormatUtils.formatTimeAgo(new Date(firstComment.getLongValue("publishTime") * 1000)), text(firstRow, R.id.time));
        assertEquals(View.GONE, firstRow.findViewById(R.id.reply_container).getVisibility());
        assertEquals(secret.getString("nickName"), text(reply, R.id.nickname));
        assertEquals(otherName, text(reply, R.id.receiver));
        assertEquals(1, MyAttentionStore.queryAttentions(RuntimeEnvironment.getApplication()).get(0).getFollow_status());
    }

    @Test
    public void aCommentIsStoredAndShownAndTheRowGetsTheNewCount() throws Exception {
        String author = login("detail-a2");
        int sid = post(author, "今天终于辞职了", "39.91", "116.40");
        comment(author, sid, "恭喜", null);
        MainActivity main = Host.open(MainActivity.class, new Intent());
        MimiDetailActivity detail = openRow(main, sid);
        assertTrue(until(() -> commentRow(detail, "恭喜") != null));

        detail.findViewById(R.id.comment_layout).performClick();
        Intent toPublish = Host.nextStarted();
        assertEquals(String.valueOf(sid), toPublish.getStringExtra("intent_sid"));
        send(detail, toPublish, "下一份工作找好了吗");

        assertEquals("2", text(detail, R.id.comment_count));
        assertEquals(2, shadowOf(detail).getResultIntent().getIntExtra("intent_data_comment_data", 0));
        assertTrue(until(() -> commentRow(detail, "下一份工作找好了吗") != null));
        assertEquals(2, commentRows(detail));
        JSONArray stored = secretAsSeenBy(author, sid).getJSONArray("list");
        assertEquals("下一份工作找好了吗", stored.getJSONObject(1).getString("content"));

        detail.findViewById(R.id.imageview_left).performClick();
        assertTrue(detail.isFinishing());
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertTrue(until(() -> "2".equals(text(findRow(main.getWindow().getDecorView(), sid), R.id.comment))));
    }

    @Test
    public void aReplyIsAimedAtTheCommentAndShowsTheNameItAnswers() throws Exception {
        String author = login("detail-a3"), other = login("detail-b3");
        int sid = post(author, "有人在三里屯捡到一只猫吗", "39.93", "116.45");
        int cid = comment(other, sid, "橘色的那只？", null);
        String otherName = secretAsSeenBy(other, sid).getJSONArray("list").getJSONObject(0).getString("nickName");
        MimiDetailActivity detail = openRow(Host.open(MainActivity.class, new Intent()), sid);
        assertTrue(until(() -> commentRow(detail, "橘色的那只？") != null));

        commentRow(detail, "橘色的那只？").findViewById(R.id.btn_comment).performClick();
        Intent toReply = Host.nextStarted();
        assertEquals(String.valueOf(cid), toReply.getStringExtra("intent_commentId"));
        send(detail, toReply, "对，左耳有个缺口");

        assertTrue(until(() -> commentRow(detail, "对，左耳有个缺口") != null));
        View reply = commentRow(detail, "对，左耳有个缺口");
        assertEquals(View.VISIBLE, reply.findViewById(R.id.reply_container).getVisibility());
        assertEquals(otherName, text(reply, R.id.receiver));
        assertEquals(otherName, secretAsSeenBy(other, sid).getJSONArray("list").getJSONObject(1).getString("commentedname"));
    }

    @Test
    public void theDetailShowsTheServersScoreAndVotesOnce() throws Exception {
        String author = login("detail-a4");
        int sid = post(author, "公司楼下的咖啡又涨价了", "39.91", "116.40");
        vote(login("detail-b4"), sid, 1);
        MainActivity main = Host.open(MainActivity.class, new Intent());
        assertTrue(until(() -> findRow(main.getWindow().getDecorView(), sid) != null));
        vote(login("detail-c4"), sid, 1);

        MimiDetailActivity detail = openRow(main, sid);
        assertTrue(until(() -> "2".equals(((TextView) detail.findViewById(R.id.score)).getText().toString())));
        detail.findViewById(R.id.roof_layout).performClick();
        assertEquals("3", ((TextView) detail.findViewById(R.id.score)).getText().toString());
        assertTrue(until(() -> shadowOf(detail).getResultIntent() != null));
        assertEquals(3, shadowOf(detail).getResultIntent().getIntExtra("intent_data_score", 0));
        assertEquals(1, shadowOf(detail).getResultIntent().getIntExtra("intent_data_attitude", 0));

        detail.findViewById(R.id.stamp_layout).performClick();
        detail.findViewById(R.id.roof_layout).performClick();
        Host.settle();
        assertEquals("3", ((TextView) detail.findViewById(R.id.score)).getText().toString());
        assertEquals(3, secretAsSeenBy(author, sid).getJSONObject("secret").getIntValue("score"));
    }

    @Test
    public void thePlaceIsAMarkerWithTheGeocodersAddressOrTheNoLocationImage() throws Exception {
        String author = login("detail-a5");
        int located = post(author, "在故宫门口求婚成功", "39.91634", "116.39715");
        int nowhere = post(author, "不告诉你我在哪", "1002.0", "1002.0");
        MainActivity main = Host.open(MainActivity.class, new Intent());

        MimiDetailActivity detail = openRow(main, located);
        MapView map = (MapView) detail.findViewById(R.id.map);
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.has_no_location_layout).getVisibility());
        List<Marker> markers = map.getMap().getMapScreenMarkers();
        assertEquals(1, markers.size());
        assertEquals(39.91634, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(116.39715, markers.get(0).getPosition().longitude, 1e-9);
        assertEquals("39.91634, 116.39715", markers.get(0).getTitle());
        assertTrue(Host.texts(detail).contains("39.91634, 116.39715"));

        // a push about another secret comes to the open detail, which then shows that one's place
        int later = post(author, "外滩的风好大", "31.23985", "121.49943");
        new ClickNotifyReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent("com.sina.mask.push.general.action")
                .putExtra("mid", later).putExtra("title", "外滩的风好大").putExtra("lat", 31.23985).putExtra("lng", 121.49943));
        shown.newIntent(Host.nextStarted());
        assertTrue(until(() -> "31.23985, 121.49943".equals(map.getMap().getMapScreenMarkers().get(0).getTitle())));
        assertEquals(1, map.getMap().getMapScreenMarkers().size());

        detail.findViewById(R.id.imageview_left).performClick();
        MimiDetailActivity elsewhere = openRow(main, nowhere);
        View noLocation = elsewhere.findViewById(R.id.has_no_location_layout);
        assertEquals(View.VISIBLE, noLocation.getVisibility());
        assertEquals(R.drawable.has_no_location, shadowOf(((ImageView) noLocation.findViewById(R.id.has_no_location))
                .getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, elsewhere.findViewById(R.id.map).getVisibility());
    }

    @Test
    public void aPictureOpensFullScreenWithIndicatorsAndCanBeSavedThenATapCloses() throws Exception {
        String author = login("detail-a6");
        long time = System.currentTimeMillis();
        upload(author, time, 1, Color.RED);
        upload(author, time, 2, Color.BLUE);
        int sid = Host.call("secret/add_mimi", "session_id", author, "content", "今天的晚霞", "lat", "39.91", "lng", "116.40",
                "time", String.valueOf(time)).getJSONObject("data").getIntValue("id");
        String second = secretAsSeenBy(author, sid).getJSONObject("secret").getJSONArray("image").getString(1);
        MimiDetailActivity detail = openRow(Host.open(MainActivity.class, new Intent()), sid);
        GridView grid = (GridView) detail.findViewById(R.id.pics_gridview);
        assertTrue(until(() -> grid.isShown() && grid.getChildCount() == 2));

        grid.performItemClick(grid.getChildAt(1), 1, 0);
        Intent toPreview = Host.nextStarted();
        assertEquals(ImagePreviewActivity.class.getName(), toPreview.getComponent().getClassName());
        ImagePreviewActivity preview = (ImagePreviewActivity) Host.open(toPreview);
        ViewPager pages = (ViewPager) preview.findViewById(R.id.view_pager);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());
        ViewGroup indicators = (ViewGroup) preview.findViewById(R.id.indicator_container);
        assertEquals(2, indicators.getChildCount());
        assertEquals(R.drawable.photo_preview_indicator_on, shadowOf(indicators.getChildAt(1).getBackground()).getCreatedFromResId());
        File cached = ImageLoader.getInstance().getCacheFile(second);
        assertTrue(until(() -> cached.exists()));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        View page = currentPage(pages);
        touch(page, MotionEvent.ACTION_DOWN);
        Host.idle(1000);
        touch(page, MotionEvent.ACTION_UP);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        File saved = new File(Environment.getExternalStorageDirectory(), AppConstants.photoDir);
        assertTrue(until(() -> saved.list() != null && saved.list().length == 1));
        assertArrayEquals(Files.readAllBytes(cached.toPath()), Files.readAllBytes(saved.listFiles()[0].toPath()));

        touch(page, MotionEvent.ACTION_DOWN);
        touch(page, MotionEvent.ACTION_UP);
        Host.idle(400);
        assertTrue(preview.isFinishing());
    }

    @Test
    public void aPictureCutOffMidwayIsFetchedWholeTheNextTime() throws Exception {
        String url = upload(login("detail-a8"), System.currentTimeMillis(), 1, Color.GREEN);
        byte[] png = png(Color.GREEN);
        ImageView first = new ImageView(RuntimeEnvironment.getApplication());
        first.setLayoutParams(new ViewGroup.LayoutParams(80, 80));
        String proxy = System.getProperty("http.proxyPort");
        // a front that sends all but the picture's last 12 bytes, then closes
        try (ServerSocket cut = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            cut.setSoTimeout(30000);
            System.setProperty("http.proxyPort", String.valueOf(cut.getLocalPort()));
            ImageLoader.getInstance().display(first, url, R.drawable.picture_icon_default, null);
            try (Socket client = cut.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                while (!in.readLine().isEmpty()) {
                    // request line and headers
                }
                client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nTransfer-Encoding: chunked\r\n\r\n"
                        + Integer.toHexString(png.length) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                client.getOutputStream().write(png, 0, png.length - 12);
            }
            Host.settle();
        } finally {
            System.setProperty("http.proxyPort", proxy);
        }
        ImageView again = new ImageView(RuntimeEnvironment.getApplication());
        again.setLayoutParams(new ViewGroup.LayoutParams(80, 80));
        ImageLoader.getInstance().display(again, url, R.drawable.picture_icon_default, null);
        File cached = ImageLoader.getInstance().getCacheFile(url);
        assertTrue(until(() -> cached.length() == png.length));
    }

    @Test
    public void anEmptyCommentIsRefusedBeforeAnythingIsSent() throws Exception {
        int sid = post(login("detail-a7"), "周末去哪儿", "39.91", "116.40");
        MimiDetailActivity detail = openRow(Host.open(MainActivity.class, new Intent()), sid);
        detail.findViewById(R.id.comment_layout).performClick();
        CommentPublishActivity publish = (CommentPublishActivity) Host.open(Host.nextStarted());
        ((EditText) publish.findViewById(R.id.mimi_content)).setText("   ");
        View done = publish.findViewById(R.id.imageview_right);
        assertFalse(done.isEnabled());
        done.performClick();
        Host.settle();
        assertEquals(publish.getString(R.string.mimi_publish_content_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(publish.isFinishing());
        assertEquals(0, secretAsSeenBy(login("detail-b7"), sid).getIntValue("count"));
    }

    /** Types the text into the comment screen the intent names, sends it, and hands its result to the detail. */
    private static void send(MimiDetailActivity detail, Intent toPublish, String text) throws Exception {
        assertEquals(CommentPublishActivity.class.getName(), toPublish.getComponent().getClassName());
        CommentPublishActivity publish = (CommentPublishActivity) Host.open(toPublish);
        ((EditText) publish.findViewById(R.id.mimi_content)).setText(text);
        publish.findViewById(R.id.imageview_right).performClick();
        assertTrue(until(publish::isFinishing));
        shadowOf(detail).receiveResult(toPublish, shadowOf(publish).getResultCode(), shadowOf(publish).getResultIntent());
    }

    private static View currentPage(ViewPager pages) {
        for (int i = 0; i < pages.getChildCount(); i++) {
            View child = pages.getChildAt(i);
            if (child.getLeft() - pages.getScrollX() == 0) {
                return child;
            }
        }
        throw new AssertionError("no page on screen");
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    /** Waits for the secret's row in the newest list, taps it and opens the detail it starts. */
    private MimiDetailActivity openRow(MainActivity main, int sid) throws Exception {
        View[] row = new View[1];
        // the list asks for the location first and refreshes after a delay of the app's clock
        assertTrue(until(() -> (row[0] = findRow(main.getWindow().getDecorView(), sid)) != null));
        AbsListView list = (AbsListView) row[0].getParent();
        list.performItemClick(row[0], list.getPositionForView(row[0]), 0);
        opened = Host.nextStarted();
        assertEquals(MimiDetailActivity.class.getName(), opened.getComponent().getClassName());
        shown = Robolectric.buildActivity(MimiDetailActivity.class, opened).setup();
        MimiDetailActivity detail = shown.get();
        Host.idle(700);
        // the load disables the actions until the server answers
        assertTrue(until(() -> detail.findViewById(R.id.comment_layout).isEnabled()));
        return detail;
    }

    /** Waits for the condition while the app's clock runs on (delayed work and layout passes). */
    private static boolean until(BooleanSupplier condition) {
        return Host.waitFor(() -> {
            Host.idle(50);
            return condition.getAsBoolean();
        });
    }

    private static View findRow(View view, int sid) {
        if (view.getTag() instanceof MimiListAdapter.ViewHolder && ((MimiListAdapter.ViewHolder) view.getTag()).id == sid) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findRow(((ViewGroup) view).getChildAt(i), sid);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The comment row that shows this text, or null. */
    private static View commentRow(Activity detail, String content) {
        ViewGroup list = (ViewGroup) detail.findViewById(R.id.comment_count).getParent().getParent().getParent();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.btn_comment) != null && content.equals(text(row, R.id.content))) {
                return row;
            }
        }
        return null;
    }

    private static int commentRows(Activity detail) {
        ViewGroup list = (ViewGroup) detail.findViewById(R.id.comment_count).getParent().getParent().getParent();
        int rows = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            rows += list.getChildAt(i).findViewById(R.id.btn_comment) != null ? 1 : 0;
        }
        return rows;
    }

    /** The text of the header's view with this id (the header shares ids with the comment rows). */
    private static String text(Activity detail, int id) {
        return text((View) detail.findViewById(R.id.comment_count).getParent().getParent(), id);
    }

    private static String text(View root, int id) {
        return root == null ? null : ((TextView) root.findViewById(id)).getText().toString();
    }

    // Other users, as plain HTTP requests to the replacement server through the app's proxy setting.

    private static String login(String device) throws Exception {
        return Host.call("user/login", "uniqueid", device, "lat", "39.90", "lng", "116.40")
                .getJSONObject("data").getString("session_id");
    }

    private static int post(String session, String content, String lat, String lng) throws Exception {
        return Host.call("secret/add_mimi", "session_id", session, "content", content, "lat", lat, "lng", lng,
                "time", String.valueOf(System.nanoTime())).getJSONObject("data").getIntValue("id");
    }

    private static int comment(String session, int sid, String content, Integer cid) throws Exception {
        JSONObject reply = cid == null
                ? Host.call("comment/add", "session_id", session, "secrectId", String.valueOf(sid), "content", content, "ntype", "1")
                : Host.call("comment/add", "session_id", session, "secrectId", String.valueOf(sid), "content", content,
                        "cid", String.valueOf(cid), "ntype", "2");
        return reply.getJSONObject("data").getIntValue("id");
    }

    private static void vote(String session, int sid, int attitude) throws Exception {
        Host.call("attitude/add_secret_att", "session_id", session, "secretid", String.valueOf(sid), "attitude", String.valueOf(attitude));
    }

    /** Uploads a small PNG of one colour as picture number index of the post made at this time; gives its address. */
    private static String upload(String session, long time, int index, int color) throws Exception {
        return Host.upload("secret/upload_img", index + "_png", "image/png", png(color),
                "session_id", session, "time", String.valueOf(time), "index", String.valueOf(index)).getJSONObject("data").getString("url");
    }

    private static byte[] png(int color) throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                image.setRGB(x, y, color);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static JSONObject secretAsSeenBy(String session, int sid) throws Exception {
        return Host.call("comment/getlist", "session_id", session, "sid", String.valueOf(sid), "dir", "2", "size", "1000")
                .getJSONObject("data");
    }
}
