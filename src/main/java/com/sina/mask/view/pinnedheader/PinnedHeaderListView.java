package com.sina.mask.view.pinnedheader;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that draws the header of the section at the top pinned over the list. The adapter must
 * be a PinnedSectionSource; the next section's header pushes the pinned one up as it arrives.
 */
public class PinnedHeaderListView extends ListView {

	/**
	 * Passed back to the adapter as the convert view; it is drawn here and never attached.
	 */
	private View pinnedHeader;

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (!(adapter instanceof PinnedSectionSource) || adapter.isEmpty() || getChildCount() == 0) {
			return;
		}
		// Positions of the adapter, not counting the list's own header views.
		int position = getFirstVisiblePosition() - getHeaderViewsCount();
		if (position < 0) {
			return;
		}
		PinnedSectionSource source = (PinnedSectionSource) adapter;
		int section = source.getSectionForPosition(position);
		pinnedHeader = source.getSectionView(section, pinnedHeader);
		if (pinnedHeader == null) {
			return;
		}
		if (pinnedHeader.getLayoutParams() == null) {
			pinnedHeader.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		pinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = pinnedHeader.getMeasuredHeight();
		pinnedHeader.layout(0, 0, width, height);

		// The next section's header row pushes the pinned header up.
		int offset = 0;
		if (getChildCount() > 1 && source.isSectionHeader(position + 1)) {
			int nextTop = getChildAt(1).getTop() - getPaddingTop();
			if (nextTop < height) {
				offset = nextTop - height;
			}
		}
		int saveCount = canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
		pinnedHeader.draw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
