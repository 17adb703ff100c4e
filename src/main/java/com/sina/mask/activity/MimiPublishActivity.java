/*
 * Builds and sends a secret post with optional photos. On start it offers to resend or discard
 * stored offline posts through MimiPublishService. The photo grid's adapter opens a chooser: the
 * camera writes into the external cache directory, and the album or preview screens report back in
 * onActivityResult, which feeds paths into PhotoChooserAdapter's static path store. publish first
 * copies every chosen picture into a "photos" cache folder on a ParallelTask; doPublish then wraps
 * text, copies and location in a Mimi, sends it to the service with the PUSH_ADD action, sets the
 * result and finishes.
 */
package com.sina.mask.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.sina.mask.R;
import com.sina.mask.adapter.PhotoChooserAdapter;
import com.sina.mask.data.models.Mimi;
import com.sina.mask.dialog.CustomAlertDialog;
import com.sina.mask.service.MimiPublishService;
import com.sina.mask.database.MimiStore;
import com.sina.mask.utils.AppPrefs;
import com.sina.mask.utils.FormatUtils;
import com.sina.mask.utils.ParallelTask;
import com.sina.mask.utils.StorageUtils;
import com.sina.mask.view.NoneScrollGridView;
import com.sina.sinavideo.util.FileCopier;
import com.sina.sinavideo.util.ui.ToastManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 发布咪咪（秘密）
 */
public class MimiPublishActivity extends PublishActivity implements View.OnTouchListener {
    /**
     * Topic id from the launching intent; a non-empty value switches on editing mode and is sent
     * as the Mimi's tid.
     */
    protected String topicId;
    protected NoneScrollGridView photoGridView;
    protected PhotoChooserAdapter photoAdapter;
    /**
     * Second-resolution timestamp pattern used to name both camera captures and copied pictures;
     * created in onCreate, so both uses depend on onCreate having run.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Target file of the most recent camera capture: set before the camera starts, read when
     * request 1112 returns, and carried across recreation through AppPrefs.
     */
    protected File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
        // Stored offline posts are offered only while the publish service is not running; when it
        // runs, exists is false and no dialog is shown.
        boolean exists = MimiPublishService.running ? false : MimiStore.hasMimis(getApplicationContext());
        if (exists) {
            // The positive button gets a listener built with true, which restarts the service;
            // cancel gets false, which discards the stored posts.
            new CustomAlertDialog.AlertDialogBuilder(this)
                    .setResendFailedMessage()
                    .setPositiveButton(createDialogListener(true))
                    .setNegativeButton(R.string.cancel, createDialogListener(false))
                    .create().show();
        }

