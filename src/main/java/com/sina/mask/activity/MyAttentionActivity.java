/*
 * Shows the secrets the user follows, with pull-to-refresh, paging and voting. Cached items from
 * MyAttentionStore appear first, and a refresh starts shortly after creation. Responses are routed
 * by request id: firstRequestId for the first page (possibly after a session response),
 * moreRequestId for the next page, and any other id is checked against the adapter's pending
 * votes. Opening an item marks it followed and starts MimiDetailActivity for result 100; the
 * result writes the new counts back into the shown list.
 */
package com.sina.mask.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sina.mask.R;
import com.sina.mask.adapter.MimiListAdapter;
import com.sina.mask.adapter.AttentionMimiAdapter;
import com.sina.mask.analytics.VoteTracker;
import com.sina.mask.base.BaseActivity;
import com.sina.mask.data.models.Mimi;
import com.sina.mask.data.models.SecretInfo;
import com.sina.mask.json.response.AttitudeResponseModel;
import com.sina.mask.json.response.LoginGetSessionResponseModel;
import com.sina.mask.json.response.MimiListResponseModel;
import com.sina.mask.database.MyAttentionStore;
import com.sina.sinavideo.error.HttpError;
import com.sina.sinavideo.extra.RequestMarker;
import com.sina.sinavideo.util.Logger;
import com.sina.sinavideo.util.ui.ToastManager;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

/**
 * 我的关注界面
 */
