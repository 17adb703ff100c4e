/*
 * Shows an array of image paths as grid cells, each loaded through ImageLoader with a default
 * placeholder. MimiListAdapter creates one per row and swaps its array with setPaths.
 */
package com.sina.mask.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sina.mask.R;
import com.sina.sinavideo.core.cache.ImageLoader;

public final class PicsGridAdapter extends BaseAdapter {
	private Context context;
	private String[] paths;
	private LayoutInflater inflater;

	public PicsGridAdapter(Context context, String[] paths) {
		this.context = context;
		this.paths = paths;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Nothing is refreshed here; the caller must call notifyDataSetChanged afterwards.
	 */
	public final void setPaths(String[] paths) {
		this.paths = paths;
	}

	@Override
	public final int getCount() {
		return paths == null ? 0 : paths.length;
	}

	@Override
	public final Object getItem(int position) {
		return paths[position];
	}

	@Override
	public final long getItemId(int position) {
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ImageView image = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.mimi_pics_item, null);
			image = (ImageView) convertView.findViewById(R.id.picture);
			// The ImageView is stored as the tag so that reused cells skip findViewById.
			convertView.setTag(image);
		} else {
			image = (ImageView) convertView.getTag();
		}

		ImageLoader.getInstance().display(image, paths[position], R.drawable.picture_icon_default, null);

		return convertView;
	}

	public final void release() {
		// Afterwards getCount returns 0, and since the inflater is null, no new cells can be
		// created.
		paths = null;
		context = null;
		inflater = null;
	}
}// end PicsGridAdapter
