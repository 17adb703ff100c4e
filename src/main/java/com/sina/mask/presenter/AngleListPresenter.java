/*
 * Requests the category list and saves any list received into AngleCache before the result is
 * broadcast, so a receiver of that broadcast already finds the new list in the cache.
 */
package com.sina.mask.presenter;

import android.content.Context;

import com.sina.mask.api.ShineApiClient;
import com.sina.mask.cache.local.AngleCache;
import com.sina.mask.json.response.AngleListResponseModel;
import com.sina.sinavideo.extra.RequestMarker;

/**
 * Loads the server's category list; a list received is kept in AngleCache.
 */
public class AngleListPresenter extends Presenter<ShineApiClient> {

    public AngleListPresenter(Context context, ShineApiClient apiClient) {
        super(context, apiClient);
    }

    public void requestAngleList() {
        // This presenter sends only one kind of request, so its TYPE is always 0.
        track(apiClient.getAngleList(this), 0);
    }

    @Override
    public void notifySuccess(int id, RequestMarker data) {
        // A reply of another type, or one with null data, is still broadcast but not cached, and
        // the list saved earlier stays.
        if (data instanceof AngleListResponseModel && ((AngleListResponseModel) data).getData() != null) {
            AngleCache.save(context, ((AngleListResponseModel) data).getData());
        }
        super.notifySuccess(id, data);
    }
}
