package com.sina.mask.view.pinnedheader;

import android.view.View;

/**
 * What PinnedHeaderListView needs from its adapter to find and draw the header of the section at
 * the top of the list.
 */
public interface PinnedSectionSource {

	int getSectionForPosition(int position);

	boolean isSectionHeader(int position);

	int getBaseViewType();

	View getSectionView(int section, View convertView);
}
