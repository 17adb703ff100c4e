/*
 * Shows a pull-to-refresh list of Mimi items for one place or topic, picked by the kind and id
 * extras of the launching intent. Each refresh, including the automatic one shortly after
 * creation, first runs a location lookup, and only when that finishes is the first page requested.
 * Scrolling to the last item requests the next page from the cursor kept from the previous reply.
 * Replies are routed by matching request ids against the first-page id, the load-more id and the
 * adapter's pending vote ids, while isRefreshing and isLoadingMore block a second refresh or
 * load-more during one in progress. Tapping an item opens the detail screen, and the counts it
 * sends back are written into the matching item.
 */
package com.sina.mask.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sina.mask.R;
import com.sina.mask.adapter.MimiItemAdapter;
import com.sina.mask.adapter.MimiListAdapter;
import com.sina.mask.analytics.VoteTracker;
import com.sina.mask.base.BaseActivity;
import com.sina.mask.data.models.Mimi;
import com.sina.mask.data.models.SecretInfo;
import com.sina.mask.json.response.AttitudeResponseModel;
import com.sina.mask.json.response.LookMimiListResponseModel;
import com.sina.mask.location.AbstractLocator;
import com.sina.sinavideo.error.HttpError;
import com.sina.sinavideo.extra.RequestMarker;
import com.sina.sinavideo.util.Logger;
import com.sina.sinavideo.util.ui.ToastManager;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

public class HotMimiListActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnLastItemVisibleListener, PullToRefreshBase.OnRefreshListener<ListView> {

	/**
	 * Entries are added per vote and only dropped when onDestroy clears the whole map.
	 */
	private HashMap<Integer, Boolean> attitudeStates;

	private MimiItemAdapter adapter;
	private boolean isLoadingMore;

	private PullToRefreshListView listView;
	private View footerView;
	private View loadMoreText;

	/**
	 * 0 and 1 choose the list kind, sent as true or false in the last argument of getLookMimiList,
	 * and the analytics event name; it stays -1 when the intent lacks the extra, and then a
	 * refresh ends without any request.
	 */
	private int dataKind = -1;
	private int dataId;

	/**
	 * Cursor from the latest reply; the first page is requested with null and each load-more
	 * passes the last stored value.
	 */
	private String minId;
	private int page;

	private boolean isRefreshing;

	private AbstractLocator locationHelper;

	/**
	 * Ids of the latest first-page and load-more requests; both start at 0 and are compared in
	 * onSuccessReceived and onErrorReceived to tell replies apart.
	 */
	private int firstRequestId;
	private int moreRequestId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The received location itself is ignored; only the end of the lookup matters, because
		// onLocationFinished sends the first-page request, and an unavailable location ends the
		// refresh as a failure.
		locationHelper = new AbstractLocator(this) {

			@Override
			public final void onLocationUnavailable() {
				finishRefresh(true);
			}

			@Override
			public final void onLocationReceived(AMapLocation mapLocation) {
			}

			@Override
			public final void onLocationFinished() {
				if (adapter != null) {
					adapter.cancelPending(requestManager);
				}
				if (dataKind == 0) {
					firstRequestId = requestManager.getLookMimiList(dataId,
						 null, HotMimiListActivity.this, true);
				} else if (dataKind == 1) {
					firstRequestId = requestManager.getLookMimiList(dataId,
							 null, HotMimiListActivity.this, false);					
				} else {
					// With an unknown kind the refresh ends without the failure toast.
					finishRefresh(false);
				}
			}

		};
		setContentView(R.layout.hot_mimi_list_layout);
		attitudeStates = new HashMap<Integer, Boolean>();
		findViewById(R.id.imageview_left).setOnClickListener(this);
		TextView titleView = (TextView) findViewById(R.id.textview_title);

		Intent intent = getIntent();
		if (intent != null) {
			dataKind = intent.getIntExtra("intent_data_kind", -1);
			dataId = intent.getIntExtra("intent_data_id", -1);
			titleView.setText(intent.getStringExtra("intent_data_title"));
		}

