package com.sina.mask.view.pinnedheader;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

/**
 * Pull-to-refresh wrapper around a PinnedHeaderListView.
 */
public class PinnedHeaderRefreshListView extends PullToRefreshAdapterViewBase<PinnedHeaderListView> {

	public PinnedHeaderRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected PinnedHeaderListView createRefreshableView(Context context, AttributeSet attrs) {
		PinnedHeaderListView listView = new PinnedHeaderListView(context, attrs);
		listView.setId(android.R.id.list);
		return listView;
	}
}
