/*
 * Shows the device's JPEG and PNG images, newest first, in a grid where the user picks photos for
 * a post. onCreate sets up the views, shows a progress dialog and runs the MediaStore query on a
 * background thread. A found list goes through handler to the main thread, which builds the
 * PickerAdapter with PublishActivity's remaining slot count and a thumbnail width computed from
 * the grid. The chosen count is read from PublishActivity.selectedImages, so onStart refreshes it
 * whenever the screen returns to view. Confirming sets result 101 and finishes, and a 101 result
 * for request 100 is passed on the same way.
 */
package com.sina.mask.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.mask.R;
import com.sina.mask.adapter.PickerAdapter;
import com.sina.mask.data.models.StringListHolder;
import com.sina.sinavideo.util.ui.ToastManager;

import java.util.ArrayList;

public class PhotoAlbumActivity extends Activity implements View.OnClickListener{

	private GridView gridView;
	private PickerAdapter adapter;
    private PickerAdapter.PickerCallback selectionListener;
    private RelativeLayout bottomLayout;
	/**
	 * Read from resources in onCreate and reused by handler to split the grid width into equal
	 * thumbnail cells.
	 */
	private int columnCount, spacing;
	public static final String[] mimeTypes = new String[]{ "image/jpeg", "image/png" };

