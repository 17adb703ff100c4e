/*
 * Shows the main feed of posts with a topic strip, and handles voting, paging and an optional
 * event topic. On start it shows the locally stored list, then schedules a refresh. A refresh
 * first runs a location lookup, and onLocationFinished then sends the event, list and, if needed,
 * login requests. onSuccessReceived and onRequestError route each reply by comparing its id with
 * the stored request ids. A non-empty list reply replaces the adapter content and the local store,
 * and minId drives the next load-more request. The flags hasSecretList and hasEventPending let the
 * event topic be inserted at topic index 0 whichever of the list and event replies arrives first.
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
import com.sina.mask.activity.MainActivity;
import com.sina.mask.activity.MimiDetailActivity;
import com.sina.mask.activity.MimiPublishActivity;
import com.sina.mask.adapter.MimiListAdapter;
import com.sina.mask.adapter.SortedMimiAdapter;
import com.sina.mask.analytics.VoteTracker;
import com.sina.mask.base.BaseFragment;
import com.sina.mask.database.MimiInfoOperator;
import com.sina.mask.database.TopicStore;
import com.sina.mask.data.models.Event;
import com.sina.mask.data.models.LastSecretInfo;
import com.sina.mask.data.models.Mimi;
import com.sina.mask.data.models.SecretInfo;
import com.sina.mask.data.models.Topic;
import com.sina.mask.data.models.Topics;
import com.sina.mask.json.response.AttitudeResponseModel;
import com.sina.mask.json.response.EventInfoResponseModel;
import com.sina.mask.json.response.LastMimiListResponseModel;
import com.sina.mask.json.response.LoginGetSessionResponseModel;
import com.sina.mask.location.AbstractLocator;
import com.sina.mask.utils.AppPrefs;
import com.sina.sinavideo.extra.RequestMarker;
import com.sina.sinavideo.util.Logger;
import com.sina.sinavideo.util.ui.ToastManager;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

public final class MimiListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnLastItemVisibleListener, PullToRefreshBase.OnRefreshListener<ListView> {

    /**
     * Created by the first populateList call and set to null in onDestroy. Every callback checks
     * for null before using it.
     */
    private SortedMimiAdapter      adapter;

    private PullToRefreshListView  listView;

    private ViewGroup              headerView;

    /**
     * View inside footerView. It shows while a load-more request runs, or when the adapter reports
     * its limit reached.
     */
    private View                   loadMoreView;

    private View                   footerView;

    private AbstractLocator        locationHelper;

    /**
     * Taken from each list reply and passed to getNewMimiListById to fetch the next page.
     */
    private String                 minId;

    private int                    page;

    private boolean                isRefreshing;

    /**
     * Kept in step with loadMoreView's visibility by setLoadMoreVisible.
     */
    private boolean                isLoadingMore;

    private int                    refreshRequestId;

    private int                    loadMoreRequestId;

    /**
     * Maps each vote request id to the attitude that was sent, so VoteTracker can report which way
     * the vote went when the reply or error arrives.
     */
    private HashMap<Integer, Boolean> attitudeStates;

    private int                    eventRequestId;

    private Topic                  pendingEventTopic;             // 将要插入的event header

    private boolean                hasSecretList                   = false;  //是否要插入event header

    /**
     * Set when the event reply comes before the list reply, so the list branch inserts
     * pendingEventTopic. Reset on every location finish.
     */
    private boolean                hasEventPending                 = false;

    private int                    uploadLocationRequestId;

    @Override
    protected int getTabIndex() {
        return 0;
    }

    @Override
    protected void onSuccessReceived(int requestId, RequestMarker marker) {
        if (refreshRequestId == requestId) {
            // A refresh reply replaces the list and minId, so any load-more still running is
            // cancelled and its footer hidden.
            if (isLoadingMore) {
                requestManager.cancelRequest(loadMoreRequestId);
                setLoadMoreVisible(false);
            }
            if (marker != null) {
                // A session reply means the list must be asked for again. If setSessionId accepts
                // it, the list request is re-sent and the refresh indicator stays on until that
                // reply.
                if (marker instanceof LoginGetSessionResponseModel) {
                    if (requestManager.setSessionId(marker)) {
                        // 继续
                        refreshRequestId = requestManager.getNewMimiList(this);
                        return;
                    }

                } else {
                    LastSecretInfo lasts = null;
                    if (marker instanceof LastMimiListResponseModel) {
                        lasts = ((LastMimiListResponseModel) marker).getData();
                    }
                    if (lasts != null) {
                        SecretInfo mimis = lasts.getSecretlist();
                        if (mimis != null) {
                            // 保存最后的偓米id
                            minId = mimis.getMinid();
                            // 保存page值
                            page = mimis.getPage();
                            List<Mimi> list = mimis.getList();
                            if (list != null) {
                                int count = list.size();
                                // Only a non-empty list replaces the shown rows, the stored list
                                // and the stored topics. An empty reply keeps what is already
                                // shown.
                                if (count > 0) {
                                    Topics topics = lasts.getTopiclist();
                                    populateList(list, topics == null ? null : topics.getList(), null, false);
                                    updateFooterCount(count);
                                    // 保存到本地
                                    MimiInfoOperator.replaceMimiList(getActivity(), list);
                                    // 保存话题
                                    TopicStore.saveTopics(getActivity(), topics == null ? null : topics.getList());
                                }
                            }
                            // Logged as a success whenever secretlist is present, even when the
                            // list is empty.
                            trackListEvent(true);
                            // hasEventPending means the event reply arrived first and left its
                            // topic in pendingEventTopic.
                            if(hasEventPending){
                                // With no posts yet there is no adapter to hold the event topic.
                                if(pendingEventTopic != null && adapter != null){
                                    // Index 0 puts the event topic in front of the topics returned
                                    // with the list. removeEventHeader takes it out again from the
                                    // same index; it runs first here too, for the previous event
                                    // topic that topics kept from an earlier refresh still hold.
                                    removeEventHeader();
                                    adapter.getTopics().add(0, pendingEventTopic);
                                    adapter.notifyDataSetChanged();
                                    pendingEventTopic = null;
                                }
                            }else{
                                // 没有event, 可以set true
                                hasSecretList = true;
                            }
                        }
                    }
                }
            }
            // Reached by every refresh reply that did not re-send the list, including replies of
            // an unknown type.
            stopRefresh(false);
        } else if (loadMoreRequestId == requestId) {
            setLoadMoreVisible(false);
            LastSecretInfo lasts = null;
            if (marker != null && marker instanceof LastMimiListResponseModel) {
                lasts = ((LastMimiListResponseModel) marker).getData();
                if (lasts != null && lasts.getSecretlist() != null) {
                    // 保存最后的偓米id
                    minId = lasts.getSecretlist().getMinid();
                    // 保存page值
                    page = lasts.getSecretlist().getPage();
                    // No null check on adapter is needed here: onLastItemVisible only sends the
                    // load-more request when an adapter exists.
                    List<Mimi> list = lasts.getSecretlist().getList();
                    int count = 0;
                    if (list != null) {
                        count = list.size();
                        if (count > 0) {
                            adapter.setData(list, null, false);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // Runs even when the page is empty. In that case the limit is updated with 0
                    // and the footer follows isReachedLimit.
                    updateFooterCount(count);
                }
                trackListEvent(true);
            }
        } else if (adapter != null && adapter.removePending(requestId)) {
            if (marker != null && marker instanceof AttitudeResponseModel) {
                AttitudeResponseModel.DataObj data = ((AttitudeResponseModel) marker).getData();
                if (data != null) {
                    int sid = data.getSecretid();
                    int attitude = data.getAttitude();
                    int score = data.getScore();
                    MimiInfoOperator.updateMimiAttitudeAndScore(getActivity(), sid, attitude, score);
                }
                VoteTracker.trackVote(getActivity(), attitudeStates.get(requestId), true);
            }
        } else if(requestId == uploadLocationRequestId){
            // The login reply marks the location as uploaded only when user_info's check is 1.
            // Otherwise onLocationFinished sends the login again on the next refresh.
            if (marker instanceof LoginGetSessionResponseModel) {
                LoginGetSessionResponseModel.DataObj loginData = ((LoginGetSessionResponseModel)marker).getData();
                if(loginData != null && loginData.getUser_info() != null && loginData.getUser_info().getCheck() == 1){
                    AppPrefs.peekInstance().putBoolean("is_upload_location", true);
                }
            }
        } else if(eventRequestId == requestId){
            if(marker != null && marker instanceof EventInfoResponseModel){
                EventInfoResponseModel eventInfoModel = (EventInfoResponseModel)marker;
                String code = eventInfoModel.getCode();
                AppPrefs appPrefs = AppPrefs.peekInstance();
                // Only code A00006 enables the event. Any other code turns the mention and join
                // flags off.
                if("A00006".equals(code)){
                    if(eventInfoModel.getData() != null){
                        if(eventInfoModel.getData() != null && eventInfoModel.getData().getList() != null && eventInfoModel.getData().getList().size() > 0){
                            // Only the first event in the list becomes a topic. Type 1 sends its
                            // taps to the share panel in onTopicClick.
                            Event event = eventInfoModel.getData().getList().get(0);
                            pendingEventTopic = new  Topic();
                            pendingEventTopic.setType(1);
                            pendingEventTopic.setTname(event.getTname());
                            pendingEventTopic.setTopiccontent(event.getTopiccontent());
                            pendingEventTopic.setImg_url(event.getImg_url());
                            
                            // If a list reply has already arrived with no event pending, the topic
                            // goes in now. Otherwise it waits for the list branch.
                            if(hasSecretList && adapter != null){
		                        removeEventHeader();
		                        adapter.getTopics().add(0,pendingEventTopic);
		                        adapter.notifyDataSetChanged();
		                        pendingEventTopic = null;
                            }else{
                            	hasEventPending = true;
                            }
                            
                            appPrefs.putString("air_bubble", event.getAir_bubble());
                            appPrefs.putString("event_name", event.getTname());
                            appPrefs.putString("event_content", event.getTopiccontent());
                            appPrefs.putString("shareurl", event.getShareurl());
                            appPrefs.putString("h5url", event.getH5url());
                        }
                    }
                    
                    // Set even when the event list is empty, as long as the code matched.
                    AppPrefs.peekInstance().putBoolean("is_show_event_mention", true);
                    if(getActivity()!= null){
                        ((MainActivity)getActivity()).registerSharedResultReceiver();
                        AppPrefs.peekInstance().putBoolean("can_join_event", true);
                    }
                }else{
                    AppPrefs.peekInstance().putBoolean("is_show_event_mention", false);
                    if(getActivity() != null){
                        AppPrefs.peekInstance().putBoolean("can_join_event", false);
                    }
                }
            }
        }
    }
    
    @Override
    protected void onRequestError(int requestId) {
        if (refreshRequestId == requestId) {
            stopRefresh(true);
            trackListEvent(false);
        } else if (loadMoreRequestId == requestId) {
            setLoadMoreVisible(false);
            trackListEvent(false);
        } else if (adapter != null && adapter.removePending(requestId)) {
            VoteTracker.trackVote(getActivity(), attitudeStates.get(requestId), false);
        }
        
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        // Votes can only be sent once the view exists, so the map is created here, before any
        // adapter.
        attitudeStates = new HashMap<Integer, Boolean>();
        // Refresh goes through this locator. A failed lookup ends the refresh with a failure
        // toast, and a finished lookup sends the requests.
        locationHelper = new AbstractLocator(getActivity()) {

            @Override
            public void onLocationUnavailable() {
                stopRefresh(true);
            }

            @Override
            public void onLocationReceived(AMapLocation location) {
            }

            @Override
            public void onLocationFinished() {
                if (adapter != null) {
                    // Vote requests still pending are cancelled before the list is reloaded.
                    adapter.cancelPending(requestManager);
                }
                
                // Both flags are cleared so the event and list replies of this refresh coordinate
                // from scratch.
                hasEventPending = false;
                hasSecretList = false;
                
                // The event and list requests are sent together, and their replies may arrive in
                // either order.
                eventRequestId = requestManager.getActivityUsers(MimiListFragment.this);
                refreshRequestId = requestManager.getNewMimiList(MimiListFragment.this);
                
                // Login is sent only until a login reply has set is_upload_location.
                if(!AppPrefs.peekInstance().getBoolean("is_upload_location")){
                    uploadLocationRequestId = requestManager.login(MimiListFragment.this);
                }
            }
        };
        listView = (PullToRefreshListView) inflater.inflate(R.layout.layout_listview_in_viewpager, null);
        headerView = (ViewGroup) inflater.inflate(R.layout.mimi_list_header, null);
        listView.setEmptyView(headerView);
        TextView noMimiDescTextView = (TextView) headerView.findViewById(R.id.has_no_mimi_desc);
        int leftTextSize = getResources().getDimensionPixelSize(R.dimen.sp_1x_18);
        SpannableString spanString = new SpannableString(getResources().getString(
                R.string.has_no_hot_mimi_desc));
        // Resizes characters 10 to 12 of the message. The string must be at least 13 characters
        // long, or setSpan throws.
        spanString.setSpan(new AbsoluteSizeSpan(leftTextSize), 10, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        noMimiDescTextView.setText(spanString);
        listView.setOnRefreshListener(this);
        listView.setOnLastItemVisibleListener(this);
        listView.setOnItemClickListener(this);
        // 读取全部偓米list,读取话题列表，
        List<Mimi> mimis = MimiInfoOperator.loadMimiList(getActivity());
        List<Topic> topics = TopicStore.queryTopics(getActivity());
        if (mimis != null && mimis.size() > 0) {
            populateList(mimis, topics,null,false);
        }
        startRefreshDelayed();
        return listView;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pulls are ignored while a refresh is running. The request itself is sent only after the
        // location lookup finishes.
        if (requestManager != null && !isRefreshing) {
            isRefreshing = true;
            if (locationHelper != null) {
                locationHelper.startLocation();
            }
        }
    }

    @Override
    public void onLastItemVisible() {
        Logger.debug("abc", "onLastItemVisible === mIsGetMore = " + isLoadingMore);
        if (!isLoadingMore && requestManager != null) {
            Logger.debug("abc", "onLastItemVisible === canGetMore = "
                    + (adapter == null ? false : adapter.isReachedLimit()));
            // Paging starts only when the adapter reports its limit reached, which
            // updateFooterCount derives from the size of the last page.
            if (adapter != null && adapter.isReachedLimit()) {
                setLoadMoreVisible(true);
                loadMoreRequestId = requestManager.getNewMimiListById(minId, MimiListFragment.this);
            }
        }
    }

    private void stopRefresh(boolean failure) {
        isRefreshing = false;
        if (failure) {
            ToastManager.peekInstance().show("请求失败", Toast.LENGTH_SHORT);
            // On failure the toast shows first, and the indicator closes 500 ms later.
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                }
            }, 500);

        } else {
            listView.onRefreshComplete();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object tagObj = view.getTag();
        if (tagObj != null) {
            if (tagObj instanceof MimiListAdapter.ViewHolder) {
                MimiListAdapter.ViewHolder tag = (MimiListAdapter.ViewHolder) tagObj;
                // Rows whose holder id is 0 or less do not open the detail screen.
                if (tag.id > 0) {
                    Intent intent = new Intent(getActivity(), MimiDetailActivity.class);
                    intent.putExtra("intent_data_sid", tag.id);
                    intent.putExtra("intent_data_content", tag.contentView == null ? null : tag.contentView.getText());
                    intent.putExtra("intent_data_latitude", tag.latitude);
                    intent.putExtra("intent_data_longitude", tag.longitude);
                    intent.putExtra("intent_data_is_sp_lonlat", tag.spLonlat);
                    intent.putExtra("intent_data_attitude", tag.attitude);
                    intent.putExtra("intent_data_publictime", tag.publishTime);
                    intent.putExtra("intent_data_score", tag.score);
                    intent.putExtra("intent_data_isme", tag.isMe);
                    intent.putExtra("intent_data_nickname", tag.nickName);
                    intent.putExtra("intent_data_comment_data", tag.cmtCount);
                    // Request code 100 is the one onActivityResult checks for.
                    startActivityForResult(intent, 100);
                }
            }
        }
    }

    /**
     * 更新列表item中的可见状态
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == Activity.RESULT_OK
                && data != null) {
            // -2147483647 marks a missing extra. Each of comment count, score and attitude is
            // applied only when the detail screen returned it.
            int sid = data.getExtras().getInt("intent_data_sid", -2147483647);
            if (sid != -2147483647) {
                int attitude = data.getExtras().getInt("intent_data_attitude",
                        -2147483647);
                int score = data.getExtras().getInt("intent_data_score", -2147483647);
                int comment = data.getExtras().getInt("intent_data_comment_data",
                        -2147483647);
                if (adapter != null) {
                    List<Mimi> mimis = adapter.getMimis();
                    if (mimis != null && mimis.size() > 0) {
                        // Only the first post with the matching id is updated, and a single notify
                        // redraws it.
                        for (Mimi mimi : mimis) {
                            if (mimi != null && mimi.getId() == sid) {
                                if (comment != -2147483647) {
                                    mimi.setCmtCount(String.valueOf(comment));
                                }
                                if (score != -2147483647) {
                                    mimi.setScore(score);
                                }
                                if (attitude != -2147483647) {
                                    mimi.setAttitude(attitude);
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
    public void onDestroy() {
        // Pending votes are cancelled before the adapter is released. Nulling it makes later vote
        // callbacks fall through the adapter != null checks.
        if (adapter != null) {
            adapter.cancelPending(requestManager);
            adapter.release();
            adapter = null;
        }
        if (locationHelper != null) {
            locationHelper.release();
            locationHelper = null;
        }
        if (attitudeStates != null) {
            attitudeStates.clear();
            attitudeStates = null;
        }
        super.onDestroy();
    }
    
    /**
     * Does nothing before createView has set listView. After 650 ms, setRefreshing triggers
     * onRefresh.
     */
    public void startRefreshDelayed() {
        if(listView != null){
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setRefreshing();
                }
            }, 650);
        }
    }
    
    /**
     * Puts a single post at the front of the list through populateList's isSingle path, and
     * creates the adapter if needed.
     */
    public void addMimi(Mimi mimi){
        populateList(null, null, mimi, true);
    }
    
  /**
   * Does nothing when no adapter has been created yet.
   */
  public void resetAdapter(){
      if(adapter != null) {
          adapter.removeStoredMimis();
      }
  }

    /**
     * isSingle chooses between addFirst(mimi) and setData(list, topics, true). The first call also
     * builds the footer and attaches the adapter; later calls only update data and notify.
     */
    private void populateList(List<Mimi> list, List<Topic> topics,Mimi mimi, boolean isSingle) {
        if (adapter == null) {
            adapter = new SortedMimiAdapter(getActivity()) {

                @Override
                public void sendVote(String sid, boolean attitude) {
                    int id = requestManager.addSecretAttitude(sid, attitude, MimiListFragment.this);
                    // Registering the request id lets onSuccessReceived and onRequestError recognise
                    // this vote through removePending.
                    putPending(id, sid);
                    attitudeStates.put(id, attitude);
                }

                @Override
                public void onTopicClick(int type, int tid, String topicName) {
                    // Type 0 opens the publish screen with the topic id, where 0 is sent as null.
                    // It is started from the activity, so result 124 goes to the activity and not
                    // to this fragment.
                    if (type == 0) {
                        Intent intent = new Intent(getActivity(), MimiPublishActivity.class);
                        intent.putExtra("intent_data_tid", tid == 0 ? null : String.valueOf(tid));
                        intent.putExtra("intent_data_topic_info", topicName);
                        getActivity().startActivityForResult(intent,
                                124);
                    } else if (getActivity() != null) {
                        MainActivity activity = ((MainActivity) getActivity());
                        activity.setSharePanelVisible(true);
                        activity.setMimiId(tid);
                    }
                }

            };
            if (isSingle) {
                adapter.addFirst(mimi);
            } else {
                adapter.setData(list, topics, true);
            }

            footerView = LayoutInflater.from(getActivity()).inflate(R.layout.mimi_list_item_foot,
                    null);
            loadMoreView = footerView.findViewById(R.id.load_more_text);
            // The footer is added before setAdapter, as older Android ListViews require.
            listView.getRefreshableView().addFooterView(footerView);
            listView.setAdapter(adapter);
        } else {
            if (isSingle) {
                adapter.addFirst(mimi);
            } else {
                adapter.setData(list, topics, true);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides and clears the loading state together, so onLastItemVisible can page again.
     */
    private void setLoadMoreVisible(boolean visible) {
        isLoadingMore = visible;
        if (loadMoreView != null) {
            loadMoreView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Needs both adapter and loadMoreView, which exist whenever a list reply reaches this call.
     * The footer stays visible while more pages may follow.
     */
    private void updateFooterCount(int count){
        adapter.updateLimit(count);
        loadMoreView.setVisibility(adapter.isReachedLimit() ? View.VISIBLE : View.GONE);
        
    }
    
    private void trackListEvent(boolean success){
        MobclickAgent.onEvent(getActivity(), success ? "new_nearby_list_true" : "new_nearby_list_false");
    }
    
    /**
     * Removes the first topic, which is the event topic inserted at index 0, when hasShareTopic
     * reports it.
     */
    public void removeEventHeader(){
        if(adapter != null){
            if(adapter.hasShareTopic()){
                adapter.getTopics().remove(0);
                adapter.notifyDataSetChanged();
            }
        }
    }

}
