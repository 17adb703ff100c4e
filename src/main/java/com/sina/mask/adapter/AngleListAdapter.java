/*
 * Keeps its own copy of a category list and shows each category's name as one text row. The row
 * whose name equals the current name gets a different colour from the rest. A tap on a row passes
 * that row's position to the listener, if one is set.
 */
package com.sina.mask.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sina.mask.R;
import com.sina.mask.data.models.Angle;

import java.util.ArrayList;
import java.util.List;

/**
 * The categories to choose from; the current one is shown in another colour.
 */
public class AngleListAdapter extends BaseAdapter {

	public interface OnAngleSelectedListener {
		void onAngleSelected(int position);
	}

	private final Context context;
	/**
	 * The adapter owns this list, because setData copies into it, so later changes to the caller's
	 * list don't change the rows.
	 */
	private final List<Angle> angles = new ArrayList<Angle>();
	private String currentName;
	private OnAngleSelectedListener listener;

	public AngleListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Nothing is redrawn here; the new colour only appears once the list binds its rows again.
	 */
	public final void setCurrentName(String name) {
		currentName = name;
	}

	public final void setOnAngleSelectedListener(OnAngleSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * A null list leaves the adapter empty.
	 */
	public final void setData(List<Angle> list) {
		angles.clear();
		if (list != null) {
			angles.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return angles.size();
	}

	@Override
	public Angle getItem(int position) {
		// A position out of range gives null instead of throwing.
		return position >= 0 && position < angles.size() ? angles.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The cast requires the root of item_angle to be a TextView.
		TextView view = (TextView) (convertView != null ? convertView : View.inflate(context, R.layout.item_angle, null));
		String name = angles.get(position).getName();
		view.setText(name);
		// A null name never matches, so that row always gets the plain colour.
		view.setTextColor(context.getResources().getColor(name != null && name.equals(currentName) ? R.color.c_512c11 : R.color.c_333333));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onAngleSelected(position);
				}
			}
		});
		return view;
	}
}
