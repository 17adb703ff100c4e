/*
 * Grid adapter for picking images from a list of paths. Selection is kept in the static
 * PublishActivity.selectedImages, and the constructor copies the paths into
 * PublishActivity.attachedImages. Each row's holder owns a preview listener and a select listener,
 * rebound on every getView so that a reused row acts on its current item. Those listeners report
 * previews, count changes and limit hits through the PickerCallback set with setLimitAndCallback.
 */
package com.sina.mask.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sina.mask.R;
import com.sina.mask.activity.PublishActivity;
import com.sina.sinavideo.core.cache.ImageLoader;

import java.util.ArrayList;

public final class PickerAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<String> paths;
	private PickerCallback callback;
	private int selectLimit;
	
	/**
	 * Read only in the holder constructor, so a new size reaches rows created after the change;
	 * the default is 0.
	 */
	private static int thumbSize = 0; //缩略图大小

	public interface PickerCallback {
		public void onCountChanged(int selectedCount);

		public void onPreview(View view, int position);
		
		public void onLimitReached(int limit);
	}
	
	protected final int layoutRes;

	public PickerAdapter(Context context, ArrayList<String> paths) {
		this.context = context;
		this.paths = paths;
		this.layoutRes = R.layout.grid_item;

		// The shared attached list is replaced, not extended, by these paths.
		if (paths != null) {
			PublishActivity.attachedImages.clear();
			PublishActivity.attachedImages.addAll(paths);
		}
	}

	/**
	 * Until this is called the limit is 0, so every tap on an unselected image reports the limit.
	 */
	public final void setLimitAndCallback(int limit, PickerCallback callback) {
		this.selectLimit = limit;
		this.callback = callback;
	}
	
	public static void setThumbSize(int size){
		thumbSize = size;
	}

	@Override
	public final int getCount() {
		return paths == null ? 0 : paths.size();
	}

	private String getPath(int position) {
		return paths.get(position);
	}

	@Override
	public final Object getItem(int position) {
		return getPath(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		PickerItemHolder holder = PickerItemHolder.obtain(context, convertView, parent, layoutRes, position);

		String path = getPath(position);

		// Rows are reset to unselected first because a reused row may still show the previous
		// item's state.
		holder.selectBox.setImageResource(R.drawable.picture_unselected);
		holder.image.setColorFilter(null);

		holder.previewListener.bind(callback, holder.getPosition());
		holder.selectListener.bind(callback, path, holder.selectBox, holder.image, selectLimit);

		// Selected images are shown with a checked box and a dark tint.
		if (PublishActivity.selectedImages.contains(path)) {
			holder.selectBox.setImageResource(R.drawable.picture_selected);
			holder.image.setColorFilter(Color.parseColor("#77000000"));
		}
		
		ImageLoader.getInstance().display(holder.image, path);

		return holder.getRoot();
	}

	// Selection state holder

	public static final class PickerItemHolder {
		final ImageView image;
		final ImageView selectBox;
		PreviewClickListener previewListener;
		SelectClickListener selectListener;

		private View root;
		private int position;

		private PickerItemHolder(Context context, ViewGroup parent, int layoutRes, int position) {
			this.position = position;
			root = LayoutInflater.from(context).inflate(layoutRes, parent, false);
			// The tag lets obtain recover this holder when the view comes back as convertView.
			root.setTag(this);
			image = (ImageView) root.findViewById(R.id.id_item_image);
			image.setMaxHeight(thumbSize);
			image.setMaxWidth(thumbSize);
			selectBox = (ImageView) root.findViewById(R.id.id_item_select);

			previewListener = new PreviewClickListener();
			image.setOnClickListener(previewListener);

			selectListener = new SelectClickListener();
			selectBox.setOnClickListener(selectListener);
		}

		public static PickerItemHolder obtain(Context context, View convertView, ViewGroup parent, int layoutRes,
				int position) {
			PickerItemHolder holder;
			// A convertView must come from this adapter, so its tag is a PickerItemHolder.
			if (convertView == null) {
				holder = new PickerItemHolder(context, parent, layoutRes, position);
			} else {
				holder = (PickerItemHolder) convertView.getTag();
				holder.position = position;
			}
			return holder;
		}

		public final View getRoot() {
			return root;
		}

		public final int getPosition() {
			return position;
		}
	}

	// Pick & Preview

	static final class PreviewClickListener implements View.OnClickListener {
		private PickerCallback callback;
		private int position;

		public final void bind(PickerCallback callback, int position) {
			this.callback = callback;
			this.position = position;
		}

		@Override
		public final void onClick(View view) {
			if (callback != null) {
				callback.onPreview(view, position);
			}
		}
	}

	static final class SelectClickListener implements View.OnClickListener {
		private PickerCallback callback;
		private String path;
		private ImageView box;
		private ImageView image;
		private int maxCount;

		public final void bind(PickerCallback callback, String path, ImageView box, ImageView image, int maxCount) {
			this.callback = callback;
			this.path = path;
			this.box = box;
			this.image = image;
			this.maxCount = maxCount;
		}

		@Override
		public final void onClick(View view) {
			String path = this.path;
			// A tap on a selected image deselects it. Otherwise the image is added only while the
			// selection is below maxCount: with maxCount 9 and 9 selected, onLimitReached(9) is
			// called and the count is not reported.
			if (PublishActivity.selectedImages.contains(path)) {
				PublishActivity.selectedImages.remove(path);
				box.setImageResource(R.drawable.picture_unselected);
				image.setColorFilter(null);

			} else if (PublishActivity.selectedImages != null && PublishActivity.selectedImages.size() < maxCount) {
				PublishActivity.selectedImages.add(path);
				box.setImageResource(R.drawable.picture_selected);
				image.setColorFilter(Color.parseColor("#77000000"));
			} else {
				// limit reached
				if (callback != null) {
					callback.onLimitReached(maxCount);
				}
				return;
			}
			// The new count is reported after both adding and removing.
			if (callback != null && PublishActivity.selectedImages != null) {
				callback.onCountChanged(PublishActivity.selectedImages.size());
			}
		}
	}

	public final void release() {
		callback = null;
		context = null;
		// The cleared list is the same one the constructor received, so the caller's list is
		// emptied too.
		if (paths != null) {
			paths.clear();
			paths = null;
		}
	}
}// end PickerAdapter
