package com.sina.mask.presenter;

import android.content.Context;

import com.sina.mask.api.ShineApiClient;

/**
 * Loads a category's shines page by page; TYPE is the page number.
 */
public class ShineListPresenter extends Presenter<ShineApiClient> {

    public ShineListPresenter(Context context, ShineApiClient apiClient) {
        super(context, apiClient);
    }

    public void loadPage(String cateId, int page) {
        track(apiClient.getShineList(cateId, page, this), page);
    }
}
