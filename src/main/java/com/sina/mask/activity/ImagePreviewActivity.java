/*
 * Shows a swipeable pager of full-size images in one of four modes, chosen by an intent extra that
 * the static start methods set along with the first page and a scale-up animation from the tapped
 * view. onCreate takes its image lists from PublishActivity's static lists, or from saved state
 * after recreation, and then sets up the controls for the mode: a selection check box and page
 * title, a delete button, or fullscreen page-indicator dots. Clicks toggle the current image in
 * the shared selection list (capped by PublishActivity.remainingSlots) or delete it from the
 * uploaded list, and the done button returns result code 101. In indicator mode each page gets one
 * shared zoom listener that closes the screen or offers to copy the image loader's cached file to
 * external storage on a background thread.
 */
package com.sina.mask.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.mask.R;
import com.sina.mask.utils.AppConstants;
import com.sina.mask.utils.DensityUtils;
import com.sina.mask.utils.StorageUtils;
import com.sina.mask.view.ZoomImageView;
import com.sina.sinavideo.core.cache.ImageLoader;
import com.sina.sinavideo.util.FileCopier;
import com.sina.sinavideo.util.ui.ToastManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Preview image to select, reselect and preview selected image
 */
public class ImagePreviewActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private ViewPager viewPager;
    private TextView titleView;
    private TextView doneButton;
    private View selectStatesContainer;
    private ImagePreviewAdapter pagerAdapter;
    private ImageView rightImageView;
    /** images that are selected for publish. */
    private ArrayList<String> selectedPaths;
    /** images that should be displayed by current mode. */
    ArrayList<String> currentImages;
    /** thumbnail paths passed to the image loader together with the displayed images. */
    private ArrayList<String> thumbnailPaths;
    /** display mode, one of {@link #MODE_PREVIEW_VIEWING_UPLOADED_IMAGES} {@link #MODE_PREVIEW_PUBLISH_TAKEN_PHOTO} {@link #MODE_PREVIEW_PUBLISH_SELECTED_IMAGES} {@link #MODE_VIEW_DEFECT_IMAGE} */
    private int viewMode;
    /** indicator views when view defect images. */
    private ArrayList<View> indicatorViews;
    /**
     * Built on first use by getZoomListener and shared by every page's ZoomImageView in
     * MODE_VIEW_DEFECT_IMAGE.
     */
    private ZoomImageView.ZoomListener zoomListener;
    /** current position of image to displayed. */
    int currentPosition;
    /** Mode value: pages through the attached images and toggles their selection. */
    protected static final int MODE_PREVIEW_PUBLISH_TAKEN_PHOTO = 1;
    /** Mode value: pages through a copy of the selected images and toggles their selection. */
    protected static final int MODE_PREVIEW_PUBLISH_SELECTED_IMAGES = 2;
    /** Mode value: pages through the uploaded images and supports deleting them. */
    protected static final int MODE_PREVIEW_VIEWING_UPLOADED_IMAGES = 0;
    /** Mode value: full screen viewing with page indicators and an option to save the image. */
    protected static final int MODE_VIEW_DEFECT_IMAGE = 3;

    /**
     * Resolves mode, start position and lists, then builds the per-mode controls, and attaches the
     * adapter last, because instantiateItem reads every list and the mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Defaults are page 0 and MODE_PREVIEW_PUBLISH_TAKEN_PHOTO when the extras are missing.
        currentPosition = intent.getIntExtra("intent_view_position", 0);
        viewMode = intent.getIntExtra("intent_view_mode", MODE_PREVIEW_PUBLISH_TAKEN_PHOTO);
        // This is the same list object as PublishActivity.selectedImages, so the add and remove
        // calls in onClick change that list directly.
        selectedPaths = PublishActivity.selectedImages;
        if (viewMode == MODE_PREVIEW_PUBLISH_SELECTED_IMAGES) {
            // A copy keeps the pager's pages fixed while images are deselected: removing a path
            // from selectedPaths does not remove its page.
            currentImages = new ArrayList<String>(selectedPaths);
        } else if (viewMode == MODE_PREVIEW_VIEWING_UPLOADED_IMAGES) {
            // Same list object as PublishActivity.uploadedImages, so deletions in onClick shrink
            // that list too.
            currentImages = PublishActivity.uploadedImages;
        } else {
            // Taken-photo mode, defect mode and any other mode value all land here.
            currentImages = PublishActivity.attachedImages;
            thumbnailPaths = PublishActivity.extraFiles;
        }
        // Saved values override the intent ones; the restored lists are new objects, no longer the
        // ones held by PublishActivity.
        if (savedInstanceState != null) {
            viewMode = savedInstanceState.getInt("intent_view_mode");
            currentPosition = savedInstanceState.getInt("intent_view_position");
            selectedPaths = savedInstanceState.getStringArrayList("key_image_path");
            currentImages = savedInstanceState.getStringArrayList("key_current_view_images");
            thumbnailPaths = savedInstanceState.getStringArrayList("key_thumbnail_image_path");
        }

        // Defect mode hides the status bar; its title bar is hidden further down as well.
        if (viewMode == MODE_VIEW_DEFECT_IMAGE) { 
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_image_preview);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setOnPageChangeListener(this);
        // The left image only closes the screen; see the second switch in onClick.
        findViewById(R.id.imageview_left).setOnClickListener(this);
        rightImageView = (ImageView) findViewById(R.id.imageview_right);
        // Visible in every mode; in defect mode it sits inside the title bar that is hidden below.
        rightImageView.setVisibility(View.VISIBLE);
        rightImageView.setOnClickListener(this);

        View titleLayout = findViewById(R.id.title_bar_layout);
        titleLayout.setBackgroundResource(R.color.c_e614112e);
        if (viewMode == MODE_PREVIEW_PUBLISH_TAKEN_PHOTO) {
            selectStatesContainer = findViewById(R.id.pic_select_states_container);
            selectStatesContainer.setVisibility(View.VISIBLE);
            selectStatesContainer.setClickable(true);
            titleView = (TextView) findViewById(R.id.textview_title);
            titleView.setTextColor(this.getResources().getColor(R.color.c_ffdc89));
            titleView.setVisibility(View.VISIBLE);
            // The title always starts at 1, e.g. "1/4" for four images; onPageSelected rewrites it
            // as pages change.
            titleView.setText("1/" + currentImages.size());
            doneButton = (TextView) findViewById(R.id.image_preview_done);
            doneButton.setOnClickListener(this);
            // The check box reflects only the first image here. Later pages update it in onPageSelected.
            if (currentImages != null && currentImages.size() > 0) {
                // check current image is selected, then display to the right check box.
                if (selectedPaths != null && selectedPaths.contains(currentImages.get(0))) {
                    setSelectState(true);
                } else {
                    setSelectState(false);
                }
            }
        } else if (viewMode == MODE_PREVIEW_VIEWING_UPLOADED_IMAGES) {
            // Uploaded mode turns the right image into a delete button handled in onClick.
            rightImageView.setImageResource(R.drawable.photo_delete);
        } else if (viewMode == MODE_VIEW_DEFECT_IMAGE) {
            // Defect mode replaces the title bar with a row of dots, one per image.
            titleLayout.setVisibility(View.GONE);
            LinearLayout indicatorContainer = (LinearLayout) findViewById(R.id.indicator_container);
            indicatorContainer.setVisibility(View.VISIBLE);
            if (currentImages != null) {
                indicatorViews = new ArrayList<View>();
                addIndicators(indicatorContainer);
                // currentPosition must be a valid index into currentImages, since indicatorViews
                // holds exactly one dot per image.
                indicatorViews.get(currentPosition).setBackgroundResource(R.drawable.photo_preview_indicator_on);
            }
        } else {
            // Selected-images mode gets the same controls as taken-photo mode.
            selectStatesContainer = findViewById(R.id.pic_select_states_container);
            selectStatesContainer.setVisibility(View.VISIBLE);
            selectStatesContainer.setClickable(true);
            titleView = (TextView) findViewById(R.id.textview_title);
            titleView.setTextColor(this.getResources().getColor(R.color.c_ffdc89));
            titleView.setVisibility(View.VISIBLE);
            // The count comes from selectedPaths; on a first start currentImages is a copy of it,
            // so both sizes match.
            titleView.setText("1/" + selectedPaths.size());
            doneButton = (TextView) findViewById(R.id.image_preview_done);
            doneButton.setOnClickListener(this);

            // Only the checked icon is set here, so an unselected first image keeps whatever icon
            // the layout gives; currentImages must be non-empty or get(0) throws.
            if (selectedPaths != null && selectedPaths.contains(currentImages.get(0))) {
                setSelectState(true);
            }
        }
        pagerAdapter = new ImagePreviewAdapter();
        viewPager.setAdapter(pagerAdapter);
        // Set after setAdapter so the pager already has pages to move to.
        viewPager.setCurrentItem(currentPosition);
        // Leaves a 30dp gap between neighbouring pages while swiping.
        viewPager.setPageMargin(DensityUtils.dpToPx(this, 30.0F));
    }

    /**
     * Creates the listener once and returns the same instance on later calls; onClose finishes the
     * activity and showSaveDialog lists the save options from an array resource.
     */
    public final ZoomImageView.ZoomListener getZoomListener() {
        if (zoomListener == null) {
            zoomListener = new ZoomImageView.ZoomListener() {

                @Override
                public void onClose() {
                    finish();
                }

                @Override
                public final void showSaveDialog() {
                    new AlertDialog.Builder(ImagePreviewActivity.this)
                    .setItems(R.array.save_photo_to_local, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only item 0 saves; any other item falls out of the switch to the
                            // dismiss call below.
                            switch (which) {
                                case 0:
                                    try {
                                        // Each check (storage mounted, enough free space,
                                        // directory present or created) shows a toast and returns
                                        // on failure, and the finally block still dismisses the
                                        // dialog.
                                        if (!StorageUtils.isExternalStorageMounted()) {
                                            showToast(R.string.no_sdcard);
                                            return;
                                        }
                                        if (!StorageUtils.hasEnoughSpace(5)) {
                                            showToast(R.string.external_storage_not_enough);
                                            return;
                                        }
                                        String saveDirPath = StorageUtils.getExternalStoragePath()
                                                + AppConstants.photoDir;
                                        File saveDirFile = new File(saveDirPath);
                                        if (!saveDirFile.exists()) {
                                            if (!saveDirFile.mkdirs()) {
                                                showToast(R.string.photo_save_failure);
                                                return;
                                            }
                                        }
                                        // currentPosition is only updated by onPageSelected in defect
                                        // mode. That is the only mode where this listener is
                                        // attached, so it tracks the page on screen.
                                        final File saveSrcFile =
                                                ImageLoader.getInstance().getCacheFile(currentImages.get(currentPosition));
                                        // The source is the image loader's cached file for the
                                        // current path; if nothing is cached, the failure toast is
                                        // shown instead.
                                        if (saveSrcFile != null && saveSrcFile.exists()) {
                                            String fileName = saveSrcFile.getAbsolutePath();
                                            // Keeps ".png" or ".jpg" from the cache path, maps any
                                            // other suffix to ".jpg" (e.g. "abc.webp" becomes
                                            // ".jpg"), and leaves no extension when the path has
                                            // no dot.
                                            int pos = fileName.lastIndexOf(".");
                                            String extension = "";
                                            if (pos != -1) {
                                                extension = fileName.substring(pos);
                                                if (!".png".equals(extension) && !".jpg".equals(extension)) {
                                                    extension = ".jpg";
                                                }
                                            }
                                            // The target name is the current time in milliseconds
                                            // followed by the chosen extension, inside the save
                                            // directory.
                                            final File saveTargetFile =
                                                    new File(saveDirFile, String.valueOf(System.currentTimeMillis()) + extension);
                                            // The copy runs off the main thread; onPostExecute
                                            // runs back on the main thread to show the directory
                                            // path in a toast.
                                            new AsyncTask<Void, Void, Void>() {
                                                @Override
                                                protected Void doInBackground(Void... params) {
                                                    FileCopier.copy(saveSrcFile, saveTargetFile);
                                                    return null;
                                                }

                                                @Override
                                                protected void onPostExecute(Void result) {
                                                    ToastManager.peekInstance().showFormatted(
                                                            saveDirPath + File.separator + " ");
                                                }
                                            }.execute();
                                        } else {
                                            showToast(R.string.photo_save_failure);
                                        }
                                    } finally {
                                        // Runs on every return inside case 0 and on exceptions, so
                                        // the dialog never stays open.
                                        dialog.dismiss();
                                    }
                                    // Returning here keeps the dismiss after the switch from
                                    // running a second time.
                                    return;
                            }
                            dialog.dismiss();
                        }

                        private void showToast(int resID) {
                            ToastManager.peekInstance().showResource(resID, Toast.LENGTH_LONG);
                        }
                    }).create().show();
                }

            };
        }
        return zoomListener;
    }

    /**
     * dynamically add indicator views
     * @param container the superior layout of indicator.
     */
    private void addIndicators(LinearLayout container) {
        // Adds one 6dp square dot per image, with 5dp side margins, all switched off;
        // indicatorViews must already exist, and dot i belongs to page i.
        int len = currentImages.size();
        LinearLayout.LayoutParams layoutParams = null;
        for (int i = 0; i < len; i++) {
            layoutParams = new LinearLayout.LayoutParams(
                    DensityUtils.dpToPx(this, 6.0F), DensityUtils.dpToPx(this, 6.0F));
            layoutParams.setMargins(DensityUtils.dpToPx(this, 5.0F), 0, DensityUtils.dpToPx(this, 5.0F), 0);
            View view = new View(this);
            view.setBackgroundResource(R.drawable.photo_preview_indicator_off);
            view.setLayoutParams(layoutParams);
            indicatorViews.add(view);
            container.addView(view);
        }
    }

    /**
     * set state of selected to empty check box or check box with checked icon
     * @param isSelected whether the current image is selected
     */
    private void setSelectState(boolean isSelected) {
        // Only swaps the check box icon; the selection itself lives in selectedPaths.
        if (isSelected) {
            rightImageView.setImageResource(R.drawable.preview_picture_selected);
        } else {
            rightImageView.setImageResource(R.drawable.preview_picture_unselect);
        }
    }

    /**
     * The first switch handles the right image, then control reaches the second switch, where that
     * id hits default and returns without finishing; the left image finishes, and done finishes
     * only when something is selected.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageview_right:
                if (viewMode == MODE_PREVIEW_VIEWING_UPLOADED_IMAGES) {
                    // 删除查询到的图片
                    if (viewPager != null) {
                        // With an empty list there is no page to delete, so nothing happens.
                        if (currentImages == null || currentImages.size() == 0) {
                            return;
                        }

                        // Uses the pager's current item, because currentPosition is not updated in
                        // this mode.
                        String deletePath = currentImages.get(viewPager.getCurrentItem());
                        // Deleting the last image would leave an empty pager, so the screen closes
                        // instead.
                        if (currentImages.size() == 1) {
                            // 删除最后一张图片的时候，删除数据源并且退出查看界面
                            currentImages.remove(deletePath);
                            finish();
                            return;
                        }
                        // remove(Object) drops the first equal path, so with duplicate paths the
                        // earliest copy goes.
                        currentImages.remove(deletePath);
                        // Because getItemPosition returns POSITION_NONE, this rebuilds every page,
                        // so the shifted indexes show the right images.
                        pagerAdapter.notifyDataSetChanged();
                        break;
                    }
                    break;
                } else {
                    // 拍照和发布图片时的界面
                    if (viewPager != null) {
                        String imagePath = currentImages.get(viewPager.getCurrentItem());
                        // A selected image is removed; an unselected one is added only while the
                        // selection is below PublishActivity.remainingSlots(), e.g. with 9 slots
                        // and 9 selected, a toast naming 9 is shown and nothing changes.
                        if (selectedPaths.contains(imagePath)) {
                            selectedPaths.remove(imagePath);
                            setSelectState(false);
                        } else {
                            int len = PublishActivity.remainingSlots();
                            if (selectedPaths.size() < len) {
                                selectedPaths.add(imagePath);
                                setSelectState(true);
                            } else {
                                ToastManager.peekInstance().show(
                                        getString(R.string.max_choose_photo, String.valueOf(len)),
                                        Toast.LENGTH_SHORT);
                                // Returning here ends the click the same way the default case of
                                // the second switch would.
                                return;
                            }
                        }
                    }
                }
                break;
        }
        switch (v.getId()) {
            case R.id.imageview_left:
                break;

            case R.id.image_preview_done:
                // Pressing done with nothing selected shows a toast and keeps the screen open.
                if (selectedPaths.size() == 0) {
                    ToastManager.peekInstance().show(getString(R.string.please_choose_picture),
                            Toast.LENGTH_SHORT);
                    return;
                } else {
                    // Sets result code 101 without a data intent before finishing.
                    setResult(101);
                }
                break;
            default:
                // Any other id, including the right image after the first switch, returns without
                // closing the screen.
                return;
        }
        finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * In the two selection modes this refreshes the check box and title, e.g. position 2 of 5
     * shows "3/5"; in defect mode it moves the lit dot; uploaded mode does nothing here.
     */
    @Override
    public void onPageSelected(int position) {
        if (viewMode == MODE_PREVIEW_PUBLISH_TAKEN_PHOTO || viewMode == MODE_PREVIEW_PUBLISH_SELECTED_IMAGES) {
            if (selectedPaths != null && currentImages != null) {
                // The check box reads selectedPaths for the page just shown, so it follows
                // selections made on earlier pages.
                if (currentImages != null && selectedPaths.contains(currentImages.get(position))) {
                    setSelectState(true);
                } else {
                    setSelectState(false);
                }
                titleView.setText(String.valueOf(position + 1) + "/" + currentImages.size());
            } else {
                setSelectState(false);
            }
        } else if (viewMode == MODE_VIEW_DEFECT_IMAGE) {
            // indicatorViews is null when currentImages was null at creation, so no dots exist to
            // switch.
            if (indicatorViews != null) {
                indicatorViews.get(currentPosition)
                .setBackgroundResource(R.drawable.photo_preview_indicator_off);
                indicatorViews.get(position).setBackgroundResource(R.drawable.photo_preview_indicator_on);
                // Storing the position here is what lets the save dialog pick the page on screen.
                currentPosition = position;
            }
        }

    }

    /**
     * Detaches the adapter, clears bitmaps from the cached pages, drops list references and calls
     * PublishActivity.clearExtraFiles, whose list supplied thumbnailPaths in the non-selection
     * modes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (viewPager != null) {
            viewPager.setAdapter(null);
            viewPager = null;
        }

        if (pagerAdapter != null) {
            pagerAdapter.releaseViews();
            pagerAdapter = null;
        }

        selectedPaths = null;
        currentImages = null;
        thumbnailPaths = null;
        PublishActivity.clearExtraFiles();
    }

    /**
     * adapter of image preview
     */
    public final class ImagePreviewAdapter extends PagerAdapter {
        /** zoom image views that display to user's eye. */
        private SparseArray<ZoomImageView> viewCache;

        /**
         * viewCache maps each page position to its live ZoomImageView, so destroyItem and
         * releaseViews can clear bitmaps.
         */
        public ImagePreviewAdapter() {
            viewCache = new SparseArray<ZoomImageView>();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the view itself, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public int getCount() {
            // The count follows currentImages, so a deletion shrinks the pager once
            // notifyDataSetChanged runs.
            return currentImages == null ? 0 : currentImages.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The bitmap is cleared before the view leaves the container, so the page stops
            // holding its image.
            ZoomImageView cachedView = viewCache.get(position);
            if (cachedView != null) {
                cachedView.setImageBitmap(null);
                container.removeView(cachedView);
                viewCache.remove(position);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page gets a new view, recorded in viewCache under its position.
            ZoomImageView result = new ZoomImageView(ImagePreviewActivity.this);
            viewCache.put(position, result);
            String imagePath = currentImages.get(position);
            if (TextUtils.isEmpty(imagePath)) {
                return null;
            }
            if (viewMode == MODE_VIEW_DEFECT_IMAGE) {
                // Only defect-mode pages get the zoom listener that closes the screen or offers to
                // save.
                result.setZoomListener(getZoomListener());
            }
            container.addView(result);
            // The thumbnail variant is used only in defect mode when a thumbnail exists at the
            // same index; its processor returns the bitmap unchanged.
            if (viewMode == MODE_VIEW_DEFECT_IMAGE && thumbnailPaths != null && position < thumbnailPaths.size()) {
                ImageLoader.getInstance().display(result, imagePath, thumbnailPaths.get(position)
                        , R.drawable.picture_icon_default, new ImageLoader.BitmapProcessor() {
                            @Override
                            public Bitmap process(Bitmap bitmap) {
                                return bitmap;
                            }
                        }, true, false);
            } else {
                ImageLoader.getInstance().display(result, imagePath, R.drawable.picture_icon_default, null, true, false);
            }
            return result;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager recreate all pages on notifyDataSetChanged, which
            // deletion relies on.
            return POSITION_NONE;
        }

        /**
         * free resource when view destroyed.
         */
        public final void releaseViews() {
            // Clears the bitmap of every cached page and empties the map; onDestroy calls it after
            // the adapter is detached from the pager.
            if (viewCache != null) {
                ZoomImageView recyclableImageView;
                for (int i = 0, len = viewCache.size(); i < len; i++) {
                    recyclableImageView = viewCache.valueAt(i);
                    if (recyclableImageView != null) {
                        recyclableImageView.setImageBitmap(null);
                    }
                }
                viewCache.clear();
            }
        }
    }

    /**
     * launch image preview for result with the given mode.
     * @param activity the activity that starts preview request.
     * @param requestCode request code
     * @param currentPosition display position of images
     * @param previewMode preview mode {@link #MODE_PREVIEW_VIEWING_UPLOADED_IMAGES} {@link #MODE_PREVIEW_PUBLISH_TAKEN_PHOTO} {@link #MODE_PREVIEW_PUBLISH_SELECTED_IMAGES}
     * @param options transition options
     */
    private static void launchPreview(Activity activity, int requestCode, int currentPosition, int previewMode, android.app.ActivityOptions options) {
        // The extra keys match the ones onCreate reads; the options bundle is passed only on API
        // 16 and later, where startActivityForResult accepts one, and earlier versions start
        // without the animation.
        Intent intent = new Intent(activity, ImagePreviewActivity.class);
        intent.putExtra("intent_view_position", currentPosition);
        intent.putExtra("intent_view_mode", previewMode);
        Bundle optionBundle = options.toBundle();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            activity.startActivityForResult(intent, requestCode, optionBundle);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores mode, position and the three lists under the keys onCreate restores; the saved
        // position changes from its start value only in defect mode.
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putInt("intent_view_mode", viewMode);
            outState.putInt("intent_view_position", currentPosition);
            outState.putStringArrayList("key_image_path", selectedPaths);
            outState.putStringArrayList("key_current_view_images", currentImages);
            outState.putStringArrayList("key_thumbnail_image_path", thumbnailPaths);
        }
    }

    /**
     * start to preview images under {@link #MODE_VIEW_DEFECT_IMAGE}.
     * @param sourceView view the preview starts from
     * @param initialPosition initial position of image to display
     */
    public static void startPreview(final View sourceView, int initialPosition) {
        // From an Activity it starts with the scale-up animation and no result; any other context
        // needs FLAG_ACTIVITY_NEW_TASK and starts without animation.
        Context context = sourceView.getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            android.app.ActivityOptions options = makeOptions(sourceView);
            Intent intent = new Intent(activity, ImagePreviewActivity.class);
            intent.putExtra("intent_view_position", initialPosition);
            intent.putExtra("intent_view_mode", ImagePreviewActivity.MODE_VIEW_DEFECT_IMAGE);
            Bundle optionBundle = options.toBundle();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                activity.startActivity(intent, optionBundle);
            } else {
                activity.startActivity(intent);
            }
        } else {
            Intent intent = new Intent(context, ImagePreviewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("intent_view_position", initialPosition);
            intent.putExtra("intent_view_mode", ImagePreviewActivity.MODE_VIEW_DEFECT_IMAGE);
            context.startActivity(intent);
        }
    }

    /**
     * start a preview activity for result under {@link #MODE_PREVIEW_VIEWING_UPLOADED_IMAGES}.
     * @param sourceView view the preview starts from
     * @param activity the activity that starts preview request
     * @param initialPosition initial position of image to display
     */
    public static void startPreviewForResult(View sourceView, Activity activity, int initialPosition) {
        // Request code 1114 identifies the uploaded-images preview to the caller.
        launchPreview(activity, 1114, initialPosition, MODE_PREVIEW_VIEWING_UPLOADED_IMAGES, makeOptions(sourceView));
    }

    /**
     * start a image preview activity with all images that selected.
     * @param sourceView view the preview starts from
     * @param activity the activity that starts preview request
     */
    public static void startSelectedPreview(View sourceView, Activity activity) {
        // Always opens at the first selected image, with request code 100, the same code
        // startSelectPreview uses.
        launchPreview(activity, 100, 0, MODE_PREVIEW_PUBLISH_SELECTED_IMAGES, makeOptions(sourceView));
    }

    /**
     * start a preview activity for result under {@link #MODE_PREVIEW_PUBLISH_TAKEN_PHOTO}.
     * @param sourceView view the preview starts from
     * @param activity the activity that starts preview request
     * @param initialPosition initial position of image to display
     */
    public static void startSelectPreview(View sourceView, Activity activity, int initialPosition) {
        // Taken-photo mode pages through PublishActivity.attachedImages, starting at
        // initialPosition.
        launchPreview(activity, 100, initialPosition, MODE_PREVIEW_PUBLISH_TAKEN_PHOTO, makeOptions(sourceView));
    }

    private static android.app.ActivityOptions makeOptions(View sourceView) {
        // The animation scales up from the source view's full bounds, from (0,0) to its width and
        // height.
        return android.app.ActivityOptions.makeScaleUpAnimation(
                sourceView, 0, 0, sourceView.getWidth(), sourceView.getHeight());
    }
}
