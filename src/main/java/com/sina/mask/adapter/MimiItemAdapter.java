/*
 * A Mimi list adapter limited to 20 items that binds no extra fields.
 */
package com.sina.mask.adapter;

import android.content.Context;

import com.sina.mask.data.models.Mimi;

public abstract class MimiItemAdapter extends MimiListAdapter {

    public MimiItemAdapter(Context context) {
        super(context);
    }

    /* (non-Javadoc)
     * @see com.sina.mask.adapter.MimiListAdapter#getMaxCount()
     */
    @Override
    public final int getMaxCount() {
        return 20;
    }

    @Override
    protected final void bindExtra(Mimi data, ViewHolder holder) {
    }

}
