/*
 * Lets a user replace a head image. A dialog offers the camera or the album, and the chosen
 * picture may be processed in the background before it is shown in a crop frame. Confirming the
 * crop saves the clipped bitmap, puts it in the avatar view and plays a fade-and-shrink animation.
 * Subclasses supply the avatar view id, switch their form and main UI through the abstract
 * methods, and hook in through onSetupHead, preProcessResult and onPostExecuteAfterAnimation.
 * mPhotoFilePath and mHeadPath are saved with the instance state, so a recreated activity reopens
 * a pending crop or redraws the saved head; findView must already have run by then, since that
 * restore uses the crop and avatar views.
 */
package com.sina.mask.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.sina.mask.R;
import com.sina.mask.api.ShineApiClient;
import com.sina.mask.base.BaseActivity;
import com.sina.mask.helper.PhotoHelper;
import com.sina.mask.presenter.Presenter;
import com.sina.mask.utils.BitmapUtils;
import com.sina.mask.utils.StorageUtils;
import com.sina.mask.utils.ViewUtils;
import com.sina.mask.view.ClipImageLayout;
import com.sina.mask.view.ClipZoomImageView;
import com.sina.sinavideo.core.cache.ImageLoader;
import com.sina.sinavideo.util.ui.ToastManager;

import java.io.File;