        // inputMethodManager and touchSlop are read only by onTouch; touchSlop is the platform's
        // scaled distance a finger must move before it counts as a scroll.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        contentInput.setOnTouchListener(this);
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
    }

    /**
     * Builds the offline-post dialog listener. With remove false it discards: a local broadcast
     * goes out and DEL_ALL is sent to the service. With remove true it starts the service with no
     * action. Either way the dialog is dismissed afterwards.
     */
    private DialogInterface.OnClickListener createDialogListener(final boolean remove) {
        return new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (!remove) {
                    // 丢弃离线秘密
                    LocalBroadcastManager.getInstance(MimiPublishActivity.this)
                            .sendBroadcast(new Intent("com.sina.mask.fragment.REMOVE_OFFLINE_MIMI"));
                    // The explicit component sends DEL_ALL only to MimiPublishService, not to any
                    // other app.
                    Intent deleteAllIntent = new Intent("com.sina.mask.service.intent.action.DEL_ALL");
                    deleteAllIntent.setComponent(new ComponentName(getApplicationContext(), MimiPublishService.class));
                    startService(deleteAllIntent);
                } else {
                    // 恢复离线秘密
                    Intent restartIntent = new Intent();
                    restartIntent.setComponent(new ComponentName(getApplicationContext(), MimiPublishService.class));
                    startService(restartIntent);
                }
                dialog.dismiss();
            }
        };
    }

    @Override
    protected final void handleIntent(Intent intent) {
        // A non-empty tid means an existing topic is being posted to; lastContent then holds the
        // topic text used for the title and to fill the input in initData.
        topicId = intent.getStringExtra("intent_data_tid");
        isEditing = !TextUtils.isEmpty(topicId);
        lastContent = intent.getStringExtra("intent_data_topic_info");
        // The success and failure toast resources are set here so the shared publish flow shows
        // texts specific to secrets.
        successToastRes = R.string.mimi_publish_success;
        failureToastRes = R.string.mimi_publish_fail;
    }

    @Override
    protected final boolean isCommentMode() {
        return false;
    }

    @Override
    protected final void initViews() {
        // The title shows the topic text only when editing and lastContent is non-empty; otherwise
        // it shows the default title.
        super.initViews();
        final String mimiTitle = getString(R.string.mimi_publish_title);
        final String editingTitle = (isEditing && !TextUtils.isEmpty(lastContent)) ?
                lastContent : mimiTitle;
        titleView.setText(editingTitle);

        photoGridView = (NoneScrollGridView) findViewById(R.id.photo_grid_view);
        photoGridView.setVisibility(View.VISIBLE);
        photoGridView.setOnTouchListener(this);
        // The adapter starts with an empty list; the paths it shows are added later through
        // PhotoChooserAdapter's static methods.
        photoAdapter = new PhotoChooserAdapter(this, new ArrayList<String>()) {

            @Override
            public final void onPhotoClick(View v, List<String> paths, int index) {
                if (paths != null) {
                    ImagePreviewActivity.startPreviewForResult(v, MimiPublishActivity.this, index);
                }
            }

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    if (!StorageUtils.isExternalStorageMounted()) {
                        // 提醒插入SD卡
                        ToastManager.peekInstance().showResource(R.string.no_sdcard, Toast.LENGTH_LONG);
                        dialog.dismiss();
                    } else {
                        // 调用系统相机
                        Intent getImageByCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // 判断储存卡是否可用，存储照片文件
                        String filePath = null;
                        // The storage check is repeated, and getExternalCacheDir may return null;
                        // in either case filePath stays null and the toast below is shown.
                        if (StorageUtils.isExternalStorageMounted()) {
                            File cacheDir = getExternalCacheDir();
                            if (cacheDir != null) {
                                // The name is the formatted time plus "_jpeg", with no dot
                                // extension.
                                final String suffix = dateFormat.format(System.currentTimeMillis()) + "_jpeg";
                                filePath = cacheDir.getAbsolutePath() + File.separator + suffix;
                            }
                        }
                        if (filePath == null) {
                            ToastManager.peekInstance().showResource(R.string.no_sdcard, Toast.LENGTH_LONG);
                            dialog.dismiss();
                            return;
                        }
                        // The parent folder is created if missing so the camera app can write the
                        // full-size image to this path.
                        photoFile = new File(filePath);
                        Uri imageUri = Uri.fromFile(photoFile);
                        final File tempDir = photoFile.getParentFile();
                        if (!tempDir.exists()) {
                            tempDir.mkdirs();
                        }
                        // 指定存储路径，这样就可以保存原图了
                        getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        // 1112 is the request code onActivityResult checks for camera captures.
                        startActivityForResult(getImageByCamera, 1112);
                        dialog.dismiss();
                    }

                } else if (which == 1) {
                    // The album screen is started here; its picks come back through the 1113
                    // branch of onActivityResult.
                    PhotoAlbumActivity.launch(MimiPublishActivity.this);
                    // 切换activity后，该对话框就不需要了
                    dialog.dismiss();
                }
            }
        };
        photoGridView.setAdapter(photoAdapter);
    }

    @Override
    protected final String getEventName(boolean success) {
        // Picks one of four analytics event names, depending on editing mode and on whether
        // publishing succeeded.
        if (isEditing) {
            return success ? "public_topic_secret_true" : "public_topic_secret_false";
        } else {
            return success ? "public_secret_true" : "public_secret_false";
        }
    }

    @Override
    protected final void publish(final String content, final String tels) {
        // The inherited loading view is hidden; the progress dialog below stands in for it while
        // pictures are copied.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        // uploadedImages is the inherited list of chosen picture paths. A null or empty list skips
        // copying and goes straight to doPublish with no pictures.
        final ArrayList<String> pics = uploadedImages;
        final ArrayList<String> localPics = new ArrayList<String>();
        if (pics != null) {
            final int size = pics.size();
            if (size > 0) {
                final String dir;
                // The dialog is shown before the space check, so every early return below must
                // dismiss it.
                final ProgressDialog progress = ProgressDialog.show(this, null, "正在载入数据");
                // The progress dialog is dismissed before returning, so a failed space check does
                // not leave it on screen, and done is attached again. Nothing is copied or
                // published in that case.
                if (!StorageUtils.hasEnoughSpace(30)) {
                    progress.dismiss();
                    rightButton.setOnClickListener(this);
                    ToastManager.peekInstance().showResource(R.string.external_storage_not_enough,
                            Toast.LENGTH_LONG);
                    return;
                }
                // The copies go to a "photos" folder under the external cache directory; dir stays
                // null when that directory is unavailable or the folder can neither be found nor
                // created.
                File dirForSecret = getExternalCacheDir();
                String photoDir = null, ret = null;
                if (dirForSecret != null) {
                    photoDir = new StringBuilder(dirForSecret.getAbsolutePath())
                            .append(File.separator)
                            .append("photos")
                            .toString();
                }
                if (photoDir != null) {
                    File photoDirFile = new File(photoDir);
                    if (photoDirFile.exists() || photoDirFile.mkdirs()) {
                        ret = photoDir;
                    }
                }
                dir = ret;
                // When no directory could be found or created, the dialog is dismissed, done is
                // attached again and the method returns without calling doPublish.
                if (dir != null) {
                    // processItem receives an index into pics; onFinished reports whether the
                    // whole task succeeded.
                    ParallelTask runner = new ParallelTask(size, 1) {
                        @Override
                        public final void processItem(int idx) {
                            final String path = pics.get(idx);
                            // lastIndexOf returns -1 when there is no dot, so dotPos is 0 and the
                            // extension is empty. For "/x/img.png", dotPos points past the dot and
                            // the extension is "png". The leading index keeps names distinct when
                            // several copies share the same second, e.g. "0_<time>_…" and
                            // "1_<time>_…".
                            int dotPos = path.lastIndexOf(".") + 1;
                            String extension = dotPos == 0 ? "" : path.substring(dotPos);
                            final String fileName = new StringBuilder(String.valueOf(idx))
                                    .append("_")
                                    .append(dateFormat.format(System.currentTimeMillis()))
                                    .append("_")
                                    .append(FormatUtils.toMimeType(extension))
                                    .toString();
                            final String newPath = dir + File.separator + fileName;
                            // A picture that could not be copied is left out.
                            if (FileCopier.copy(new File(path), new File(newPath))) {
                                localPics.add(newPath);
                            }
                        }

                        @Override
                        public final void onFinished(boolean success) {
                            if (success) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // doPublish finishes the activity, so the progress dialog
                                        // is dismissed right after it in the same runnable.
                                        doPublish(content, tels, localPics);
                                        if (progress != null) {
                                            progress.dismiss();
                                        }
                                    }
                                });
                            } else {
                                if (localPics != null) {
                                    for (final String path : localPics) {
                                        File copiedFile = new File(path);
                                        if (copiedFile.exists()) {
                                            copiedFile.delete();
                                        }
                                    }
                                    localPics.clear();
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        if (progress != null) {
                                            progress.dismiss();
                                        }
                                        ToastManager.peekInstance().showResource(R.string.load_data_timeout, Toast.LENGTH_LONG);
                                        rightButton.setOnClickListener(MimiPublishActivity.this);
                                    }
                                });
                            }
                        }
                    };
                    runner.runParallel();
                } else {
                    progress.dismiss();
                    rightButton.setOnClickListener(this);
                }
                // publish returns while the copy task is still running; doPublish is reached later
                // from onFinished.
                return;
            }
        }
        doPublish(content, tels, null);
    }

    /**
     * Builds the Mimi from the text, phone numbers, topic id, copied picture paths and stored
     * coordinates, hands it to the service, returns it to the caller as intent_data and closes the
     * screen.
     */
    private void doPublish(String content, String tels, Collection<String> picsLocalUrl) {
        final AppPrefs prefs = AppPrefs.peekInstance();
        // The analytics event only records which case applies; the stored coordinates are copied
        // into the Mimi either way.
        if (prefs.getLatitude() == 1002 || prefs.getLongitude() == 1002) {
            // 没有获取地址信息
            MobclickAgent.onEvent(this, "latlng_false");
        } else {
            // 获取了地址信息
            MobclickAgent.onEvent(this, "latlng_true");
        }

        Mimi mimi = new Mimi();
        mimi.setContent(content);
        mimi.setTels(tels);
        mimi.setTid(topicId);
        // With a null collection, as when no pictures were chosen, setPics is not called.
        if (picsLocalUrl != null) {
            mimi.setPics(picsLocalUrl);
        }
        mimi.setLatitude(prefs.getLatitude());
        mimi.setLongitude(prefs.getLongitude());
        // The publish time is in whole seconds: 12,345 ms since the epoch becomes 12.
        mimi.setPublishTime(System.currentTimeMillis() / 1000);

        mimi.setAddress("外星球");
        mimi.setNickName("小浪");
        // The explicit component sends PUSH_ADD, with the Mimi as its DATA extra, only to
        // MimiPublishService.
        Intent publishIntent = new Intent("com.sina.mask.service.intent.action.PUSH_ADD");
        publishIntent.setComponent(
                new ComponentName(getApplicationContext(), MimiPublishService.class));
        publishIntent.putExtra("com.sina.mask.service.intent.action.extra.DATA", mimi);
        startService(publishIntent);

        // The caller receives the same Mimi that was queued, so it can show the post before the
        // service finishes.
        setResult(RESULT_OK, new Intent().putExtra("intent_data", mimi));
        logEvent(true);

        finish();
    }

    @Override
    protected final void initData() {
        // lastContent is replaced here by the formatted topic text; initViews sees the raw topic
        // text for the title only if it runs before this method.
        loadingText.setText(R.string.mimi_publish_loading);
        contentInput.setHint(R.string.mimi_publish_hint);
        if (!TextUtils.isEmpty(lastContent)) {
            lastContent = getResources().getString(R.string.mimi_publish_topic, lastContent);
            contentInput.setText(lastContent);
            // The cursor is placed at the end so typing continues after the pre-filled topic text.
            contentInput.setSelection(lastContent.length());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera result: only when the capture file exists is its path added to the grid, and a
        // media-scanner broadcast is then sent so the gallery lists the new image.
        if (requestCode == 1112) {
            if (resultCode == RESULT_OK) {
                if (photoFile != null) {
                    // 缓存照相片路径
                    if (photoFile.exists()) {
                        if (photoAdapter != null) {
                            PhotoChooserAdapter.addPath(photoFile.getAbsolutePath());
                            photoAdapter.notifyDataSetChanged();
                        }
                        Uri uri = Uri.fromFile(photoFile);
                        Intent scanIntent = new Intent();
                        scanIntent
                                .setAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        scanIntent.setData(uri);
                        sendBroadcast(scanIntent);
                    }
                }
            }
        } else if (requestCode == 1113) {
            // Album result: paths are added only for result code 101, but selectedImages is always
            // emptied so the same picks are not added twice later.
            if (resultCode == 101) {
                if (photoAdapter != null) {
                    PhotoChooserAdapter.addPaths(selectedImages);
                    photoAdapter.notifyDataSetChanged();
                }
            }

            if (selectedImages != null) {
                selectedImages.clear();
            }
        } else if (requestCode == 1114) {
            // Preview result: attachedImages is emptied and the grid is redrawn, whatever the
            // result code.
            if (attachedImages != null) {
                attachedImages.clear();
            }
            if (photoAdapter != null) {
                photoAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The add-button state is saved next to the paths so the grid comes back in the same mode.
        super.onSaveInstanceState(outState);
        // A copy of the picture paths in PhotoChooserAdapter's static store is saved, as onDestroy
        // empties that store before the screen is created again. The pending capture path
        // goes to AppPrefs instead of the bundle, and "" is written when there is none, so that
        // restoring leaves photoFile null.
        if (photoAdapter != null) {
            outState.putStringArrayList(
                    "save_instance_pictures", new ArrayList<String>(PhotoChooserAdapter.getPaths()));
            outState.putBoolean(
                    "save_instance_add_mode", photoAdapter.isShowAddButton());
            if (photoFile != null) {
                AppPrefs.peekInstance().putString("last_file_path", photoFile.getAbsolutePath());
            } else {
                AppPrefs.peekInstance().putString("last_file_path", "");
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores into the static path store with appendPaths and restores photoFile only from a
        // non-empty saved path, so a missing capture leaves photoFile null.
        if (photoAdapter != null) {
            photoAdapter.setShowAddButton(
                    savedInstanceState.getBoolean("save_instance_add_mode", false));

            PhotoChooserAdapter.appendPaths(
                    savedInstanceState.getStringArrayList("save_instance_pictures"));
            String lastPath = AppPrefs.peekInstance().getString("last_file_path", "");
            if (!TextUtils.isEmpty(lastPath)) {
                photoFile = new File(lastPath);
            }
        }
    }

    /**
     * Y of the last ACTION_DOWN on the photo grid; onTouch compares later moves against it.
     */
    private float touchDownY;
    private InputMethodManager inputMethodManager;
    private float touchSlop;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (photoAdapter != null) {
            // release runs before the reference is dropped, and later callbacks skip work because
            // photoAdapter is null.
            photoAdapter.release();
            photoAdapter = null;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.mimi_content:
                if (v != null) {
                    if (v.getParent() != null) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case R.id.photo_grid_view:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownY = event.getY();
                        return super.onTouchEvent(event);
                    case MotionEvent.ACTION_UP:
                        if (getCurrentFocus() != null) inputMethodManager.hideSoftInputFromWindow(
                                getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                        return super.onTouchEvent(event);
                    case MotionEvent.ACTION_MOVE:
                        final float y = event.getY();
                        // 滑动超过阈值时交还父布局拦截
                        if (Math.abs(y - touchDownY) >= touchSlop) {
                            if (v != null) {
                                if (v.getParent() != null) {
                                    v.getParent().requestDisallowInterceptTouchEvent(false);
                                }
                            }
                            return false;
                        }
                        return super.onTouchEvent(event);
                    default:
                        return super.onTouchEvent(event);
                }
            default:
                return super.onTouchEvent(event);
        }
        // After break, the activity's own onTouchEvent decides the return value.
        return super.onTouchEvent(event);
    }
}