		listView = (PullToRefreshListView) findViewById(R.id.listview);
		listView.setOnRefreshListener(this);
		listView.setOnLastItemVisibleListener(this);
		// After 650 ms setRefreshing shows the header and, through the listener set above, calls
		// onRefresh, which starts the location lookup.
		listView.postDelayed(new Runnable() {

			@Override
			public void run() {
				listView.setRefreshing();
			}

		}, 650L);
		listView.setOnItemClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imageview_left:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected final void onSuccessReceived(int requestId, RequestMarker response) {
		if (firstRequestId == requestId) {
			// A new first page replaces the list, so a load-more still running is cancelled and
			// its footer text hidden.
			if (isLoadingMore) {
				requestManager.cancelRequest(moreRequestId);
				setLoadingMore(false);
			}
			finishRefresh(false);

			if (response != null && response instanceof LookMimiListResponseModel) {
				SecretInfo dataObj = ((LookMimiListResponseModel) response).getData();
				if (dataObj != null) {
					minId = dataObj.getMinid();
					page = dataObj.getPage();
					List<Mimi> list = dataObj.getList();
					if (list != null) {
						final int size = list.size();
						if (size > 0) {
							// The adapter, footer and load-more text are created only on the first
							// non-empty first page; until then onLastItemVisible finds no adapter
							// and sends nothing.
							if (adapter == null) {
								adapter = new MimiItemAdapter(this) {
									@Override
									public final void sendVote(final String mid,
											final boolean isUpVote) {
										// The request id is mapped to the vote direction, so the
										// tracker can report up or down when the reply or the
										// error arrives. putPending lets removePending recognise
										// the id.
										int voteRequestId = requestManager.addSecretAttitude(mid, isUpVote, HotMimiListActivity.this);
										putPending(voteRequestId, mid);
										attitudeStates.put(voteRequestId, isUpVote);
									}
								};
								// The second argument of setData is true for a first page and
								// false for pages appended by load-more.
								adapter.setData(list, true);
								footerView = LayoutInflater.from(this).inflate(R.layout.mimi_list_item_foot, null);
								loadMoreText = footerView.findViewById(R.id.load_more_text);
								// The footer is added before setAdapter, which ListView requires
								// on older Android versions.
								listView.getRefreshableView().addFooterView(footerView);
								listView.setAdapter(adapter);
							} else {
								adapter.setData(list, true);
								adapter.notifyDataSetChanged();
							}
							updateFooter(size);
						}
					}
				}
				trackListEvent(true);
			}
		} else if (moreRequestId == requestId) {
			// The adapter is non-null here, because a load-more is only sent after an adapter
			// exists.
			setLoadingMore(false);

			if (response != null && response instanceof LookMimiListResponseModel) {
				SecretInfo dataObj = ((LookMimiListResponseModel) response).getData();
				if (dataObj != null) {
					minId = dataObj.getMinid();
					page = dataObj.getPage();
					List<Mimi> list = dataObj.getList();
					int size = 0;
					if (list != null) {
						size = list.size();
						if (size > 0) {
							adapter.setData(list, false);
							adapter.notifyDataSetChanged();
						}
					}
					// Runs even for an empty page, so a size of 0 reaches updateLimit and can hide
					// the load-more text.
					updateFooter(size);
				}
				trackListEvent(true);
			}
		} else if (adapter != null && adapter.removePending(requestId)) {
			// A vote counts as successful for tracking only when the reply is an
			// AttitudeResponseModel.
			if (response != null && 
				response instanceof AttitudeResponseModel) {
				VoteTracker.trackVote(this, attitudeStates.get(requestId), true);
			}
		}
	}

	@Override
	protected final void onErrorReceived(int requestId, HttpError error) {
		if (firstRequestId == requestId) {
			// A failed first page shows the failure toast and ends the refresh, while a failed
			// load-more just hides the footer text.
			finishRefresh(true);
			trackListEvent(false);
		} else if (moreRequestId == requestId) {
			setLoadingMore(false);
			trackListEvent(false);
		} else if (adapter != null && adapter.removePending(requestId)) {
			VoteTracker.trackVote(this, attitudeStates.get(requestId), false);
		}
	}

