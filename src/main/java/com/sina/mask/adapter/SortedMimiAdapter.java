package com.sina.mask.adapter;

import android.content.Context;

import com.sina.mask.data.models.Mimi;
import com.sina.mask.database.MimiStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class SortedMimiAdapter extends TopicMimiListAdapter implements Comparator {

    private List<Mimi> storedMimis;

    @Override
    public int compare(Object lhs1, Object rhs2) {
        Mimi lhs = (Mimi) lhs1;
        Mimi rhs = (Mimi) rhs2;
        long delta = lhs.getPublishTime() - rhs.getPublishTime();
        // newest first
        return delta > 0 ? -1 : delta < 0 ? 1 : 0;
    }

    public SortedMimiAdapter(Context context) {
        super(context);
    }

    /* (non-Javadoc)
     * @see com.sina.mask.adapter.MimiListAdapter#getMaxCount()
     */
    @Override
    public final int getMaxCount() {
        return 20;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public final void setData(List<Mimi> data, boolean refresh) {
        // On refresh, locally stored mimis are merged into a copy of the caller's list (which the
        // caller caches) and the result is resorted newest first. With null data the stored list
        // is used as it comes, unsorted.
        // Without refresh, data passes through untouched.
        if(refresh){
            clearStoredMimis();
            storedMimis = MimiStore.queryMimis(context);
            if(data != null){
                data = new ArrayList<Mimi>(data);
                data.addAll(storedMimis);
                Collections.sort(data, this);
            } else {
                data = storedMimis;
            }
        }
        super.setData(data, refresh);
    }

    public final void removeStoredMimis() {
        // Must run before clearStoredMimis, which nulls the list that removeMimis needs.
        removeMimis(storedMimis);
        clearStoredMimis();
        notifyDataSetChanged();
    }

    /* (non-Javadoc)
     * @see com.sina.mask.adapter.MimiListAdapter#release()
     */
    @Override
    public final void release() {
        clearStoredMimis();
        super.release();
    }
    
    private void clearStoredMimis() {
        if(storedMimis != null){
            storedMimis.clear();
            storedMimis = null;
        }
    }

}