public abstract class BasePhotoActivity<T extends Presenter<ShineApiClient>> extends BaseActivity<T>
		implements View.OnClickListener {

	/**
	 * Drives setA through the values 1, -MIN_ALPHA, 0 after a crop is saved; see onClip.
	 */
	ObjectAnimator mObjectAnimator;
	/**
	 * Width of the saved head bitmap divided by the avatar view's width; the avatar starts at this
	 * scale and animateHead brings it back toward 1.
	 */
	float mHeadScale;
	private static final float MIN_ALPHA = 0.4f;
	public static final String KEY_PHOTO_PATH = "key_photo_path";
	private static final String KEY_HEAD_PATH = "key_head_path";
	/**
	 * Request codes 100 for the camera and 101 for the album; onActivityResult tells the two
	 * results apart by them.
	 */
	private int REQUEST_CODE_TAKE_PICTURE = 100;
	private int REQUEST_CODE_PICK_PICTURE = REQUEST_CODE_TAKE_PICTURE + 1;
	private ProgressDialog mDialog;
	/**
	 * Target file of the camera capture while it is pending or being cropped; cleared on confirm,
	 * cancel or Back so that onCreate does not reopen the crop frame for it.
	 */
	private String mPhotoFilePath;

	ImageView mUserAvatar;

	View mRegistClipFrame;
	/**
	 * Path of the last saved cropped head, written by onClip's background task and kept across
	 * recreation.
	 */
	protected String mHeadPath;

	private ClipImageLayout mClipImageLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mPhotoFilePath = savedInstanceState.getString(KEY_PHOTO_PATH);
			mHeadPath = savedInstanceState.getString(KEY_HEAD_PATH);
			// A pending crop takes priority: the crop frame is reopened and the saved head is not
			// redrawn.
			if (!TextUtils.isEmpty(mPhotoFilePath)) {
				processResult(mPhotoFilePath);
				return;
			}
			if (!TextUtils.isEmpty(mHeadPath) && new File(mHeadPath).exists()) {
				mUserAvatar.setImageBitmap(BitmapFactory
						.decodeFile(mHeadPath));
			}
		}
	}

	public void onClip(Bitmap bm) {
		// Detaching the confirm listener keeps a second tap from starting another save while this
		// one runs; processResult attaches it again.
		mTitleBar.setRightTextClickListener(null);
		new AsyncTask<Bitmap, Integer, Object>() {

			@Override
			protected Object doInBackground(Bitmap... params) {

				// Saves at quality 100 to a new path; an empty path means saving failed, and the
				// task then returns null.
				String path = BitmapUtils.saveBitmap(params[0], PhotoHelper.createPhotoPath(BasePhotoActivity.this), 100);
				mHeadPath = path;
				return TextUtils.isEmpty(path) ? null : BitmapFactory
						.decodeFile(path);
			}

			protected void onPostExecute(Object object) {
				Bitmap bm = (Bitmap) object;
				setMainUI(true);
				// On failure the crop frame is closed and the form is shown again, with no
				// animation.
				if (bm == null) {
					restoreRegistUi(true);
				} else {
					// Example: a 300-pixel-wide bitmap in a 100-pixel-wide avatar gives mHeadScale
					// 3, so the avatar first appears at the bitmap's size.
					mHeadScale = (bm.getWidth() * 1.0f / mUserAvatar
							.getWidth());
					ViewHelper.setScaleX(mUserAvatar, mHeadScale);
					ViewHelper.setScaleY(mUserAvatar, mHeadScale);
					// The animator calls setA: from 1 to 0 it fades the crop frame, and from 0 to
					// -MIN_ALPHA and back it rescales the avatar through animateHead.
					mObjectAnimator = ObjectAnimator.ofFloat(BasePhotoActivity.this,
							"a", 1.0f, -BasePhotoActivity.MIN_ALPHA, 0.0f);
					mObjectAnimator
							.setInterpolator(new DecelerateInterpolator());

					mObjectAnimator
							.addListener(new AnimatorListenerAdapter() {

								@Override
								public void onAnimationStart(Animator animation) {
									restoreRegistUi(false);
								}

								@Override
								public void onAnimationEnd(Animator animation) {
									restoreRegistUi(true);

									onPostExecuteAfterAnimation();
								}

							});
					mObjectAnimator.setDuration(600);
					mObjectAnimator.start();
					mUserAvatar.setImageBitmap(bm);
					onSetupHead();
				}

			};

			// isBack true shows the form and hides the crop frame; false only hides the form.
			void restoreRegistUi(boolean isBack) {
				setFormVisible(isBack);
				if (isBack) {
					ViewUtils.setVisible(mRegistClipFrame, false);
				}
			}
		}.execute(bm);
	}

	/**
	 * Hook called after the new head is set and the animation has started; empty here.
	 */
	protected void onSetupHead() {
		
	}

	// Called by the animator through the property name "a".
	public void setA(float a) {
		if (a >= 0) {
			ViewHelper.setAlpha(mRegistClipFrame, a);
		} else {
			animateHead(a);
		}
	}

	/**
	 * scale = mHeadScale * a + 1, so with mHeadScale 3 and a = -0.4 the avatar is at 0.2, and as a
	 * returns toward 0 the scale approaches 1, the view's natural size.
	 */
	private void animateHead(float a) {
		float scale = mHeadScale * a + 1.0f;
		ViewHelper.setScaleX(mUserAvatar, scale);
		ViewHelper.setScaleY(mUserAvatar, scale);
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.click_change_head:
			PhotoHelper.showPhotoDialog(this, getDialogListener());
			break;
		case R.id.textview_right:
			// Confirm in the title bar crops the visible image and drops the pending capture path.
			onClip(mClipImageLayout.getClipBitmap());
			mPhotoFilePath = null;
			break;
		}
	}

	private DialogInterface.OnClickListener getDialogListener() {
		return new DialogInterface.OnClickListener() {

			public final void onClick(DialogInterface dialog, int which) {
				// Item 0 takes a photo and item 1 opens the album; any other item does nothing and
				// leaves the dialog open.
				switch (which) {
				case 0: {
					if (!StorageUtils.isExternalStorageMounted()) {
						ToastManager.peekInstance().showResource(R.string.no_sdcard, Toast.LENGTH_LONG);
						dialog.dismiss();
						return;
					}

					// Stored before the camera is launched, so the path survives a recreation
					// while the camera is in front.
					mPhotoFilePath = PhotoHelper.createPhotoPath(BasePhotoActivity.this);

					Intent intent = PhotoHelper.getCaptureIntent(new File(mPhotoFilePath));
					// With no capture intent the dialog only closes.
					if (intent == null) {
						dialog.dismiss();
					} else {
						startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
						dialog.dismiss();
					}
				}
					break;
				case 1: {

					PhotoAlbumActivity.launch(BasePhotoActivity.this, REQUEST_CODE_PICK_PICTURE);

					dialog.dismiss();
				}
					break;
				}
			}
		};
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_TAKE_PICTURE) {

			// Only RESULT_OK (-1) continues. A cancelled capture leaves the crop view closed, and
			// its path is dropped so that a recreation does not reopen the crop view for it.
			if (resultCode != RESULT_OK) {
				mPhotoFilePath = null;
				return;
			}

			// The crop only goes ahead if the camera actually wrote the file.
			if (new File(mPhotoFilePath).exists()) {
				checkFile(mPhotoFilePath);
			}
		} else if (requestCode == REQUEST_CODE_PICK_PICTURE) {

			// The album returns result code 101 and leaves its picks in
			// PublishActivity.selectedImages; only the first one is cropped.
			if (resultCode == 101 && PublishActivity.selectedImages.size() > 0) {
				processResult(PublishActivity.selectedImages.get(0));
			}

		}
		// Called for every request code and result, after the album pick has been read.
		ShinePublishActivity.clearAlbumImages();
	}

	private void checkFile(final String file) {
		// A width of 0 skips background processing and crops the file as it is.
		final float width = BitmapUtils.getImageWidth(file);
		if (width != 0) {
			// The progress dialog is created once and reused for later picks.
			if (mDialog == null) {
				mDialog = ProgressDialog.show(this, null, "正在载入数据");
			} else {
				mDialog.show();
			}
			new AsyncTask<String, Integer, String>() {

				@Override
				protected String doInBackground(String... params) {
					return PhotoHelper.processImage(width, params[0]);
				}

				protected void onPostExecute(String result) {
					// A null result from processImage falls back to the unprocessed file.
					processResult(result == null ? file : result);
					if (mDialog != null) {
						mDialog.dismiss();
					}
				}

			}.execute(file);
		} else {
			processResult(file);
		}

	}

	private void processResult(String path) {
    	preProcessResult();
		final ClipZoomImageView sourcePic = mClipImageLayout
				.getZoomImageView();
		// Clears the previous image and tag before loading, so an empty path leaves a blank zoom
		// view and the crop frame in its current state.
		sourcePic.setImageBitmap(null);
		sourcePic.setTag(null);
		if (!TextUtils.isEmpty(path)) {
			
			setMainUI(false);
			// Resets the alpha that the last crop animation faded to 0.
			ViewHelper.setAlpha(mRegistClipFrame, 1.0f);
			// Re-arms confirm, which onClip detached.
			mTitleBar.setRightTextClickListener(this);
			ViewUtils.setVisible(mRegistClipFrame, true);

			ImageLoader.getInstance().display(sourcePic,
					path, -1, null, false, true);
		}
	}

    protected void preProcessResult() {
		
	}

	protected void onPostExecuteAfterAnimation() {
		
	}

    /**
     * Both paths are saved even when null; onCreate treats a null or empty value as absent.
     */
    protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putString(KEY_PHOTO_PATH, mPhotoFilePath);
			outState.putString(KEY_HEAD_PATH, mHeadPath);
		}
	}

	public void findView(View root) {
		mUserAvatar = (ImageView) findViewById(getImageViewId());
		
		mRegistClipFrame = findViewById(R.id.regist_clip_frame);
		mClipImageLayout = (ClipImageLayout) mRegistClipFrame.findViewById(R.id.regist_clip_head);
		mTitleBar.setRightText(R.string.title_bar_user);
		// The crop frame starts hidden and only appears through processResult.
		ViewUtils.setVisible(mRegistClipFrame, false);
		if (canChangeHeadView()) {
			findViewById(R.id.click_change_head).setOnClickListener(this);
		}
	}

	/**
	 * Subclasses return false to leave the change-head control without a click listener.
	 */
	public boolean canChangeHeadView() {
		return true;
	}


	public void onBackPressed() {
		// While cropping, Back closes the crop view and restores the UI instead of leaving the
		// activity; the dropped path keeps a recreation from reopening it.
		if (mRegistClipFrame.getVisibility() == View.VISIBLE) {
			mPhotoFilePath = null;
			mRegistClipFrame.setVisibility(View.GONE);
			mTitleBar.setRightTextClickListener(null);
			setFormVisible(true);
			setMainUI(true);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * These abstract methods are package-private, so concrete subclasses must live in this
	 * package.
	 */
	abstract void setFormVisible(boolean enable);
	abstract void setMainUI(boolean enable);
	abstract int getImageViewId();
}
