/*
 * Tests the profile screens under Robolectric against the replacement server. It covers the person
 * info screen and the editors it opens (text editor, sex choice dialog, date picker, province and
 * city pickers, head picture pick and crop), the text editor's length rules on their own,
 * registration, and the photo screens across recreation. Each test waits for the app's session,
 * then drives views directly with clicks, setText, synthetic touch drags and activity results. It
 * checks both what the screen shows and the profile the server returns through the app's own API
 * client. The server is started once per class, and Host.end resets the app after each test.
 */
package com.sina.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sina.mask.activity.BasePhotoActivity;
import com.sina.mask.activity.EditTextActivity;
import com.sina.mask.activity.PersonInfoActivity;
import com.sina.mask.activity.PhotoAlbumActivity;
import com.sina.mask.activity.PublishActivity;
import com.sina.mask.activity.RegisterActivity;
import com.sina.mask.dialog.CustomAlertDialog;
import com.sina.mask.json.response.LoginGetSessionResponseModel;
import com.sina.mask.utils.AppPrefs;
import com.sina.mask.view.ClipImageLayout;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.Period;
import java.util.concurrent.atomic.AtomicReference;

/** The other version's profile screens: person info, edit text, register. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @BeforeClass
    public static void startServer() {
        Host.startServer();
    }

    @After
    public void end() {
        Host.end();
    }

    private static SinaMaskApplication app() {
        return (SinaMaskApplication) RuntimeEnvironment.getApplication();
    }

    private static void loggedIn() {
        // Fails the test if the app gets no session within Host.waitFor's limit; every test starts
        // here because the server calls need a session.
        assertTrue(Host.waitFor(() -> app().getRequestManager().getSessionId() != null));
    }

    private static String text(Activity screen, int id) {
        // Throws if the view with that id is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void tapTitleRight(Activity screen) {
        // The window can hold more than one view with this id, and findViewById could return a
        // hidden one, so the search takes the visible one; if none is visible, this throws.
        Host.visible(screen.getWindow().getDecorView(), R.id.textview_right).performClick();
    }

    /** Runs the app's clock too, so that animations and delayed work go on. */
    private static boolean waitRunning(java.util.function.BooleanSupplier condition) {
        // Host.waitFor alone only drains queued main-looper work; advancing the clock 50 ms on
        // each poll lets animations and delayed posts progress too.
        return Host.waitFor(() -> {
            Host.idle(50);
            return condition.getAsBoolean();
        });
    }

    /** The user picks a 300x300 picture in the album and crops it with "use". */
    private static void pickAndCropHead(BasePhotoActivity screen) throws Exception {
        // A unique file name in the cache directory, so repeated calls do not overwrite an earlier
        // picture.
        File picture = new File(app().getCacheDir(), "album-" + System.nanoTime() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        screen.findViewById(R.id.click_change_head).performClick();
        // The head dialog's second item is the album; the first is the camera, as the camera
        // helper uses it.
        org.robolectric.Shadows.shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // The album is started for a result, which the next lines hand back by hand.
        Intent album = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(PhotoAlbumActivity.class.getName(), album.getComponent().getClassName());
        // The pick travels through the static selectedImages list, not through the result Intent,
        // which is passed as null.
        PublishActivity.selectedImages.add(picture.getAbsolutePath());
        // Hands back the album result with code 101 and no data; the crop frame appears straight
        // away.
        org.robolectric.Shadows.shadowOf(screen).receiveResult(album, 101, null);
        ClipImageLayout clip = (ClipImageLayout) screen.findViewById(R.id.regist_clip_head);
        assertTrue(screen.findViewById(R.id.regist_clip_frame).getVisibility() == View.VISIBLE);
        // The picture loads into the clip view asynchronously, so the wait must also run the app's
        // clock.
        assertTrue(waitRunning(() -> clip.getZoomImageView().getDrawable() != null));
        // The title's right button is the "use" that accepts the crop.
        tapTitleRight(screen);
    }

    /** The user chooses "take a picture" for the head; the camera request that goes out. */
    private static Intent camera(BasePhotoActivity screen) {
        screen.findViewById(R.id.click_change_head).performClick();
        org.robolectric.Shadows.shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // Returns the Intent started for a result, whose EXTRA_OUTPUT names the file the camera
        // should write.
        return org.robolectric.Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    /** The saved profile of the signed-in user, as the server returns it. */
    private static LoginGetSessionResponseModel.DataObj serverProfile() {
        // getUserInfo answers on another thread; the marker it passes is kept here for the wait
        // below.
        AtomicReference<RequestMarker> reply = new AtomicReference<>();
        app().getApiClient().getUserInfo(null, new RequestCallback<RequestMarker>() {
            @Override
            public void notifySuccess(int serial, RequestMarker data) {
                reply.set(data);
            }

            // A failure is ignored, so a failing request shows up as the wait timing out and the
            // assert failing.
            @Override
            public void notifyFailure(int serial, HttpError error) {
            }
        });
        assertTrue(Host.waitFor(() -> reply.get() != null));
        // The marker is cast to the login response model, whose data holds the profile fields.
        return ((LoginGetSessionResponseModel) reply.get()).getData();
    }

    private static void drag(View picker, int rows) {
        // The row height assumes five visible rows; e.g. a picker 250 px tall gives 50 px rows,
        // and rows of 2 moves the touch from y 150 up to 49.
        float row = picker.getHeight() / 5f;
        long t = SystemClock.uptimeMillis();
        // Down, move and up share one down time and are 50 ms apart, forming an upward drag of the
        // given rows plus one pixel that scrolls the picker forward by that many entries.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 150, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 150 - rows * row - 1, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 150 - rows * row - 1, 0));
    }

    @Test
    public void ownProfileShowsAndSavesNicknameSignatureSexBirthdayCityAndHead() throws Exception {
        loggedIn();
        PersonInfoActivity screen = Host.open(PersonInfoActivity.class, new Intent(app(), PersonInfoActivity.class));
        // Waits for the profile to load, then compares it with what the server has saved.
        assertTrue(Host.waitFor(() -> text(screen, R.id.person_info_nickname_value).length() > 0));
        assertEquals(serverProfile().getNickname(), text(screen, R.id.person_info_nickname_value));
        // The placeholders for an unset sex and signature.
        assertEquals("选择性别", text(screen, R.id.person_info_sex_value));
        assertEquals("还没有签名", text(screen, R.id.person_info_signature_value));

        // nickname and signature through the edit screen
        screen.findViewById(R.id.layout_nickname).performClick();
        // The nickname row starts the editor, which is opened here from the started Intent.
        EditTextActivity nickname = (EditTextActivity) Host.open(Host.nextStarted());
        ((EditText) nickname.findViewById(R.id.edit)).setText("小明");
        tapTitleRight(nickname);
        // Both the editor closing and the person screen showing the new name must hold in the same
        // poll.
        assertTrue(Host.waitFor(() -> nickname.isFinishing() && "小明".equals(text(screen, R.id.person_info_nickname_value))));
        screen.findViewById(R.id.layout_signature).performClick();
        EditTextActivity signature = (EditTextActivity) Host.open(Host.nextStarted());
        ((EditText) signature.findViewById(R.id.edit)).setText("今天天气不错");
        tapTitleRight(signature);
        assertTrue(Host.waitFor(() -> "今天天气不错".equals(text(screen, R.id.person_info_signature_value))));

        // sex: the single choice dialog, second row is male
        screen.findViewById(R.id.layout_sex).performClick();
        Dialog sexDialog = ShadowDialog.getLatestDialog();
        ListView rows = findList(sexDialog.getWindow().getDecorView());
        // Lets the dialog's list lay out so that its second child exists before the click.
        Host.idle(100);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertTrue(Host.waitFor(() -> "男".equals(text(screen, R.id.person_info_sex_value))));
        // a choice dialog that stays open keeps the pick on rows bound again, as after a scroll
        Dialog choices = new CustomAlertDialog.AlertDialogBuilder(screen).setSexChoices(0, (dialog, which) -> { }).create();
        choices.show();
        ListView choiceRows = findList(choices.getWindow().getDecorView());
        Host.idle(100);
        choiceRows.performItemClick(choiceRows.getChildAt(1), 1, 1);
        // Only the clicked row stays checked after the click.
        assertFalse(checked(choiceRows, 0));
        assertTrue(checked(choiceRows, 1));
        choices.dismiss();

        // birthday: the date picker; the server computes the age
        screen.findViewById(R.id.layout_age).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is May, matching 1990-5-7 below.
        datePicker.updateDate(1990, 4, 7);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Whole years from the birthday to today, as Period counts them; on a day before May 7 of
        // a year, the count is one less than the plain difference of years.
        String age = String.valueOf(Period.between(LocalDate.of(1990, 5, 7), LocalDate.now()).getYears());
        assertTrue(Host.waitFor(() -> age.equals(text(screen, R.id.person_info_age_value))));

        // city: drag the province picker two rows (广东), the city picker one (深圳), done
        screen.findViewById(R.id.layout_address).performClick();
        Dialog cityDialog = ShadowDialog.getLatestDialog();
        View provinces = cityDialog.findViewById(R.id.province_picker);
        View cities = cityDialog.findViewById(R.id.city_picker);
        // Lets the city dialog lay out and its pickers finish their first loading, so that the
        // drags below see a real height.
        Host.settle();
        drag(provinces, 2);
        drag(cities, 1);
        cityDialog.findViewById(R.id.city_picker_done).performClick();
        assertTrue(Host.waitFor(() -> "广东 深圳".equals(text(screen, R.id.person_info_address_value))));

        // head: album pick, crop, upload; the avatar then shows the server's picture
        pickAndCropHead(screen);
        // The avatar's tag holds the loaded image's URL; one under the server's image path means
        // the upload has answered and the new head has loaded.
        assertTrue(waitRunning(() -> String.valueOf(screen.findViewById(R.id.user_avatar).getTag()).startsWith("http://app.example/img/")));

        LoginGetSessionResponseModel.DataObj saved = serverProfile();
        assertEquals("小明", saved.getNickname());
        assertEquals("今天天气不错", saved.getSignature());
        // The second sex row is stored as 1.
        assertEquals(1, saved.getSex());
        assertEquals("1990-5-7", saved.getBirthday());
        // The city id the server saved for the picked city.
        assertEquals("4403", saved.getLocation().getCity_id());
        // The avatar's URL is the one the server stores in effigy_img_w64.
        assertEquals(screen.findViewById(R.id.user_avatar).getTag(), saved.getEffigy_img_w64());
    }

    private static boolean checked(ListView rows, int position) {
        // A fresh row view is bound through getView with no convert view, as a list does after a
        // scroll, so the check reads what the adapter holds rather than the row on screen.
        return ((RadioButton) rows.getAdapter().getView(position, null, rows).findViewById(R.id.radiobutton_item)).isChecked();
    }

    private static ListView findList(View view) {
        // Searches depth first and returns the first visible ListView; the children of a hidden
        // group that is not a ListView are still searched.
        if (view instanceof ListView && view.getVisibility() == View.VISIBLE) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static EditTextActivity openEditor(int type, String text) {
        // Type 1 opens the nickname editor and type 2 the signature editor, as the tests' titles
        // and tips show; the data extra is the starting text.
        Intent intent = new Intent(app(), EditTextActivity.class);
        intent.putExtra("com.sina.mask.activity.intent.TYPE", type);
        intent.putExtra("com.sina.mask.activity.intent.DATA", text);
        return Host.open(EditTextActivity.class, intent);
    }

    @Test
    public void editTextSavesANicknameOfAtMostSevenCharacters() {
        loggedIn();
        EditTextActivity screen = openEditor(1, "旧名字");
        assertEquals("昵称", text(screen, R.id.textview_title));
        assertEquals("最多7个字", text(screen, R.id.tips));
        ((EditText) screen.findViewById(R.id.edit)).setText("七个字的昵称吧");
        tapTitleRight(screen);
        // The editor finishes only after its save, so the server is read after the wait.
        assertTrue(Host.waitFor(screen::isFinishing));
        assertEquals("七个字的昵称吧", serverProfile().getNickname());
    }

    @Test
    public void editTextRefusesAnOverLongSignatureAndSendsNothingForAnUnchangedOne() {
        loggedIn();
        // The server's signature before the test, kept for the no-change check at the end.
        String before = serverProfile().getSignature();
        EditTextActivity screen = openEditor(2, "一二三");
        ((EditText) screen.findViewById(R.id.edit)).setText("一二三四五六七八九十一二三四五六七八九十多");
        assertEquals("已超出1个字", text(screen, R.id.tips));
        tapTitleRight(screen);
        // Lets any request or delayed close run before checking that the editor stayed open and
        // showed the tip as a toast.
        Host.settle();
        assertFalse(screen.isFinishing());
        assertEquals("已超出1个字", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.edit)).setText("一二三");
        tapTitleRight(screen);
        // With the text unchanged, the editor finishes at once, with no server round trip.
        assertTrue(screen.isFinishing());
        Host.settle();
        // The server's signature is still the one read before, so nothing was sent.
        assertEquals(before, serverProfile().getSignature());
    }

    @Test
    public void registerUploadsTheCroppedHeadThenRegistersTheNicknameAndKeepsTheSession() throws Exception {
        loggedIn();
        RegisterActivity screen = Host.open(RegisterActivity.class, new Intent(app(), RegisterActivity.class));
        // a layout may give only some of the clip's settings
        assertEquals(2, new ClipImageLayout(screen, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.clip_mask_color, "#88000000").build()).getChildCount());
        pickAndCropHead(screen);
        ((EditText) screen.findViewById(R.id.regist_nickname)).setText("新来的");
        View submit = screen.findViewById(R.id.regist_submit);
        // The click is made only once submit has a click listener, since the wait shows it may
        // have none right after the crop.
        assertTrue(waitRunning(submit::hasOnClickListeners));
        submit.performClick();
        assertTrue(waitRunning(screen::isFinishing));
        // After registering, the app's current user carries the new nickname and the uploaded
        // head's URL.
        assertEquals("新来的", app().currentUser.getNickname());
        assertTrue(app().currentUser.getEffigy_img().startsWith("http://app.example/img/"));
        // The request manager keeps the session id that the registered user's data holds.
        assertEquals(((LoginGetSessionResponseModel.DataObj) app().currentUser).getSession_id(), app().getRequestManager().getSessionId());
        // The registered flag is stored in the app's preferences.
        assertTrue(AppPrefs.peekInstance().getBoolean("registered"));
        assertEquals("新来的", serverProfile().getNickname());
    }

    @Test
    public void aCancelledPictureOrACropLeftWithBackIsNotReopenedWhenTheScreenIsRecreated() throws Exception {
        loggedIn();
        // Mounted external storage lets the screen offer a camera output file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<RegisterActivity> controller =
                Robolectric.buildActivity(RegisterActivity.class, new Intent(app(), RegisterActivity.class)).setup();
        // The camera is cancelled; recreating the screen must not then show the crop frame.
        org.robolectric.Shadows.shadowOf(controller.get()).receiveResult(camera(controller.get()), Activity.RESULT_CANCELED, null);
        // recreate destroys the activity and builds a new one from its saved state, as a
        // configuration change does.
        RegisterActivity screen = controller.recreate().get();
        assertFalse(screen.findViewById(R.id.regist_clip_frame).getVisibility() == View.VISIBLE);

        Intent taking = camera(screen);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // Writes a picture to the file named by the camera request's EXTRA_OUTPUT, as a camera app
        // would.
        try (FileOutputStream out = new FileOutputStream(((Uri) taking.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        org.robolectric.Shadows.shadowOf(screen).receiveResult(taking, Activity.RESULT_OK, null);
        View frame = screen.findViewById(R.id.regist_clip_frame);
        // The crop frame opens for the taken picture.
        assertTrue(waitRunning(() -> frame.getVisibility() == View.VISIBLE));
        // Back leaves the crop without using it; after another recreate, the frame must stay
        // hidden.
        screen.onBackPressed();
        screen = controller.recreate().get();
        assertFalse(screen.findViewById(R.id.regist_clip_frame).getVisibility() == View.VISIBLE);
    }
}
