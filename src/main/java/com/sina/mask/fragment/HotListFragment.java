/*
 * Shows a pull-to-refresh list of hot places and topics loaded from the server, and opens a list
 * screen for the entry the user taps. Building the view schedules a refresh 650 ms later. The
 * refresh callback sends one request and stores its id, and the success and error callbacks act
 * only on replies with that id. Each such reply ends the refresh and usually logs an analytics
 * event. The isRefreshing flag stops a second request from starting while one is still
 * outstanding.
 */
package com.sina.mask.fragment;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.sina.mask.R;
import com.sina.mask.activity.HotMimiListActivity;
import com.sina.mask.adapter.HotAdapter;
import com.sina.mask.base.BaseFragment;
import com.sina.mask.json.response.HotRecommentListResponseModel;
import com.sina.mask.view.pinnedheader.PinnedHeaderRefreshListView;
import com.sina.sinavideo.extra.RequestMarker;
import com.umeng.analytics.MobclickAgent;

public final class HotListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener<ListView> {

    private PinnedHeaderRefreshListView  listView;

    /**
     * Id of the latest hot-list request. Replies that carry any other id are ignored by both
     * callbacks.
     */
    private int                          requestId;

    private HotAdapter                   adapter;

    private ViewGroup                    headerView;

    /**
     * Set in onRefresh and cleared by finishRefresh on either success or error.
     */
    private boolean                      isRefreshing;

    @Override
    protected int getTabIndex() {
        return  2;
    }

    @Override
    protected void onSuccessReceived(int requestId, RequestMarker marker) {
        if (this.requestId == requestId) {
            if (marker != null && marker instanceof HotRecommentListResponseModel) {
                HotRecommentListResponseModel.DataObj obj = ((HotRecommentListResponseModel) marker)
                        .getData();
                // The adapter is created only on the first matching reply of the expected type, so
                // the empty view stays up until then.
                if (adapter == null) {
                    adapter = new HotAdapter(getActivity());
                    listView.setAdapter(adapter);
                }
                if (obj != null) {
                    adapter.setData(obj.getPlace_info(), obj.getTopic_info());
                }
                trackHotListEvent(true);
            }
            // Runs for every reply with the matching id, even one of an unexpected type, so the
            // refresh indicator always stops.
            finishRefresh();
        }
    }

    @Override
    protected void onRequestError(int requestId) {
        if (this.requestId == requestId) {
            finishRefresh();
            trackHotListEvent(false);
        }
    }
    
    @Override
    protected View createView(LayoutInflater inflater) {
        listView = (PinnedHeaderRefreshListView) inflater.inflate(R.layout.layout_pinned_listview_in_viewpager,
                null);
        listView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener) this);
        // After 650 ms, setRefreshing starts the library's refresh, which calls onRefresh to send
        // the first request.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setRefreshing();
            }
        }, 650);
        headerView = (ViewGroup) View.inflate(getActivity(), R.layout.mimi_attention_list_header,
                null);
        // The header with the no-content message stands in for the list while the adapter is
        // absent or empty.
        listView.setEmptyView(headerView);
        TextView desc = (TextView) headerView.findViewById(R.id.has_no_mimi_desc);
        desc.setText(R.string.has_not_look_mimi_desc);
        listView.setOnItemClickListener(this);
        return listView;
    }

    private void finishRefresh() {
        isRefreshing = false;
        listView.onRefreshComplete();
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Ignores pulls while a request is outstanding or before requestManager exists.
        if (requestManager != null && !isRefreshing) {
            isRefreshing = true;
            requestId = requestManager.getHotRecommendList(HotListFragment.this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object tagObj = view.getTag();
        // Only rows tagged with an ItemHolder open the list screen; other rows do nothing.
        if (tagObj != null && tagObj instanceof HotAdapter.ItemHolder) {
            HotAdapter.ItemHolder holder = (HotAdapter.ItemHolder) tagObj;
            Intent intent = new Intent(getActivity(), HotMimiListActivity.class);
            intent.putExtra("intent_data_id", holder.id);
            intent.putExtra("intent_data_kind", holder.kind);
            intent.putExtra("intent_data_title", holder.name);
            startActivity(intent);
        }
    }
    
    private void trackHotListEvent(boolean success){
        MobclickAgent.onEvent(getActivity(), success ? "hot_list_true" : "hot_list_false");
    }
}
