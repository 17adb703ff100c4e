/*
 * Shows the hot post list in a pull-to-refresh list. Cached posts and topics from the local
 * database are bound at once, and a refresh starts 650 ms after the view is built. A refresh runs
 * the locator first. When location finishes, the hot-list request is sent, and its reply replaces
 * both the shown list and the cached copies. Scrolling to the last item asks for page + 1 and
 * appends it when the adapter reports its limit reached. Vote requests sent from the adapter are
 * matched back by request id, and every network reply is routed by the stored request ids.
 */
package com.sina.mask.fragment;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sina.mask.R;
import com.sina.mask.activity.MimiDetailActivity;
import com.sina.mask.activity.MimiPublishActivity;
import com.sina.mask.adapter.MimiListAdapter;
import com.sina.mask.adapter.TopicMimiListAdapter;
import com.sina.mask.analytics.VoteTracker;
import com.sina.mask.base.BaseFragment;
import com.sina.mask.data.models.HotSecretInfo;
import com.sina.mask.data.models.Mimi;
import com.sina.mask.data.models.Topic;
import com.sina.mask.database.HotMimiOperator;
import com.sina.mask.database.HotTopicOperator;
import com.sina.mask.json.response.AttitudeResponseModel;
import com.sina.mask.json.response.HotMimiListResponseModel;
import com.sina.mask.json.response.LoginGetSessionResponseModel;
import com.sina.mask.location.AbstractLocator;
import com.sina.sinavideo.extra.RequestMarker;
import com.sina.sinavideo.util.Logger;
import com.sina.sinavideo.util.ui.ToastManager;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own item-click, last-item and refresh listener; the request ids returned by
 * requestManager are the only link between a sent request and its reply.
 */
