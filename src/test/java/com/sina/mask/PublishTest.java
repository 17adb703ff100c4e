/*
 * Robolectric tests that drive the app's publish screens, photo album, image preview and contact
 * picker through their views, then read the publish service start each screen produces and, where
 * a test needs it, run that service against the server Host starts once for the class. The helpers
 * open screens, hand a finished screen's result back to the screen that started it, and pull the
 * next publish service start out of the shadow application. DeviceStore answers the app's media
 * and contacts queries from an in-memory SQLite database, so each test seeds its own device photos
 * and contacts. Unavailable is a loopback HTTP server that answers 503, used to make sends fail.
 */
package com.sina.mask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sina.mask.activity.ContactListActivity;
import com.sina.mask.activity.ImagePreviewActivity;
import com.sina.mask.activity.MainActivity;
import com.sina.mask.activity.MimiOrCommentPublishActivity;
import com.sina.mask.activity.MimiPublishActivity;
import com.sina.mask.activity.PhotoAlbumActivity;
import com.sina.mask.activity.PublishActivity;
import com.sina.mask.adapter.SortedMimiAdapter;
import com.sina.mask.data.models.ContactData;
import com.sina.mask.data.models.Mimi;
import com.sina.mask.data.models.MimiComment;
import com.sina.mask.database.MimiStore;
import com.sina.mask.service.MimiPublishService;
import com.sina.sinavideo.core.cache.ImageLoader;
import com.sina.sinavideo.core.http.RequestFactory;
import com.sina.sinavideo.core.http2.UrlConnectionExecutor;
import com.sina.sinavideo.request.HttpRequest;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Every test starts from the device state that device() sets up: external storage reported as
 * mounted with 50000 free blocks, and empty media and contacts providers backed by DeviceStore.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {
    /**
     * Service controllers built by tests and helpers. end() destroys each one after the test, so a
     * test that destroys a controller itself must remove it from this list first, as the last test
     * does.
     */
    private final List<ServiceController<MimiPublishService>> services = new ArrayList<>();
    /**
     * Set before each test; it is cast to SinaMaskApplication wherever a test waits for the
     * request manager's session id.
     */
    private Application app;
    /**
     * The NetworkInfo that network(false) takes away and network(true) puts back. It is null until
     * the first network(false), so network(false) must come before network(true) or the device is
     * left with no active network.
     */
    private NetworkInfo lostNetwork;

    @BeforeClass
    public static void startServer() {
        // The server is started once for the whole class, not once per test.
        Host.startServer();
    }

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        // External storage reads as mounted in every test; only the photo copy test changes the
        // free space afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Arguments are the path, block count, free blocks and available blocks. Both the plain
        // path and the path with a trailing separator are registered, so a lookup in either form
        // finds the stats.
        ShadowStatFs.registerStats(storage, 100000, 50000, 50000);
        ShadowStatFs.registerStats(storage + File.separator, 100000, 50000, 50000);
        // Both authorities use DeviceStore. Image rows inserted at MediaStore's external images
        // URI land in a table named media, contacts in a table named contacts and phone rows in a
        // table named data, each named after the URI's last segment.
        Robolectric.setupContentProvider(DeviceStore.class, "media");
        Robolectric.setupContentProvider(DeviceStore.class, "com.android.contacts");
    }

    @After
    public void end() {
        // Destroys every service a test started, then lets Host end its side of the test.
        for (ServiceController<MimiPublishService> service : services) {
            service.destroy();
        }
        Host.end();
    }

    /**
     * Follows one text secret from the main screen's right button, which starts the publish screen
     * for result with request code 124. The place line fills in asynchronously, hence the wait.
     * The content's surrounding spaces are trimmed in the Mimi handed to the service. A secret
     * without photos carries a null picture array.
     */
    @Test
    public void textFromThePublishButtonGoesOutWithThePlaceAndTopsTheNewestListAtOnce() {
        MainActivity main = Host.open(MainActivity.class, new Intent());
        main.findViewById(R.id.imageview_right).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(124, started.requestCode);
        MimiPublishActivity screen = Host.open(MimiPublishActivity.class, started.intent);
        TextView place = screen.findViewById(R.id.place);
        assertTrue(Host.waitFor(() -> "北京市东城区".equals(place.getText().toString())));

        View done = screen.findViewById(R.id.imageview_right);
        // Done stays disabled while the content is empty.
        assertFalse(done.isEnabled());
        ((EditText) screen.findViewById(R.id.mimi_content)).setText("  今天没人知道我在想什么  ");
        assertTrue(done.isEnabled());
        done.performClick();

        // The publish screen hands the secret to the service as a PUSH_ADD start whose DATA extra
        // is the serialized Mimi.
        Intent push = nextService();
        assertEquals("com.sina.mask.service.intent.action.PUSH_ADD", push.getAction());
        Mimi sent = (Mimi) push.getSerializableExtra("com.sina.mask.service.intent.action.extra.DATA");
        assertEquals("今天没人知道我在想什么", sent.getContent());
        assertEquals(39.9042, sent.getLatitude(), 1e-6);
        assertEquals(116.4074, sent.getLongitude(), 1e-6);
        assertNull(sent.getPicArray(0));
        assertTrue(screen.isFinishing());

        // Delivering the publish screen's result is what puts the text at the top of the newest
        // list, before any service has sent it.
        deliver(screen, main, started.intent);
        assertEquals("今天没人知道我在想什么", newest(main).getMimis().get(0).getContent());
    }

    /**
     * 101 characters select the limit tip and disable done, so even a real touch leaves the screen
     * open and the loading panel hidden. 100 characters padded by two spaces on each side are
     * accepted: the field holds 104 characters but only 100 count.
     */
    @Test
    public void moreThanAHundredCharactersAreRefused() {
        MimiPublishActivity screen = Host.open(MimiPublishActivity.class, new Intent());
        EditText input = screen.findViewById(R.id.mimi_content);
        View done = screen.findViewById(R.id.imageview_right);
        View tip = screen.findViewById(R.id.max_size_tip);

        input.setText(repeat('秘', 101));
        assertTrue(tip.isSelected());
        assertFalse(done.isEnabled());
        // A dispatched touch rather than performClick, since performClick calls the click listener
        // even on a disabled view.
        tap(done);
        Host.settle();
        assertFalse(screen.isFinishing());
        assertEquals(View.GONE, screen.findViewById(R.id.loading).getVisibility());

        input.setText("  " + repeat('秘', 100) + "  ");
        assertFalse(tip.isSelected());
        assertTrue(done.isEnabled());
    }

    /**
     * Worked count: one camera photo gives a grid of 2 (the photo plus the add tile). The album
     * then allows only 8 more, reaching 9 photos and no add tile. Removing the camera photo in
     * preview leaves 8 photos plus the add tile. The 8 album photos are copied on send.
     */
    @Test
    public void photosComeFromCameraAndAlbumUpToNineCanBeRemovedInPreviewAndAreCopiedToTheCache() throws Exception {
        List<File> device = deviceImages(9);
        MimiPublishActivity screen = Host.open(MimiPublishActivity.class, new Intent());
        GridView grid = screen.findViewById(R.id.photo_grid_view);

        // Item 0 of the add tile's dialog starts the camera with request code 1112. The test
        // writes the output file itself, 20000 bytes of 99, before returning RESULT_OK.
        chooseFromAddTile(screen, 0);
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(1112, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(new File(output.getPath()), 20000, 99);
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(2, grid.getAdapter().getCount());

        // the album lists the device's jpeg/png photos of 10 KB or more, newest first, 8 slots left
        PhotoAlbumActivity album = openAlbum(screen);
        // deviceImages(9) inserts 11 rows; the 5000-byte jpeg and the gif are left out, leaving
        // IMG_0 to IMG_8 in newest-first order.
        GridView picker = album.findViewById(R.id.id_gridView);
        assertEquals(9, picker.getAdapter().getCount());
        for (int i = 0; i < 9; i++) {
            assertEquals(device.get(i).getPath(), picker.getAdapter().getItem(i));
            tick(picker, i);
        }
        // With 8 slots left, the ninth tick is refused with the limit toast and the counter stays
        // at 8.
        assertEquals("最多只能选择8张图片", ShadowToast.getTextOfLatestToast());
        assertEquals("8", ((TextView) album.findViewById(R.id.photo_choose_count)).getText().toString());
        confirm(album, screen);
        // 1 camera photo plus 8 album photos make 9 cells. At nine photos the add tile is gone.
        assertEquals(9, grid.getAdapter().getCount());

        // the camera photo is previewed and removed: the add tile comes back
        cell(grid, 0).performClick();
        // Tapping a photo opens the preview with request code 1114. Its right and then its left
        // button remove the photo and close the preview, as the grid count after the result shows.
        ShadowActivity.IntentForResult previewing = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1114, previewing.requestCode);
        Activity preview = Host.open(ImagePreviewActivity.class, previewing.intent);
        preview.findViewById(R.id.imageview_right).performClick();
        preview.findViewById(R.id.imageview_left).performClick();
        deliver(preview, screen, previewing.intent);
        // Eight photos plus the returned add tile give 9 cells again, and the camera file's path
        // is no longer in uploadedImages.
        assertEquals(9, grid.getAdapter().getCount());
        assertFalse(PublishActivity.uploadedImages.contains(output.getPath()));

        ((EditText) screen.findViewById(R.id.mimi_content)).setText("八张照片");
        // with under 30 MB free nothing is copied, and done can be tapped again once there is room
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        // With only 1000 free blocks, done shows the storage toast and starts no service. The
        // button stays usable, so the second tap after restoring 50000 blocks goes through.
        ShadowStatFs.registerStats(storage, 100000, 1000, 1000);
        ShadowStatFs.registerStats(storage + File.separator, 100000, 1000, 1000);
        screen.findViewById(R.id.imageview_right).performClick();
        assertEquals("存储空间不足", ShadowToast.getTextOfLatestToast());
        ShadowStatFs.registerStats(storage, 100000, 50000, 50000);
        ShadowStatFs.registerStats(storage + File.separator, 100000, 50000, 50000);
        screen.findViewById(R.id.imageview_right).performClick();
        // With the camera photo gone, copy i is IMG_i. Each copy sits in the external cache's
        // photos directory, is named index, date, time and jpeg joined by underscores, and matches
        // its source byte for byte.
        String[] pics = ((Mimi) nextService().getSerializableExtra("com.sina.mask.service.intent.action.extra.DATA")).getPicArray(0);
        assertEquals(8, pics.length);
        for (int i = 0; i < 8; i++) {
            File copy = new File(pics[i]);
            assertEquals(new File(app.getExternalCacheDir(), "photos"), copy.getParentFile());
            assertTrue(copy.getName(), copy.getName().matches(i + "_\\d{4}-\\d\\d-\\d\\d_\\d{6}_jpeg"));
            assertArrayEquals(Files.readAllBytes(device.get(i).toPath()), Files.readAllBytes(copy.toPath()));
        }
    }

    /**
     * Logs in to get a session id, uploads 20000 zero bytes and displays the returned URL. A local
     * cache file is displayed in a second view that sits in no layout. Both views must end up with
     * a drawable other than the placeholder.
     */
    @Test
    public void thumbnailsShowAPictureFromTheServerAndAPhotoInViewsNotYetPlaced() throws Exception {
        // Host.call takes the path followed by key and value pairs, and the JSON answer carries
        // the session id under data.
        String session = Host.call("user/login", "uniqueid", "publish-thumbs", "lat", "39.90", "lng", "116.40")
                .getJSONObject("data").getString("session_id");
        String url = Host.upload("secret/upload_img", "1_jpeg", "image/jpeg", new byte[20000], "session_id", session,
                "time", "1", "index", "1").getJSONObject("data").getString("url");
        ImageView fromServer = new ImageView(app);
        ImageLoader.getInstance().display(fromServer, url);
        File photo = new File(app.getCacheDir(), "photo.jpg");
        write(photo, 20000, 7);
        ImageView notPlaced = new ImageView(app);
        ImageLoader.getInstance().display(notPlaced, photo.getPath());
        assertTrue(Host.waitFor(() -> shown(fromServer) && shown(notPlaced)));
    }

    @Test
    public void aPhotoUploadWithNoFormFieldsIsStillSentAsMultipart() throws Exception {
        String session = Host.call("user/login", "uniqueid", "publish-bare", "lat", "39.90", "lng", "116.40")
                .getJSONObject("data").getString("session_id");
        File photo = new File(app.getCacheDir(), "bare.jpg");
        write(photo, 20000, 3);
        HttpRequest<Object> upload = RequestFactory.createUploadRequest("http://app.example/api/secret/upload_img?session_id=" + session,
                photo, null, "img_content", new ArrayList<NameValuePair>(), null);
        upload.setContentType("image/jpeg");
        HttpResponse reply = new UrlConnectionExecutor().execute(upload, "127.0.0.1",
                Integer.parseInt(System.getProperty("http.proxyPort")), 0, null);
        assertEquals("A00006", JSON.parseObject(EntityUtils.toString(reply.getEntity())).getString("code"));
    }

    /**
     * Seven contacts are inserted, and the expected rows list six of them. A contact with no sort
     * label is grouped under # after the letters. Six taps against a limit of five leave five
     * chips on the publish screen. The sent secret ends with their numbers in tap order.
     */
    @Test
    public void contactsAreListedByLetterWithNoSortKeyUnderHashAndUpToFiveGoOutAsTel() {
        contact("Zoe", "Z", "138 0013 8000");
        contact("李雷", "L", "+8615900001111");
        contact("韩梅梅", "H", "13700002222");
        contact("无名", null, "18600003333");
        contact("Amy", "A", "13500004444");
        contact("Bob", "B", "13900005555");
        contact("座机", "Z", "010-62345678");
        MimiPublishActivity screen = Host.open(MimiPublishActivity.class, new Intent());
        screen.findViewById(R.id.notify_friend_container).performClick();
        ShadowActivity.IntentForResult choosing = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(123, choosing.requestCode);
        // the contacts load in the background; the back button waits for them as Back does
        PausedExecutorService loading = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loading);
        ActivityController<ContactListActivity> choose = Robolectric.buildActivity(ContactListActivity.class, choosing.intent).setup();
        choose.get().findViewById(R.id.imageview_left).performClick();
        // Back does not close the picker while the contacts are still loading.
        assertFalse(choose.get().isFinishing());
        // turned meanwhile: the first screen's load ends quietly, the new one lists the contacts
        Activity contacts = choose.recreate().get();
        loading.runAll();
        // Restores the default executor so AsyncTasks later in the test run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        ListView list = contacts.findViewById(R.id.contact_list);
        assertTrue(Host.waitFor(() -> list.getAdapter() != null));

        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.append(((TextView) find(row(list, i), TextView.class)).getText()).append(' ');
        }
        // Row positions: A 0, Amy 1, B 2, Bob 3, H 4, 韩梅梅 5, L 6, 李雷 7, Z 8, Zoe 9, # 10, 无名 11.
        // Only the first TextView of each row is read.
        assertEquals("A Amy B Bob H 韩梅梅 L 李雷 Z Zoe # 无名 ", rows.toString());
        View blade = contacts.findViewById(R.id.letterlistview);
        long now = SystemClock.uptimeMillis();
        // The y coordinate is the middle of the 27th of 27 equal slots (26 letters then #), so the
        // touch lands on # and selects its header at position 10.
        blade.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, blade.getHeight() * 26.5f / 27, 0));
        Host.idle(100);
        assertEquals(10, list.getSelectedItemPosition());

        // Taps 无名, Amy, Bob, 韩梅梅, 李雷 and then Zoe. Zoe is the sixth and is refused with the limit
        // toast.
        for (int position : new int[] {11, 1, 3, 5, 7, 9}) {
            list.performItemClick(row(list, position), position, 0);
        }
        assertEquals("最多只能选择5个联系人！", ShadowToast.getTextOfLatestToast());
        contacts.findViewById(R.id.textview_right).performClick();
        deliver(contacts, screen, choosing.intent);
        assertEquals(5, ((ViewGroup) screen.findViewById(R.id.lineralayout)).getChildCount());

        ((EditText) screen.findViewById(R.id.mimi_content)).setText("告诉你们五个");
        screen.findViewById(R.id.imageview_right).performClick();
        send(nextService());
        List<String> stored = Host.server.getSecrets("告诉你们五个");
        assertEquals(1, stored.size());
        // The stored record ends with the five numbers in tap order, each kept as entered,
        // including the + prefix.
        assertTrue(stored.get(0), stored.get(0).endsWith(":18600003333,13500004444,13900005555,13700002222,+8615900001111"));

        // one number saved under two names is one contact, in a set as in equals
        ContactData zoe = new ContactData();
        zoe.setName("Zoe");
        zoe.setPhone("13800138000");
        ContactData same = new ContactData();
        same.setName("佐伊");
        same.setPhone("13800138000");
        assertEquals(1, new java.util.HashSet<>(java.util.Arrays.asList(zoe, same)).size());
    }

        /**
         * The list shows topics only once it holds a secret, hence the first publish. The row
         * whose topic tid is 1 has a button that opens the publish screen prefilled with the topic
         * tag. Done stays disabled until text follows the tag. After sending and refreshing, the
         * server's copy has an id above 0, tid "1" and two images, each cached byte-equal to the
         * uploaded copy.
         */
        @Test
    public void aTopicSecretWithPhotosIsUploadedAndComesBackFromTheServerWithItsPhotos() throws Exception {
        List<File> device = deviceImages(2);
        MainActivity main = Host.open(MainActivity.class, new Intent());
        publishText(main, "先有一条，列表才显示话题");
        refresh(main);
        SortedMimiAdapter feed = newest(main);
        int row = 0;
        // Walks the topics until tid 1. This assumes the server lists a topic with that id.
        while (feed.getTopics().get(row).getTid() != 1) {
            row++;
        }
        find(feed.getView(row, null, null), android.widget.Button.class).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(124, started.requestCode);
        MimiPublishActivity screen = Host.open(MimiPublishActivity.class, started.intent);
        EditText input = screen.findViewById(R.id.mimi_content);
        assertEquals("#今天的小确幸#", input.getText().toString());
        View done = screen.findViewById(R.id.imageview_right);
        assertFalse(done.isEnabled());
        input.append("周末睡到自然醒");
        PhotoAlbumActivity album = openAlbum(screen);
        tick(album.findViewById(R.id.id_gridView), 0);
        tick(album.findViewById(R.id.id_gridView), 1);
        confirm(album, screen);
        done.performClick();

        Intent push = nextService();
        deliver(screen, main, started.intent);
        assertEquals("#今天的小确幸#周末睡到自然醒", newest(main).getMimis().get(0).getContent());
        String[] copies = ((Mimi) push.getSerializableExtra("com.sina.mask.service.intent.action.extra.DATA")).getPicArray(0);
        send(push);

        refresh(main);
        Mimi top = newest(main).getMimis().get(0);
        assertEquals("#今天的小确幸#周末睡到自然醒", top.getContent());
        assertTrue(top.getId() > 0);
        assertEquals("1", top.getTid());
        assertEquals(2, top.getImage().length);
        for (int i = 0; i < 2; i++) {
            byte[] uploaded = Files.readAllBytes(new File(copies[i]).toPath());
            File cached = ImageLoader.getInstance().getCacheFile(top.getImage()[i]);
            // The cache file fills in the background, so the test waits until its length matches
            // the upload before comparing bytes.
            assertTrue(Host.waitFor(() -> cached.length() == uploaded.length));
            assertArrayEquals(uploaded, Files.readAllBytes(cached.toPath()));
        }
    }

    /**
     * The session id is awaited before http.proxyPort is swapped, so the login has already
     * happened and only the send meets the 503 server. Five attempts reach it and no sixth follows
     * after settling. The stored secret is then marked with status -1. The network dropping and
     * returning makes the service resend it to the real server exactly once.
     */
    @Test
    public void aFailedSendIsTriedFiveTimesAndResumedWhenTheNetworkReturns() throws Exception {
        assertTrue(Host.waitFor(() -> ((SinaMaskApplication) app).getRequestManager().getSessionId() != null));
        String proxy = System.getProperty("http.proxyPort");
        try (Unavailable down = new Unavailable()) {
            System.setProperty("http.proxyPort", String.valueOf(down.port()));
            MimiPublishActivity screen = Host.open(MimiPublishActivity.class, new Intent());
            ((EditText) screen.findViewById(R.id.mimi_content)).setText("服务器忙的时候发的");
            screen.findViewById(R.id.imageview_right).performClick();
            services.add(Robolectric.buildService(MimiPublishService.class, nextService()).create().startCommand(0, 1));
            assertTrue(String.valueOf(down.requests()), Host.waitFor(() -> down.requests() == 5));
            Host.settle();
            assertEquals(5, down.requests());
            assertEquals(-1, MimiStore.queryMimis(app).get(0).getStatus());
        } finally {
            // Restores the port even when an assertion fails inside the try, so later tests reach
            // the real server.
            System.setProperty("http.proxyPort", proxy);
        }
        network(false);
        network(true);
        assertTrue(Host.waitFor(() -> !MimiStore.hasMimis(app)));
        assertEquals(1, Host.server.getSecrets("服务器忙的时候发的").size());
    }

    /**
     * A secret left unsent makes the publish screen show a dialog on opening. Its right button
     * starts the service with no action, which sends what waits.
     */
    @Test
    public void unsentSecretsAreOfferedForResendWhenThePublishScreenOpens() {
        leaveUnsent("断网时写的");
        MimiPublishActivity screen = Host.open(MimiPublishActivity.class, new Intent());
        android.app.Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        offer.findViewById(R.id.button_right).performClick();
        Intent resend = nextService();
        assertNull(resend.getAction());
        send(resend);
        assertEquals(1, Host.server.getSecrets("断网时写的").size());
    }

    /**
     * The left button of the same dialog removes the unsent secret from the newest list at once
     * and starts the service with DEL_ALL. After that start the table is empty and the server
     * never received the text.
     */
    @Test
    public void discardingUnsentSecretsDropsThemFromTheNewestListAndTheTable() {
        MainActivity main = Host.open(MainActivity.class, new Intent());
        publishText(main, "先有一条，列表才会刷新");
        leaveUnsent("不要了的秘密");
        refresh(main);
        assertTrue(contents(main).contains("不要了的秘密"));

        main.findViewById(R.id.imageview_right).performClick();
        Host.open(MimiPublishActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
        android.app.Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        offer.findViewById(R.id.button_left).performClick();
        Host.idle(100);
        assertFalse(contents(main).contains("不要了的秘密"));
        Intent discard = nextService();
        assertEquals("com.sina.mask.service.intent.action.DEL_ALL", discard.getAction());
        services.add(Robolectric.buildService(MimiPublishService.class, discard).create().startCommand(0, 1));
        assertFalse(MimiStore.hasMimis(app));
        assertTrue(Host.server.getSecrets("不要了的秘密").isEmpty());
    }

    /**
     * The second publish screen sends a text-only secret and closes itself. The server's record
     * starts with the secret id followed by a colon. Opening the same screen with intent_kind 1
     * and intent_sid turns it into a comment form that finishes with RESULT_OK and the new
     * MimiComment in intent_data.
     */
    @Test
    public void theSecondPublishScreenSendsATextOnlySecretAndAComment() {
        Activity screen = Host.open(MimiOrCommentPublishActivity.class, new Intent());
        ((EditText) screen.findViewById(R.id.mimi_content)).setText("第二个发布页面发的");
        screen.findViewById(R.id.imageview_right).performClick();
        Intent push = nextService();
        assertNull(((Mimi) push.getSerializableExtra("com.sina.mask.service.intent.action.extra.DATA")).getPicArray(0));
        assertTrue(screen.isFinishing());
        send(push);
        List<String> stored = Host.server.getSecrets("第二个发布页面发的");
        assertEquals(1, stored.size());
        String sid = stored.get(0).split(":")[0];

        Intent comment = new Intent().putExtra("intent_kind", 1).putExtra("intent_sid", sid);
        Activity commenting = Host.open(MimiOrCommentPublishActivity.class, comment);
        ((EditText) commenting.findViewById(R.id.mimi_content)).setText("我也是");
        commenting.findViewById(R.id.imageview_right).performClick();
        assertTrue(Host.waitFor(commenting::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(commenting).getResultCode());
        MimiComment added = (MimiComment) shadowOf(commenting).getResultIntent().getSerializableExtra("intent_data");
        assertEquals("我也是", added.getContent());
        assertEquals(sid, String.valueOf(added.getSid()));
    }

    /**
     * One album photo gives a grid of 2, the photo plus the add tile, with the device path as item
     * 0. The copy is waited for off the UI thread, so the tap returns with the loading panel
     * visible and the service start appears later. The single copy is named with index 0.
     */
    @Test
    public void albumPicksOnTheSecondPublishScreenAreCopiedAsTheServiceNamesThemAndGoOut() throws Exception {
        List<File> device = deviceImages(1);
        Activity screen = Host.open(MimiOrCommentPublishActivity.class, new Intent());
        PhotoAlbumActivity album = openAlbum(screen);
        tick(album.findViewById(R.id.id_gridView), 0);
        confirm(album, screen);
        GridView grid = screen.findViewById(R.id.photo_grid_view);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(device.get(0).getPath(), grid.getAdapter().getItem(0));

        ((EditText) screen.findViewById(R.id.mimi_content)).setText("第二个发布页面发的照片");
        screen.findViewById(R.id.imageview_right).performClick();
        // the copies are waited for off the UI thread: the tap returns with the loading panel up
        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loading).getVisibility());
        Intent push = nextService();
        String[] pics = ((Mimi) push.getSerializableExtra("com.sina.mask.service.intent.action.extra.DATA")).getPicArray(0);
        assertEquals(1, pics.length);
        assertTrue(pics[0], new File(pics[0]).getName().matches("0_\\d{4}-\\d\\d-\\d\\d_\\d{6}_jpeg"));
        assertArrayEquals(Files.readAllBytes(device.get(0).toPath()), Files.readAllBytes(new File(pics[0]).toPath()));
        send(push);
        assertEquals(1, Host.server.getSecrets("第二个发布页面发的照片").size());
    }

    /**
     * Runs the same steps on both publish screens. A photo confirmed before recreation survives it
     * (2 cells), and an album result delivered only after recreation still lands (3 cells: two
     * photos plus the add tile). Both photos go out, in pick order.
     */
    @Test
    public void aPhotoAddedStaysInTheGridAndGoesOutWhenEitherPublishScreenIsRecreated() throws Exception {
        List<File> device = deviceImages(2);
        for (Class<? extends Activity> type : java.util.Arrays.asList(MimiPublishActivity.class, MimiOrCommentPublishActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, new Intent()).setup();
            PhotoAlbumActivity album = openAlbum(controller.get());
            tick(album.findViewById(R.id.id_gridView), 0);
            confirm(album, controller.get());
            ((EditText) controller.get().findViewById(R.id.mimi_content)).setText("转了个屏");
            Activity screen = controller.recreate().get();
            assertEquals(type.getSimpleName(), 2, ((GridView) screen.findViewById(R.id.photo_grid_view)).getAdapter().getCount());

            // the album's pick reaches the screen only after it is recreated, as when turned in the album
            album = openAlbum(screen);
            tick(album.findViewById(R.id.id_gridView), 1);
            album.findViewById(R.id.choose_container).performClick();
            Intent picking = shadowOf(screen).getNextStartedActivityForResult().intent;
            // Recreating between the album's confirm and the delivery means the result reaches a
            // new instance of the screen.
            screen = controller.recreate().get();
            deliver(album, screen, picking);
            assertEquals(type.getSimpleName(), 3, ((GridView) screen.findViewById(R.id.photo_grid_view)).getAdapter().getCount());

            screen.findViewById(R.id.imageview_right).performClick();
            String[] pics = ((Mimi) nextService().getSerializableExtra("com.sina.mask.service.intent.action.extra.DATA")).getPicArray(0);
            assertEquals(type.getSimpleName(), 2, pics.length);
            for (int i = 0; i < 2; i++) {
                assertArrayEquals(Files.readAllBytes(device.get(i).toPath()), Files.readAllBytes(new File(pics[i]).toPath()));
            }
        }
    }

    /**
     * Holding the server's monitor keeps the photo upload waiting at the server while DEL_ALL
     * arrives, and no crash may follow. A later secret still goes out. Holding the service's
     * monitor then keeps a send waiting on the service thread while the network drops, returns and
     * the service is destroyed. The thread must end within 10 seconds and the secret must stay in
     * the table.
     */
    @Test
    public void theServiceGoesOnAfterADiscardWhileAPhotoIsOnItsWayAndKeepsWhatWaitsWhenItEnds() throws Exception {
        List<Throwable> crashes = Host.crashes();
        deviceImages(1);
        MimiPublishActivity screen = Host.open(MimiPublishActivity.class, new Intent());
        PhotoAlbumActivity album = openAlbum(screen);
        tick(album.findViewById(R.id.id_gridView), 0);
        confirm(album, screen);
        ((EditText) screen.findViewById(R.id.mimi_content)).setText("发到一半不要了");
        screen.findViewById(R.id.imageview_right).performClick();
        Intent push = nextService();
        assertTrue(Host.waitFor(() -> ((SinaMaskApplication) app).getRequestManager().getSessionId() != null));
        ServiceController<MimiPublishService> service = Robolectric.buildService(MimiPublishService.class, push).create();
        services.add(service);

        // the server answers nothing while the test holds it: the photo is on its way when the discard comes
        synchronized (Host.server) {
            service.startCommand(0, 1);
            // Host.blocked names the thread found waiting, here the server's, which shows the
            // photo reached the server before DEL_ALL is started.
            assertNotNull(Host.blocked("mask-server")); // the photo has reached the server
            service.withIntent(new Intent("com.sina.mask.service.intent.action.DEL_ALL")).startCommand(0, 2);
        }
        Host.settle();
        assertEquals("[]", crashes.toString());
        service.withIntent(written("不要了之后再发的")).startCommand(0, 3);
        assertTrue(Host.waitFor(() -> !MimiStore.hasMimis(app)));
        assertEquals(1, Host.server.getSecrets("不要了之后再发的").size());

        // the service ends while a send waits on its thread and the network's return queues more
        Thread thread;
        synchronized (service.get()) {
            service.withIntent(written("下次再发的")).startCommand(0, 4);
            thread = Host.blocked("MimiPublishService");
            assertNotNull(thread);
            network(false);
            network(true);
            // Removed from services first so end() does not destroy it a second time.
            services.remove(service);
            service.destroy();
        }
        // Waits at most 10 seconds for the service thread before checking that it ended.
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertEquals("[]", crashes.toString());
        assertEquals("下次再发的", MimiStore.queryMimis(app).get(0).getContent());
    }

    // ---------------------------------------------------------------- helpers

    /** Writes a text secret on the publish screen and gives the service start that sends it. */
    private Intent written(String text) {
        // The screen is opened with an empty intent, not for result, so its result goes nowhere
        // and only the service start matters.
        MimiPublishActivity screen = Host.open(MimiPublishActivity.class, new Intent());
        ((EditText) screen.findViewById(R.id.mimi_content)).setText(text);
        screen.findViewById(R.id.imageview_right).performClick();
        return nextService();
    }

    /** Publishes a text from the main screen's publish button and sends it through the service. */
    private void publishText(MainActivity main, String text) {
        // Uses the same path as a user: button, publish screen, result back to main, then the
        // service run until the table is empty.
        main.findViewById(R.id.imageview_right).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        MimiPublishActivity screen = Host.open(MimiPublishActivity.class, started.intent);
        ((EditText) screen.findViewById(R.id.mimi_content)).setText(text);
        screen.findViewById(R.id.imageview_right).performClick();
        Intent push = nextService();
        deliver(screen, main, started.intent);
        send(push);
    }

    /** Writes a secret while the device has no network: the service tries, fails and the app ends. */
    private void leaveUnsent(String text) {
        // Clearing the active network makes the service's send fail. The wait for status -1 shows
        // the failure was recorded before the service is destroyed and the network comes back.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo active = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MimiPublishActivity screen = Host.open(MimiPublishActivity.class, new Intent());
        ((EditText) screen.findViewById(R.id.mimi_content)).setText(text);
        screen.findViewById(R.id.imageview_right).performClick();
        ServiceController<MimiPublishService> service =
                Robolectric.buildService(MimiPublishService.class, nextService()).create().startCommand(0, 1);
        assertTrue(Host.waitFor(() -> MimiStore.queryMimis(app).get(0).getStatus() == -1));
        Host.settle();
        service.destroy();
        shadowOf(connectivity).setActiveNetworkInfo(active);
    }

    /** The device loses its network or gets it back, as the platform tells the app. */
    private void network(boolean connected) {
        // Changes only the shadow's active network; the app learns of it from the
        // CONNECTIVITY_ACTION broadcast, and the idle lets receivers run.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        if (connected) {
            shadowOf(connectivity).setActiveNetworkInfo(lostNetwork);
        } else {
            lostNetwork = connectivity.getActiveNetworkInfo();
            shadowOf(connectivity).setActiveNetworkInfo(null);
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle(100);
    }

    /** The next start of the publish service (the push service's starts pass by). */
    private Intent nextService() {
        // A one-element array, since the lambda cannot assign a local. Each poll drains started
        // services until it finds the publish service, so other services' starts are consumed and
        // dropped.
        Intent[] next = new Intent[1];
        assertTrue(Host.waitFor(() -> {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (MimiPublishService.class.getName().equals(started.getComponent().getClassName())) {
                    next[0] = started;
                    return true;
                }
            }
            return false;
        }));
        return next[0];
    }

    /** Pulls the newest list and waits for the server's answer. */
    private static void refresh(MainActivity main) {
        // Waits for any refresh already running to end before starting a new one, so the second
        // wait sees this pull's answer and not an earlier one.
        PullToRefreshListView list = find(main.getWindow().getDecorView(), PullToRefreshListView.class);
        assertTrue(Host.waitFor(() -> !list.isRefreshing()));
        list.setRefreshing();
        assertTrue(Host.waitFor(() -> !list.isRefreshing()));
    }

    /**
     * The contents of the newest list's secrets, in list order.
     */
    private static List<String> contents(MainActivity main) {
        List<String> contents = new ArrayList<>();
        for (Mimi mimi : newest(main).getMimis()) {
            contents.add(mimi.getContent());
        }
        return contents;
    }

    /** Runs the service as the platform would for this start, until nothing waits to be sent. */
    private void send(Intent start) {
        // Waits for a session id first, so the service does not start before the app has logged
        // in. The helper returns only once the table of waiting secrets is empty.
        assertTrue(Host.waitFor(() -> ((SinaMaskApplication) app).getRequestManager().getSessionId() != null));
        services.add(Robolectric.buildService(MimiPublishService.class, start).create().startCommand(0, 1));
        assertTrue(Host.waitFor(() -> !MimiStore.hasMimis(app)));
    }

    /**
     * The add tile is always the grid's last cell. In its dialog, item 0 leads to the camera
     * (request code 1112) and item 1 to the album (1113).
     */
    private static void chooseFromAddTile(Activity screen, int item) {
        GridView grid = screen.findViewById(R.id.photo_grid_view);
        cell(grid, grid.getAdapter().getCount() - 1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static PhotoAlbumActivity openAlbum(Activity screen) {
        chooseFromAddTile(screen, 1);
        // Peeks rather than takes the started activity, so confirm can still take it and deliver
        // the album's result against the same request.
        ShadowActivity.IntentForResult started = shadowOf(screen).peekNextStartedActivityForResult();
        assertEquals(1113, started.requestCode);
        PhotoAlbumActivity album = Host.open(PhotoAlbumActivity.class, started.intent);
        GridView picker = album.findViewById(R.id.id_gridView);
        assertTrue(Host.waitFor(() -> picker.getAdapter() != null));
        // The album's adapter arrives asynchronously; the extra idle lets the grid lay out its
        // cells before ticks are made.
        Host.idle(100);
        return album;
    }

    private static void confirm(PhotoAlbumActivity album, Activity screen) {
        album.findViewById(R.id.choose_container).performClick();
        // Takes the album request that openAlbum left queued and hands the album's result back to
        // the screen.
        deliver(album, screen, shadowOf(screen).getNextStartedActivityForResult().intent);
    }

    private static void tick(GridView picker, int position) {
        cell(picker, position).findViewById(R.id.id_item_select).performClick();
    }

    /** The grid's cell as laid out, or as the adapter makes it when it lies outside the screen. */
    private static View cell(GridView grid, int position) {
        // Idles so the grid lays out first. Child indexes count from the first visible position,
        // so a position scrolled off screen has no child and the adapter builds a view for it. A
        // cell with a thumbnail view returns that view, which is what takes the tap.
        Host.idle(50);
        View child = grid.getChildAt(position - grid.getFirstVisiblePosition());
        View cell = child != null ? child : grid.getAdapter().getView(position, null, grid);
        View thumbnail = cell.findViewById(R.id.mimi_photo_thumbnail);
        return thumbnail != null ? thumbnail : cell;
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter, so rows off screen can be read or clicked too.
        return list.getAdapter().getView(position, null, list);
    }

    /** Photos on the device (jpeg, 12 KB, newest first), with a small one and a gif that the album leaves out. */
    private List<File> deviceImages(int count) throws IOException {
        // For count 2: IMG_0 and IMG_1 are 12000-byte jpegs, IMG_2 is a 5000-byte jpeg and IMG_3 a
        // 12000-byte gif. DATE_MODIFIED falls by one per index, so lower indexes are newer. Each
        // file is filled with its index, so copies can be matched to sources by bytes. Only the
        // first count files are returned.
        File dir = app.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        List<File> listed = new ArrayList<>();
        for (int i = 0; i < count + 2; i++) {
            File photo = new File(dir, "IMG_" + i + (i == count + 1 ? ".gif" : ".jpg"));
            write(photo, i == count ? 5000 : 12000, i);
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DATA, photo.getPath());
            row.put(MediaStore.Images.Media.MIME_TYPE, i == count + 1 ? "image/gif" : "image/jpeg");
            row.put(MediaStore.Images.Media.SIZE, photo.length());
            row.put(MediaStore.Images.Media.DATE_MODIFIED, 1700000000L - i);
            app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
            if (i < count) {
                listed.add(photo);
            }
        }
        return listed;
    }

    private static void write(File file, int size, int fill) throws IOException {
        // Creates missing parent directories, then writes size bytes all equal to fill.
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        java.util.Arrays.fill(bytes, (byte) fill);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    private void contact(String name, String label, String phone) {
        ContentValues row = new ContentValues();
        // The row holds only the columns set here. A null phonebook_label_alt is the case listed
        // under #.
        row.put("display_name", name);
        row.put("has_phone_number", 1);
        row.put("phonebook_label_alt", label);
        // The URI DeviceStore returns ends in the new row id, which links the phone row in data to
        // this contact.
        long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, row));
        ContentValues data = new ContentValues();
        data.put("contact_id", id);
        data.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        data.put("data1", phone);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, data);
    }

    /** The newest list's adapter on the main screen. */
    private static SortedMimiAdapter newest(MainActivity main) {
        // With header views the ListView wraps its adapter in a HeaderViewListAdapter, so the
        // wrapper is unwrapped before the cast.
        ListView list = find(main.getWindow().getDecorView(), PullToRefreshListView.class).getRefreshableView();
        ListAdapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return (SortedMimiAdapter) adapter;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search from root that returns the first view of the type, the root itself
        // included, or null when none matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Hands the finished screen's result to the screen that started it. */
    private static void deliver(Activity from, Activity to, Intent request) {
        // Passes the original request intent with the finished screen's result code and data, as
        // the platform would on its return.
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Whether the view shows a picture in place of its placeholder. */
    private static boolean shown(ImageView view) {
        // A view counts as shown once its drawable exists and was not created from the default
        // picture resource.
        return view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.picture_icon_default;
    }

    /** A finger's tap, which a disabled view ignores. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at the view's corner, followed by an idle so a click posted by
        // the view can run.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.idle(100);
    }

    private static String repeat(char c, int n) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < n; i++) {
            out.append(c);
        }
        return out.toString();
    }

    /** A server that is down for maintenance: it answers every request with 503 and counts them. */
    private static final class Unavailable implements AutoCloseable {
        /**
         * Port 0 takes any free port, bound to loopback only with a backlog of 50; port() tells
         * tests where to point http.proxyPort.
         */
        private final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        private final AtomicInteger requests = new AtomicInteger();

        Unavailable() throws IOException {
            // Reads lines until the blank line that ends the headers, counts the request, then
            // answers 503 with no body and closes the connection. readLine returns null when a
            // client closes early, which ends up in the NullPointerException catch. A closed
            // server socket makes accept throw and ends the loop.
            Thread answering = new Thread(() -> {
                while (!socket.isClosed()) {
                    try (Socket client = socket.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
                        while (!in.readLine().isEmpty()) {
                            // request line and headers
                        }
                        requests.incrementAndGet();
                        client.getOutputStream().write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                                .getBytes("ISO-8859-1"));
                    } catch (IOException | NullPointerException e) {
                        // closed
                    }
                }
            });
            // A daemon thread, so a server left open cannot keep the JVM running.
            answering.setDaemon(true);
            answering.start();
        }

        int port() {
            return socket.getLocalPort();
        }

        int requests() {
            return requests.get();
        }

        @Override
        public void close() throws IOException {
            // Closing the socket makes the blocked accept throw, which ends the answering thread.
            socket.close();
        }
    }

    /** The device's media and contacts stores as the app queries them: a table per last path segment. */
    public static class DeviceStore extends ContentProvider {
        /**
         * One in-memory database for the provider's lifetime; each URI's last segment names a
         * table in it.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // Passing null to create gives a database that lives only in memory.
            db = SQLiteDatabase.create(null);
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The table is created from the keys of the first insert, in ContentValues key order,
            // with an autoincrement _id added. IF NOT EXISTS makes later inserts reuse it, and the
            // returned URI appends the new row id.
            StringBuilder columns = new StringBuilder("_id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (String key : values.keySet()) {
                columns.append(", ").append(key);
            }
            db.execSQL("CREATE TABLE IF NOT EXISTS " + uri.getLastPathSegment() + " (" + columns + ")");
            return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), null, values));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the last path segment picks the table; projection, selection, arguments and
            // order pass through unchanged, with no grouping.
            return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is given for any URI.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes nothing and reports 0 rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates nothing and reports 0 rows.
            return 0;
        }
    }
}
