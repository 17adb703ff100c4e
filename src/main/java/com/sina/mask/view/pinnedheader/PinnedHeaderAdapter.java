/*
 * Flattens a list of sections, each shown as a header row followed by its items, into the single
 * position range a list adapter uses. Subclasses supply the section count, the item count per
 * section, the item data and both kinds of view. getCount, getItem, getView and getItemViewType
 * turn a flat position into a section and item index by walking the sections in order. The section
 * count, the item counts, the total and each resolved position are cached, and only the two notify
 * methods clear those caches, so a subclass must call one of them whenever its data changes.
 */
package com.sina.mask.view.pinnedheader;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class PinnedHeaderAdapter extends BaseAdapter implements
		PinnedSectionSource {

	/**
	 * Headers report this value plus 1 as their view type and items report 0, so with 0 here the
	 * types are 0 and 1, which fits getViewTypeCount of 2.
	 */
	private static int baseViewType = 0;
	/**
	 * Keyed by flat position; itemCountCache below is keyed by section index instead.
	 */
	private SparseArray<Integer> sectionIndexCache = new SparseArray<Integer>();
	private SparseArray<Integer> itemIndexCache = new SparseArray<Integer>();
	private SparseArray<Integer> itemCountCache = new SparseArray<Integer>();

	/**
	 * -1 means not yet computed, because 0 is a valid count for an empty adapter.
	 */
	private int totalCount = -1;
	private int sectionCount = -1;

	@Override
	public void notifyDataSetChanged() {

		// The caches are cleared before super, so any getCount or getView that the notification
		// triggers recomputes from the current data.
		sectionIndexCache.clear();
		itemIndexCache.clear();
		itemCountCache.clear();

		totalCount = -1;
		sectionCount = -1;

		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {

		sectionIndexCache.clear();
		itemIndexCache.clear();
		itemCountCache.clear();

		totalCount = -1;
		sectionCount = -1;
		super.notifyDataSetInvalidated();
	}

	@Override
	public final int getCount() {
		if (totalCount >= 0) {
			return totalCount;
		}

		int count = 0;
		for (int i = 0; i < getSectionCount(); i++) {
			// The +1 is each section's header row; sections with 2 and 3 items give 3 + 4 = 7
			// rows.
			count += getCachedItemCount(i) + 1;
		}

		totalCount = count;

		return totalCount;
	}

	@Override
	public final Object getItem(int position) {
		int section = getSectionForPosition(position);
		int itemIndex = getItemIndexForPosition(position);

		return getItemData(section, itemIndex);
	}

	@Override
	public final long getItemId(int position) {
		int section = getSectionForPosition(position);
		int itemIndex = getItemIndexForPosition(position);

		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		int section = getSectionForPosition(position);
		int itemIndex = getItemIndexForPosition(position);

		if (isSectionHeader(position)) {
			return getSectionView(section, convertView);
		} else {
			return getItemView(section, itemIndex, convertView);
		}
	}

	@Override
	public final int getItemViewType(int position) {
		if (isSectionHeader(position)) {
			int section = getSectionForPosition(position);
			return this.getBaseViewType() + 1;
		} else {
			int section = getSectionForPosition(position);
			int itemIndex = getItemIndexForPosition(position);

			return 0;
		}
	}

	@Override
	public final int getViewTypeCount() {
		return 2;
	}

	@Override
	public final int getSectionForPosition(int position) {
		Integer idx = sectionIndexCache.get(position);
		if (idx == null) {
			int near = 0;
			for (int i = 0; i < getSectionCount(); i++) {
				// Section i covers its header plus its items: with item counts 2 and 3, section 0
				// spans positions 0 to 2 and section 1 spans 3 to 6, so position 4 maps to section
				// 1.
				int end = near + getCachedItemCount(i) + 1;
				if (position >= near && position < end) {
					sectionIndexCache.put(position, i);
					return i;
				}
				near = end;
			}
			// A position past the last row falls back to section 0 and is not cached.
			return 0;
		} else {
			return idx;
		}
	}

	private int getItemIndexForPosition(int position) {
		Integer idx = itemIndexCache.get(position);
		if (idx == null) {
			int near = 0;
			for (int i = 0; i < getSectionCount(); i++) {
				int end = near + getCachedItemCount(i) + 1;
				if (position >= near && position < end) {
					// A header row yields -1; in the example above, position 4 gives 4 - 3 - 1 =
					// 0, the first item of section 1.
					int itemIndex = position - near - 1;
					itemIndexCache.put(position, itemIndex);
					return itemIndex;
				}
				near = end;
			}
			return 0;
		} else {
			return idx;
		}
	}

	@Override
	public final boolean isSectionHeader(int position) {
		// Not cached: true only when the position is exactly a section's first row, such as 0 or 3
		// in the example above.
		int near = 0;
		for (int i = 0; i < getSectionCount(); i++) {
			if (position == near) {
				return true;
			} else if (position < near) {
				return false;
			}
			near += getCachedItemCount(i) + 1;
		}
		return false;
	}

	@Override
	public final int getBaseViewType() {
		return baseViewType;
	}

	private int getCachedItemCount(int section) {
		// The subclass is asked once per section until a notify method clears the cache.
		Integer ret = itemCountCache.get(section);
		if (ret != null) {
			return ret;
		} else {
			int count = getItemCountForSection(section);
			itemCountCache.put(section, count);
			return count;
		}
	}

	private int getSectionCount() {
		if (sectionCount >= 0) {
			return sectionCount;
		} else {
			sectionCount = computeSectionCount();
			return sectionCount;
		}
	}

	public abstract int computeSectionCount();

	public abstract int getItemCountForSection(int section);

	@Override
	public abstract View getSectionView(int section, View convertView);

	public abstract Object getItemData(int section, int itemIndex);

	public abstract View getItemView(int section, int itemIndex,
			View convertView);

}
