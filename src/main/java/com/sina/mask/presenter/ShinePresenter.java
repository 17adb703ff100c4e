package com.sina.mask.presenter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sina.mask.api.ShineApiClient;
import com.sina.mask.base.PagedListController;
import com.sina.mask.data.models.CommentInfo;
import com.sina.mask.json.response.ShineDetailResponseModel;
import com.sina.sinavideo.extra.RequestMarker;

import java.io.Serializable;

/**
 * A shine with its comments in pages, and the comment, reply, delete and report calls on it.
 * Results carry "request_type": 100 comment, 101 reply, 102 delete, 103 report; a page has its
 * page type there and in TYPE.
 */
public class ShinePresenter extends Presenter<ShineApiClient> implements PagedListController.Pageable {
    private String shineId;
    /** A shine opened at one comment loads that many comments at once, so the comment is among them. */
    private final int pageSize;
    private int page;
    private int loaded;
    private int count;

    public ShinePresenter(Context context, ShineApiClient apiClient, String shineId, boolean hasCommentTarget) {
        super(context, apiClient);
        this.shineId = shineId;
        this.pageSize = hasCommentTarget ? 100 : 20;
    }

    public void setShineId(String shineId) {
        this.shineId = shineId;
    }

    /** The next page loaded is the first. */
    public void resetPage() {
        page = 0;
        loaded = 0;
    }

    @Override
    public boolean hasMore() {
        return loaded < count;
    }

    @Override
    public void loadPage(int pageType) {
        if (pageType != PagedListController.PAGE_MORE) {
            resetPage();
        }
        track(apiClient.getShineDetail(shineId, page + 1, pageSize, this), pageType);
    }

    /** A reply names the comment it answers; a plain comment has none. */
    public void publishComment(String content, String shineId, String toUid, String replyToCommentId) {
        track(apiClient.addShineComment(shineId, content, toUid, replyToCommentId, this),
                TextUtils.isEmpty(replyToCommentId) ? 100 : 101);
    }

    public void delete(String shineId) {
        track(apiClient.deleteShine(shineId, this), 102);
    }

    public void report(String shineId) {
        track(apiClient.reportShine(shineId, this), 103);
    }

    public void cancelRequests() {
        apiClient.cancelCallback(this);
    }

    @Override
    public void notifySuccess(int id, RequestMarker data) {
        // The paging state follows each comment page received.
        if (data instanceof ShineDetailResponseModel && ((ShineDetailResponseModel) data).getData() != null) {
            CommentInfo comments = ((ShineDetailResponseModel) data).getData().getCommentlist();
            if (comments != null) {
                page = comments.getPage();
                count = comments.getCount();
                loaded = (page - 1) * pageSize + comments.getDataSize();
            }
        }
        super.notifySuccess(id, data);
    }

    @Override
    protected Intent result(boolean status, Serializable data, int type) {
        return super.result(status, data, type).putExtra("request_type", type);
    }
}
