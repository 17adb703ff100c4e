/*
 * Drives the shine screens under Robolectric against a local server that Host starts once per
 * class and that every test shares, with Host.end run after each test. Other users are made by
 * plain HTTP calls to that server through login, addShine and comment, while the app's own session
 * comes from its request manager, which loggedIn waits for before a screen opens. Screens are
 * opened through Host, and what they start is read back from the started-activity and
 * started-service queues. Those helpers consume the queues, so checks must come in the order the
 * screens fire their intents. A started service does not run by itself here, so the publish tests
 * build PublishService by hand with a captured or a made intent.
 */
package com.sina.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sina.mask.activity.ChooseAngleActivity;
import com.sina.mask.adapter.CommentAdapter;
import com.sina.mask.activity.PublishActivity;
import com.sina.mask.activity.RegisterActivity;
import com.sina.mask.activity.ShineDetailActivity;
import com.sina.mask.activity.ShineListActivity;
import com.sina.mask.activity.ShinePublishActivity;
import com.sina.mask.data.models.Shine;
import com.sina.mask.db.dao.ShineDao;
import com.sina.mask.request.SinaMaskRequest;
import com.sina.mask.service.PublishService;
import com.sina.mask.view.SwitchButton;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShineTest {

    @BeforeClass
    public static void startServer() {
        // Runs once per class, not per test, so shines added by one test stay on the server for
        // the next; the checks allow for that, e.g. the list test waits for exactly one page of 20
        // rather than for a total.
        Host.startServer();
    }

    @After
    public void end() {
        // JUnit runs this after every test, failing ones included.
        Host.end();
    }

    /** A small real JPEG, as a camera or the server would give. */
    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8 by 8 RGB BufferedImage is encoded by ImageIO, so uploads and the publish path get
        // bytes that really decode as a JPEG.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** The next activity started of this class, skipping the others (the app's own start). */
    private static Intent started(Class<?> screen) {
        // Every intent read here is removed from Host's queue, skipped ones included, so a later
        // call cannot find an activity an earlier call passed over; null means the queue ran out
        // without a match.
        for (Intent next = Host.nextStarted(); next != null; next = Host.nextStarted()) {
            if (next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
        return null;
    }

    private static Intent startedService(Class<?> service) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
            // Same draining search over Robolectric's started-service queue; getComponent is
            // checked for null because an intent started by action alone has no component and
            // would throw here.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(service.getName())) {
                return next;
            }
        }
        return null;
    }

    private static void loggedIn() {
        SinaMaskRequest request = ((SinaMaskApplication) RuntimeEnvironment.getApplication()).getRequestManager();
        // Screens read the session from the shared request manager, so each test first waits until
        // the app's own login has filled it, and the assert fails if the wait does not succeed.
        assertTrue(Host.waitFor(() -> request.getSessionId() != null));
    }

    @Test
    public void aCategoryListPagesNewestFirstAndOpensADetailAndItsPublishBarAsksToRegisterFirst() throws Exception {
        // Another user posts 23 shines in category 3, so a first page of 20 and a second of 3 are
        // expected; numbering them 1 to 23 makes shine 23 the newest and the first row.
        String other = login("shine-list-a");
        for (int i = 1; i <= 23; i++) {
            addShine(other, "晒风景 " + i, "3", "0");
        }
        loggedIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShineListActivity.class);
        intent.putExtra("intent_data_cate_id", "3");
        intent.putExtra("intent_data_cate_name", "晒风景");
        ShineListActivity screen = Host.open(ShineListActivity.class, intent);
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.shine_list_view)).getRefreshableView();
        // The first load holds exactly one page of 20, and the newest, number 23, is on it.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 20));
        assertTrue(Host.texts(screen).contains("晒风景 23"));

        // the next page when the last row is reached
        list.setSelection(19);
        // Row 19 is the last of the first page; after the pause the scroll listener is told the
        // list went idle (state 0 is SCROLL_STATE_IDLE), which asks for the next page, so the
        // count must reach at least 23, the 20 plus the remaining 3.
        Host.idle(100);
        ((PullToRefreshListView) screen.findViewById(R.id.shine_list_view)).onScrollStateChanged(list, 0);
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() >= 23));

        // Row 0 is the newest shine, so the detail intent carries its text as intent_data_content.
        shadowOf(list).performItemClick(0);
        Intent detail = started(ShineDetailActivity.class);
        assertEquals("晒风景 23", detail.getStringExtra("intent_data_content"));

        // The registered pref is not set yet, so the publish bar starts RegisterActivity instead
        // of showing the photo dialog.
        screen.findViewById(R.id.shine).performClick();
        assertTrue(started(RegisterActivity.class) != null);

        // once registered, the bar's photo dialog opens the publish screen on the album
        com.sina.mask.utils.AppPrefs.getInstance(screen).putBoolean("registered", true);
        screen.findViewById(R.id.shine).performClick();
        // Item 1 of the dialog is the entry that yields action_mode 2; the list's category id 3 is
        // passed on as intent_cate_id.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent publish = started(ShinePublishActivity.class);
        assertEquals(2, publish.getIntExtra("action_mode", 0));
        assertEquals("3", publish.getStringExtra("intent_cate_id"));
    }

    @Test
    public void aDetailShowsTheShineAndItsCommentsTakesACommentAndAReplyAndReportsAfterConfirming() throws Exception {
        String author = login("shine-detail-a");
        // The author posts a shine in category 2 and one comment of their own, so the detail opens
        // with one comment and the category name.
        int shid = addShine(author, "我的猫", "2", "0");
        comment(author, shid, "它叫花花");
        loggedIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShineDetailActivity.class);
        intent.putExtra("intent_data_shine_id", String.valueOf(shid));
        ShineDetailActivity screen = Host.open(ShineDetailActivity.class, intent);
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.list_view)).getRefreshableView();
        // The list has a header, so getAdapter gives a HeaderViewListAdapter and the
        // CommentAdapter is taken from inside it; its count leaves the header out.
        CommentAdapter comments = (CommentAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertTrue(Host.waitFor(() -> comments.getCount() == 1));
        assertEquals("它叫花花", comments.getItem(0).getContent());
        assertTrue(Host.texts(screen).contains("晒宠物"));

        // comments are written by registered users
        com.sina.mask.utils.AppPrefs.getInstance(screen).putBoolean("registered", true);
        EditText input = (EditText) screen.findViewById(R.id.comment_content);
        input.setText("真可爱");
        // With the pref set, send posts the typed text, which appears as a second comment at index
        // 1.
        screen.findViewById(R.id.send_comment).performClick();
        assertTrue(Host.waitFor(() -> comments.getCount() == 2));
        assertEquals("真可爱", comments.getItem(1).getContent());

        // a tap on the author's comment replies to it
        comments.getView(0, null, list).performClick();
        // After the tap the hint names the reply, so the next send answers comment 0; on the
        // server that third comment then carries a commented_name.
        assertTrue(input.getHint().toString().contains("回复"));
        input.setText("谢谢");
        screen.findViewById(R.id.send_comment).performClick();
        assertTrue(Host.waitFor(() -> comments.getCount() == 3));
        assertEquals("谢谢", comments.getItem(2).getContent());
        // The server's own view, read as the author, shows the reply reached it and did not only
        // land in the local adapter.
        JSONObject served = Host.call("shine/get_detail", "session_id", author, "shid", String.valueOf(shid))
                .getJSONObject("data").getJSONObject("commentlist");
        assertEquals(3, served.getIntValue("count"));
        assertTrue(served.getJSONArray("commentdata").getJSONObject(2).getString("commented_name") != null);

        // someone else's shine: "more" offers the report, which runs after the confirmation
        screen.findViewById(R.id.imageview_right).performClick();
        // The report entry first opens a confirmation; the server's count stays 0 until
        // button_right of that second dialog is pressed, then rises to 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.shine_detail_report).performClick();
        assertEquals(0, Host.server.getShineReports(shid));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_right).performClick();
        assertTrue(Host.waitFor(() -> Host.server.getShineReports(shid) == 1));
    }

    @Test
    public void aShineWithAPhotoAndACategoryIsPublishedThroughThePublishService() throws Exception {
        loggedIn();
        Application app = RuntimeEnvironment.getApplication();
        // A real JPEG file in the cache dir, so the publish screen can read the photo from a path.
        File photo = new File(app.getCacheDir(), "cat.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg());
        }
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        String storage = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        // The publish screen needs mounted external storage with free space; stats are registered
        // for the storage path with and without a trailing separator so a lookup in either form
        // finds 50000 free blocks.
        org.robolectric.shadows.ShadowStatFs.registerStats(storage, 100000, 50000, 50000);
        org.robolectric.shadows.ShadowStatFs.registerStats(storage + File.separator, 100000, 50000, 50000);
        Intent intent = new Intent(app, ShinePublishActivity.class);
        intent.putExtra("action_mode", 2);
        ShinePublishActivity screen = Host.open(ShinePublishActivity.class, intent);
        // the album opened first; its pick comes back
        org.robolectric.shadows.ShadowActivity.IntentForResult album = shadowOf(screen).getNextStartedActivityForResult();
        // The album is asked for with request code 1113; its answer is made by adding the path to
        // the static PublishActivity.selectedImages and then delivering result code 101, after
        // which the screen holds one uploaded image.
        assertEquals(1113, album.requestCode);
        PublishActivity.selectedImages.add(photo.getAbsolutePath());
        shadowOf(screen).receiveResult(album.intent, 101, null);
        assertEquals(1, PublishActivity.uploadedImages.size());

        ((EditText) screen.findViewById(R.id.shine_content)).setText("晒晒我的早餐");
        // Tapping the category row starts ChooseAngleActivity for a result; the test then returns
        // RESULT_OK with id 1 and its name as if the user had picked it.
        screen.findViewById(R.id.shine_angle_container).performClick();
        Intent choose = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ChooseAngleActivity.class.getName(), choose.getComponent().getClassName());
        shadowOf(screen).receiveResult(choose, Activity.RESULT_OK,
                new Intent().putExtra("intent_cate_id", "1").putExtra("intent_cate_name", "晒美食"));

        // Send hands the work to PublishService and finishes the screen; the one-slot array lets
        // the lambda keep the captured intent, and the latest toast is the assert message so a
        // refusal shows its reason.
        screen.findViewById(R.id.textview_right).performClick();
        Intent[] service = new Intent[1];
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()),
                Host.waitFor(() -> (service[0] = startedService(PublishService.class)) != null));
        assertTrue(screen.isFinishing());
        // Robolectric does not run a started service on its own, so it is built with the captured
        // intent and sent one start command to do the upload.
        Robolectric.buildService(PublishService.class, service[0]).create().startCommand(0, 1);
        // A separate user polls category 1 until the text appears; an exception from the call
        // counts as not yet, so a failed request retries instead of ending the wait.
        String viewer = login("shine-publish-viewer");
        assertTrue(Host.waitFor(() -> {
            try {
                return Host.call("shine/get_list", "session_id", viewer, "cateid", "1").toString().contains("晒晒我的早餐");
            } catch (Exception e) {
                return false;
            }
        }));
        JSONObject shine = Host.call("shine/get_list", "session_id", viewer, "cateid", "1")
                .getJSONObject("data").getJSONArray("shinedata").getJSONObject(0);
        assertEquals("晒美食", shine.getString("catename"));
        assertEquals(1, shine.getJSONArray("shine_img").size());
        // anonymous is 1 because the publish screen's switch starts checked and this test never
        // touches it.
        assertEquals(1, shine.getIntValue("anonymous"));
    }

    @Test
    public void aSendWithoutAPhotoIsRefused() {
        loggedIn();
        // the camera mode without storage: the screen stays, with no photo
        ShinePublishActivity screen = Host.open(ShinePublishActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShinePublishActivity.class).putExtra("action_mode", 1));
        // The no_sdcard toast comes at open; a send with text but no image then gives
        // no_shine_image, starts no service and leaves the screen open.
        assertEquals(screen.getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.shine_content)).setText("没有图");
        screen.findViewById(R.id.textview_right).performClick();
        assertEquals(screen.getString(R.string.no_shine_image), ShadowToast.getTextOfLatestToast());
        assertNull(startedService(PublishService.class));
        assertFalse(screen.isFinishing());
    }

    /** A finger on the switch: down at one x, through the others, up at the last; quick enough to be a tap when it stays. */
    private static void touch(View view, float... xs) {
        long t = android.os.SystemClock.uptimeMillis();
        // Event times step by 50 ms from the down time, e.g. xs 20, 35, 50 gives down at t, moves
        // at t+50 and t+100, up at t+150; y stays 30, and the 500 ms idle lets the switch finish
        // moving before its state is read.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, xs[0], 30, 0));
        for (int i = 1; i < xs.length; i++) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50 * i, android.view.MotionEvent.ACTION_MOVE, xs[i], 30, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50 * xs.length, android.view.MotionEvent.ACTION_UP, xs[xs.length - 1], 30, 0));
        Host.idle(500);
    }

    @Test
    public void theAnonymousSwitchFlipsOnATapAndSettlesOnTheSideADragIsReleasedOn() {
        loggedIn();
        ShinePublishActivity screen = Host.open(ShinePublishActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShinePublishActivity.class).putExtra("action_mode", 1));
        SwitchButton anonymous = (SwitchButton) screen.findViewById(R.id.anonymous);
        // Checked at start, which is why a shine published without touching it goes out anonymous.
        assertTrue(anonymous.isChecked());
        // the thumb's centre runs from 20 (off) to 68 (on); the middle is 44
        touch(anonymous, 68);
        // A tap at 68 without moving flips the state: on becomes off.
        assertFalse(anonymous.isChecked());
        // Dragged from 20 and released at 50, past the middle of 44, it settles on.
        touch(anonymous, 20, 35, 50);
        assertTrue(anonymous.isChecked());
        // Released at 60, still past 44, it stays on; a drag settles by position and does not flip
        // like a tap.
        touch(anonymous, 80, 60);
        assertTrue(anonymous.isChecked());
        touch(anonymous, 60, 45, 30);
        // Released at 30, below 44, it settles off.
        assertFalse(anonymous.isChecked());

        // a layout may start it on
        assertTrue(new SwitchButton(screen, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.checked, "true").build()).isChecked());
    }

    @Test
    public void chooseAngleListsTheServersCategoriesTakesATypedOneAndRetriesAfterAFailedLoad() {
        loggedIn();
        String port = System.getProperty("http.proxyPort");
        // Requests go through the app's proxy setting, so pointing http.proxyPort at port 1 makes
        // the category load fail and shows the retry view; the saved port is put back before the
        // retry.
        System.setProperty("http.proxyPort", "1");
        ChooseAngleActivity failed = Host.open(ChooseAngleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChooseAngleActivity.class));
        View retry = failed.findViewById(R.id.click_to_refresh);
        assertTrue(Host.waitFor(() -> retry.getVisibility() == View.VISIBLE));
        System.setProperty("http.proxyPort", port);
        retry.performClick();
        ListView list = (ListView) failed.findViewById(R.id.list_view);
        // After the retry the server's categories fill the list; row 1 is 晒宠物 with id 2, the
        // category of the detail test's shine.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() >= 3));
        assertTrue(Host.texts(failed).contains("晒宠物"));

        list.getAdapter().getView(1, null, list).performClick();
        // Picking a row sets the activity result to that row's id and name.
        Intent picked = shadowOf(failed).getResultIntent();
        assertEquals("晒宠物", picked.getStringExtra("intent_cate_name"));
        assertEquals("2", picked.getStringExtra("intent_cate_id"));

        ChooseAngleActivity typed = Host.open(ChooseAngleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChooseAngleActivity.class));
        ((EditText) typed.findViewById(R.id.angle_name)).setText("手工");
        typed.findViewById(R.id.custom_angle_container).performClick();
        // A typed name comes back with the 晒 prefix added and no category id, e.g. 手工 is returned
        // as 晒手工.
        assertEquals("晒手工", shadowOf(typed).getResultIntent().getStringExtra("intent_cate_name"));
        assertNull(shadowOf(typed).getResultIntent().getStringExtra("intent_cate_id"));
    }

    @Test
    public void thePublishServiceGoesOnAfterADiscardWhileAPhotoIsOnItsWayAndKeepsWhatWaitsWhenItEnds() throws Exception {
        loggedIn();
        // The collected list is compared as a string with [] so any throwable it holds is printed
        // in the failure.
        List<Throwable> crashes = Host.crashes();
        Application app = RuntimeEnvironment.getApplication();
        // One service instance is created and fed start commands by hand, with start ids rising
        // from 1 to 5.
        ServiceController<PublishService> service = Robolectric.buildService(PublishService.class, shine("晒到一半不要了")).create();

        // the server answers nothing while the test holds it: the photo is on its way when the discard comes
        synchronized (Host.server) {
            service.startCommand(0, 1);
            assertNotNull(Host.blocked("mask-server")); // the photo has reached the server
            // DEL_ALL arrives while the first upload is still waiting on the server, so the
            // discard meets an upload in flight.
            service.withIntent(new Intent("com.sina.mask.service.intent.action.DEL_ALL")).startCommand(0, 2);
        }
        Host.settle();
        // Once the lock is left and work settles, no thread may have thrown.
        assertEquals("[]", crashes.toString());
        service.withIntent(shine("不要了之后再晒的")).startCommand(0, 3);
        // A push after the discard is still published and removed from ShineDao, so the empty
        // table shows the service kept working.
        assertTrue(Host.waitFor(() -> ShineDao.queryAll(app).isEmpty()));

        // the service ends while one shine waits on its thread and another is queued
        Thread thread;
        synchronized (service.get()) {
            service.withIntent(shine("下次再晒的")).startCommand(0, 4);
            // Holding the service object's monitor stops its worker, named MimiPublishService, on
            // this shine; the returned thread lets the test wait for it later.
            thread = Host.blocked("MimiPublishService");
            assertNotNull(thread);
            // A second shine queues behind the stopped one, and the service is destroyed before
            // the lock is released.
            service.withIntent(shine("下次再晒的二")).startCommand(0, 5);
            service.destroy();
        }
        // After destroy the worker must end within 10 s without a crash, and both unpublished
        // shines must still be in ShineDao.
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertEquals("[]", crashes.toString());
        assertEquals(2, ShineDao.queryAll(app).size());
    }

    /** The service start that the shine publish screen sends for a text, a category and one photo. */
    private static Intent shine(String content) throws Exception {
        // The nanoTime name gives each call its own file, so shines in one test never share a
        // photo.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), System.nanoTime() + "_jpeg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg());
        }
        Shine shine = new Shine();
        shine.setContent(content);
        shine.setCateid(1);
        shine.setPics(java.util.Collections.singletonList(photo.getPath()));
        // The same action, extra key and Shine payload the publish screen sends, so the service
        // treats it as a real publish.
        return new Intent("com.sina.mask.service.intent.action.PUSH_ADD").putExtra("com.sina.mask.service.intent.action.extra.DATA", shine);
    }

    // Other users, as plain HTTP requests to the replacement server through the app's proxy setting.

    private static String login(String device) throws Exception {
        // The device name is sent as uniqueid, and the returned session_id is what the other
        // helpers send to act as that user.
        return Host.call("user/login", "uniqueid", device).getJSONObject("data").getString("session_id");
    }

    private static int addShine(String session, String content, String cateid, String anonymous) throws Exception {
        String time = String.valueOf(System.nanoTime());
        // The image is uploaded first and the shine added after, both with the same time string,
        // which pairs the two requests; the add returns the new shine's shid.
        Host.upload("shine/upload_img", "a.jpg", "image/jpeg", jpeg(), "session_id", session, "time", time);
        return Host.call("shine/add", "session_id", session, "content", content, "cateid", cateid, "anonymous", anonymous,
                "time", time).getJSONObject("data").getIntValue("shid");
    }

    private static void comment(String session, int shid, String content) throws Exception {
        Host.call("shine/add_comment", "session_id", session, "shid", String.valueOf(shid), "content", content);
    }
}
