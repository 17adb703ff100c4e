/*
 * Shows the images chosen for a post, taken from the static list PublishActivity.uploadedImages,
 * which every method here reads or changes. When add mode is on and fewer than 9 images are
 * present, an extra add tile follows them. Tapping it opens a dialog whose choice is handled by
 * the subclass's DialogInterface.OnClickListener; tapping an image calls the subclass's
 * onPhotoClick.
 */
package com.sina.mask.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sina.mask.R;
import com.sina.mask.activity.PublishActivity;
import com.sina.mask.view.SquareImageView;
import com.sina.sinavideo.core.cache.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public abstract class PhotoChooserAdapter extends BaseAdapter implements DialogInterface.OnClickListener{
	private Context context;
	private boolean showAddButton;
	private AlertDialog photoDialog;
	
	public PhotoChooserAdapter(Context context, ArrayList<String> paths) {
		this.context = context;
		// The paths are appended without clearing the shared list, so entries left from earlier
		// use remain.
		PublishActivity.uploadedImages.addAll(paths);
		showAddButton = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setItems(context.getResources().getStringArray(R.array.take_photo_choose_photo), this);
		photoDialog = builder.create();
	}

	/**
	 * For example, 3 images give 4 tiles and 9 images give 9, because the add tile is dropped once
	 * the list reaches 9.
	 */
	public int getCount() {
		if(showAddButton){
			return PublishActivity.uploadedImages == null ? 1 : PublishActivity.uploadedImages.size() < 9 ? PublishActivity.uploadedImages.size() + 1
					: PublishActivity.uploadedImages.size();
		}else{
			return PublishActivity.uploadedImages == null ? 0 : PublishActivity.uploadedImages.size();
		}
	}

	public Object getItem(int position) {
		return PublishActivity.uploadedImages.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call; convertView is never reused.
		View view = View.inflate(context, R.layout.mimi_thumbnail_grid_item, null);
		SquareImageView iv = (SquareImageView) view.findViewById(R.id.mimi_photo_thumbnail);
		iv.setOnClickListener(null);
		// The add tile sits at index size, just past the last image. It is marked by a sentinel
		// string that its listener checks.
		if (showAddButton && position == PublishActivity.uploadedImages.size()) {
			iv.setImageResource(R.drawable.photo_chooser);
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			iv.setBackgroundColor(Color.parseColor("#dddddd"));

			iv.setOnClickListener(createClickListener("default_photo_chooser_string", position));
		} else {
			String path = PublishActivity.uploadedImages.get(position);
			iv.setOnClickListener(createClickListener(path, position));
			ImageLoader.getInstance().display(iv, path);

		}

		return view;
	}

	/**
	 * The position is captured when the row is built, and a null path makes the listener do
	 * nothing.
	 */
	private android.view.View.OnClickListener createClickListener(final String path, final int position) {
		return new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				if (path != null) {
					if ("default_photo_chooser_string".equals(path)) {
						photoDialog.show();
					} else {
						onPhotoClick(view, PublishActivity.uploadedImages, position);
					}
				}
			}
		};
	}

	public abstract void onPhotoClick(View view, List<String> paths, int position);


	public static void addPath(String path) {
		if (!TextUtils.isEmpty(path)) {			
			PublishActivity.uploadedImages.add(path);
		}
	}

	public static void addPaths(ArrayList<String> paths) {
		if (paths != null) {
			PublishActivity.uploadedImages.addAll(paths);
		}

	}
	
	public static ArrayList<String> getPaths(){
		return PublishActivity.uploadedImages;
	}
	
	public static void appendPaths(ArrayList<String> paths) {
		if (paths != null) {
			PublishActivity.uploadedImages.addAll(paths);
		}
	}

	public final boolean isShowAddButton() {
		return showAddButton;
	}

	public final void setShowAddButton(boolean showAddButton) {
		this.showAddButton = showAddButton;
	}
	

	/**
	 * Clearing the static list also empties it for every other user of
	 * PublishActivity.uploadedImages.
	 */
	public final void release() {
		context = null;
		if (PublishActivity.uploadedImages != null) {
			PublishActivity.uploadedImages.clear();
		}
	}
}// end PhotoChooserAdapter
