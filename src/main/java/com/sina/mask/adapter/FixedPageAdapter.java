package com.sina.mask.adapter;

import android.content.Context;

/**
 * A topic list adapter that never reports having reached its limit and allows up to 1000 items.
 */
public abstract class FixedPageAdapter extends TopicMimiListAdapter {

    public FixedPageAdapter(Context context) {
        super(context);
    }

    /* (non-Javadoc)
     * @see com.sina.mask.adapter.MimiListAdapter#isReachedLimit()
     */
    @Override
    public final boolean isReachedLimit() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.sina.mask.adapter.MimiListAdapter#getMaxCount()
     */
    @Override
    public final int getMaxCount() {
        return 1000;
    }

}
