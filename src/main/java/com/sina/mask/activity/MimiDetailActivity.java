/*
 * Shows one secret post with its text, author, score, pictures, map location and a pull-to-refresh
 * comment list, and lets the user vote, comment and share it. Intent extras read by readIntent
 * fill the header at once. After a 650 ms delay, reloadMimiDetail starts a refresh whose onRefresh
 * sends the comment-list request. onSuccessReceived and onErrorReceived route each reply by
 * matching the stored request ids. A reverse-geocode search from refreshLocation delivers an
 * address to onRegeocodeSearched, which redraws the map marker through initMap. Vote and comment
 * outcomes collect in resultIntent and go back to the caller through setResult, and onNewIntent
 * reuses the same screen for another secret.
 */
package com.sina.mask.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.sina.mask.R;
import com.sina.mask.adapter.CommentListAdapter;
import com.sina.mask.adapter.PicsGridAdapter;
import com.sina.mask.analytics.VoteTracker;
import com.sina.mask.base.BaseActivity;
import com.sina.mask.data.models.Mimi;
import com.sina.mask.data.models.MimiComment;
import com.sina.mask.database.MimiInfoOperator;
import com.sina.mask.database.MyAttentionStore;
import com.sina.mask.json.response.AttitudeResponseModel;
import com.sina.mask.json.response.MimiCommentListResponseModel;
import com.sina.mask.utils.AppPrefs;
import com.sina.mask.utils.FormatUtils;
import com.sina.mask.utils.WeiboUserUtil;
import com.sina.mask.view.NoneScrollGridView;
import com.sina.sinavideo.core.cache.ImageLoader;
import com.sina.sinavideo.error.HttpError;
import com.sina.sinavideo.extra.RequestMarker;
import com.sina.sinavideo.util.Logger;
import com.sina.sinavideo.util.ui.ToastManager;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own listener for clicks, drawer animations, the map info window and load
 * callback, reverse geocoding, pull-to-refresh and authorization, so all of those callbacks read
 * and write the same fields below.
 */