	/**
	 * The ? placeholders are bound in order from mimeTypes as selection arguments, and the size
	 * bound drops images smaller than PublishActivity.MIN_IMAGE_SIZE.
	 */
	public static final String selectionClause = "(" + MediaStore.Images.Media.MIME_TYPE
	        + " =?  or " + MediaStore.Images.Media.MIME_TYPE + " =?  or " + MediaStore.Images.Media.MIME_TYPE + " =? "
	        + ")" + " " + " and " + MediaStore.Images.Media.SIZE + ">=" + PublishActivity.MIN_IMAGE_SIZE;
	/**
	 * Written by the loader thread and read in handler; it is assigned only when the query
	 * returned rows, and only that branch sends the message.
	 */
	StringListHolder photoList;
	TextView previewButton;
	TextView chosenCountView;
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_album);
		findViewById(R.id.imageview_left).setOnClickListener(this);
		TextView titleView = (TextView)findViewById(R.id.textview_title);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(R.string.photo_album);

		TextView rightButton = (TextView)findViewById(R.id.textview_right);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText(R.string.cancel);
		rightButton.setOnClickListener(this);
		
		Resources res = getResources();
		columnCount = res.getInteger(R.integer.picture_num_count);
		spacing = (int)res.getDimension(R.dimen.image_thumbnail_spacing);

		gridView = (GridView)findViewById(R.id.id_gridView);
		gridView.setNumColumns(columnCount);
		gridView.setHorizontalSpacing(spacing);
		gridView.setVerticalSpacing(spacing);
		previewButton = (TextView)findViewById(R.id.photo_preview);
		previewButton.setOnClickListener(this);
		findViewById(R.id.choose_container).setOnClickListener(this);
		bottomLayout = (RelativeLayout)findViewById(R.id.id_bottom_ly);
		bottomLayout.setClickable(true);
		chosenCountView = (TextView)findViewById(R.id.photo_choose_count);
        
		// Both outcomes of the loader dismiss this dialog: handler when images were found, the
		// runOnUiThread block when none were.
		progressDialog = ProgressDialog.show(this, null, getString(R.string.loading_photo_album));
		new Thread(new Runnable() {

            public void run() {

                ArrayList<String> list = new ArrayList<String>();
                ContentResolver resolver = getContentResolver();
                Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                // Only the file path column is fetched, ordered by modification date descending so
                // the newest image comes first.
                Cursor cursor = resolver.query(imageUri, new String[]{MediaStore.Images.Media.DATA}, selectionClause,
                                                       mimeTypes, MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");

                // A null cursor and an empty cursor both lead to the empty-album view.
                if(cursor != null && cursor.getCount() > 0) {
                	photoList = new StringListHolder();
                	
                	while(cursor.moveToNext()) {
                		list.add(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                	}
                	cursor.close();

                    photoList.setItems(list);
                    // The adapter must be built and set on the main thread, so the loader thread
                    // only signals handler instead of touching the grid itself.
                    handler.sendEmptyMessage(0x110);
                }else {
                	if(cursor != null) {
                		cursor.close();
                	}
                	runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							ViewGroup container = (ViewGroup)findViewById(R.id.has_no_photo);
							TextView tipView = (TextView)container.findViewById(R.id.has_no_mimi_desc);
							tipView.setText(R.string.photo_album_has_nothing);
							container.setVisibility(View.VISIBLE);
							// With no images, preview and confirm are disabled by dropping their
							// listeners rather than showing the "please choose" toast.
							previewButton.setOnClickListener(null);
							findViewById(R.id.choose_container).setOnClickListener(null);
						}
					});
                }
            }
        }).start();

		selectionListener = new PickerAdapter.PickerCallback() {

			public void onLimitReached(int limit) {
				ToastManager.peekInstance().show(getString(R.string.max_choose_photo, String.valueOf(limit)), Toast.LENGTH_SHORT);
			}
			
			public void onPreview(View previewImage, int currentPosition) {
				ImagePreviewActivity.startSelectPreview(previewImage, PhotoAlbumActivity.this, currentPosition);
			}
			
			// Any count of zero or below is shown as 0.
			public void onCountChanged(int count) {
				if(count > 0) {
					chosenCountView.setText(String.valueOf(count));
				}else {
					chosenCountView.setText(String.valueOf(0));
				}
			}
		};
	}

	Handler handler = new Handler() {
		// Any message rebuilds the adapter. The cell width is the grid's measured width minus
		// padding and the gaps, split evenly: a 1080-pixel grid with no padding, 10-pixel spacing
		// and 4 columns gives (1080 - 30) / 4 = 262, with the remainder dropped by integer
		// division.
		public void handleMessage(android.os.Message msg) {
			progressDialog.dismiss();
			adapter = new PickerAdapter(getApplicationContext(), photoList.getItems());
			adapter.setLimitAndCallback(PublishActivity.remainingSlots(), selectionListener);
			int paddingLeft = gridView.getPaddingLeft();
			int paddingRight = gridView.getPaddingRight();
			int imgWidth = (gridView.getMeasuredWidth() - paddingLeft - paddingRight - spacing * (columnCount - 1)) / columnCount;
			PickerAdapter.setThumbSize(imgWidth);
			gridView.setAdapter(adapter);
		}
	};

	/**
	 * Returning from a preview screen can change the picks, so the grid is redrawn and the count
	 * re-read from the shared list.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if(chosenCountView != null && PublishActivity.selectedImages != null) {
			chosenCountView.setText(String.valueOf(PublishActivity.selectedImages.size()));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(adapter != null) {
			// Releasing and nulling the adapter keeps onStart from touching it after destruction.
			adapter.release();
			adapter = null;
		}
	}

	public static void launch(Activity target) {
		// Uses request code 1113 when the caller gives none.
		target.startActivityForResult(new Intent(target, PhotoAlbumActivity.class), 1113);
	}

	public static void launch(Activity target, int requestCode) {
		target.startActivityForResult(new Intent(target, PhotoAlbumActivity.class), requestCode);
	}

	public void onClick(View clickedView) {
		switch (clickedView.getId()) {
		case R.id.photo_preview:
			// Preview and confirm both require at least one selected image, and show the same
			// toast otherwise.
			if(PublishActivity.selectedImages == null || PublishActivity.selectedImages.size() <= 0) {
				ToastManager.peekInstance().showResource(R.string.please_choose_picture, Toast.LENGTH_SHORT);
				return;
			}
			// 直接进入已选中图片的预览画面
			ImagePreviewActivity.startSelectedPreview(clickedView, PhotoAlbumActivity.this);
			break;
		case R.id.choose_container:
			// 点击该区域需要先判断，然后直接将选中图片返回
			if(PublishActivity.selectedImages == null || PublishActivity.selectedImages.size() <= 0) {
				ToastManager.peekInstance().showResource(R.string.please_choose_picture, Toast.LENGTH_SHORT);
				return;
			}
			// No Intent is attached, so only the code is returned; the picked paths stay in the
			// shared static list.
			setResult(101);
			finish();
			break;
		case R.id.imageview_left:
		case R.id.textview_right:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A 101 result from request 100 is passed straight back to this screen's caller, closing
		// the album too.
		if(requestCode == 100 && resultCode == 101) {
			setResult(101);
			finish();
		}
	}
}