	@Override
	public final void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Ignored during a pending refresh; isRefreshing is cleared only in finishRefresh, on
		// success, failure or an unavailable location.
		if(requestManager != null && !isRefreshing){
			isRefreshing = true;
			if (locationHelper != null) locationHelper.startLocation();	
		}	
	}

	@Override
	public final void onLastItemVisible() {
		Logger.debug("abc", "onLastItemVisible === mIsGetMore = " + isLoadingMore);
		// Load-more needs a finished first page (an adapter) and the adapter's isReachedLimit.
		if (isLoadingMore || requestManager == null) {
			return;
		}
		Logger.debug("abc", "onLastItemVisible === canGetMore = " + (adapter == null ? false : adapter.isReachedLimit()));
		if(adapter == null || !adapter.isReachedLimit()) {
			return;
		}
		setLoadingMore(true);
		// The next page starts from minId; for a kind other than 0 or 1 no request is sent.
		if (dataKind == 0) {
			moreRequestId = requestManager.getLookMimiList(dataId, minId, HotMimiListActivity.this, true);					
		} else if (dataKind == 1) {
			moreRequestId = requestManager.getLookMimiList(dataId, minId, HotMimiListActivity.this, false);	
		}
	}

    private void finishRefresh(boolean error) {
    	isRefreshing = false;    	
    	// On failure the toast appears and the refresh header is closed 500 ms later; on success
    	// it closes at once.
    	if (error) {
    		ToastManager.peekInstance().show("请求失败", Toast.LENGTH_SHORT);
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
	protected void onDestroy() {
		// Pending votes are handed to cancelPending before the adapter is released, so no vote
		// reply is matched to a freed adapter.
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object tag = view.getTag();
		// Only rows whose tag is a ViewHolder open the detail screen; the footer and other views
		// are ignored.
		if (tag == null || !(tag instanceof MimiListAdapter.ViewHolder)) {
			return;
		}
		MimiListAdapter.ViewHolder holder = (MimiListAdapter.ViewHolder) tag;
		Intent mintent = new Intent(this, MimiDetailActivity.class);
		mintent.putExtra("intent_data_sid", holder.id);
		mintent.putExtra("intent_data_content", 
				holder.contentView == null ? null : holder.contentView.getText());
		mintent.putExtra("intent_data_latitude", holder.latitude);
		mintent.putExtra("intent_data_longitude", holder.longitude);
		mintent.putExtra("intent_data_is_sp_lonlat", holder.spLonlat);
		mintent.putExtra("intent_data_attitude", holder.attitude);
		mintent.putExtra("intent_data_publictime", holder.publishTime);
		mintent.putExtra("intent_data_score", holder.score);
		mintent.putExtra("intent_data_isme", holder.isMe);
		mintent.putExtra("intent_data_nickname", holder.nickName);
		mintent.putExtra("intent_data_comment_data", holder.cmtCount);
		// Request code 100 is what onActivityResult checks before applying returned values.
		startActivityForResult(mintent, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only values the detail screen sent back overwrite the item,
		// and only the first item with that id is updated.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			if (data != null) {
				// -2147483647 marks an extra that was not returned
				int sid = data.getExtras().getInt("intent_data_sid", -2147483647);
				if (sid == -2147483647) {
					return;
				}
				int attitude = data.getExtras().getInt("intent_data_attitude", -2147483647);
				int score = data.getExtras().getInt("intent_data_score", -2147483647);
				int cmtCount = data.getExtras().getInt("intent_data_comment_data", -2147483647);
				
				if (adapter == null) {
					return;
				}
				List<Mimi> mimis = adapter.getMimis();
				if (mimis == null || mimis.size() <= 0) {
					return;
				}
				// For example, if the detail screen returns sid 42 with score 7 but no attitude or
				// comment count, only item 42's score becomes 7 and its other fields keep their
				// values.
				for (Mimi mimi : mimis) {
					if (mimi != null && mimi.getId() == sid) {
						if (cmtCount != -2147483647) {
							mimi.setCmtCount(String.valueOf(cmtCount));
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

	private void setLoadingMore(boolean moreFlag) {
		isLoadingMore = moreFlag;
		if (loadMoreText != null) {
			loadMoreText.setVisibility(moreFlag ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Called only once the adapter and loadMoreText exist; the page size lets the adapter decide
	 * through isReachedLimit whether the load-more text is shown.
	 */
	private void updateFooter(int size) {
		adapter.updateLimit(size);
		loadMoreText.setVisibility(adapter.isReachedLimit() ? View.VISIBLE : View.GONE);
	}

	private void trackListEvent(boolean isSuc) {
		// Kinds other than 0 and 1 send no event.
		if (dataKind == 0) {
			MobclickAgent.onEvent(this, isSuc ? "hot_place_list_true" : "hot_place_list_false");
		} else if (dataKind == 1) {
			MobclickAgent.onEvent(this, isSuc ? "hot_topic_list_true" : "hot_topic_list_false");
		}
		
	}

}