public class MyAttentionActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnLastItemVisibleListener,
        PullToRefreshBase.OnRefreshListener<ListView> {
    PullToRefreshListView refreshListView;
    private View footerView;
    private View loadMoreView;
    private AttentionMimiAdapter attentionAdapter;
    private boolean isLoadingMore;
    private boolean isRefreshing;
    /**
     * The ids of the latest first-page and next-page requests; responses with other ids fall
     * through to the vote branch.
     */
    private int moreRequestId;
    private int firstRequestId;
    /**
     * Page number from the last list response; the next request asks for currentPage + 1.
     */
    private int currentPage;
    private String minId;
    /**
     * Maps each vote request id to whether it was an agree vote, for VoteTracker when that request
     * completes.
     */
    private HashMap<Integer, Boolean> attitudeStates;
    private ViewGroup headerView;
    /**
     * Id of the last opened item that was not yet followed, or -1; a cancelled detail screen still
     * marks that item followed.
     */
    private int selectedSid = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mimi_myattention_layout);
        attitudeStates = new HashMap<Integer, Boolean>();

        findViewById(R.id.imageview_left).setOnClickListener(this);
        TextView textView = (TextView) findViewById(R.id.textview_title);
        textView.setText(R.string.mimi_myattention);
        refreshListView = (PullToRefreshListView) findViewById(R.id.mimi_myattention_list);
        refreshListView.setOnRefreshListener(this);
        refreshListView.setOnLastItemVisibleListener(this);
        refreshListView.setOnItemClickListener(this);

        headerView = (ViewGroup) View.inflate(this, R.layout.mimi_attention_list_header, null);
        // The inflated header is used as the list's empty view, so its "no attention" text shows
        // while the list has no items.
        refreshListView.setEmptyView(headerView);
        TextView textDesc = (TextView) headerView.findViewById(R.id.has_no_mimi_desc);
        textDesc.setText(R.string.has_not_attention_desc);

        // The stored list is shown at once; the refresh below replaces it when the server answers.
        List<Mimi> cache = MyAttentionStore.queryAttentions(this);
        if (cache != null && cache.size() > 0) {
            setupList(cache);
        }

        if (refreshListView != null) {
            // setRefreshing puts the list into its refreshing state, and the library calls
            // onRefresh through the listener set above, sending the first-page request.
            refreshListView.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    refreshListView.setRefreshing();
                }
            }, 650);
        }
    }

    @Override
    protected final void onSuccessReceived(int requestId, RequestMarker marker) {
        if (this.firstRequestId == requestId) {
            // A first-page response cancels any next-page request still running, so an old page
            // cannot be added after the new first page.
            if (isLoadingMore) {
                requestManager.cancelRequest(this.moreRequestId);
                setLoadMoreVisible(false);
            }

            if (marker != null) {
                SecretInfo info = null;
                if (marker instanceof LoginGetSessionResponseModel) {
                    // A session response either issues a new list request under firstRequestId
                    // or ends the refresh. The return skips the finishRefresh call below.
                    if (requestManager.setSessionId(marker)) {
                        firstRequestId = requestManager.getMyFollowList(this);
                    } else {
                        finishRefresh(false);
                    }
                    return;
                } else if (marker instanceof MimiListResponseModel) {
                    info = ((MimiListResponseModel) marker).getData();
                }
                if (info != null) {
                    // minId and currentPage are taken from the response before the list is
                    // checked, so paging restarts from this response.
                    minId = info.getMinid();
                    currentPage = info.getPage();
                    List<Mimi> mimis = info.getList();
                    if (mimis != null) {
                        final int size = mimis.size();
                        // The first page replaces the list and the stored cache; an empty one
                        // does so too when items are shown, so that items no longer followed go.
                        if (size > 0 || attentionAdapter != null) {
                            setupList(mimis);
                            // The page size goes to updateLimit, and onLastItemVisible asks
                            // isReachedLimit before requesting more. The adapter exists here
                            // because setupList has just run.
                            setItemCount(size);
                            MyAttentionStore.saveAttentions(this, mimis);
                        }
                    }
                    // A list response counts as shown even when it is empty.
                    reportListShown(true);
                }
            }
            finishRefresh(false);
        } else if (this.moreRequestId == requestId) {
            // The footer is hidden and isLoadingMore is reset first, so a later scroll to the end
            // can request again.
            setLoadMoreVisible(false);
            if (marker != null) {
                if (marker instanceof MimiListResponseModel) {
                    SecretInfo info = ((MimiListResponseModel) marker).getData();
                    if (info != null) {
                        minId = info.getMinid();
                        currentPage = info.getPage();
                        List<Mimi> mimis = info.getList();
                        int size = 0;
                        if (mimis != null) {
                            size = mimis.size();
                            if (size > 0) {
                                // setData gets false here, while setupList passes true when
                                // replacing the list.
                                attentionAdapter.setData(mimis, false);
                                attentionAdapter.notifyDataSetChanged();
                            }
                        }
                        // size stays 0 when the list is null, so the limit is updated with 0.
                        setItemCount(size);
                    }
                    reportListShown(true);
                }
            }
        } else if (attentionAdapter != null && attentionAdapter.removePending(requestId)
                && marker != null && marker instanceof AttitudeResponseModel) {
            AttitudeResponseModel.DataObj data = ((AttitudeResponseModel) marker).getData();
            if (data != null) {
                int sid = data.getSecretid();
                int attitude = data.getAttitude();
                int score = data.getScore();
                // The new attitude and score are written to the cache so they survive the next
                // start before a refresh.
                MyAttentionStore.updateAttitudeScore(this, sid, attitude, score);
            }
            VoteTracker.trackVote(this, attitudeStates.get(requestId), true);
        }
    }

    @Override
    protected final void onErrorReceived(int requestId, HttpError error) {
        if (this.firstRequestId == requestId) {
            // A failed first page shows a toast and ends the refresh animation after a delay; the
            // cached list stays on screen.
            finishRefresh(true);
            reportListShown(false);
        } else if (this.moreRequestId == requestId) {
            setLoadMoreVisible(false);
            reportListShown(false);
        } else {
            if (attentionAdapter != null && attentionAdapter.removePending(requestId)) {
                VoteTracker.trackVote(this, attitudeStates.get(requestId), false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageview_left:
                finish();
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                break;

            default:
                break;
        }
    }

    @Override
    public final void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // isRefreshing blocks a second first-page request while one is running; pending votes are
        // cancelled before the list is reloaded.
        if (requestManager != null && !this.isRefreshing) {
            this.isRefreshing = true;
            if (attentionAdapter != null) {
                attentionAdapter.cancelPending(requestManager);
            }
            firstRequestId = requestManager.getMyFollowList(this);
        }
    }

    @Override
    public final void onLastItemVisible() {
        Logger.debug("abc", "onLastItemVisible === mIsGetMore = " + isLoadingMore);
        // The next page is requested only when no page request is running, a request manager
        // exists and the adapter reports isReachedLimit. With currentPage 2, page 3 is requested.
        if (!isLoadingMore) {
            if (requestManager == null) return;
            Logger.debug("abc", "onLastItemVisible === canGetMore = " + ((attentionAdapter == null) ? false : attentionAdapter.isReachedLimit()));
            if (attentionAdapter != null && attentionAdapter.isReachedLimit()) {
                setLoadMoreVisible(true);
                moreRequestId = requestManager.getMyFollowListPage(currentPage + 1, this);
            }
        }
    }

    private void finishRefresh(boolean error) {
        isRefreshing = false;
        // On error, onRefreshComplete is delayed by 500 ms after the toast; on success it runs at
        // once.
        if (error) {
            ToastManager.peekInstance().show("请求失败", Toast.LENGTH_SHORT);
            refreshListView.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    refreshListView.onRefreshComplete();
                }
            }, 500);
        } else {
            refreshListView.onRefreshComplete();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object tag = view.getTag();
        // Only rows tagged with a MimiListAdapter.ViewHolder that has a positive id open the
        // detail screen.
        if (tag != null && (tag instanceof MimiListAdapter.ViewHolder)) {
            MimiListAdapter.ViewHolder holder = (MimiListAdapter.ViewHolder) tag;
            if (holder.id > 0) {
                // An item not yet followed (followStatus other than 1) is marked followed in the
                // store and remembered in selectedSid; the detail screen also gets is_push true
                // for it.
                if (!(holder.followStatus == 1)) {
                    MyAttentionStore.markFollowed(this, holder.id);
                    selectedSid = holder.id;
                } else {
                    selectedSid = -1;
                }
                Intent intent = new Intent(this, MimiDetailActivity.class);
                intent.putExtra("intent_data_sid", holder.id);
                intent.putExtra("intent_data_content",
                        holder.contentView == null ? null : holder.contentView.getText());
                intent.putExtra("intent_data_latitude", holder.latitude);
                intent.putExtra("intent_data_longitude", holder.longitude);
                intent.putExtra("intent_data_is_sp_lonlat", holder.spLonlat);
                intent.putExtra("intent_data_attitude", holder.attitude);
                intent.putExtra("intent_data_publictime", holder.publishTime);
                intent.putExtra("intent_data_score", holder.score);
                intent.putExtra("intent_data_nickname", holder.nickName);
                intent.putExtra("intent_data_comment_data", holder.cmtCount);
                intent.putExtra("intent_data_isme", holder.isMe);

                if (!(holder.followStatus == 1)) {
                    intent.putExtra("intent_data_is_push", true);
                }
                // 100 is the request code handled in onActivityResult.
                startActivityForResult(intent, 100);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            // -2147483647 marks an extra as missing, and each field is applied only when present.
            // A result with sid 42 and only a score updates that item's score and marks it
            // followed, leaving the attitude and comment count as they were.
            if (resultCode == RESULT_OK && data != null) {
                final int sid = data.getExtras().getInt("intent_data_sid",
                        -2147483647);
                if (sid != -2147483647) {
                    final int attitude = data.getExtras().getInt("intent_data_attitude",
                            -2147483647);
                    final int score = data.getExtras().getInt("intent_data_score",
                            -2147483647);

                    final int commentCount = data.getExtras().getInt("intent_data_comment_data",
                            -2147483647);
                    if (attentionAdapter != null) {
                        List<Mimi> mimis = attentionAdapter.getMimis();
                        if (mimis != null && mimis.size() > 0) {
                            for (Mimi mimi : mimis) {
                                if (mimi != null) {
                                    if (mimi.getId() == sid) {
                                        // 得到评论数量
                                        if (commentCount != -2147483647) {
                                            mimi.setCmtCount(String.valueOf(commentCount));
                                        }
                                        // 得到综合score
                                        if (score != -2147483647) {
                                            mimi.setScore(score);
                                        }
                                        // 赞秘密最终结果
                                        if (attitude != -2147483647) {
                                            mimi.setAttitude(attitude);
                                        }

                                        // Any item that comes back from the detail screen is
                                        // marked followed, whether or not it was already.
                                        mimi.setFollow_status(1);

                                        attentionAdapter.notifyDataSetChanged();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Without RESULT_OK or data, the item remembered in selectedSid is still marked
                // followed, matching the store update made in onItemClick.
                if (attentionAdapter != null) {
                    List<Mimi> mimis = attentionAdapter.getMimis();
                    if (mimis != null && mimis.size() > 0) {
                        for (Mimi mimi : mimis) {
                            if (mimi.getId() == selectedSid) {
                                mimi.setFollow_status(1);
                                attentionAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    @Override
    public void onDestroy() {
        if (attentionAdapter != null) {
            // Pending votes are cancelled before the adapter is released, and attitudeStates is
            // emptied, so late responses find no entry.
            attentionAdapter.cancelPending(requestManager);
            attentionAdapter.release();
            attentionAdapter = null;
        }
        if (attitudeStates != null) {
            attitudeStates.clear();
            attitudeStates = null;
        }
        super.onDestroy();
    }

    private void setupList(List<Mimi> mimis) {
        // The first call creates the adapter and footer; later calls only replace the data and
        // redraw.
        if (attentionAdapter == null) {
            attentionAdapter = new AttentionMimiAdapter(this) {
                @Override
                public final void sendVote(String mid, boolean isAgreeing) {
                    // Each vote's request id is stored both as pending in the adapter and in
                    // attitudeStates. onSuccessReceived and onErrorReceived use these entries to
                    // recognise the vote.
                    int requestId = requestManager.addSecretAttitude(mid,
                            isAgreeing, MyAttentionActivity.this);
                    // The same request id is the key in both the adapter's pending set and
                    // attitudeStates.
                    putPending(requestId, mid);
                    attitudeStates.put(requestId, isAgreeing);
                }
            };
            attentionAdapter.setData(mimis, true);

            footerView = LayoutInflater.from(this).inflate(R.layout.mimi_list_item_foot, null);
            loadMoreView = footerView.findViewById(R.id.load_more_text);
            // The footer is added before setAdapter, which older ListView versions require.
            refreshListView.getRefreshableView().addFooterView(footerView);
            refreshListView.setAdapter(attentionAdapter);
        } else {
            attentionAdapter.setData(mimis, true);
            attentionAdapter.notifyDataSetChanged();
        }
    }

    private void setLoadMoreVisible(boolean visible) {
        // isLoadingMore always mirrors the visibility of the load-more text.
        this.isLoadingMore = visible;
        if (loadMoreView != null) {
            loadMoreView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setItemCount(int count) {
        // Callers reach this only once the adapter exists: after setupList, or for a next-page
        // response, which is requested only when the adapter is non-null.
        attentionAdapter.updateLimit(count);
    }

    private void reportListShown(boolean isSuccess) {
        // Logs whether a list request, first page or next page, succeeded.
        MobclickAgent.onEvent(this, isSuccess ? "my_attention_list_true"
                : "my_attention_list_false");
    }

}
