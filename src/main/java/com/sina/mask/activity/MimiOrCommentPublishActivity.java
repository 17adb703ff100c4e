/*
 * Runs one compose screen that either publishes a new post, optionally tied to a topic and
 * carrying pictures, or sends a comment or reply on an existing post, chosen from intent extras in
 * onCreate. Each text change decides whether the done button is enabled. Done either sends a
 * comment through requestManager and waits for the callback that matches pendingRequestId, or
 * copies the chosen pictures on worker threads and then hands the post to MimiPublishService.
 * Picked contacts, camera shots and album picks come back through onActivityResult. Static picture
 * lists are shared with PublishActivity, so they are emptied on a fresh start and in onDestroy.
 */
package com.sina.mask.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.sina.mask.R;
import com.sina.mask.adapter.PhotoChooserAdapter;
import com.sina.mask.base.BaseActivity;
import com.sina.mask.data.models.ContactData;
import com.sina.mask.data.models.Mimi;
import com.sina.mask.json.response.BaseResponseModel;
import com.sina.mask.json.response.MimiAddResponseModel;
import com.sina.mask.json.response.PublishCommentResponseModel;
import com.sina.mask.location.AbstractLocator;
import com.sina.mask.service.MimiPublishService;
import com.sina.mask.utils.AppPrefs;
import com.sina.mask.utils.FormatUtils;
import com.sina.mask.utils.StorageUtils;
import com.sina.sinavideo.error.HttpError;
import com.sina.sinavideo.extra.RequestMarker;
import com.sina.sinavideo.util.FileCopier;
import com.sina.sinavideo.util.Logger;
import com.sina.sinavideo.util.ui.ToastManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MimiOrCommentPublishActivity extends BaseActivity implements
        TextWatcher, View.OnClickListener {
    /**
     * Created in onCreate and started once the layout is set, started again each time the place
     * view is tapped, and released in onDestroy.
     */
    private AbstractLocator locationHelper;

    private LinearLayout contactContainer;

    private View contactScrollView;

    private View emptyContactView;

    /**
     * Stays null until the contact picker returns a list, which then replaces it. Each chip's tag
     * is one of its elements, so tapping a chip removes that element.
     */
    private ArrayList<ContactData> selectedContacts;

    private View loadingView;

    private EditText contentEditText;

    
    private GridView photoGridView;

    private TextView maxSizeTip;

    /**
     * Both message resources are chosen in onCreate by mode: comment on a post, reply to a comment
     * (commentId present), or new post.
     */
    private int successMessageRes;

    private int failMessageRes;

    /**
     * Id returned by requestManager.addComment. Callbacks carrying any other id are ignored.
     */
    private int pendingRequestId;

    /**
     * Width and height of each contact chip, read from dimension resources in onCreate.
     */
    private int contactItemHeight;

    private int contactItemWidth;

    private LayoutInflater layoutInflater;

    private TextView loadingText;

    private ImageView backButton;

    private ImageView doneButton;

    private TextView titleView;

    private String statusId;

    private String commentId;

    

    /**
     * Only used to build the reply hint, with an empty name when the extra is missing.
     */
    private String replyNickName;

    /**
     * True only when the intent_kind extra equals 1. A missing extra reads as 0, which means a new
     * post.
     */
    private boolean isCommentMode = false;

    private String topicId;

    /**
     * After onCreate this holds the formatted topic text that was prefilled into the editor, so
     * afterTextChanged can keep done disabled while the text is still just that prefix.
     */
    private String topicInfo = "";

    /**
     * True when a non-empty topic id arrived, which picks the topic events in trackPublish and the
     * prefix check in afterTextChanged.
     */
    private boolean isTopicMode = false;
    
    /**
     * Static, so its contents outlive a single screen. It is emptied by clearPictureLists.
     */
    public static final ArrayList<String> publishPictures = new ArrayList<String>();
    
   
    public static final ArrayList<String> albumPictures = new ArrayList<String>();
    
   
    /**
     * Emptied by clearPictureLists and also by clearCapturedPictures after album and 1114 results.
     */
    public static final ArrayList<String> capturedPictures = new ArrayList<String>();
    
    private PhotoChooserAdapter photoAdapter;
    
    /**
     * Target file handed to the camera. Its path is kept in AppPrefs across recreation, because
     * the camera can run while this screen is destroyed.
     */
    File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared lists are emptied only on a fresh start. On recreation they keep what was
        // already chosen, and onRestoreInstanceState refills the grid.
        if (savedInstanceState == null) {
            clearPictureLists();
        }
        locationHelper = new AbstractLocator(this, false) {

            @Override
            public final void onLocationUnavailable() {
            }

            @Override
            public final void onLocationReceived(AMapLocation location) {
                // The place name comes from the location's "desc" extra. Without extras the place
                // view keeps its text.
                Bundle extras = location.getExtras();
                if (extras != null) {
                    String poiName = extras.getString("desc");
                    ((TextView) findViewById(R.id.place)).setText(poiName);
                }
            }

            @Override
            public final void onLocationFinished() {
            }
        };
        Intent intent = getIntent();
        if (intent != null) {
            // Comment mode reads the post id, an optional comment id and the nickname to reply to.
            // Any other mode reads the optional topic extras.
            isCommentMode = (intent.getIntExtra("intent_kind", 0) == 1);
            if (isCommentMode) {
                statusId = intent.getStringExtra("intent_sid");
                commentId = intent.getStringExtra("intent_commentId");
                replyNickName = intent.getStringExtra("intent_nickName");
                // An empty commentId means a comment on the post itself; a non-empty one means a
                // reply to that comment.
                if (TextUtils.isEmpty(commentId)) {
                    successMessageRes = R.string.mimi_comment_success;
                    failMessageRes = R.string.mimi_comment_fail;
                } else {
                    successMessageRes = R.string.mimi_reply_success;
                    failMessageRes = R.string.mimi_reply_fail;
                }
            } else {
                topicId = intent.getStringExtra("intent_data_tid"); 
                // getStringExtra returns null for a missing topic id, which TextUtils.isEmpty
                // treats as empty.
                isTopicMode = !TextUtils.isEmpty(topicId);
                topicInfo = intent.getStringExtra("intent_data_topic_info");
                successMessageRes = R.string.mimi_publish_success;
                failMessageRes = R.string.mimi_publish_fail;
            }
        }
        contactItemHeight = (int) getResources().getDimension(R.dimen.contact_item_height);
        contactItemWidth = (int) getResources().getDimension(R.dimen.contact_item_width);
        layoutInflater = LayoutInflater.from(getApplicationContext());
        setContentView(R.layout.mimi_publish_layout);
        findViewById(R.id.place).setOnClickListener(this);
        // Location starts only after setContentView, so the place view that onLocationReceived
        // writes into already exists.
        if(locationHelper != null){
            locationHelper.startLocation();
        }
        loadingView = findViewById(R.id.loading);
        titleView = (TextView) findViewById(R.id.textview_title);
        titleView.setText(isCommentMode ? R.string.mimi_comment_title
                : R.string.mimi_publish_title);
        backButton = (ImageView) findViewById(R.id.imageview_left);
        doneButton = (ImageView) findViewById(R.id.imageview_right);
        // Done is shown but disabled until afterTextChanged finds acceptable text.
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setImageResource(R.drawable.title_bar_done_unable);
        doneButton.setEnabled(false);
        doneButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        contentEditText = (EditText) findViewById(R.id.mimi_content);
        findViewById(R.id.notify_friend_container).setOnClickListener(this);
        maxSizeTip = (TextView) findViewById(R.id.max_size_tip);
        maxSizeTip.setSelected(false);
        contactContainer = (LinearLayout) findViewById(R.id.lineralayout);
        contactScrollView = findViewById(R.id.horizontalscrollview);
        emptyContactView = findViewById(R.id.contact_default);
        loadingText = (TextView) findViewById(R.id.loading_text);

        // The photo grid exists only for new posts. In comment mode photoAdapter stays null, which
        // onActivityResult and the state save and restore methods check.
        if (!isCommentMode) {
            photoGridView = (GridView) findViewById(R.id.photo_grid_view);
            photoGridView.setVisibility(View.VISIBLE);
            photoAdapter = new PhotoChooserAdapter(this, new ArrayList<String>()) {

                @Override
                public final void onPhotoClick(View view, List<String> mediaList, int position) {
                    if (mediaList != null) {
                        ImagePreviewActivity.startPreviewForResult(view, MimiOrCommentPublishActivity.this, position);
                    }
                }

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Dialog item 0 takes a photo with the camera, item 1 opens the album.
                    if (which == 0) {
                        // The check is repeated below, where the cache directory may still come
                        // back null.
                        if (!StorageUtils.isExternalStorageMounted()) {
                            ToastManager.peekInstance().showResource(R.string.no_sdcard, Toast.LENGTH_LONG);
                            dialog.dismiss();
                            return;
                        }

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The name has one-second resolution and ends in "_jpeg", the type suffix
                        // MimiPublishService reads.
                        String filename = new SimpleDateFormat("yyyy-MM-dd_HHmmss").format(System.currentTimeMillis()) + "_jpeg";
                        String photoPath = null;
                        if (StorageUtils.isExternalStorageMounted()) {
                            File dir = getExternalCacheDir();
                            if (dir != null) {
                                photoPath = new StringBuilder(dir.getAbsolutePath()).append(File.separator).append(filename).toString();
                            }
                        }
                        // photoPath is null when storage is unmounted or getExternalCacheDir
                        // returns null. Either way the camera is not opened.
                        if (photoPath == null) {
                            ToastManager.peekInstance().showResource(R.string.no_sdcard, Toast.LENGTH_LONG);
                            dialog.dismiss();
                            return;
                        }
                        photoFile = new File(photoPath);
                        Uri photoUri = Uri.fromFile(photoFile);
                        // The directory is created so the camera app has somewhere to write.
                        File dir = photoFile.getParentFile();
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        // The picture comes back in onActivityResult under code 1112, where
                        // photoFile is read.
                        startActivityForResult(intent, 1112);
                        dialog.dismiss();
                    } else if (which == 1) {
                        PhotoAlbumActivity.launch(MimiOrCommentPublishActivity.this);
                        dialog.dismiss();
                    }
                }

            };
            photoGridView.setAdapter(photoAdapter);
        }

        loadingText.setText(isCommentMode ? R.string.mimi_comment_loading
                : R.string.mimi_publish_loading); 

        String contentHint = "" ;
        if (TextUtils.isEmpty(commentId)) {
            contentHint = getResources().getString(isCommentMode ? R.string.mimi_comment_hint
                    : R.string.mimi_publish_hint);
        } else {
            // The reply hint formats the nickname into its string resource.
            contentHint = getResources().getString(R.string.mimi_comment_reply, replyNickName==null ? "":replyNickName);
        }
		contentEditText.setHint(contentHint);

        // The topic text is prefilled, and the cursor is moved to its end so the user types after
        // it.
        if (!TextUtils.isEmpty(topicInfo)) {
            topicInfo = getResources().getString(R.string.mimi_publish_topic, topicInfo);
            contentEditText.setText(topicInfo);
            contentEditText.setSelection(topicInfo.length());
        }
        // The listener is added after the prefill, so that setText does not run afterTextChanged
        // and done stays disabled.
        contentEditText.addTextChangedListener(this);
    }
    
    

    private void trackPublish(boolean success) {
        // Picks one of six events from mode, reply or not, and outcome. For example, a reply that
        // fails logs "public_response_false", and a topic post that succeeds logs
        // "public_topic_secret_true".
        String event = isCommentMode ? (TextUtils.isEmpty(commentId) ? (success ? "public_comment_true" : "public_comment_false") : (success ? "public_response_true" : "public_response_false")) : (isTopicMode ? (success ? "public_topic_secret_true" : "public_topic_secret_false") : (success ? "public_secret_true" : "public_secret_false"));
        MobclickAgent.onEvent(this, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageview_left:
                finish();
                break;
           case  R.id.imageview_right :
                // The done listener is removed to block a second submit. It is restored on empty
                // content, in handleErrorModel, in onErrorReceived and in stopLoading.
                doneButton.setOnClickListener(null);
                final String content = contentEditText.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    doneButton.setOnClickListener(this);
                    ToastManager.peekInstance().showResource(R.string.mimi_publish_content_empty, Toast.LENGTH_SHORT);
                    return;
                }
                loadingView.setVisibility(View.VISIBLE);
                // Phones are joined with commas and the trailing comma is cut. For example, phones
                // a and b give "a,b," and then "a,b". With no contacts the value stays "".
                String targetMobiles = "";
                if (selectedContacts != null && selectedContacts.size() > 0) {
                    for (ContactData data : selectedContacts) {
                        targetMobiles = targetMobiles + data.getPhone() + ",";
                    }
                    targetMobiles = targetMobiles.substring(0, targetMobiles.lastIndexOf(","));
                }
                if (isCommentMode) {
                    // The outcome arrives in onSuccessReceived or onErrorReceived, matched through
                    // pendingRequestId.
                    pendingRequestId = requestManager.addComment(statusId, commentId, content, targetMobiles, this);
                } else {
                    // A copy, as leaving the screen empties the shared list while the workers run.
                    final ArrayList<String> pictures = new ArrayList<String>(PublishActivity.uploadedImages);
                    final Set<String> copiedPaths = Collections.synchronizedSet(new TreeSet<String>());
                    ExecutorService exec = null;
                    try {
                    if (pictures != null) {
                        final int count = pictures.size();
                        if (count > 0) {
                            // Free space is counted in whole megabytes, and at least 30 are needed
                            // before any copy starts.
                            if (StorageUtils.getAvailableBytes() / 1024 / 1024 < 30) {
                                ToastManager.peekInstance().showResource(R.string.external_storage_not_enough, Toast.LENGTH_LONG);
                                stopLoading();
                                return;
                            }
                            // Copies go into a photos folder under the external cache directory.
                            // Without that directory the publish stops and done works again.
                            File photos = getExternalCacheDir();
                            String path = null;
                            if (photos != null) {
                                path = new StringBuilder(photos.getAbsolutePath()).append(File.separator).append("photos").toString();
                            }
                            if (path != null) {
                                File photosDir = new File(path);
                                if (!photosDir.exists()) {
                                    if (!photosDir.mkdirs()) {
                                        stopLoading();
                                        return;
                                    }
                                }
                            } else {
                                stopLoading();
                                return;
                            }
                            final String finalPath = path;
                            final String tels = targetMobiles;
                            // each worker copies up to three pictures
                            int threadNumber = count % 3 == 0 ? (count / 3) : (count / 3 + 1);
                            
                            // The latch starts at the number of workers, and each worker counts
                            // down once. For example, 7 pictures give 7 % 3 = 1, so 7 / 3 + 1 = 3
                            // workers, covering indexes 0 to 2, 3 to 5 and 6.
                            final CountDownLatch countDownLatch = new CountDownLatch(threadNumber);
                            // The pool has one thread per worker, so all chunks run at the same
                            // time.
                            exec = Executors.newFixedThreadPool(threadNumber);
                            Logger.error("xxx", "threadNumber=" + threadNumber);
                            for (int i = 0; i < threadNumber; i++) {
                                final int chunk = i;
                                exec.execute(new Runnable() {

                                    @Override
                                    public void run() {
                                        int step = 3;
                                        // The last chunk is cut at count. With 7 pictures, chunk 2
                                        // would end at 9 and is clamped to 7, so it copies index 6
                                        // only.
                                        int end = (chunk + 1) * step;
                                        if (end > count) {
                                            end = count;
                                        }
                                        for (int j = chunk * step; j < end; j++) {
                                            Logger.error("xxx", "j=" + j);
                                            String image = pictures.get(j);
                                            // The index prefix keeps file names apart, because
                                            // workers copying in the same second get the same
                                            // timestamp.
                                            // Named index_time_type like MimiPublishActivity's copies.
                                            int dotPos = image.lastIndexOf(".") + 1;
                                            // The extension is the text after the last dot.
                                            // "a.png" gives dotPos 2 and "png", while a path with
                                            // no dot gives dotPos 0 and "".
                                            String extension = dotPos == 0 ? "" : image.substring(dotPos);
                                            // For picture index 4 the name starts "4_", followed
                                            // by the timestamp and the mime type derived from the
                                            // extension.
                                            String filename = j + "_" + new SimpleDateFormat("yyyy-MM-dd_HHmmss").format(System.currentTimeMillis()) + "_" + FormatUtils.toMimeType(extension);
                                            String fullPath = finalPath + File.separator + filename;
                                            // A picture that could not be copied is left out.
                                            if (FileCopier.copy(new File(image), new File(fullPath))) {
                                                // The set is synchronized because several workers
                                                // add to it at once. TreeSet keeps the paths sorted
                                                // as strings.
                                                copiedPaths.add(fullPath);
                                            }
                                        }
                                        countDownLatch.countDown();
                                    }
                                });
                            }
                            // A separate thread does the waiting, and each outcome is passed back
                            // with runOnUiThread because it touches views or finishes the screen.
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        // Waits up to 15 seconds for every worker to count
                                        // down, on this thread so that the UI thread is not
                                        // held. False means at least one chunk did not finish,
                                        // so nothing is published and the partial paths are
                                        // dropped.
                                        boolean result = countDownLatch.await(15, TimeUnit.SECONDS);
                                        Logger.error("xxx", "copy reuslt: done");
                                        if (result) {
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    // publishMimi runs on the UI thread, where it starts
                                                    // the service, shows a toast and finishes the
                                                    // activity.
                                                    publishMimi(content, tels, copiedPaths);
                                                }
                                            });
                                        } else {
                                            copiedPaths.clear();
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    ToastManager.peekInstance().showResource(R.string.load_data_timeout, Toast.LENGTH_LONG);
                                                    stopLoading();
                                                }
                                            });
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }
                    // Without pictures the post goes out at once.
                    if (pictures == null || pictures.size() == 0) {
                        publishMimi(content, targetMobiles, null);
                    }
                    // Returning skips the break. The finally block below still runs.
                    return;
                    } finally {
                        // The workers already started finish their copies; the pool then ends.
                        if (exec != null) {
                            exec.shutdown();
                        }
                    }
                }
                break;
            case R.id.notify_friend_container: {
                // The picker receives the current selection and returns its result under code 123.
                Intent intent = new Intent(this,ContactListActivity.class);
                intent.putExtra("data_contacts",selectedContacts);
                startActivityForResult(intent, 123);
                MobclickAgent.onEvent(this, "click_to_friend");
                break;
            }
            case R.id.tab_item: {
                // Each chip's tag holds the ContactData it was built from.
                Object contact = v.getTag();
                if (contact != null && contact instanceof ContactData) {
                    selectedContacts.remove(contact);
                }
                contactContainer.removeView(v);
                contactContainer.requestLayout();
                // A chip exists only after onActivityResult has set selectedContacts, so the list
                // is not null here.
                if (selectedContacts.size() == 0) {
                    contactScrollView.setVisibility(View.GONE);
                    emptyContactView.setVisibility(View.VISIBLE);
                }
                break;
            }
            case R.id.place :
                // Tapping the place view asks for a new location, whose name replaces the current
                // text.
                if(locationHelper != null){
                   locationHelper.startLocation(); 
                }
                break;
        }
    }

    /**
     * Hands the post to MimiPublishService and closes with RESULT_OK. pics is null for a post
     * without pictures.
     */
    private void publishMimi(String content, String tels, Collection<String> pics) {
        AppPrefs appPrefs = AppPrefs.peekInstance();
        if (appPrefs.getLatitude() == 1002 || appPrefs.getLongitude() == 1002) {
            MobclickAgent.onEvent(this, "latlng_false");
        } else {
            MobclickAgent.onEvent(this, "latlng_true");
        }
        // The post is built locally from the stored coordinates, with its publish time in seconds.
        Mimi mimi = new Mimi();
        mimi.setContent(content);
        mimi.setTels(tels);
        mimi.setTid(topicId);
        mimi.setPics(pics);
        mimi.setLatitude(appPrefs.getLatitude());
        mimi.setLongitude(appPrefs.getLongitude());
        mimi.setPublishTime(System.currentTimeMillis() / 1000);
        mimi.setAddress("外星球");
        mimi.setNickName("小浪");
        
        // The explicit component decides which service starts. The action string only labels the
        // request.
        Intent i = new Intent("com.sina.mask.service.intent.action.PUSH_ADD");
        i.setComponent(new ComponentName(getApplicationContext(), MimiPublishService.class));
        i.putExtra("com.sina.mask.service.intent.action.extra.DATA", mimi);
        startService(i);
        
        // The caller gets the local Mimi under intent_data.
        setResult(Activity.RESULT_OK, new Intent().putExtra("intent_data",  mimi));
        trackPublish(true);
        ToastManager.peekInstance().showResource(successMessageRes, Toast.LENGTH_SHORT);
        finish();
    }

    /**
     * Ends a publish that stopped before any request: hides the spinner and makes done clickable
     * again.
     */
    private void stopLoading() {
        loadingView.setVisibility(View.GONE);
        doneButton.setOnClickListener(this);
    }

    @Override
    protected final void onSuccessReceived(int requestId, RequestMarker marker) {
        // Only the pending request is handled. Responses to any other request are ignored.
        if (pendingRequestId == requestId) {
            loadingView.setVisibility(View.GONE);
            // A null response counts as a failure and goes through onErrorReceived with a null
            // error.
            if (marker != null) {
                if (isCommentMode) {
                    if (marker instanceof PublishCommentResponseModel) {
                        PublishCommentResponseModel model = (PublishCommentResponseModel) marker;
                        // When the server rejects the comment, the screen stays open with done
                        // working again, and no result is set.
                        if (handleErrorModel(model)) {
                            return;
                        }
                        // A response of some other type sets no result, but still counts as a
                        // success, shows the toast and finishes.
                        setResult(Activity.RESULT_OK, 
                                new Intent().putExtra("intent_data", model.getData()));
                    }
                } else {
                    if (marker instanceof MimiAddResponseModel) {
                        MimiAddResponseModel model = (MimiAddResponseModel) marker;
                        if (handleErrorModel(model)) {
                            return;
                        }
                        setResult(Activity.RESULT_OK, 
                                new Intent().putExtra("intent_data", model.getData()));
                    }
                }
                trackPublish(true);
                ToastManager.peekInstance().showResource(successMessageRes, Toast.LENGTH_SHORT);
                finish();
            } else {
                onErrorReceived(requestId, null);
            }
        }
    }

    /**
     * Only code "A00012" is treated as a rejection: it logs a failure, makes done clickable again
     * and shows the server's own message. Every other code counts as a success. The caller has
     * already hidden the spinner.
     */
    private boolean handleErrorModel(BaseResponseModel model) {
        String code = model.getCode();
        if ("A00012".equals(code)) {
            trackPublish(false);
            doneButton.setOnClickListener(this);
            ToastManager.peekInstance().show(model.getError(), Toast.LENGTH_SHORT);
            return true;
        }
        return false;
    }

    @Override
    protected final void onErrorReceived(int requestId, HttpError err) {
        // Logs the failure, hides the spinner, restores the done listener and shows the mode's
        // failure message.
        if (pendingRequestId == requestId) {
            trackPublish(false);
            loadingView.setVisibility(View.GONE);
            doneButton.setOnClickListener(this);
            ToastManager.peekInstance().showResource(failMessageRes, Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the locator, drops the contacts and chips, detaches the text listener, and then
        // empties the shared picture lists so the next screen starts empty.
        if (locationHelper != null) {
            locationHelper.release();
            locationHelper = null;
        }
        if (selectedContacts != null) {
            selectedContacts.clear();
            selectedContacts = null;
        }
        if (contactContainer != null) {
            contactContainer.removeAllViews();
        }
        if (contentEditText != null) {
            contentEditText.removeTextChangedListener(this);
            contentEditText = null;
        }
        clearPictureLists();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 123) {
            Logger.debug("abc","resultCode == "+resultCode);
            if (resultCode == RESULT_OK && null != data) {
                // The picker returns the full selection, which replaces the old one. All chips are
                // rebuilt from it.
                ArrayList<ContactData> contacts = (ArrayList<ContactData>) data.getSerializableExtra("data_contacts");
                if (selectedContacts != null) {
                    selectedContacts.clear();
                }
                contactContainer.removeAllViews();
                if (contacts != null) {
                    selectedContacts = contacts;
                    for (ContactData contact : contacts) {
                        View view = layoutInflater.inflate(R.layout.tab_item, null);
                        view.setOnClickListener(this);
                        TextView name = (TextView) view.findViewById(R.id.tab_item_text);
                        name.setText(contact.getName());
                        view.setTag(contact);
                        contactContainer.addView(view, new RelativeLayout.LayoutParams(contactItemWidth, contactItemHeight));
                    }
                    contactContainer.requestLayout();
                    contactScrollView.setVisibility(View.VISIBLE);
                    emptyContactView.setVisibility(View.GONE);
                } else {
                    contactScrollView.setVisibility(View.GONE);
                    emptyContactView.setVisibility(View.VISIBLE);
                }
            }
        } else if (requestCode == 1112) {
            // A cancelled camera leaves the grid unchanged.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            // photoFile is either the field set before the camera launched or the path restored
            // from AppPrefs after recreation.
            if (photoFile != null && photoFile.exists()) {
                if (photoAdapter != null) {
                    photoAdapter.addPath(photoFile.getAbsolutePath());
                    photoAdapter.notifyDataSetChanged();
                } 
                
                Uri uri = Uri.fromFile(photoFile);
                Intent intent = new Intent();
                // The media scanner broadcast makes the new photo appear in the device gallery.
                intent.setAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(uri);
                sendBroadcast(intent);
                return;
            }
        } else if (requestCode == 1113) {
            // Code 1113 comes back from the album. Only result code 101 adds its pictures, which
            // the album keeps in PublishActivity.selectedImages; that list is cleared afterwards
            // so the next pick starts empty.
            clearCapturedPictures();
            if (resultCode == 101 && photoAdapter != null) {
                photoAdapter.addPaths(PublishActivity.selectedImages);
                photoAdapter.notifyDataSetChanged();
            }
            if (PublishActivity.selectedImages != null) {
                PublishActivity.selectedImages.clear();
            }
        } else if (requestCode == 1114) {
            // Code 1114 only empties the captured list and redraws the grid from the adapter's
            // current paths.
            clearCapturedPictures();
            if (photoAdapter != null) {
                photoAdapter.notifyDataSetChanged();
            }
        }
        // Results for codes 123, 1113 and 1114 reach the superclass, as do camera results whose
        // file is missing.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String input = editable.toString().trim();
        // The limit applies to the trimmed text: more than 100 characters selects the tip view and
        // disables done.
        boolean overMax = input.length() > 100;
        maxSizeTip.setSelected(overMax);
        // Done is enabled only for non-empty text within the limit, which in topic mode must also
        // differ from the prefix. For example, a topic prefix with only spaces added trims back to
        // the prefix and stays disabled.
        boolean enable = (isTopicMode && topicInfo.equals(input)) || TextUtils.isEmpty(input) || overMax ? false : true;
        doneButton.setEnabled(enable);
        doneButton.setImageResource(enable ? R.drawable.title_bar_done : R.drawable.title_bar_done_unable);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoAdapter != null) {
            // The grid paths and add-button state go into the bundle. The camera target goes into
            // AppPrefs, where an empty string means none.
            outState.putStringArrayList("save_instance_pictures", new ArrayList<String>(photoAdapter.getPaths()));
            outState.putBoolean("save_instance_add_mode", photoAdapter.isShowAddButton());
            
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
        if (photoAdapter != null) {
            // This runs after onCreate, so photoAdapter already exists in publish mode. The saved
            // paths are appended to whatever the adapter already holds.
            photoAdapter.setShowAddButton(savedInstanceState.getBoolean("save_instance_add_mode", false));
            photoAdapter.appendPaths(savedInstanceState.getStringArrayList("save_instance_pictures"));
            String val = AppPrefs.peekInstance().getString("last_file_path", "");
            if (!TextUtils.isEmpty(val)) {
                photoFile = new File(val);
            }
        }
    }
    
    /**
     * Empties every shared picture list, including PublishActivity's. onCreate calls it on a fresh
     * start and onDestroy calls it on the way out.
     */
    private static void clearPictureLists() {
        // The photo grid keeps its pictures in PublishActivity.uploadedImages.
        PublishActivity.uploadedImages.clear();
        if ( MimiOrCommentPublishActivity.capturedPictures != null) {
            MimiOrCommentPublishActivity.capturedPictures.clear();
        }
        
        if ( MimiOrCommentPublishActivity.publishPictures != null) {
            MimiOrCommentPublishActivity.publishPictures.clear();
        }
        
        if ( MimiOrCommentPublishActivity.albumPictures != null) {
            MimiOrCommentPublishActivity.albumPictures.clear();
        }
    }

    /**
     * Empties only the captured list, before album and 1114 results are applied.
     */
    private static void clearCapturedPictures() {
        if ( MimiOrCommentPublishActivity.capturedPictures != null) {
            MimiOrCommentPublishActivity.capturedPictures.clear();
        }
    }
}