public final class HotMimiListFragment extends BaseFragment implements
        AdapterView.OnItemClickListener,
        PullToRefreshBase.OnLastItemVisibleListener,
        PullToRefreshBase.OnRefreshListener<ListView> {

    PullToRefreshListView listView;

    private View footerView;

    /**
     * Null until the first bindList; code paths that can run before then check it for null.
     */
    private TopicMimiListAdapter adapter;

    /**
     * The load-more label inside the footer; null until the first bindList adds the footer, which
     * is why setLoadMoreVisible checks it.
     */
    private View loadMoreText;
    private ViewGroup headerView;

    // 定位到的位置
    private AbstractLocator locationHelper;

    // 接口需要参数
    private int page;

    // 接口需要参数
    private String minId;

    /**
     * True while a next-page request is outstanding; it is changed only through setLoadMoreVisible
     * and stops onLastItemVisible from sending a second page request.
     */
    private boolean isLoadingMore;

    /**
     * Guards onRefresh so that a pull during a running refresh does not restart location; cleared
     * in finishLoading, which the session-retry path skips, so it stays set until the repeated
     * request ends.
     */
    private boolean isRefreshing;

    /**
     * Vote direction, true for positive, per vote request id; written in sendVote and read when
     * that request's reply or error arrives.
     */
    private HashMap<Integer, Boolean> pendingAttitudes;

    /**
     * Id of the latest full hot-list request, compared first in both reply handlers.
     */
    private int hotRequestId;

    /**
     * Id of the latest next-page request; it is cancelled if a full-list reply arrives while it is
     * still running.
     */
    private int loadMoreRequestId;

    @Override
    protected final void onSuccessReceived(final int requestId,
            final RequestMarker response) {
        // Replies are routed by request id: full list, next page, and otherwise a vote reply.
        if (hotRequestId == requestId) {
            // 热门贴接口返回
            if (isLoadingMore) {
                // 如果还在加载更多，需要停止
                requestManager.cancelRequest(loadMoreRequestId);
                // A fresh full list makes the pending page stale, since page and minId are about
                // to be replaced.
                setLoadMoreVisible(false);
            }
            HotSecretInfo hotSecretInfo = null;
            if (response != null) {
                if (response instanceof LoginGetSessionResponseModel) {
                    // 获取登录会话后重新请求
                    if (requestManager.setSessionId(response)) {
                        // When setSessionId accepts the session, the hot-list request is sent
                        // again and the method returns without finishLoading, so the refresh
                        // indicator keeps spinning until the repeated request replies.
                        hotRequestId = requestManager.getHotMimiList(this);
                        return;
                    }
                } else if (response instanceof HotMimiListResponseModel) {
                    hotSecretInfo = ((HotMimiListResponseModel) response)
                            .getData();
                }
                // An empty list still records page and minId and logs success, but leaves the
                // shown and cached lists untouched; only a non-empty list replaces them.
                if (hotSecretInfo != null
                        && hotSecretInfo.getSecretlist() != null) {
                    minId = hotSecretInfo.getSecretlist().getMinid();
                    page = hotSecretInfo.getSecretlist().getPage();
                    final List<Mimi> mimis = hotSecretInfo.getSecretlist()
                            .getList();
                    if (mimis != null) {
                        final int size = mimis.size();
                        if (size > 0) {
                            bindList(mimis, extractTopics(hotSecretInfo));
                            setLoadedCount(size);
                            // These database copies are what createView binds the next time the
                            // view is built.
                            HotMimiOperator.replaceHotMimiList(getActivity(),
                                    mimis);
                            HotTopicOperator.replaceHotTopicList(getActivity(),
                                    extractTopics(hotSecretInfo));
                        }
                    }
                    reportHotListEvent(true);
                }
            }
            // Reached for every hot-list reply except a successful session retry, including null
            // and unrecognised responses, which end the refresh without an error toast.
            finishLoading(false);
        } else if (loadMoreRequestId == requestId) {
            // 加载更多
            setLoadMoreVisible(false);
            // Replies of any other type only hide the footer.
            if (response != null && response instanceof HotMimiListResponseModel) {
                final HotSecretInfo hotSecretInfo = ((HotMimiListResponseModel) response)
                        .getData();
                if (hotSecretInfo != null
                        && hotSecretInfo.getSecretlist() != null) {
                    minId = hotSecretInfo.getSecretlist().getMinid();
                    page = hotSecretInfo.getSecretlist().getPage();
                    final List<Mimi> mimis = hotSecretInfo.getSecretlist()
                            .getList();
                    int size = 0;
                    if (mimis != null) {
                        size = mimis.size();
                        if (size > 0) {
                            adapter.setData(mimis, extractTopics(hotSecretInfo),
                                    false);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // A page with zero items also reaches setLoadedCount, so the limit is updated
                    // with 0, as the missing-data branch does directly.
                    setLoadedCount(size);
                } else {
                    adapter.updateLimit(0);
                }
                reportHotListEvent(true);
            }
        } else {
            // 点赞、取消点赞
            if (adapter != null && adapter.removePending(requestId)) {
                if (response != null
                        && response instanceof AttitudeResponseModel) {
                    final AttitudeResponseModel.DataObj obj = ((AttitudeResponseModel) response)
                            .getData();
                    if (obj != null) {
                        final int id = obj.getSecretid();
                        final int attitude = obj.getAttitude();
                        final int score = obj.getScore();
                        HotMimiOperator.updateMimiAttitudeAndScore(
                                getActivity(), id, attitude, score);
                    }
                    // The unboxing relies on sendVote having stored a direction under the same id;
                    // the last argument is true here and false in onRequestError.
                    VoteTracker.trackVote(
                            getActivity(),
                            pendingAttitudes.get(requestId).booleanValue(),
                            true);
                }
            }
        }
    }

    /**
     * Returns the reply's topic list, or null when the reply or its topic list is missing; callers
     * pass that null straight to the adapter.
     */
    private static List<Topic> extractTopics(final HotSecretInfo hotSecretInfo) {
        List<Topic> topics = null;
        if (hotSecretInfo != null && hotSecretInfo.getTopiclist() != null) {
            topics = hotSecretInfo.getTopiclist().getList();
        }
        return topics;
    }

    @Override
    protected final void onRequestError(final int requestId) {
        // A failed refresh closes the indicator with an error toast. A failed page only hides the
        // footer, so page is unchanged and the same page is asked for again when the last item
        // next shows.
        if (hotRequestId == requestId) {
            finishLoading(true);
            reportHotListEvent(false);
        } else if (loadMoreRequestId == requestId) {
            setLoadMoreVisible(false);
            reportHotListEvent(false);
        } else {
            // 点赞 取消点赞
            if (adapter != null && adapter.removePending(requestId)) {
                VoteTracker.trackVote(getActivity(),
                        pendingAttitudes.get(requestId).booleanValue(), false);
            }
        }
    }

    @Override
    protected final View createView(final LayoutInflater inflater) {
        // The map must exist before any vote can be sent, since sendVote writes to it.
        pendingAttitudes = new HashMap<Integer, Boolean>();
        // Only onLocationFinished sends the hot-list request, and onLocationUnavailable ends the
        // refresh with an error; the received location itself is not used here.
        locationHelper = new AbstractLocator(getActivity()) {

            @Override
            public final void onLocationUnavailable() {
                finishLoading(true);
            }

            @Override
            public final void onLocationReceived(final AMapLocation location) {
            }

            @Override
            public final void onLocationFinished() {
                if (adapter != null) {
                    // Outstanding votes are cancelled before the list is reloaded.
                    adapter.cancelPending(requestManager);
                }
                hotRequestId = requestManager
                        .getHotMimiList(HotMimiListFragment.this);
            }
        };
        listView = (PullToRefreshListView) inflater.inflate(
                R.layout.layout_listview_in_viewpager, null);
        headerView = (ViewGroup) inflater.inflate(R.layout.mimi_list_header,
                null);
        // The header layout serves as the empty view, shown while the list has no items.
        listView.setEmptyView(headerView);
        View descView = headerView.findViewById(R.id.has_no_mimi_desc);
        int textSize = getResources().getDimensionPixelSize(R.dimen.sp_1x_18);
        SpannableString content = new SpannableString(getResources().getString(
                R.string.has_no_hot_mimi_desc));
        // Characters 10 to 12 of the description string get the larger absolute size; the string
        // must be at least 13 characters long for setSpan to accept this range.
        content.setSpan(new AbsoluteSizeSpan(textSize), 10, 13,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) descView).setText(content);
        listView.setOnRefreshListener(this);
        listView.setOnLastItemVisibleListener(this);
        listView.setOnItemClickListener(this);
        final List<Mimi> mimis = HotMimiOperator
                .loadHotMimiList(getActivity());
        final List<Topic> topics = HotTopicOperator
                .loadHotTopicList(getActivity());
        // Cached posts are shown immediately; with no cache the adapter stays null until the first
        // network reply.
        if (mimis != null && mimis.size() > 0) {
            bindList(mimis, topics);
        }
        if (listView != null) {
            // After 650 ms the list enters the refreshing state, which leads into onRefresh and
            // from there into location and the network request.
            listView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    listView.setRefreshing();
                }
            }, 650);
        }
        return listView;
    }

    @Override
    protected final int getTabIndex() {
        return 1;
    }

    @Override
    public final void onRefresh(final PullToRefreshBase<ListView> refreshView) {
        // When requestManager is null the pull is ignored and isRefreshing stays false.
        if (requestManager != null && !isRefreshing) {
            isRefreshing = true;
            if (locationHelper != null) {
                locationHelper.startLocation();
            }
        }
    }

    @Override
    public final void onLastItemVisible() {
        Logger.debug("abc", "onLastItemVisible === mIsGetMore = "
                + isLoadingMore);
        if (!isLoadingMore && requestManager != null) {
            Logger.debug(
                    "abc",
                    "onLastItemVisible === canGetMore = "
                            + (adapter == null ? false : adapter.isReachedLimit()));
            // isReachedLimit depends on the count last passed to setLoadedCount; page + 1 asks for
            // the page after the one the last reply reported.
            if (adapter != null && adapter.isReachedLimit()) {
                setLoadMoreVisible(true);
                loadMoreRequestId = requestManager.getHotMimiListPage(page + 1, this);
            }
        }
    }

    /**
     * Clears isRefreshing so the next pull can start. On error a toast is shown and the indicator
     * closes 500 ms later; otherwise it closes at once.
     */
    private void finishLoading(final boolean showError) {
        isRefreshing = false;
        if (showError) {
            ToastManager.peekInstance().show("请求失败", Toast.LENGTH_SHORT);
            listView.postDelayed(new Runnable() {

                @Override
                public final void run() {
                    listView.onRefreshComplete();
                }
            }, 500);
        } else {
            listView.onRefreshComplete();
        }
    }

    @Override
    public final void onItemClick(final AdapterView<?> parent, final View view,
            final int position, final long id) {
        // Only rows tagged with a MimiListAdapter.ViewHolder open the detail screen; views without
        // that tag, such as the footer, are ignored.
        final Object tag = view.getTag();
        if (tag != null && tag instanceof MimiListAdapter.ViewHolder) {
            final MimiListAdapter.ViewHolder holder = (MimiListAdapter.ViewHolder) tag;
            final Intent intent = new Intent(getActivity(),
                    MimiDetailActivity.class);
            // Every extra is copied from the holder, so the detail screen opens with the values
            // the row last showed.
            intent.putExtra("intent_data_sid", holder.id);
            intent.putExtra("intent_data_content",
                    holder.contentView == null ? null : holder.contentView
                            .getText());
            intent.putExtra("intent_data_latitude",
                    holder.latitude);
            intent.putExtra("intent_data_longitude",
                    holder.longitude);
            intent.putExtra("intent_data_is_sp_lonlat",
                    holder.spLonlat);
            intent.putExtra("intent_data_attitude",
                    holder.attitude);
            intent.putExtra("intent_data_publictime",
                    holder.publishTime);
            intent.putExtra("intent_data_score", holder.score);
            intent.putExtra("intent_data_isme", holder.isMe);
            intent.putExtra("intent_data_nickname",
                    holder.nickName);
            intent.putExtra("intent_data_comment_data",
                    holder.cmtCount);
            // Request code 100 is the one onActivityResult checks for.
            startActivityForResult(intent, 100);
        }
    }

    @Override
    public final void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == Activity.RESULT_OK
                && data != null) {
            // -2147483647 is the default for a missing extra and marks that value as absent; a
            // returned post id equal to it is treated as no id at all.
            final int id = data.getExtras().getInt(
                    "intent_data_sid", -2147483647);
            if (id != -2147483647) {
                final int attitude = data.getExtras().getInt(
                        "intent_data_attitude",
                        -2147483647);
                final int score = data.getExtras().getInt(
                        "intent_data_score", -2147483647);
                final int cmtCount = data.getExtras().getInt(
                        "intent_data_comment_data",
                        -2147483647);
                if (adapter != null) {
                    final List<Mimi> mimis = adapter.getMimis();
                    if (mimis != null && mimis.size() > 0) {
                        // Only the first post with the matching id is changed, and only in the
                        // fields the detail screen returned; the adapter is refreshed once and the
                        // loop stops.
                        for (final Mimi m : mimis) {
                            if (m != null && m.getId() == id) {
                                if (cmtCount != -2147483647) {
                                    m.setCmtCount(String.valueOf(cmtCount));
                                }
                                if (score != -2147483647) {
                                    m.setScore(score);
                                }
                                if (attitude != -2147483647) {
                                    m.setAttitude(attitude);
                                }
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Pending votes are cancelled through requestManager before the adapter is released.
        // Nulling the adapter then makes any late vote reply skip the pendingAttitudes lookup.
        if (adapter != null) {
            adapter.cancelPending(requestManager);
            adapter.release();
            adapter = null;
        }
        if (locationHelper != null) {
            locationHelper.release();
            locationHelper = null;
        }
        if (pendingAttitudes != null) {
            pendingAttitudes.clear();
            pendingAttitudes = null;
        }
        super.onDestroy();
    }

    /**
     * The first call builds the adapter, adds the load-more footer and attaches the adapter, so
     * the footer is added only once. Later calls pass the new data with the true flag and refresh
     * the rows.
     */
    private void bindList(final List<Mimi> mimis, final List<Topic> topicList) {
        if (adapter == null) {
            adapter = new TopicMimiListAdapter(getActivity()) {

                // A full page of 1000 (the request's page size) allows loading the next page.
                @Override
                public final int getMaxCount() {
                    return 1000;
                }

                @Override
                public final void sendVote(final String id,
                        final boolean positive) {
                    final int requestId = requestManager
                            .addSecretAttitude(id, positive, HotMimiListFragment.this);
                    // Both maps are keyed by the same request id. The reply handlers use
                    // removePending to accept the reply and pendingAttitudes to recover the vote
                    // direction. Entries in pendingAttitudes are only cleared in onDestroy.
                    putPending(requestId, id);
                    pendingAttitudes.put(requestId, positive);
                }

                @Override
                public final void onTopicClick(final int type,
                        final int topicId, final String topicName) {
                    final Intent intent = new Intent(HotMimiListFragment.this.getActivity(),
                            MimiPublishActivity.class);
                    // A topic id of 0 is sent as a null tid.
                    intent.putExtra("intent_data_tid",
                            topicId == 0 ? null : String.valueOf(topicId));
                    intent.putExtra("intent_data_topic_info",
                            topicName);
                    // The result of request 124 goes to the hosting activity, not to this
                    // fragment's onActivityResult.
                    HotMimiListFragment.this.getActivity().startActivityForResult(intent,
                            124);
                }
            };
            adapter.setData(mimis, topicList, true);
            footerView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.mimi_list_item_foot, null);
            loadMoreText = footerView.findViewById(R.id.load_more_text);
            listView.getRefreshableView().addFooterView(footerView);
            listView.setAdapter(adapter);
        } else {
            adapter.setData(mimis, topicList, true);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps isLoadingMore and the footer label in step; setLoadedCount can show the label again
     * without setting the flag.
     */
    private void setLoadMoreVisible(final boolean visible) {
        isLoadingMore = visible;
        if (loadMoreText != null) {
            loadMoreText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Needs a non-null adapter and footer, which bindList creates. The label stays visible when
     * the adapter reports its limit reached, showing that another page can be loaded.
     */
    private void setLoadedCount(final int count) {
        adapter.updateLimit(count);
        loadMoreText
                .setVisibility(adapter.isReachedLimit() ? View.VISIBLE
                        : View.GONE);
    }

    /**
     * Sends one analytics event per hot-list or page reply, named by whether it succeeded.
     */
    private void reportHotListEvent(boolean succ) {
        MobclickAgent.onEvent(this.getActivity(),
                succ ? "new_hot_list_true" : "new_hot_list_false");
    }
}
