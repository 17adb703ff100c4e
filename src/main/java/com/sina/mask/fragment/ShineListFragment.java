/*
 * Shows one category's shines in a pull-to-refresh list, asking ShineListPresenter for pages and
 * getting each page back as a local broadcast on the presenter's action, not as a callback.
 * onCreateView builds the list, registers the receiver for that action and for the publish, delete
 * and comment-count broadcasts, then starts a refresh that loads page 1. Reaching the last row
 * loads the next page while the server's count is not yet shown. The fields page, count and
 * loading are shared between load and onPage. The receiver registered in onCreateView is
 * unregistered in onDestroyView.
 */
package com.sina.mask.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sina.mask.R;
import com.sina.mask.SinaMaskApplication;
import com.sina.mask.activity.ShineDetailActivity;
import com.sina.mask.activity.ShineListActivity;
import com.sina.mask.adapter.ShineListAdapter;
import com.sina.mask.data.models.Shine;
import com.sina.mask.data.models.ShineInfo;
import com.sina.mask.json.response.ShineListResponseModel;
import com.sina.mask.presenter.Presenter;
import com.sina.mask.presenter.ShineListPresenter;

/**
 * A category's shines, newest first, page by page from the server. The rows follow the local
 * broadcasts of a shine published, deleted or commented.
 */
public class ShineListFragment extends Fragment implements PullToRefreshBase.OnRefreshListener<ListView>,
        PullToRefreshBase.OnLastItemVisibleListener, AdapterView.OnItemClickListener {
    private static final String ARG_CATE_ID = "cate_id";
    private static final String ARG_CATE_NAME = "cate_name";

    private String cateId;
    private String cateName;
    private PullToRefreshListView listView;
    private ShineListAdapter adapter;
    private ShineListPresenter presenter;
    private int page;
    private int count;
    private boolean loading;

    /**
     * A single receiver picks its work by action: a page result goes to onPage, and the other
     * three actions change rows of the adapter in place.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (presenter.getAction().equals(action)) {
                onPage(intent);
            } else if ("com.sina.mask.fragment.ADD_OFFLINE_DATA".equals(action)) {
                Shine shine = (Shine) intent.getSerializableExtra(Presenter.DATA);
                // Only a shine of this list's category, or any in the list of all, is shown.
                if (shine != null && (TextUtils.isEmpty(cateId) || cateId.equals(String.valueOf(shine.getCateid()))
                        || cateName != null && cateName.equals(shine.getCatename()))) {
                    // The list is newest first, so a newly published shine goes to the top.
                    adapter.addFirst(shine);
                }
            } else if ("action_shine_deleted".equals(action)) {
                // Rows are matched by the shine id string carried in the broadcast.
                adapter.remove(intent.getStringExtra("intent_data_shine_id"));
            } else if ("action_update_comment_count".equals(action)) {
                // A broadcast without the count extra sets the count to 0.
                adapter.setCommentCount(intent.getStringExtra("intent_data_shine_id"),
                        intent.getIntExtra("intent_data_comment_count", 0));
            }
        }
    };

    /**
     * The category travels in the fragment's arguments, which Android keeps when it recreates the
     * fragment, and onCreateView reads it back from there.
     */
    public static ShineListFragment newInstance(String cateId, String cateName) {
        ShineListFragment fragment = new ShineListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CATE_ID, cateId);
        args.putString(ARG_CATE_NAME, cateName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty or null cateId is the list of all categories, and the receiver then accepts a
        // shine of any category.
        cateId = getArguments().getString(ARG_CATE_ID);
        cateName = getArguments().getString(ARG_CATE_NAME);
        View root = inflater.inflate(R.layout.fragment_shine_list, container, false);
        listView = (PullToRefreshListView) root.findViewById(R.id.shine_list_view);
        listView.setEmptyView(root.findViewById(R.id.shine_list_empty));
        adapter = new ShineListAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        listView.setOnLastItemVisibleListener(this);
        listView.setOnItemClickListener(this);
        Activity activity = getActivity();
        presenter = new ShineListPresenter(activity, ((SinaMaskApplication) activity.getApplication()).getApiClient());
        IntentFilter filter = new IntentFilter(presenter.getAction());
        filter.addAction("com.sina.mask.fragment.ADD_OFFLINE_DATA");
        filter.addAction("action_shine_deleted");
        filter.addAction("action_update_comment_count");
        // The receiver is registered before the first load starts, so the broadcast with page 1
        // has somewhere to arrive.
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
        // This shows the refresh header and calls onRefresh, which loads page 1.
        listView.setRefreshing();
        return root;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // A pull always reloads from page 1, and onPage then replaces the rows because page > 1 is
        // false.
        load(1);
    }

    @Override
    public void onLastItemVisible() {
        // For example, with count 45, 20 rows shown and no load pending, page 2 is requested; once
        // 45 rows are shown, no more pages are requested.
        if (!loading && adapter.getCount() < count) {
            load(page + 1);
        }
    }

    private void load(int pageToLoad) {
        // loading is set here and cleared in onPage, which runs after a failure too, because
        // Presenter also broadcasts failures.
        loading = true;
        presenter.loadPage(cateId, pageToLoad);
    }

    private void onPage(Intent intent) {
        loading = false;
        // The refresh header is closed on every result, failed or not, so it never keeps spinning.
        listView.onRefreshComplete();
        Object data = intent.getSerializableExtra(Presenter.DATA);
        // STATUS is false when the request failed or the reply's code was not success, and the
        // rows then stay as they were.
        if (intent.getBooleanExtra(Presenter.STATUS, false) && data instanceof ShineListResponseModel) {
            ShineInfo info = ((ShineListResponseModel) data).getData();
            if (info != null) {
                page = info.getPage();
                count = info.getCount();
                // Page 1 replaces the rows and any later page is appended: a reply with page 3
                // appends, one with page 1 replaces.
                adapter.setData(info.getShinedata(), page > 1);
                // The publish bar hides while scrolling once there are rows to scroll.
                if (adapter.getCount() > 0 && getActivity() instanceof ShineListActivity) {
                    ((ShineListActivity) getActivity()).enableScrollHide();
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // A shine not yet published (no id) has no detail on the server.
        if (item instanceof Shine && ((Shine) item).getShid() != 0) {
            ShineDetailActivity.start(this, (Shine) item, false);
        }
    }

    /** A shine published from this list (request 123) is shown at the top. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            // getRefreshableView is the inner ListView, and selecting row 0 scrolls it to the top,
            // where addFirst put the new shine.
            listView.getRefreshableView().setSelection(0);
        }
    }

    @Override
    public void onDestroyView() {
        // The fragment is still attached here, so getActivity gives the same context the receiver
        // was registered with.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroyView();
    }
}
