/*
 * Holds the rows of a shine list and draws each one with its author, first picture, text and
 * comment count. Rows are loaded page by page, and a new shine can be put on top. Rows can also be
 * removed by id, or have their comment count changed.
 */
package com.sina.mask.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.mask.R;
import com.sina.mask.data.models.Shine;
import com.sina.sinavideo.core.cache.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a category's shine list, newest first: author, picture, text, comment count.
 */
public class ShineListAdapter extends BaseAdapter {
	private final Context context;
	private final List<Shine> shines = new ArrayList<Shine>();

	public ShineListAdapter(Context context) {
		this.context = context;
	}

	/** Page 1 replaces the rows, a later page is appended. */
	public final void setData(List<Shine> list, boolean append) {
		// When append is true, the old rows stay and the new ones are added after them.
		if (!append) {
			shines.clear();
		}
		if (list != null) {
			shines.addAll(list);
		}
		notifyDataSetChanged();
	}

	public final void addFirst(Shine shine) {
		// The new shine goes to position 0 and pushes the other rows down by one.
		shines.add(0, shine);
		notifyDataSetChanged();
	}

	public final void remove(String shineId) {
		// The loop runs backwards so that removing a row doesn't skip the row after it. Every row
		// with this id is removed, not only the first.
		for (int i = shines.size() - 1; i >= 0; i--) {
			// Ids are compared as strings, so a shid of 42 matches "42".
			if (String.valueOf(shines.get(i).getShid()).equals(shineId)) {
				shines.remove(i);
			}
		}
		notifyDataSetChanged();
	}

	public final void setCommentCount(String shineId, int count) {
		for (Shine shine : shines) {
			if (String.valueOf(shine.getShid()).equals(shineId)) {
				shine.setComtimes(count);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return shines.size();
	}

	@Override
	public Shine getItem(int position) {
		return shines.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : View.inflate(context, R.layout.item_shine, null);
		Shine shine = shines.get(position);
		((TextView) view.findViewById(R.id.shine_item_name)).setText(Shine.isAnonymous(shine.getAnonymous())
				? context.getString(R.string.default_nickname) : shine.getNickName());
		// Only the first thumbnail is shown. With no pictures, null is passed and the placeholder
		// image appears.
		String[] pictures = shine.getShine_img_thumbnail();
		ImageLoader.getInstance().display((ImageView) view.findViewById(R.id.shine_item_image),
				pictures != null && pictures.length > 0 ? pictures[0] : null, R.drawable.default_image_for_list, null);
		((TextView) view.findViewById(R.id.shine_item_content)).setText(shine.getContent());
		((TextView) view.findViewById(R.id.shine_item_comments)).setText(context.getString(R.string.shine_comment_count, shine.getComtimes()));
		return view;
	}
}
