/*
 * Runs a compose screen for a shine: up to 100 characters of text, a photo from the camera or the
 * album, a category picked in ChooseAngleActivity, and an anonymous switch. Photo paths are not
 * kept in the activity but in static lists on PhotoChooserAdapter and PublishActivity, so other
 * screens see them, and this screen clears them on a fresh start and in onDestroy. Results come
 * back through onActivityResult by request code: 1112 for the camera, 1113 for the album, 1114 for
 * the preview and 1000 for the category. On send it checks the input, copies the photos into a
 * photos folder in the external cache on a ParallelTask, then hands a Shine to PublishService,
 * broadcasts it locally, sets the result and finishes.
 */
package com.sina.mask.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.sina.mask.R;
import com.sina.mask.adapter.PhotoChooserAdapter;
import com.sina.mask.base.BaseActivity;
import com.sina.mask.data.models.Shine;
import com.sina.mask.helper.PhotoHelper;
import com.sina.mask.location.AbstractLocator;
import com.sina.mask.presenter.Presenter;
import com.sina.mask.service.PublishService;
import com.sina.mask.utils.AppPrefs;
import com.sina.mask.utils.BitmapUtils;
import com.sina.mask.utils.FormatUtils;
import com.sina.mask.utils.ParallelTask;
import com.sina.mask.utils.StorageUtils;
import com.sina.mask.utils.ViewUtils;
import com.sina.mask.view.NoneScrollGridView;
import com.sina.mask.view.SwitchButton;
import com.sina.sinavideo.core.activity.input.ActivityInput;
import com.sina.sinavideo.util.FileCopier;
import com.sina.sinavideo.util.ui.ToastManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * 新鲜事发布界面
 */
