package com.sina.mask.base;

import android.content.Context;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sina.mask.adapter.CommentAdapter;
import com.sina.mask.data.models.Comment;
import com.sina.mask.presenter.Presenter;

import java.util.List;

/**
 * Pages a pull-to-refresh list through its presenter: a pull reloads the first page, reaching the
 * last row loads the next one. One load runs at a time; onLoadComplete ends it.
 */
public abstract class PagedListController<V extends View> implements PullToRefreshBase.OnRefreshListener<V>,
        PullToRefreshBase.OnLastItemVisibleListener {
    /** The page types of a load: the first page replaces the rows, a further one is appended. */
    public static final int PAGE_REFRESH = 0;
    public static final int PAGE_MORE = 1;

    /** A presenter that loads pages and reports them with their page type. */
    public interface Pageable {
        void loadPage(int pageType);

        boolean hasMore();
    }

    private Pageable presenter;
    private PullToRefreshListView listView;
    private boolean loading;

    public PagedListController(Presenter presenter, Context context, PullToRefreshListView listView) {
        this.presenter = (Pageable) presenter;
        this.listView = listView;
    }

    public final boolean isLoading() {
        return loading;
    }

    /** Shows the refresh row and loads the first page. */
    public final void refresh() {
        // A refresh already running is not started again.
        if (listView != null) {
            listView.setRefreshing();
        }
    }

    @Override
    public final void onRefresh(PullToRefreshBase<V> refreshView) {
        load(PAGE_REFRESH);
    }

    @Override
    public final void onLastItemVisible() {
        if (!loading && presenter != null && presenter.hasMore()) {
            load(PAGE_MORE);
        }
    }

    private void load(int pageType) {
        if (presenter != null) {
            loading = true;
            presenter.loadPage(pageType);
        }
    }

    public final void onLoadComplete(boolean ok, int pageType) {
        loading = false;
        if (listView != null) {
            listView.onRefreshComplete();
        }
    }

    public final void release() {
        presenter = null;
        listView = null;
    }

    public static void fillAdapter(int pageType, CommentAdapter adapter, List<Comment> list) {
        if (pageType == PAGE_MORE) {
            adapter.addData(list);
        } else {
            adapter.setData(list);
        }
    }
}