public class MimiDetailActivity extends BaseActivity implements View.OnClickListener, Animation.AnimationListener,
		AMap.InfoWindowAdapter, AMap.OnMapLoadedListener, GeocodeSearch.OnGeocodeSearchListener,
		PullToRefreshBase.OnLastItemVisibleListener, PullToRefreshBase.OnRefreshListener<ExpandableListView>,
		WeiboUserUtil.AuthCallback {
	
	/**
	 * Built once in onCreate with an anonymous reply override that opens the comment editor aimed
	 * at one comment; emptied and set to null in onDestroy.
	 */
	private CommentListAdapter commentAdapter;
	PullToRefreshExpandableListView listView;
	/**
	 * True from onRefresh until finishRefresh; while it is set, further pulls send no new request.
	 */
	private boolean loading;
	/**
	 * Created lazily by the first successful vote or new comment. Detail loads only update its
	 * comment count when it already exists, so the caller gets a result only after one of those
	 * two events.
	 */
	private Intent  resultIntent;
	
	private String address;
	/**
	 * maxId, minId and page are paging cursors copied from list responses; readIntent resets all
	 * three when a different sid arrives, so onRefresh then asks with a null minId.
	 */
	private String maxId = null;
	/**
	 * Set by readIntent: true when the incoming sid equals the current one, which lets onNewIntent
	 * keep the header and comments instead of blanking them.
	 */
	private boolean  sameSecret;
	private View footerView;
	private int commentRequestId;
	/**
	 * If a detail reply arrives while this is set, the pending comment-page request is cancelled
	 * and the footer hidden.
	 */
	private boolean loadingMore;
	private int detailRequestId;
	private ImageView  roofImage;
	private ImageView stampImage;
	private boolean isMe;
	private String nickName;
	/**
	 * When true the map is hidden, a no-location placeholder is shown and no geocode search runs;
	 * see refreshLocation.
	 */
	private boolean  spLonlat;
	private long  publishTime;
	private int score;
	private int commentCount;
	/**
	 * 0 means not yet voted, 1 roof and 2 stamp; updateHeader leaves the two vote buttons
	 * clickable only for 0.
	 */
	private int   attitude;
	private int  attitudeRequestId;
	/**
	 * Registered at most once, on the first reply flagged as an activity, and unregistered in
	 * onDestroy.
	 */
	private EventReceiver  eventReceiver;
	private int page;
	private String minId;
	/**
	 * Both coordinates start at 1002.0, the same fallback readIntent uses when an extra is
	 * missing.
	 */
	private double latitude = 1002.0f;
	private double longitude = 1002.0f;
	private String  content;
	private View roofLayout;
	private View stampLayout;
	private TextView scoreText;
	private  LayoutInflater inflater;
	private View headerView;
	private TextView  contentText;
	private TextView nicknameText;
	private TextView publicTimeText;
	private TextView commentCountText;
	private View picsLayout;
	private ImageView  picSingleImage;
	private GridView picsGrid;
	private PicsGridAdapter  picsAdapter;
	private View emptyView;
	/**
	 * Secret from the latest detail reply; null until then, which keeps updateHeader from showing
	 * any pictures.
	 */
	private Mimi  mimi;
	private View commentLayout;
	private View shareDrawer;
	private View shareCancel;
	private View touchView;
	/**
	 * Target visibility for the running drawer animation; onAnimationEnd applies it to the drawer
	 * and the touch view.
	 */
	private boolean shareShowing;
	private Animation downToUpAnim;
	private Animation upToDownAnim;
	private View animTarget;
	private GeocodeSearch geocodeSearch;
	private TextView titleText;
	/**
	 * Taken from the push flag in the intent and consumed by the first non-empty comment list.
	 */
	private boolean scrollToBottom;
	private View shareLayout;
	private MapView mapView;
	private UiSettings  uiSettings;
	private AMap map;
	/**
	 * Rebuilt by initMap from latitude and longitude and read by zoomToLocation, so initMap has to
	 * run before any zoom.
	 */
	private LatLng latLng = null;
	/**
	 * Kept so onActivityResult can pass results with codes other than 123 on to the authorization
	 * flow.
	 */
	private SsoHandler ssoHandler;
	View shareMention;
	private ImageView noLocationImage;
	private String noAddressText;
	private View noLocationLayout;
	private View bottomLine;
    /**
     * Starts at -1, the same default readIntent uses, so an intent without a sid counts as the
     * same secret and leaves the paging cursors untouched.
     */
    int sid= -1;
    
	@Override
	protected  void  onCreate(Bundle savedInstanceState){
		   super.onCreate(savedInstanceState);
		   Intent intent = getIntent();
		   final String action;
		   if(intent == null){
			   action = "";
		   } else{
			   action = intent.getAction();
		   }
		   
		   // An intent with this Weibo SDK request action ends the activity before any view or map
		   // is built, which is why the lifecycle methods below check mapView for null.
		   if ("com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY".equals(action)) {
	            finish();
	        } else {
	        	// The geocoder listener is set before refreshLocation runs, because that call can
	        	// start a search right away.
	        	geocodeSearch = new GeocodeSearch(this);
	        	 geocodeSearch.setOnGeocodeSearchListener(this);
	    		   inflater = LayoutInflater.from(this);
	    		  setContentView(R.layout.mimi_detail_layout);
	    		  noAddressText = getString(R.string.mimi_detail_no_address);
	    		  shareMention = findViewById(R.id.share_mention);
	    		  // Extras are read before the header is built so that updateHeader can show them
	    		  // immediately.
	    		  readIntent(intent);
	    		  scoreText = (TextView) findViewById(R.id.score);
	    		  roofLayout = findViewById(R.id.roof_layout);
	    		  stampLayout = findViewById(R.id.stamp_layout);
	    		  roofImage = (ImageView) findViewById(R.id.roof);
	    		  stampImage = (ImageView) findViewById(R.id.stamp);
	    		  findViewById(R.id.imageview_left).setOnClickListener(this);
	    		  ((TextView)findViewById(R.id.textview_title)).setText(R.string.mimi_detail_title);
	    		  listView = (PullToRefreshExpandableListView)findViewById(R.id.listview);
	    	      listView.setOnRefreshListener(this);
	    		  listView.setOnLastItemVisibleListener(this);
	    		   RelativeLayout  relativeLayout = (RelativeLayout)inflater.inflate(R.layout.mimi_detail_header, null);
	    		   contentText = (TextView)relativeLayout.findViewById(R.id.content);
	    		  nicknameText = (TextView)relativeLayout.findViewById(R.id.nickname);
	    		  publicTimeText = (TextView)relativeLayout.findViewById(R.id.public_time);
	    		 commentCountText = (TextView)relativeLayout.findViewById(R.id.comment_count);
	    		  picsLayout =  relativeLayout.findViewById(R.id.pics_layout);
	    		 picSingleImage= (ImageView)relativeLayout.findViewById(R.id.pic_single);
	    		  picsGrid = (GridView)relativeLayout.findViewById(R.id.pics_gridview);
	    		   // mimi is still null here, so only the intent values appear and the picture
	    		   // area is hidden.
	    		   updateHeader();
	    		   headerView= relativeLayout;
	    		   noLocationLayout = headerView.findViewById(R.id.has_no_location_layout);
	    		   noLocationImage = (ImageView) headerView.findViewById(R.id.has_no_location);
	    		   mapView = (MapView)headerView.findViewById(R.id.map);
	    		   // The MapView gets the saved state here; onResume, onPause, onSaveInstanceState
	    		   // and onDestroy forward the remaining lifecycle steps.
	    		   mapView.onCreate(savedInstanceState);
	    		   // Runs only after noLocationLayout, noLocationImage and mapView have been
	    		   // found, since it touches all three.
	    		   refreshLocation();
	    		   ExpandableListView el = listView.getRefreshableView();
	    		   // The header is added before the adapter is set, the order older Android list
	    		   // views require.
	    		   el.addHeaderView(headerView);
	    		   emptyView = headerView.findViewById(R.id.detail_empty_view);
	    		   bottomLine = headerView.findViewById(R.id.line_bottom);
	    		    if (commentAdapter == null) {	    	
	    	            // The reply override opens the editor with the target comment id and
	    	            // nickname under request code 123, the code onActivityResult treats as a
	    	            // new comment.
	    	            commentAdapter = new CommentListAdapter(this) {
	    	                @Override
	    	                public final void reply(int commentId, String nickName) {
	    	                    Intent intent = new Intent(getApplicationContext(),
	    	                    		CommentPublishActivity.class);
	    	                    intent.putExtra("intent_kind", 1);
	    	                    intent.putExtra("intent_sid", String.valueOf(sid));
	    	                    intent.putExtra("intent_commentId", String.valueOf(commentId));
	    	                    intent.putExtra("intent_nickName", nickName);
	    	                    startActivityForResult(intent, 123);
	    	                }
	    	            };
	    	            // The list starts empty before the adapter is attached; the delayed reload
	    	            // fills it.
	    	            resetComments();
	    	            el.setAdapter(commentAdapter);
	    	        } else {	
	    	        	resetComments();
	    	            commentAdapter.notifyDataSetChanged();
	    	        }
	    		   commentLayout = findViewById(R.id.comment_layout);
	    		    commentLayout.setOnClickListener(this);
	    		    // share
	    	        shareDrawer = findViewById(R.id.share_slidingdrawer);
	    	        shareLayout = findViewById(R.id.share_layout);
	    	        // A full-screen view shown together with the drawer; any touch on it is
	    	        // consumed and closes the drawer.
	    	        touchView = findViewById(R.id.video_info_touch_view);
	    	        touchView.setOnTouchListener(new View.OnTouchListener() {
	    	            @Override
	    	            public boolean onTouch(final View v, final MotionEvent event) {
	    	                hideDrawerIfShown(shareDrawer);
	    	                return true;
	    	            }
	    	        });
	    	        shareCancel = shareDrawer.findViewById(R.id.share_cancel);
	    	        shareCancel.setOnClickListener(this);
	    	        // The share button opens the drawer through onClick; animateShareDrawer
	    	        // detaches this listener while an animation runs.
	    	        setShareClickListener(this);
	    	        final NoneScrollGridView gridView = (NoneScrollGridView) shareDrawer
	    	                .findViewById(R.id.share_grid_view);
	    	        gridView.setAdapter(new ShareAdapter());
	    	        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	            @Override
	    	            public void onItemClick(final AdapterView<?> parent, final View view,
	    	                    final int position, final long id) {
	    	            	
	    	                // Grid position picks the type code reported by shareSecret: position
	    	                // 0 sends 3, 1 sends 2, 2 sends 1, 3 sends 0, and 4 and 5 send their
	    	                // own number. Any other position reports nothing but still reaches the
	    	                // share call below.
	    	                String type = null;
	    	                if (position == 0) {
	    	                	 type = "3";
	    	                } else if (position == 1) {
	    	                	 type = "2";
	    	                } else if (position == 2) {             
	    	                	 type = "1";
	    	                }
	    	                else if (position == 3) {               
	    	                	 type = "0";
	    	                }
	    	                else if (position == 4) {
	    	                	 type = "4";
	    	                }
	    	                else if (position == 5) {
	    	                	 type = "5";
	    	                }
	    	                if (type != null) {
	    	                	requestManager.shareSecret(sid, type, MimiDetailActivity.this);
	    	                }
	    	                	// Position 0 needs a Weibo access token. Without one,
	    	                	// authorization starts and the share is finished later in
	    	                	// onAuthorized; the returned handler is stored so onActivityResult
	    	                	// can forward the login result.
	    	                	if (position == 0 && WeiboUserUtil.peekInstance().getAccessToken() == null) {
	    	                		  MimiDetailActivity.this.ssoHandler = WeiboUserUtil.peekInstance().authorize(MimiDetailActivity.this, ssoHandler, MimiDetailActivity.this);
								} else{
									WeiboUserUtil.peekInstance().getShareManager().share(MimiDetailActivity.this, position, "http://share.example/api/other/share?sid="+sid, MimiDetailActivity.this.getResources().getString(R.string.mimi_detail_share_content2), content);
								}
	    	            	// The drawer closes whether or not sharing went ahead.
	    	            	hideDrawerIfShown(shareDrawer);
	    	            }
	    	        });
	    	        // Schedules the first load; nothing is requested until the delayed refresh
	    	        // fires.
	    	        reloadMimiDetail();	    
	        }
	   
	}
	
	@Override
	public void onClick(final View v) {
	
		switch(v.getId()){
		case R.id.imageview_left: finish();
		break;
		case R.id.roof_layout:
		case R.id.stamp_layout:
			// Voting updates the screen before the server answers: a score of 10 shows 11 after
			// roof or 9 after stamp. Both listeners are removed first, so only one vote can be
			// sent.
			boolean  isRoof = R.id.roof_layout ==v.getId();
			roofLayout.setOnClickListener(null);
			stampLayout.setOnClickListener(null);
			if (isRoof){
				attitude =1;
				roofImage.setBackgroundResource(R.drawable.mimi_detail_roof_on);
				stampImage.setBackgroundResource(R.drawable.mimi_detail_stamp_off);
				score = score +1;
				scoreText.setText(String.valueOf(score));
			}else{
				attitude =2;
				stampImage.setBackgroundResource(R.drawable.mimi_detail_stamp_on);
				roofImage.setBackgroundResource(R.drawable.mimi_detail_roof_off);
				score = score - 1;
				scoreText.setText(String.valueOf(score));
			}
			// The reply is matched by attitudeRequestId in onSuccessReceived or onErrorReceived.
			attitudeRequestId = requestManager.addSecretAttitude(String.valueOf(sid), isRoof, this);
			break;
		case R.id.textview_right:
			// Only shows a short toast; nothing is removed here.
			ToastManager.peekInstance().show("删除", Toast.LENGTH_SHORT);
			break;
		case R.id.comment_layout:
		
			// Request code 123 routes the editor's result to the comment branch of
			// onActivityResult.
			Intent newIntent =new Intent(this, CommentPublishActivity.class);
			newIntent.putExtra("intent_kind", 1);
			newIntent.putExtra("intent_sid", String.valueOf(sid));
			startActivityForResult(newIntent, 123);
			break;
		case R.id.share_layout:
			animateShareDrawer(shareDrawer, true);
			break;
		case R.id.share_cancel:
			hideDrawerIfShown(shareDrawer);
			break;
		default :
			break;
		}
		 
	}
	
	 /**
	  * Row count follows the label array, and position n shows icon n. The label array and the
	  * icon array therefore have to list the services in the same order as the position codes in
	  * the item click handler.
	  */
	 private final class ShareAdapter extends BaseAdapter {
	        String[] appNames = getResources().getStringArray(R.array.share_app_names);

	        int[] icons = {
	                R.drawable.info_share_weibo, R.drawable.info_share_mm_friends,
	                R.drawable.info_share_weixin, R.drawable.info_share_qzone,
	                R.drawable.info_share_qq, R.drawable.info_share_more };

	        public ShareAdapter() {

	        }

	        @Override
	        public int getCount() {
	            return appNames.length;
	        }

	        @Override
	        public Object getItem(final int position) {
	            // Clicks are handled by position alone, so no item object or id is needed.
	            return null;
	        }

	        @Override
	        public long getItemId(final int position) {
	            return 0;
	        }

	        @Override
	        public View getView(final int position, View convertView, final ViewGroup parent) {
	            // Rows are recycled through a ViewHolder kept in the view tag, so the child
	            // lookups run only when a row is first inflated.
	            ViewHolder viewHolder = null;
	            if (convertView == null) {
	                viewHolder = new ViewHolder();
	                convertView = inflater.inflate(
	                        R.layout.video_details_share_gridview_item, null);
	                viewHolder.icon = (ImageView) convertView
	                        .findViewById(R.id.info_share_gridview_item_app_icon);
	                viewHolder.label = (TextView) convertView
	                        .findViewById(R.id.info_share_gridview_item_text);
	                convertView.setTag(viewHolder);

	            } else {
	                viewHolder = (ViewHolder) convertView.getTag();
	            }

	            viewHolder.icon.setImageResource(icons[position]);
	            viewHolder.label.setText(appNames[position]);
	            return convertView;
	        }
	    }


	 private static final class ViewHolder {
	        ImageView icon;

	        TextView label;
	    }
	@Override
	protected final void onSuccessReceived(final int id, RequestMarker marker) {
		
		 // Responses are routed by request id: detailRequestId is the detail load, commentRequestId the
		 // comment page, and attitudeRequestId the vote.
		 if (detailRequestId == id) {
			 Logger.info("abc", "onRequestSuccess  --- mRequestId == " +id);
			 // A fresh detail page replaces a pending next-page request: that request is cancelled
			 // and the footer hidden.
			 if (loadingMore) {
				 requestManager.cancelRequest(commentRequestId);
				 hideFooter();
				
			 }
             Logger.info("abc", "onRequestSuccess  --- obj == " +marker);
             if (marker != null && marker instanceof MimiCommentListResponseModel) {
                 MimiCommentListResponseModel data = (MimiCommentListResponseModel) marker;
                 MimiCommentListResponseModel.DataObj dataObj = data.getData();
                 Logger.info("abc", "onRequestSuccess  --- dataObj == " +dataObj);
                 if (dataObj != null) {
                	 
                	 // Clears the loading flag so the next pull can send a request again.
                	 finishRefresh(false);
                     String code = data.getCode();
                     // When the reply code is A00005, the paging cursors keep their previous
                     // values.
                     if (!"A00005".equals(code)) {
                         page = dataObj.getPage();
                         minId = dataObj.getMinid();
                         maxId = dataObj.getMaxid();
                     }
                     
                     Mimi  item= dataObj.getSecret();
                     this.mimi=item;
                    
                     if(item !=null){
                    	 
                    	 content =item.getContent();
                   	 	 publishTime =item.getPublishTime();
                   	 attitude =item.getAttitude();
                   	 score = item.getScore();
                   	 isMe = item.isMe();
                   	 nickName = item.getNickName();
                   	 spLonlat =item.isSpLonlat();
                  
                   	 // The server sends the comment count as text; parseCount turns null or empty
                   	 // into 0.
                   	 commentCount = parseCount(item.getCmtCount());
                   	 // Keeps the caller's comment count in step with the server, but only once a
                   	 // vote or a new comment has created the result intent.
                   	 if(resultIntent !=null){
                   		 resultIntent.putExtra("intent_data_comment_data", commentCount);
                   	 }
                   	 updateHeader();
                     }
                     List<MimiComment> list = dataObj.getList();
                     if (list != null && list.size() > 0)  {                                     
                         commentAdapter.setComments(list, false);                         
                         commentAdapter.notifyDataSetChanged();
                         // A detail opened from a push jumps to the last comment group once; the
                         // flag is then cleared so later refreshes keep the scroll position.
                         if (scrollToBottom) {
                        	 listView.getRefreshableView().setSelection(commentAdapter.getGroupCount());
                        	 scrollToBottom = false;
                         }
                     }
                     if(dataObj.getIs_activities() ==1){
                    	 // register only once so a refresh does not leak the previous receiver
                    	 if (eventReceiver == null) {
                    		 eventReceiver = new EventReceiver();
                    		 final IntentFilter filter = new IntentFilter("intent_detail_hide_event");
                    		 LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, filter);
                    	 }
                    	 TextView  shareEventMentionInfo =(TextView) findViewById(R.id.share_event_mention_info);
                    	 // The hint text comes from the saved preference, with the string resource
                    	 // as fallback.
                    	 shareEventMentionInfo.setText(AppPrefs.peekInstance().getString("air_bubble", getResources().getString(R.string.attend_event)));
                          showView(shareMention);
                     }
                     
                 } else {
                	// A reply without a data object counts as a failure: a toast shows and the
                	// refresh indicator stops after a delay.
                	finishRefresh(true);
                 }
                 reportCommentList(dataObj != null);
             } else {
            	 // A reply of an unexpected type ends the refresh without the failure toast but is
            	 // reported as an unsuccessful load.
            	 finishRefresh(false);
                 reportCommentList(false);
             }
       
         // The vote, comment and share controls were disabled when the delayed reload started; any
         // detail reply enables them again.
         setActionsEnabled(true);
		 updateEmptyView();
	} else if (commentRequestId == id) {
            // Next-page replies update the cursors and hand any non-empty list to the adapter;
            // unlike detail replies they do not touch the header.
            hideFooter();
            if (marker != null && marker instanceof MimiCommentListResponseModel) {
            	
                MimiCommentListResponseModel data = (MimiCommentListResponseModel) marker;
                MimiCommentListResponseModel.DataObj dataObj = data.getData();
                if (dataObj != null) {
                    page = dataObj.getPage();
                    minId = dataObj.getMinid();
                    maxId = dataObj.getMaxid();
                    List<MimiComment> list = dataObj.getList();
                    if (list != null && list.size() > 0) {
                        commentAdapter.setComments(list, false);
                        commentAdapter.notifyDataSetChanged();
                    }
                }
                reportCommentList(true);
            }
         
        }else if(attitudeRequestId == id){
        	if (marker != null && marker instanceof AttitudeResponseModel) {
        		AttitudeResponseModel data = (AttitudeResponseModel) marker;
                AttitudeResponseModel.DataObj dataObj = data.getData();
                if(dataObj !=null){
                	// The server's secret id, attitude and score are saved locally and copied into
                	// the result, so the caller can update its own copy.
                	int sid = dataObj.getSecretid();
               	 	int newAttitude = dataObj.getAttitude();
               	 	int newScore = dataObj.getScore();
               	 	MimiInfoOperator.updateMimiAttitudeAndScore(this, sid, newAttitude, newScore);
               	 	if(resultIntent ==null){
                  		 resultIntent = new Intent();
                  	 }
               	 	resultIntent.putExtra("intent_data_sid", sid);
               	 	resultIntent.putExtra("intent_data_attitude", newAttitude);
               	 	resultIntent.putExtra("intent_data_score", newScore);
	               	 if(commentAdapter !=null){
	              		 resultIntent.putExtra("intent_data_comment_data", commentAdapter.getCommentCount());
	              	 }
               	 setResult(RESULT_OK,resultIntent);
                }
                // Tracked as a roof vote when attitude is 1, the value set in onClick.
                VoteTracker.trackVote(this, attitude == 1, true);
        	}
		 
		} 
		
	}
	
	/**
	 * Copies the fields into the header views. It runs once with intent data during onCreate and
	 * again after each detail reply with data.
	 */
	private  void  updateHeader(){
		  
		  	contentText.setText(content);
  		    nicknameText.setText(nickName);
   		    scoreText.setText(String.valueOf(score));
   		    commentCountText.setText(String.valueOf(commentCount));
   		   // A missing time (readIntent defaults it to -1) leaves the label blank instead of
   		   // formatting a non-positive timestamp.
   		   if( publishTime >0){
		   publicTimeText.setText(FormatUtils.formatTimeAgo(new Date(publishTime)));
   		   }else{
   			publicTimeText.setText("");
   		   }
  		    // Only an unvoted secret keeps the vote buttons clickable. For 1 or 2 the matching
  		    // icon is lit, and any other value disables both without changing the icons.
  		    if(attitude ==0){
  		    	roofLayout.setOnClickListener(this);
   		    	stampLayout.setOnClickListener(this);
  		    }else{
  		    	roofLayout.setOnClickListener(null);
  		    	stampLayout.setOnClickListener(null);
  		    	if(attitude ==1){
  		    		roofImage.setBackgroundResource(R.drawable.mimi_detail_roof_on);
    		    	stampImage.setBackgroundResource(R.drawable.mimi_detail_stamp_off);
  		    	}else if(attitude ==2){
   		    	stampImage.setBackgroundResource(R.drawable.mimi_detail_stamp_on);
    		    	roofImage.setBackgroundResource(R.drawable.mimi_detail_roof_off);
  		    	}
  		    }
  		   
  		   Mimi  item =this.mimi;
  		   // Without a loaded mimi, url stays null and the whole picture area is hidden.
  		   final String[] url =    item == null ?  null : item.getPicArray(11);
  		   if(url !=null){
	  		 picsLayout.setVisibility(View.VISIBLE);
  		   // Exactly one URL uses the single large image; two or more use the grid.
  		   if(url.length ==1){
  			 picsGrid.setVisibility(View.GONE);
  			picSingleImage.setVisibility(View.VISIBLE);
  			// For preview, the image array, when present, becomes the selection and the URLs go in
  			// as extra files; without it the URLs themselves are the selection. These static
  			// setters are called just before startPreview.
  			final String[] selectImages = item.getImage();
  			picSingleImage.setOnClickListener(new View.OnClickListener() {   
  		         @Override
  		            public void onClick(final View v) {
  		        	 if(selectImages ==null){
  		        		PublishActivity.setSelectedImages(url);
  		        	 }else{
  		   	     		PublishActivity.setSelectedImages(selectImages);
  		   	    		PublishActivity.setExtraFiles(url);
  		        	 }
  		   	     		ImagePreviewActivity.startPreview(v,0);
  		            }
  		        });
  			 ImageLoader.getInstance().display(picSingleImage, url[0], R.drawable.picture_icon_default, null);
  		   }else{
  			picsGrid.setVisibility(View.VISIBLE);
  			final String[] selectImages = item.getImage();
  			picsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	  			@Override
	  			public void onItemClick(AdapterView<?> parent,
	  					View view, int position, long id) {
	  				
	  		        	 if(selectImages ==null){
	  		        		PublishActivity.setSelectedImages(url);
	  		        	 }else{
	  		   	     		PublishActivity.setSelectedImages(selectImages);
	  		   	    		PublishActivity.setExtraFiles(url);
	  		        	 }
	  		   	     		ImagePreviewActivity.startPreview(
	  		        				parent, position);
	  				 
	  			}
	  		});
  		   picSingleImage.setVisibility(View.GONE);
  		   // The grid adapter is created once and afterwards only receives new paths.
  		   if(picsAdapter ==null){
  			 picsAdapter= new PicsGridAdapter(getApplicationContext(), url);
  		  	picsGrid.setAdapter(picsAdapter);
  		   }else{
  			 picsAdapter.setPaths(url);
  			picsAdapter.notifyDataSetChanged();
  		   }
  		   }
  		   
  		   }else{
   			 picsLayout.setVisibility(View.GONE);
   			picsGrid.setVisibility(View.GONE);
   			picSingleImage.setVisibility(View.GONE);
  		   }
  		   
	}
	 

    @Override
    protected final void onErrorReceived(final int id, HttpError error) {
    
        Logger.debug("abc", "onRequestFail === requestId = " + id+" --e = " +error);
      
        // A failed detail load still stops the refresh, with a toast, and re-enables the controls
        // so they do not stay disabled.
        if (detailRequestId == id) {
        		 finishRefresh(true);
            	 setActionsEnabled(true);
            	 reportCommentList(false);
        	
        } else if (commentRequestId == id) {
            hideFooter();
            reportCommentList(false);
        } 
       
       else if (attitudeRequestId == id) {
    	   // The vote already shown on screen is kept; only the failure is tracked.
    	   VoteTracker.trackVote(this, attitude == 1, false);
        } 
       
        updateEmptyView();
    }
    
    /**
     * Shows the empty placeholder and hides the bottom divider when the adapter holds no comments,
     * and does the reverse otherwise; a null adapter counts as empty.
     */
    private  void updateEmptyView(){
    	if (commentAdapter != null && commentAdapter.getCommentCount() > 0) {
			   hideView(this.emptyView);
			  showView(this.bottomLine);
        }else{
        	showView(this.emptyView);
    	    hideView(this.bottomLine);
        }
    }
    
	 @Override
	    public final void onRefresh(final PullToRefreshBase<ExpandableListView> refreshView) {
		 Logger.debug("abc", "onRefresh -- mIsLoading = " + loading+" -- mRequest = "+requestManager);
		 // Ignored while a load is in flight or before the request manager exists. The id is
		 // stored as detailRequestId, so this list request is also the one that returns the secret
		 // itself.
		 if (requestManager != null && !loading) {
	            loading = true;
	            detailRequestId = requestManager.getCommentList(sid, minId, this);
	        } 
		}
	 @Override
	    public final void onLastItemVisible() {
		 Logger.debug("abc", "onLastItemVisible === mIsGetMore = " + loadingMore);
		 if (!loadingMore) {
	            if (requestManager == null) {
	            }
	        }
	 }
	    
	    /**
	     * Clears loading in both cases. On error a toast shows and onRefreshComplete is posted 500
	     * ms later; on success the indicator stops immediately.
	     */
	    private  void  finishRefresh(final boolean error){
	        loading = false;
	        if (error) {
	            ToastManager.peekInstance().show("请求失败", Toast.LENGTH_SHORT);
	            listView.postDelayed(new Runnable() {
	                public void run() {
	                    listView.onRefreshComplete();
	                }
	            }, 500);
	        } else {
	           listView.onRefreshComplete();
	        }
	    }
	    
	    /**
	     * Builds latLng from the current coordinates and draws one centred, draggable marker
	     * titled with address, with its info window opened. The first call fetches the map and
	     * registers listeners, and the zoom waits for onMapLoaded. Later calls clear the map and
	     * zoom at once. refreshLocation calls it first, and the geocode result calls it again with
	     * an address.
	     */
	    private void initMap() {
	    	Logger.debug("abc", "initMap mLatitude = " + latitude
					+ " , mLongitude = " + longitude);
			boolean  firstTime =false;
			latLng = new LatLng(latitude,longitude);
			if (map == null) {
				firstTime =true;
				map = mapView.getMap();
				map.setOnMapLoadedListener(this);
				map.setInfoWindowAdapter(this);
				uiSettings = map.getUiSettings();
				uiSettings.setScaleControlsEnabled(false);
			} else {
				map.clear();
			}
				map.addMarker(
						new MarkerOptions().position(latLng).anchor(0.5f, 0.5f)
								.title(address)
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.location))
								.draggable(true)).showInfoWindow();
				if (!firstTime) {
					zoomToLocation();
					
				}

		}
	    
	    @Override  
	    public void onMapLoaded() {  
	    	 Logger.debug("abc", "onMapLoaded === ");
	        zoomToLocation();  
	    }  
	    
	    @Override
	    protected  void  onActivityResult(final int requestCode,final int resultCode,final Intent data){
	    	 // Code 123 is the comment editor. A returned MimiComment raises the local count, for
	    	 // example from 4 to 5, stores it with the sid in resultIntent and starts a refresh so
	    	 // the new comment is fetched.
	    	 if (requestCode == 123) {
                 if (resultCode == RESULT_OK && data != null) {                
                     Serializable obj = data.getSerializableExtra("intent_data");
                     if (obj != null && obj instanceof MimiComment) {
                    	 if(resultIntent ==null){
                    		 resultIntent = new Intent();
                    	 }
                         MimiComment comment = (MimiComment) obj;
                         resultIntent.putExtra("intent_data_sid", comment.getSid());
                         resultIntent.putExtra("intent_data_comment_data", ++commentCount);
                         commentCountText.setText(String.valueOf(commentCount));
                         listView.setRefreshing();                      	
                         setResult(RESULT_OK, resultIntent);
                     }
                 }
             } else {
                 // Other codes go on to the authorization handler when one was started.
                 super.onActivityResult(requestCode, resultCode, data);
                 if (ssoHandler != null) {
                 	ssoHandler.authorizeCallBack(requestCode, resultCode, data);
                 }
             }
	    }
	   
	 @Override
	    protected void onResume() {
		 super.onResume();
		 if (mapView != null) {
	        mapView.onResume();
		 }
	    }

	    @Override
	    protected void onPause() {
	        super.onPause();
	        if (mapView != null) {
	            mapView.onPause();
	        }
	    }

	    @Override
	    protected void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);
	        if (mapView != null) {
	            mapView.onSaveInstanceState(outState);
	        }
	    }

        @Override
	    protected void onDestroy() {
	        // The null checks cover the early finish in onCreate, which leaves these fields unset.
	        // The geocoder listener and the local receiver are detached so they no longer reach
	        // this activity.
	        super.onDestroy();
	        if (mapView != null) {
	            mapView.onDestroy();
	        }
	        if (commentAdapter != null) {
	            commentAdapter.clearComments(true);
	            commentAdapter = null;
	        }

	        if (listView != null) {
	            listView.setOnScrollListener(null);
	          
	        }
	        if(geocodeSearch !=null){
	        	geocodeSearch.setOnGeocodeSearchListener(null);
	        	geocodeSearch = null;
	        }
	        if (eventReceiver != null) {
	        	 LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver); 
	        	 eventReceiver = null;
	        }
	         roofLayout = null;
	         stampLayout = null;
	         scoreText = null;
	         resultIntent = null;
	    }

	    /**
	     * The share button's listener is removed while the animation runs, so repeated taps cannot
	     * start a second one; onAnimationEnd restores it and applies the final visibility.
	     */
	    private void animateShareDrawer(final View target, final boolean isShow) {
	        setShareClickListener(null);
	        shareShowing = isShow;
	        animTarget = target;

	        if (isShow) {
	            if (downToUpAnim == null) {
	                downToUpAnim = AnimationUtils.loadAnimation(this,
	                        R.anim.video_detail_down_to_up_translate);
	                downToUpAnim.setAnimationListener(this);
	            }
	            target.startAnimation(downToUpAnim);
	        } else {
	            if (upToDownAnim == null) {
	                upToDownAnim = AnimationUtils.loadAnimation(this,
	                        R.anim.video_detail_up_to_down_translate);
	                upToDownAnim.setAnimationListener(this);
	            }
	            target.startAnimation(upToDownAnim);
	        }
	    }

	    private void setShareClickListener(final View.OnClickListener listener) {
	        if (shareLayout != null) {
	            shareLayout.setOnClickListener(listener);
	        }
	    }

	   /**
	    * Returns whether the drawer was visible; only then is the closing animation started, so a
	    * touch on a hidden drawer does nothing.
	    */
	   private  boolean hideDrawerIfShown(final View target) {
	        boolean alreadyShow = (target.getVisibility() == View.VISIBLE);
	        if (alreadyShow) {
	            animateShareDrawer(target, false);
	        }
	        return alreadyShow;
	    }

	    public void onAnimationRepeat(final Animation animation) {

	    }

	    public void onAnimationStart(final Animation animation) {
	    }

	    /**
	     * The animation only moves the drawer; its visibility changes here, after clearAnimation.
	     * The touch view follows the drawer, so it blocks touches only while the drawer is open.
	     */
	    public void onAnimationEnd(final Animation animation) {

	        final int visibility = shareShowing ? View.VISIBLE : View.GONE;

	        animTarget.clearAnimation();
	        animTarget.setVisibility(visibility);
	        touchView.setVisibility(visibility);

	        setShareClickListener(this);
	    }

	    @Override
	    protected void onNewIntent(final Intent intent) {
	        super.onNewIntent(intent);
	        Logger.info("abc", "onNewIntent  == intent = " + intent);
	        final String action = intent.getAction();

	        // Only intents with this action replace the content; any other action is logged and
	        // ignored.
	        if ("intent_action".equals(action)) {
	        		 readIntent(intent);
	        		 refreshLocation();
	        		 // For a different secret the header text is blanked and the vote buttons go
	        		 // back to their selector icons and become clickable until new data arrives.
	        		 // The same secret keeps what is already shown.
	        		 if(!sameSecret){
	        			 hideView(bottomLine);
	        			attitude = 0;
	   		    	 if(stampLayout !=null){
	   		    		stampLayout.setOnClickListener(this);
	   		    	 }
	   		    	 if(roofLayout !=null){
	   		    		roofLayout.setOnClickListener(this);
	   		    	 }
	   		    	 if(roofImage !=null){
			    		roofImage.setBackgroundResource(R.drawable.selector_attitude_roof);
	   		    	 }
			    	 if(stampImage != null){
			    		stampImage.setBackgroundResource(R.drawable.selector_attitude_stamp);
			    	 }
			    if(contentText !=null){
			    	contentText.setText("");
			    }
			    if(nicknameText !=null){
			    	nicknameText.setText("");
			    }    
				 if(publicTimeText !=null){
					 publicTimeText.setText("");
				 }
				 if(commentCountText !=null){
					 commentCountText.setText("");
				 }
	        		 }
	        		 // Old comments are dropped only for a different secret; the reload then
	        		 // fetches from the cursors readIntent has just reset.
	        		 if(!sameSecret && commentAdapter !=null){
	        		commentAdapter.clearComments(false);
	        		commentAdapter.notifyDataSetChanged();
	        		 }
	        	reloadMimiDetail();
	        }
	    }
	   
	    /**
	     * With a real location the map is shown, a marker is drawn without an address, and a
	     * reverse-geocode search within 200 metres in AMap coordinates starts. Its result lands in
	     * onRegeocodeSearched.
	     */
	    private void refreshLocation() {
	    	   if(spLonlat){
			    	 noLocationLayout.setVisibility(View.VISIBLE);
			    	 noLocationImage.setImageResource(R.drawable.has_no_location);
			    	  mapView.setVisibility(View.GONE);
			     }else{
			    	 noLocationImage.setImageDrawable(null);
			    	 noLocationLayout.setVisibility(View.GONE);
				   mapView.setVisibility(View.VISIBLE);
				   initMap();
			    	  LatLonPoint point = new LatLonPoint(latitude,longitude);
			        	RegeocodeQuery  query = new RegeocodeQuery(point, 200, "autonavi");
			        	 geocodeSearch.getFromLocationAsyn(query);
			    	   
			       }
			}
	    
	    /**
	     * Each call logs an analytics event, even for a null intent, which changes nothing else.
	     * Missing extras take defaults: sid -1, coordinates 1002.0, attitude 0, publish time -1,
	     * score 0 and comment count 0.
	     */
	    private  void readIntent(final Intent data){ 
	    	  MobclickAgent.onEvent(this, "click_secret_detail");
	    	 if(data !=null){
	    		     int newSid = data.getIntExtra("intent_data_sid",-1);
	    		     // Same sid keeps the cursors. A new sid sets page to 0 and both ids to null,
	    		     // so the next request starts from the beginning.
	    		     if(sid ==newSid){
	    		    	 sameSecret =true;
	    		     }else{
	    		    	 sameSecret = false;
	    		    	 sid = newSid;
	    		    	 page = 0;
	    		    	 minId =null;
	    		    	 maxId = null;
	    		     }
		    	   latitude = data.getDoubleExtra("intent_data_latitude", 1002.0f);
		        	longitude = data.getDoubleExtra("intent_data_longitude", 1002.0f);
		        	content = data.getStringExtra("intent_data_content");
		        
		            spLonlat = data.getBooleanExtra("intent_data_is_sp_lonlat", false);
		         	 attitude = data.getIntExtra("intent_data_attitude", 0);
		        	 publishTime = data.getLongExtra("intent_data_publictime", -1);
		   		     score = data.getIntExtra("intent_data_score", 0);
		   		   isMe = data.getBooleanExtra("intent_data_isme", false);
		       	 	nickName = data.getStringExtra("intent_data_nickname");
		       	 commentCount = parseCount(data.getStringExtra("intent_data_comment_data"));
		       	 scrollToBottom = data.getBooleanExtra("intent_data_is_push", false);
	    	 }
	    }
	    
	    /**
	     * Returns 0 for null or empty text; any other text has to be a decimal int for
	     * Integer.parseInt.
	     */
	    private   static int  parseCount(final String count){
	    	int result =0;
	    	   if(!TextUtils.isEmpty(count)){
	    		   result = Integer.parseInt(count);
	    	   }
	    		return  result;
	    } 
	     
	     /**
	      * Waits 650 ms, then disables the action controls and puts the list into the refreshing
	      * state; the pull-to-refresh view then calls onRefresh, which sends the request.
	      */
	     private  void  reloadMimiDetail(){
	    	
	    	 Logger.info("abc", "reflush ==== ");
	    	 listView.postDelayed(new Runnable() { 
	             @Override 
	             public void run() {
	            	 Logger.info("abc", "reflush = run === ");
	            	 setActionsEnabled(false);
	            	 listView.setRefreshing();                 
	            	}  
 	 }, 650);
	     }
	    
	   private  void  hideFooter(){
		   loadingMore = false;
		   if(footerView !=null){
			   footerView.setVisibility(View.GONE);
		   }
	   } 
	   
	   private  void  resetComments(){
		   commentAdapter.setComments(null, true);
	   }
	   
	   /**
	    * Null-safe, and changes only GONE to VISIBLE, so an INVISIBLE view stays INVISIBLE.
	    */
	   private  static void  showView(final View  view){
		   if(view !=null){
			   if(view.getVisibility() ==View.GONE){
				   view.setVisibility(View.VISIBLE);
			   }
		   }
	   }
	   
		/**
		 * Null-safe, and changes only VISIBLE to GONE, so an INVISIBLE view stays INVISIBLE.
		 */
		static void hideView(final View view) {
			if (view != null) {
				if (view.getVisibility() == View.VISIBLE) {
					view.setVisibility(View.GONE);
				}
			}
		}

	   /**
	    * Toggles the vote, comment and share-drawer controls; reloadMimiDetail disables them, and
	    * the end of the detail request re-enables them either way.
	    */
	   private void  setActionsEnabled(final boolean enabled) {
	       if (roofLayout !=null ) {
	    	   roofLayout.setEnabled(enabled);
	       }
	       if (stampLayout !=null) {
	    	   stampLayout.setEnabled(enabled);
	       }
	       if (commentLayout !=null) {
	    	   commentLayout.setEnabled(enabled);
	       }
	       if (shareDrawer !=null) {
	    	   shareDrawer.setEnabled(enabled);
	       }
	   }
	   
	   /**
	    * A successful load calls MyAttentionStore.markFollowed for the current sid; both outcomes
	    * log an analytics event named for success or failure.
	    */
	   private void reportCommentList(final boolean success) {
		   if(success){
			   MyAttentionStore.markFollowed(getApplicationContext(), sid);
		   }
	     MobclickAgent.onEvent(this, success ? "comment_list_true"
	                     : "comment_list_false");
	   }
	   
	   /**
	    * Centres on latLng through a one-point bounds with 5 px padding, then sets zoom level 17,
	    * so the final zoom is 17 whatever the bounds step chose.
	    */
	   private void zoomToLocation() {
		   LatLngBounds bounds = new LatLngBounds.Builder()  
	        .include(latLng)  
	        .build();  
	    map.moveCamera(CameraUpdateFactory  
	        .newLatLngBounds(bounds, 5));
	    map.moveCamera(CameraUpdateFactory.zoomTo(17)); 

}
	
	   @Override   
	    public View getInfoContents(Marker marker) {   
	    	return null;
	    }   

	    @Override 
	    public View getInfoWindow(Marker marker) {   
	       // A new custom window is inflated for each request and shows address, or an empty title
	       // before geocoding finishes; because a view is returned here, getInfoContents is not
	       // consulted.
	       View view = getLayoutInflater().inflate(R.layout.custom_info_window, null);
	       titleText = (TextView) view.findViewById(R.id.title);
	       if(TextUtils.isEmpty(address)){
	    	   titleText.setText("");
	       }else{
	       titleText.setText(address);
	       }
	    	return  view;   
	       
	    }   
	    
	    @Override
		public void onGeocodeSearched(GeocodeResult result, int resultCode) {
			
		}
	    
		@Override
		public void onRegeocodeSearched(RegeocodeResult result, int resultCode) {
			// Only result code 0 counts as success. Otherwise, or when no formatted address comes
			// back, the marker title becomes the no-address string.
			if (resultCode == 0) {
				if (result != null
						&& result.getRegeocodeAddress() != null
						&& result.getRegeocodeAddress()
								.getFormatAddress() != null) {
					 RegeocodeAddress regeocodeAddress = result.getRegeocodeAddress();
						   List<PoiItem> list = regeocodeAddress.getPois();
			      		   int size = list ==null ? 0 : list.size();
			      		   // The first nearby POI title is preferred. Otherwise the formatted
			      		   // address is cut to start at its last township match. For example,
			      		   // "CityA DistrictB TownC Road 5" with township "TownC" becomes "TownC
			      		   // Road 5". Without a match the address stays whole.
			      		   // The previous secret's address is dropped first.
			      		   address = null;
			      		   if(size >0){
			      			address= list.get(0).getTitle();
			      		    }
					if (TextUtils.isEmpty(address)) {
						address = regeocodeAddress.getFormatAddress();
						String township = regeocodeAddress.getTownship();
						int index = address.lastIndexOf(township);
						if (index >= 0) {
							address = address.substring(index);
						}
					}
					Logger.debug("abc", "addressName = " + address);
				} else {
					address = noAddressText;
				}
			} else {
				address =  noAddressText;
			}
			// Redraws the marker so its info window shows the new address.
			initMap();
		}
	    
	    /**
	     * Hides the activity-share hint when the hide-event broadcast arrives.
	     */
	    private final class EventReceiver extends BroadcastReceiver{

			@Override
			public void onReceive(Context context, Intent intent) {
				 
				hideView(shareMention);
			}
	    	
	    }
	    
	    /**
	     * Sends the share outcome and type as a local broadcast under shared_result_action; only
	     * receivers registered with the same LocalBroadcastManager see it.
	     */
	    public static void sendShareResult(final Context context, boolean isSucc, String type) {
			Intent intent = new Intent("shared_result_action");
			intent.putExtra("shared_is_succ", isSucc);
			intent.putExtra("shared_type", type);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	  

		@Override
		public final void onAuthorized() {
			
			WeiboUserUtil.peekInstance().getShareManager().share(MimiDetailActivity.this, 0, "http://share.example/api/other/share?sid="+sid, MimiDetailActivity.this.getResources().getString(R.string.mimi_detail_share_content2), content);
			
		}
		
		/**
		 * A cancelled or failed authorization shares nothing; the drawer was already closed when
		 * the item was tapped.
		 */
		@Override
		public final void onCancelled() {
			
		}
		
		@Override
		public final void onFailed() {
			
		}

}
