/*
 * Builds the followed-posts list: when the data is replaced, posts stored locally through
 * MimiStore are merged in and everything is sorted newest first by publish time. The list is
 * capped at 500, and read posts get lighter content text.
 */
package com.sina.mask.adapter;

import android.content.Context;

import com.sina.mask.R;
import com.sina.mask.data.models.Mimi;
import com.sina.mask.database.MimiStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class AttentionMimiAdapter extends MimiListAdapter implements Comparator<Object> {

	public AttentionMimiAdapter(Context context) {
		super(context);
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		Mimi mimi1 = (Mimi) lhs;
		Mimi mimi2 = (Mimi) rhs;
		// The sign of the difference is mapped to -1, 0 or 1, so later times sort first. For
		// example, 200 vs 100 gives 100 > 0, which returns -1 and puts 200 ahead.
		long result = mimi1.getPublishTime() - mimi2.getPublishTime();
		if (result > 0) {
			return -1;
		}
		if (result < 0) {
			return 1;
		}
		return 0;
	}

	@Override
	public final void setData(List<Mimi> data, boolean replace) {
		// On replace, stored items from MimiStore are merged into a copy of the incoming list
		// (which the caller caches), and then sorted. Appends are neither merged nor sorted.
		if (replace) {
			
			if(data != null){
				data = new ArrayList<Mimi>(data);
				List<Mimi> recentList = MimiStore.queryMimis(context);
				data.addAll(recentList);
				Collections.sort(data, this);
			}else{
				// With no incoming data, the stored list is passed on as returned, unsorted.
				data = MimiStore.queryMimis(context);
			}
		}

		super.setData(data, replace);
	}

	@Override
	public final int getMaxCount() {
		return 500;
	}

	@Override
	protected final void bindExtra(Mimi mimi, ViewHolder holder) {
		if (mimi.isReaded()) {
			holder.contentView.setTextColor(context.getResources().getColor(R.color.c_c1c1c1));
		}else{
			holder.contentView.setTextColor(context.getResources().getColor(R.color.c_333333));
		}
		holder.followStatus = mimi.getFollow_status();
	
	}

}// end AttentionMimiAdapter