@SuppressWarnings("deprecation")
public class ShinePublishActivity extends BaseActivity implements TextWatcher, View.OnClickListener,
        View.OnTouchListener {

    /**
     * Keys for saved state: the picture list and the add-button flag go into the Bundle, while the
     * last camera file path is written to AppPrefs through getSp.
     */
    private static final String KEY_INSTANCE_PICTURES = "save_instance_pictures";
    private static final String KEY_INSTANCE_ADD_MODE = "save_instance_add_mode";
    private static final String KEY_LAST_PHOTO_PATH = "last_file_path";
    /**
     * remainingImageCount subtracts the path count from this limit, so once one photo is attached
     * the count is 0 and the adapter's add button is hidden.
     */
    private static final int MAX_IMAGE_NUM = 1;

    /**
     * Filled from the launch extras or from ChooseAngleActivity's result; send needs at least one
     * of the two to be non-empty, and publishShine parses cateId as an int.
     */
    private String cateId;
    private String cateName;

    protected TextView loadingText;

    protected AbstractLocator locationHelper;

    private NoneScrollGridView photoGridView;
    private PhotoChooserAdapter photoAdapter;
    /**
     * Set by createCaptureIntent, and then read by the camera result, by addPhoto's media scan and
     * by onSaveInstanceState.
     */
    protected File captureFile;

    private InputMethodManager inputMethodManager;
    protected EditText contentInput;
    private TextView angleNameView;
    private ImageView allowIconView;

    protected TextView maxSizeTip;

    private SwitchButton anonymousSwitch; // 匿名隐身

    protected View loadingView; // 正在加载视图

    // The attached photo is in PublishActivity.uploadedImages (PhotoChooserAdapter), the album's
    // picks in PublishActivity.selectedImages, as for the Mimi publish screens.

    // 要上传的图片
    public static ArrayList<String> uploadImages = new ArrayList<String>();

    protected LayoutInflater layoutInflater;

    // 成功发布的标题
    protected int publishSuccessRes;
    // 失败发布的标题
    protected int publishFailRes;

    /**
     * Mode 1 opens the camera as soon as the screen is created; the request code passed down is -1
     * because no result is wanted.
     */
    public static void startCreate(Context context) {
        launchPublishActivity(context, 1, null, null, -1, null);
    }

    /**
     * Mode 2 opens the album at once, and the result goes back to the fragment under request code
     * 123.
     */
    public static void startFromAlbumForResult(Fragment fragment, String cateId, String cateName) {
        launchPublishActivity(fragment.getActivity(), 2, cateId, cateName, 123, fragment);
    }

    /**
     * Same as startCreate, but the fragment gets the result under request code 123.
     */
    public static void startCreateForResult(Fragment fragment, String cateId, String cateName) {
        launchPublishActivity(fragment.getActivity(), 1, cateId, cateName, 123, fragment);
    }

    public static void startFromAlbum(Context context) {
        launchPublishActivity(context, 2, null, null, -1, null);
    }

    /**
     * Empty category values are left out of the intent, so getStringExtra in onCreate returns null
     * for them; without a fragment the screen is started without a result.
     */
    private static void launchPublishActivity(Context context, int actionMode, String cateId, String cateName, int requestCode, Fragment fragment) {
        Intent intent = new Intent(context, ShinePublishActivity.class);
        if (!TextUtils.isEmpty(cateId)) {
            intent.putExtra("intent_cate_id", cateId);
        }
        if (!TextUtils.isEmpty(cateName)) {
            intent.putExtra("intent_cate_name", cateName);
        }

        intent.putExtra("action_mode", actionMode);
        if (fragment != null)
            fragment.startActivityForResult(intent, requestCode);
        else
            context.startActivity(intent);
    }

    /**
     * Sets up the title bar, the location helper, the input views and the photo adapter; the send
     * and back buttons share this class's onClick.
     */
    @Override
    public void findView(View parentView) {

        mTitleBar.setTitle(R.string.title_shine);
        mTitleBar.setRightText(R.string.send);
        mTitleBar.setRightTextClickListener(this);
        mTitleBar.setLeftClickListener(this);

        // 获取地理位置接口对象
        locationHelper = new AbstractLocator(this, false) {

            @Override
            public final void onLocationUnavailable() {

            }

            @Override
            public final void onLocationReceived(AMapLocation location) {
            }

            @Override
            public final void onLocationFinished() {

            }
        };

        // These string resources are assigned only when the activity has a launch intent.
        if (getIntent() != null) {
            publishSuccessRes = R.string.mimi_publish_success;
            publishFailRes = R.string.mimi_publish_fail;
        }

        layoutInflater = LayoutInflater.from(getApplicationContext());

        if (null != locationHelper) {
            locationHelper.startLocation();
        }

        // 加载数据标识
        loadingView = parentView.findViewById(R.id.loading);
        // 内容输入内容
        contentInput = (EditText) parentView.findViewById(R.id.shine_content);
        // 最大值提示
        maxSizeTip = (TextView) parentView.findViewById(R.id.max_size_tip);
        // Stays unselected until afterTextChanged finds more than 100 characters.
        maxSizeTip.setSelected(false);
        loadingText = (TextView) parentView.findViewById(R.id.loading_text);
        // 图片选择Grid
        photoGridView = (NoneScrollGridView) parentView.findViewById(R.id.photo_grid_view);
        photoGridView.setVisibility(View.VISIBLE);
        // Touches on the grid go to onTouch, which hides the soft keyboard on ACTION_UP.
        photoGridView.setOnTouchListener(this);

        angleNameView = (TextView) parentView.findViewById(R.id.angle_name);
        allowIconView = (ImageView) parentView.findViewById(R.id.icon_allow);
        // A category given at launch is shown at once, in place of the arrow icon.
        if (!TextUtils.isEmpty(cateName)) {
            ViewUtils.setVisible(allowIconView, false);
            showAngleName(cateName);
        }

        anonymousSwitch = (SwitchButton) parentView.findViewById(R.id.anonymous);
        // Starts in the anonymous state.
        anonymousSwitch.setChecked(true);

        // The adapter gets an empty list, while the paths themselves live in PhotoChooserAdapter's
        // static list; onClick answers a two-item chooser where 0 is the camera and 1 is the
        // album.
        photoAdapter = new PhotoChooserAdapter(ShinePublishActivity.this, new ArrayList<String>()) {

            @Override
            public void onPhotoClick(View v, List<String> pictures, int pos) {
                // A null picture list opens no preview.
                if (pictures == null) {
                    return;
                }
                ImagePreviewActivity.startPreviewForResult(v, ShinePublishActivity.this, pos);
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // The camera needs mounted external storage; without it the chooser closes
                    // with a toast.
                    if (!StorageUtils.isExternalStorageMounted()) {
                        ToastManager.peekInstance().showResource(R.string.no_sdcard, Toast.LENGTH_LONG);
                        dialog.dismiss();
                        return;
                    }

                    Intent intent = createCaptureIntent();
                    // If no capture intent can be built, the chooser is left open.
                    if (null != intent) {
                        startActivityForResult(intent, 1112);
                        dialog.dismiss();
                    }
                } else if (which == 1) {
                    // 相册拍照
                    PhotoAlbumActivity.launch(ShinePublishActivity.this);
                    dialog.dismiss();
                }
            }
        };
        photoGridView.setAdapter(photoAdapter);
        loadingText.setText(R.string.mimi_publish_loading);
        // Every edit updates the length tip in afterTextChanged.
        contentInput.addTextChangedListener(this);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Touches on the text field go to onTouch, which keeps the parent from intercepting them.
        contentInput.setOnTouchListener(this);

        parentView.findViewById(R.id.shine_angle_container).setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The category extras are read before super.onCreate runs, so they are set before any
        // setup it triggers.
        Intent intent = getIntent();
        if (intent != null) {
            cateId = intent.getStringExtra("intent_cate_id");
            cateName = intent.getStringExtra("intent_cate_name");
        }

        // super.onCreate runs before the camera or album is opened, so the returns below leave a
        // created screen, where a photo can still be added from the grid.
        super.onCreate(savedInstanceState);

        // On a fresh launch the static photo lists are emptied so that picks from an earlier
        // screen do not carry over; on recreation they are kept and onRestoreInstanceState refills
        // them.
        if (savedInstanceState == null) {
            clearImages();
        }

        if (intent != null) {
            // Any mode other than 1 or 2, including the default 0, opens neither the camera nor
            // the album.
            int actionMode = intent.getIntExtra("action_mode", 0);

            if (null == savedInstanceState) {
                // 创建
                if (actionMode == 1) {
                    if (!StorageUtils.isExternalStorageMounted()) {
                        ToastManager.peekInstance().showResource(R.string.no_sdcard, Toast.LENGTH_LONG);
                        return;
                    }

                    Intent createIntent = createCaptureIntent();
                    // No capture intent means no camera; the screen stays open without a photo.
                    if (null == createIntent) {
                        return;
                    }
                    startActivityForResult(createIntent, 1112);
                } else if (actionMode == 2) {
                    // 从相册中选择图片
                    PhotoAlbumActivity.launch(this);
                }
            }
        }
    }

    /**
     * Asks PhotoHelper for a new file path and stores it in captureFile, or null when the path is
     * empty, then builds the camera intent for that file; callers treat a null intent as "cannot
     * capture". Each call overwrites the previous captureFile.
     */
    final Intent createCaptureIntent() {
        String path = PhotoHelper.createPhotoPath(this);
        captureFile = TextUtils.isEmpty(path) ? null : new File(path);
        return PhotoHelper.getCaptureIntent(captureFile);
    }

    @Override
    public void onClick(View view) {
        // Handles three cases: the category row opens ChooseAngleActivity, the left icon acts as
        // back, and the right text sends.
        switch (view.getId()) {

            case R.id.shine_angle_container: {

                Intent intent = new Intent(ShinePublishActivity.this, ChooseAngleActivity.class);
                intent.putExtra("intent_cate_id", cateId);
                intent.putExtra("intent_cate_name", cateName);
                // Passes the current category so the chooser can show it; the choice returns under
                // request code 1000.
                startActivityForResult(intent, 1000);
            }
                break;

            case R.id.imageview_left: {
                onBackPressed();
            }
                break;

            case R.id.textview_right: {
                // The send button's listener is removed to block repeated taps, and each early
                // exit puts it back; the path that ends in publishShine never needs it again,
                // because the screen finishes.
                view.setOnClickListener(null);

                // A shine needs at least one attached photo.
                if (PhotoChooserAdapter.getPaths().size() <= 0) {
                    ToastManager.peekInstance().showResource(R.string.no_shine_image, Toast.LENGTH_SHORT);
                    view.setOnClickListener(this);
                    return;
                }

                // Either the category id or the category name is enough to pass this check.
                if (TextUtils.isEmpty(cateId) && TextUtils.isEmpty(cateName)) {
                    view.setOnClickListener(this);
                    ToastManager.peekInstance().showResource(R.string.mimi_publish_cateid_empty, Toast.LENGTH_SHORT);
                    return;
                }

                // Uses the same trimmed length as afterTextChanged, so 101 characters after
                // trimming is rejected here and also flagged by the tip.
                final String content = contentInput.getText().toString().trim();

                // 限制最大写入文字长度
                if (content.length() > 100) {
                    ToastManager.peekInstance().showResource(R.string.shine_content_max_length, Toast.LENGTH_SHORT);
                    view.setOnClickListener(this);
                    return;
                }

                // 当前处理为只能选择一张图片
                loadingView.setVisibility(View.VISIBLE);

                // Copies the fields into finals so the background callbacks can use them.
                final String cateId = this.cateId;
                final String cateName = this.cateName;
                // The switch is "匿名隐身": checked sends the shine anonymously. It starts checked.
                final int anonymous = anonymousSwitch.isChecked() ? Shine.VALUE_ANONYMOUS : Shine.VALUE_NO_ANONYMOUS;
                
                if (null != loadingView) {
                    loadingView.setVisibility(View.GONE);
                }

                // selected is the shared static path list; list collects the paths of the copies
                // in the cache, and those copies are what gets published.
                final ArrayList<String> selected = PhotoChooserAdapter.getPaths();
                final ArrayList<String> list = new ArrayList<String>();
                if (selected != null) {

                    final int length = selected.size();
                    if (length > 0) {
                        // The dialog is shown before the space check, so every exit below
                        // dismisses it.
                        final ProgressDialog dialog = ProgressDialog.show(this, null, "正在载入数据");

                        // 拷贝选中图片
                        if (!StorageUtils.hasEnoughSpace(30)) {
                            ToastManager.peekInstance().showResource(R.string.external_storage_not_enough, Toast.LENGTH_LONG);
                            dialog.dismiss();
                            view.setOnClickListener(this);
                            return;
                        }

                        // getExternalCacheDir can return null, which leaves dir null and leads to
                        // the else branch.
                        final File cacheDir = getExternalCacheDir();
                        String dir = null;
                        if (cacheDir != null) {
                            dir = new StringBuilder(cacheDir.getAbsolutePath()).append(File.separator).append("photos")
                                            .toString();
                        }

                        File cacheFileDir = null;
                        // Goes ahead when the photos folder already exists or can be created.
                        if (dir != null && (((cacheFileDir = new File(dir)).exists()) || cacheFileDir.mkdirs())) {
                            if (dir != null) {
                                final String photosDir = dir;

                                // processItem is called for each index of selected; onFinished
                                // then reports whether the task succeeded.
                                new ParallelTask(length, 1) {
                                    @Override
                                    public void processItem(int index) {
                                        String file = selected.get(index);
                                        // A path without a dot gives lastIndexOf -1, which becomes
                                        // 0 after the increment and so an empty extension; for
                                        // example "/a/b.jpg" gives offset 5 and "jpg", which
                                        // FormatUtils.toMimeType then converts.
                                        int offset = file.lastIndexOf(".");
                                        offset++;
                                        String ext = (offset == 0) ? "" : file.substring(offset);
                                        ext = FormatUtils.toMimeType(ext);
                                        // The name is index_timestamp_ext; the timestamp changes
                                        // only once a second, so the index keeps names apart
                                        // within one send.
                                        String name = new StringBuilder().append(index).append("_")
                                                        .append(new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(System.currentTimeMillis()))
                                                        .append("_").append(ext).toString();
                                        String cachePath = new StringBuilder().append(photosDir).append(File.separator).append(name).toString();
                                        // A picture that could not be copied is left out.
                                        try {
                                            // If the copy fails, that picture is left out of list,
                                            // and the publish still goes ahead with the others.
                                            if (FileCopier.copy(new File(file), new File(cachePath))) {
                                                list.add(cachePath);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFinished(boolean success) {
                                        // On success the publish runs on the UI thread with the
                                        // copied paths; otherwise the copies are deleted, a
                                        // timeout toast is shown and send is enabled again.
                                        if (success) {
                                            ShinePublishActivity.this.runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    publishShine(content, cateId, cateName, anonymous, list);
                                                    if (dialog != null)
                                                        dialog.dismiss();
                                                }
                                            });
                                        } else {
                                            // Deletes the copies already made, so a failed send
                                            // leaves nothing behind in the cache.
                                            if (list != null) {
                                                for (String string : list) {
                                                    File file = new File(string);
                                                    if (file.exists()) {
                                                        file.delete();
                                                    }
                                                }
                                                list.clear();
                                            }
                                            ShinePublishActivity.this.runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    if (dialog != null)
                                                        dialog.dismiss();
                                                    ToastManager.peekInstance().showResource(R.string.load_data_timeout, Toast.LENGTH_LONG);
                                                    view.setOnClickListener(ShinePublishActivity.this);
                                                }
                                            });
                                        }
                                    }
                                }.runParallel();
                            }
                        } else {
                            // Without a photos folder nothing can be copied, so send can be tapped
                            // again.
                            dialog.dismiss();
                            view.setOnClickListener(this);
                        }

                        return;
                    }

                }
                // Reached when selected is null or empty; publishShine then gets null images and
                // sets no pictures.
                publishShine(content, cateId, cateName, anonymous, null);
            }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The camera result is used only when captureFile exists; a non-zero value from
        // getImageWidth sends the file through PhotoHelper.processImage in the background, and a
        // zero value attaches the original path unchanged.
        if (requestCode == 1112) {
            if ((RESULT_OK == resultCode) && (captureFile != null)) {
                if (captureFile.exists()) {
                    final String filePath = captureFile.getAbsolutePath();
                    final float scale = BitmapUtils.getImageWidth(filePath);
                    if (scale != 0) {
                        // One dialog is created on first use and shown again on later captures;
                        // onDestroy dismisses it.
                        if (progressDialog == null) {
                            progressDialog = ProgressDialog.show(this, null, "正在载入数据");
                        } else {
                            progressDialog.show();
                        }

                        new AsyncTask<String, Void, String>() {

                            @Override
                            protected String doInBackground(String... params) {
                                String filePath = params[0];
                                return TextUtils.isEmpty(filePath) ? null : PhotoHelper.processImage(scale, filePath);
                            }

                            @Override
                            protected void onPostExecute(String filePath) {
                                addPhoto(filePath);
                                if (progressDialog != null)
                                    progressDialog.dismiss();
                            }

                        }.execute(filePath);
                        return;
                    }
                    addPhoto(filePath);
                }
            }
        } else if (requestCode == 1113) {
            // 101 is the result code this screen accepts from the album. The album's picks are
            // cleared whatever the result, so stale picks never carry into the next album visit.
            // The album allows the Mimi limit, so only as many as this screen's limit are taken.
            if (101 == resultCode) {
                if (photoAdapter != null) {
                    ArrayList<String> picks = PublishActivity.selectedImages;
                    // Takes no more picks than remainingImageCount allows; for example 3 picks
                    // with 1 remaining gives subList(0, 1), and 0 remaining gives an empty list,
                    // with Math.max keeping a negative count at 0.
                    PhotoChooserAdapter.addPaths(new ArrayList<String>(picks.subList(0, Math.max(0, Math.min(picks.size(), remainingImageCount())))));
                    photoAdapter.setShowAddButton(remainingImageCount() > 0);
                    photoAdapter.notifyDataSetChanged();
                }
            }
            clearAlbumImages();
        } else if (requestCode == 1114) {
            // After the preview returns, the attached list is cleared and the add button is
            // refreshed, since the photo count may have changed.
            if (PublishActivity.attachedImages != null)
                PublishActivity.attachedImages.clear();
            if (photoAdapter != null) {
                photoAdapter.setShowAddButton(remainingImageCount() > 0);
                photoAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == 1000) {
            // A result with neither value leaves the category unchanged; a name updates the
            // display, and cateId is replaced even with null, so a name-only result later
            // publishes with id 0.
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    return;
                }

                String tmpCateId = data.getStringExtra("intent_cate_id");
                String tmpCateName = data.getStringExtra("intent_cate_name");
                if (!TextUtils.isEmpty(tmpCateName) || !TextUtils.isEmpty(tmpCateId)) {
                    if (!TextUtils.isEmpty(tmpCateName)) {
                        cateName = tmpCateName;
                        showAngleName(tmpCateName);
                    }
                    cateId = tmpCateId;
                }
            }
        }
    }

    /**
     * Hides the arrow icon and shows the chosen category name in its place.
     */
    private void showAngleName(String angleName){
        ViewUtils.setVisible(allowIconView, false);
        ViewUtils.setVisible(angleNameView, true);
        angleNameView.setText(angleName);
    }
    
    /**
     * This screen uses no presenter, and its broadcast hooks do nothing.
     */
    @Override
    public final Presenter createPresenter(ActivityInput activityInput) {
        return null;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
    }

    @Override
    public final void onOtherBroadcast(Context context, Intent intent) {
    }

    @Override
    public final void registerFilter(IntentFilter intentFilter) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * For example, 105 characters after trimming selects the tip and shows an excess of 5; at 100
     * or fewer it shows the normal limit text.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // 限制最大输入字数为 100
        int length = s.toString().trim().length();

        maxSizeTip.setSelected(length > 100);
        if (length > 100) {
            maxSizeTip.setText(getString(R.string.shine_content_exceed_max, (length - 100)));
        } else {
            maxSizeTip.setText(R.string.shine_content_max);
        }
    }

    /**
     * An empty cateid becomes 0; any other value goes through Integer.valueOf, which throws
     * NumberFormatException for non-numeric text. Latitude and longitude come from AppPrefs, and
     * the creation time is in seconds. The shine is sent to PublishService, broadcast locally to
     * the offline list, and returned as intent_data before the screen finishes.
     */
    private void publishShine(String content, String cateid, String cateName, int anonymous, Collection<String> images) {
        Shine shine = new Shine();
        shine.setContent(content);
        int angleId = TextUtils.isEmpty(cateid) ? 0 : Integer.valueOf(cateid);

        shine.setCateid(angleId);
        shine.setCatename(cateName);
        shine.setAnonymous(anonymous);
        if (null != images) {
            shine.setPics(images);
        }

        AppPrefs sp = getSp();
        shine.setLatitude(sp.getLatitudeString());
        shine.setLongitude(sp.getLongitudeString());
        shine.setCreate_time(System.currentTimeMillis() / 1000);

        Intent intent = new Intent("com.sina.mask.service.intent.action.PUSH_ADD");
        intent.setComponent(new ComponentName(getApplicationContext(), PublishService.class));
        // hand the shine over to PublishService
        intent.putExtra("com.sina.mask.service.intent.action.extra.DATA", shine);
        startService(intent);

        // add the mimi message to offline list
        Intent shineIntent = new Intent("com.sina.mask.fragment.ADD_OFFLINE_DATA");
        shineIntent.putExtra("com.sina.mask.manager.intent.DATA", shine);
        LocalBroadcastManager.getInstance(ShinePublishActivity.this).sendBroadcast(shineIntent);

        // return to activity
        setResult(RESULT_OK, new Intent().putExtra("intent_data", shine));
        this.finish();
    }

    /**
     * The picture list goes into the Bundle as a copy of the static list; the camera path goes to
     * AppPrefs, with "" when there is none.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (photoAdapter != null) {
            ArrayList<String> list = PhotoChooserAdapter.getPaths();
            outState.putStringArrayList(KEY_INSTANCE_PICTURES, new ArrayList<String>(list));
            outState.putBoolean(KEY_INSTANCE_ADD_MODE, photoAdapter.isShowAddButton());
            if (captureFile != null) {
                getSp().putString(KEY_LAST_PHOTO_PATH, captureFile.getAbsolutePath());
            } else {
                getSp().putString(KEY_LAST_PHOTO_PATH, "");
            }
        }
    }

    /**
     * Restores the add-button flag and replaces the static paths with the saved ones; a saved
     * camera file that still exists is appended through addPhoto, which also refreshes the grid.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (photoAdapter != null) {
            photoAdapter.setShowAddButton(savedInstanceState.getBoolean(KEY_INSTANCE_ADD_MODE, false));
            ArrayList<String> selectedImages = savedInstanceState.getStringArrayList(KEY_INSTANCE_PICTURES);
            PhotoChooserAdapter.getPaths().clear();
            PhotoChooserAdapter.appendPaths(selectedImages);
            String lastPhotoPath = getSp().getString(KEY_LAST_PHOTO_PATH, "");
            if (!TextUtils.isEmpty(lastPhotoPath)) {
                if (new File(lastPhotoPath).exists()) {
                    addPhoto(lastPhotoPath);
                }
            } else {
                photoAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Always returns super.onTouchEvent's result; on the grid, ACTION_UP hides the keyboard, and
     * on the text field the parent is asked not to intercept, so the field keeps the gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.photo_grid_view: {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP: {
                        View view = getCurrentFocus();
                        if (view != null) {
                            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                        return super.onTouchEvent(event);
                    }
                }
            }
                break;

            case R.id.shine_content: {
                if (v != null && v.getParent() != null)
                    v.getParent().requestDisallowInterceptTouchEvent(true);
            }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Appends the path and recomputes the add button, so with a limit of one a single photo hides
     * it; when captureFile is set, a media-scan broadcast is sent for that file, which may differ
     * from path.
     */
    private void addPhoto(String path) {
        if (photoAdapter != null) {
            PhotoChooserAdapter.addPath(path);
            photoAdapter.setShowAddButton(remainingImageCount() > 0);
            photoAdapter.notifyDataSetChanged();
        }

        if (captureFile != null) {
            Uri fileUri = Uri.fromFile(captureFile);

            Intent mediaScanIntent = new Intent();
            mediaScanIntent.setAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(fileUri);
            sendBroadcast(mediaScanIntent);
        }
    }

    /**
     * 剩余图片数
     */
    public static int remainingImageCount() {
        // Can go negative when more paths are stored than the limit, for example 2 paths gives -1;
        // callers compare it with > 0 or clamp it with Math.max.
        return MAX_IMAGE_NUM - PhotoChooserAdapter.getPaths().size();
    }

    /**
     * Empties the attached, adapter and album lists together.
     */
    private static void clearImages() {
        PublishActivity.attachedImages.clear();
        PhotoChooserAdapter.getPaths().clear();
        PublishActivity.selectedImages.clear();
    }

    /**
     * 清空相册中图片
     */
    public static void clearAlbumImages() {
        PublishActivity.selectedImages.clear();
    }

    /**
     * Replaces the attached list; a null argument leaves it empty.
     */
    public static void setPendingImages(String... strings) {
        PublishActivity.attachedImages.clear();
        if (strings != null) {
            PublishActivity.attachedImages.addAll(Arrays.asList(strings));
        }
    }

    /**
     * Replaces uploadImages; a null argument leaves it empty.
     */
    public static void setUploadImages(String... strings) {
        uploadImages.clear();
        if (strings != null) {
            uploadImages.addAll(Arrays.asList(strings));
        }
    }

    public static void clearUploadImages() {
        if (uploadImages != null) {
            uploadImages.clear();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the location helper and detaches the text watcher, then clears the static lists
        // so the next screen starts empty.
        if (locationHelper != null) {
            locationHelper.release();
            locationHelper = null;
        }

        if (contentInput != null) {
            contentInput.removeTextChangedListener(this);
            contentInput = null;
        }
        clearImages();

        super.onDestroy();

        // Dismisses the camera-processing dialog if it is still showing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public final int getLayoutId() {
        return R.layout.activity_shine_publish;
    }

    /**
     * Shared by the camera result path; created on first use and cleared in onDestroy.
     */
    ProgressDialog progressDialog;
}
