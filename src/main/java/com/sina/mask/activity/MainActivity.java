/*
 * Hosts a three-page ViewPager of mimi list fragments under a tab bar whose background and title
 * colours follow the selected page, plus a slide-up share panel over the content. On create it
 * starts a version request and registers local broadcast receivers for push, offline-mimi removal,
 * event completion and share results. Responses come back through onSuccessReceived and
 * onRequestError and are matched against the stored request ids. A follow-status query runs on
 * start and on each push, and its result drives both the red dot and a stored preference. Coming
 * back after more than 30 seconds away refreshes the first page, and onDestroy unregisters the
 * receivers and then kills the process.
 */
package com.sina.mask.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.mask.R;
import com.sina.mask.SinaMaskApplication;
import com.sina.mask.base.BaseFragment;
import com.sina.mask.base.BaseFragmentActivity;
import com.sina.mask.data.models.Mimi;
import com.sina.mask.fragment.HotListFragment;
import com.sina.mask.fragment.HotMimiListFragment;
import com.sina.mask.fragment.MimiListFragment;
import com.sina.mask.helper.ExitHelper;
import com.sina.mask.json.response.FollowStatusResponseModel;
import com.sina.mask.json.response.VersionResponseModel;
import com.sina.mask.request.SinaMaskRequest;
import com.sina.mask.dialog.CustomAlertDialog.AlertDialogBuilder;
import com.sina.mask.utils.AppPrefs;
import com.sina.mask.utils.WeiboUserUtil;
import com.sina.mask.view.NoneScrollGridView;
import com.sina.sinavideo.extra.RequestMarker;
import com.sina.sinavideo.util.Logger;
import com.sina.sinavideo.util.ui.ToastManager;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;

/**
 *主页面，默认进入最新
 */
public class MainActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, Animation.AnimationListener, WeiboUserUtil.AuthCallback {

	/** 最新 */
	private TextView lastTitle;

	/** 热门 */
	private TextView hotTitle;

	/** 随便看 */
	private TextView lookTitle;

	/**
	 * Page positions 0, 1 and 2 map to BarType LAST, HOT and LOOK in onPageSelected and to the
	 * three tab titles in onClick.
	 */
	private ViewPager pager;
	/** 我的关注 */
	private View leftButton;

	/** 页面顶部发布按钮 */
	private View rightButton;

	private TextView scoreView;

	/**
	 * Page cache filled lazily by FragmentTabAdapter.getItem or by registerFragment; slot 0 is
	 * cast to MimiListFragment by several callers, so it must hold that type.
	 */
	private BaseFragment[] fragments = new BaseFragment[3];

	/** 当前页面 */
	private int currentPage = 0;

	/** 未选中的标题颜色 #ffdc89 */
	private int unselectedColor;

	/** 选中的标题颜色 #14112e */
	private int selectedColor;

	/**
	 * Its background drawable is swapped per BarType in updateTabBar, so the tab highlight comes
	 * from the drawable rather than the title views.
	 */
	private View tabLayout;

	/**
	 * Shown while the has_new_attention preference is true; hidden when the user opens the
	 * attention page or the status query returns anything other than 1.
	 */
	private View newAttentionDot;

	/**
	 * Compared in onResume against the time since the last pause or the last refresh.
	 */
	private static final long refreshIntervalMs = 1000 * 30; // 刷新间隔

	/** 上一次活跃时间（ms） */
	private long lastActiveTime;

	/**
	 * Handles both the push action and the offline-mimi removal action registered in onCreate.
	 */
	private PushReceiver pushReceiver;
	/** 是否正在查询关注消息 */
	private boolean followQuerying;
	/** 点击两下退出应用 */
	private long lastBackPressTime = -1;

	/**
	 * Created at most once by registerSharedResultReceiver; the null check there keeps it from
	 * being registered twice.
	 */
	private BroadcastReceiver sharedResultReceiver;

	FragmentTabAdapter pagerAdapter;
	
	/**
	 * Maps each tab to the drawable used as the whole tab bar background; the trailing return 0 is
	 * reached by no value of the enum.
	 */
	enum BarType {
        LAST, HOT, LOOK;

        public int getResourceId() {
            if (this == LAST) {
                return R.drawable.main_title_bar_tab_last;
            }
            if (this == HOT) {
                return R.drawable.main_title_bar_tab_hot;
            }
            if (this == LOOK) {
                return R.drawable.main_title_bar_tab_look;
            }
            return 0;
            
        }
    }

    private BarType barType = BarType.LAST;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Seeding the active time here means the first onResume sees a difference near zero and
		// does not refresh.
		lastActiveTime = SystemClock.elapsedRealtime();

		// The id is kept so that onSuccessReceived and onRequestError can tell the version
		// response from the follow-status response.
		versionRequestId = requestManager.getVersion(this);

		// 注册消息推送接收器
		pushReceiver = new PushReceiver();
		IntentFilter filter = new IntentFilter("com.sina.mask.onpush");
		filter.addAction("com.sina.mask.fragment.REMOVE_OFFLINE_MIMI");
		LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, filter);

		IntentFilter filterFinish = new IntentFilter("intent_event_finish");
		// On a successful event join this drops the event header from the first page, tells detail
		// pages to hide their button and clears can_join_event, so later share successes stop
		// opening GetAwardActivity.
		finishReceiver =new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent != null ){
					boolean isAttendEventSuccess = intent.getBooleanExtra("is_attend_event_succ", false);
					if(isAttendEventSuccess){

						if(pagerAdapter!=null){
							final MimiListFragment firstFragment = (MimiListFragment) pagerAdapter.getFirstFragment();
							if(firstFragment!=null) {
								firstFragment.removeEventHeader();
							}
						}
						//发本地广播，隐藏详情页面的按钮
						LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("intent_detail_hide_event"));
						AppPrefs.peekInstance().putBoolean("can_join_event", false);
					}

				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, filterFinish);

		registerSharedResultReceiver();

		selectedColor = getResources().getColor(R.color.c_14112e);
		unselectedColor = getResources().getColor(R.color.c_ffdc89);
		tabLayout = findViewById(R.id.main_tab_layout);
		
		leftButton = findViewById(R.id.imageview_left);
		rightButton = findViewById(R.id.imageview_right);

		lastTitle = (TextView) findViewById(R.id.main_title_last);
		hotTitle = (TextView) findViewById(R.id.main_title_hot);
		lookTitle = (TextView) findViewById(R.id.main_title_look);
		newAttentionDot = findViewById(R.id.mimi_had_new_attention);
		
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		lastTitle.setOnClickListener(this);
		hotTitle.setOnClickListener(this);
		lookTitle.setOnClickListener(this);
		
		scoreView = (TextView) findViewById(R.id.score);

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setOnPageChangeListener(this);
		// Must run after tabLayout and the three title views are looked up, because it writes
		// their background and colours.
		updateTabBar(BarType.LAST);
		pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);

		// 如果有新的关注，就显示小红点
		if (AppPrefs.peekInstance().getBoolean("has_new_attention")) {
			setViewVisible(newAttentionDot, true);
		}

		// init auth api
		WeiboUserUtil.peekInstance().getShareManager().initStatusesApi();


		sharePanel = findViewById(R.id.share_slidingdrawer);

		touchOverlay = findViewById(R.id.video_info_touch_view);
		// Returning true consumes every touch, so content under the overlay cannot be touched
		// while it shows, and any touch starts hiding the panel.
		touchOverlay.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideViewIfVisible(sharePanel);
				return true;
			}
		});

		shareCancelButton = sharePanel.findViewById(R.id.share_cancel);
		shareCancelButton.setOnClickListener(this);
		NoneScrollGridView gridView = (NoneScrollGridView) sharePanel.findViewById(R.id.share_grid_view);
		gridView.setAdapter(new ShareGridAdapter());
		// The grid position picks a type code string that is sent with the current mimiId to
		// shareSecret; a position outside 0 to 5 leaves it null and skips that request.
		AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				String type = null;
				if (index == 0) {
					type = "3";
				} else if (index == 1) {
					type = "2";
				} else if (index == 2) {
					type = "1";
				} else if (index == 3) {
					type = "0";
				} else if (index == 4) {
					type = "4";
				}else if (index == 5) {
                    type = "5";
                }
				if(type!=null){
					requestManager.shareSecret(mimiId,type,MainActivity.this);
				}
				// Position 0 without an access token starts authorization instead of sharing; the
				// share then happens in onAuthorized once the callback arrives.
				if (index == 0 && WeiboUserUtil.peekInstance().getAccessToken() == null) { //未授权
					ssoHandler = WeiboUserUtil.peekInstance().authorize(MainActivity.this, ssoHandler, MainActivity.this);
				} else {
					WeiboUserUtil.peekInstance().getShareManager().share(
							MainActivity.this,
							index,
							AppPrefs.peekInstance().getString("shareurl", ""),
							getResources().getString(R.string.mimi_detail_share_content2),
								 AppPrefs.peekInstance().getString("event_content", "")
					);
				}
				// Runs on both the share path and the authorize path, so the panel always closes
				// after a tap.
				hideViewIfVisible(sharePanel);
			}
		};
		gridView.setOnItemClickListener(onItemClickListener);
	}

	private View touchOverlay;

	private View sharePanel;

	private View shareCancelButton;

	private boolean sharePanelOpen;

	public final void registerSharedResultReceiver() {

		IntentFilter filter = new IntentFilter("shared_result_action");

		if (sharedResultReceiver == null) {
			sharedResultReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context,Intent intent) {
					if (intent != null) {
						String type = intent.getStringExtra("shared_type");
						final boolean isSucc = intent.getBooleanExtra("shared_is_succ", false);
						Logger.debug("getReceiver", "isSucc=" + isSucc + " type=" + type);
						// On success the toast shows, and GetAwardActivity opens only while
						// can_join_event is still true; finishReceiver sets it to false.
						if (isSucc) {
							ToastManager.peekInstance().showResource(R.string.weibosdk_demo_toast_share_success, Toast.LENGTH_SHORT);

							if(AppPrefs.peekInstance().getBoolean("can_join_event")){
								startActivity(new Intent(MainActivity.this,GetAwardActivity.class));
							}
						}
					}
				};

			};
			LocalBroadcastManager.getInstance(this).registerReceiver(sharedResultReceiver, filter);
		}
	}

	/**
	 * Only starts the animation; the panel's final visibility is applied in onAnimationEnd.
	 */
	public  final void setSharePanelVisible(boolean visible ){
		animateView(sharePanel, visible);
	}

	/**
	 * The target state and view are stored before the animation starts because onAnimationEnd
	 * reads them; each animation is loaded once and reused, with this activity as its listener.
	 */
	private void animateView(View view, boolean visible) {
		sharePanelOpen = visible;
		animatedView = view;
		if (visible) {
			if (null == showAnimation) {
				showAnimation = AnimationUtils.loadAnimation(this, R.anim.video_detail_down_to_up_translate);
				showAnimation.setAnimationListener(this);
			}
			view.startAnimation(showAnimation);
		} else {
			if (null == hideAnimation) {
				hideAnimation = AnimationUtils.loadAnimation(this, R.anim.video_detail_up_to_down_translate);
				hideAnimation.setAnimationListener(this);
			}
			view.startAnimation(hideAnimation);
		}
	}

	/**
	 * Returns whether a hide was started; a view that is already hidden is left alone, so no extra
	 * animation runs.
	 */
	private boolean hideViewIfVisible(View view) {
		final boolean visible = view.getVisibility() == View.VISIBLE;
		if (visible) {
			animateView(view, false);
		}
		return visible;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, including a return from the attention page, which has just cleared
		// the flag that would otherwise skip the query.
		queryFollowStatus();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageview_left:
			// Opening the attention page clears both the dot and the stored flag, which re-enables
			// queryFollowStatus on the next start or push.
			Intent intent = new Intent(this, MyAttentionActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			setViewVisible(newAttentionDot, false);
			if (AppPrefs.peekInstance().getBoolean("has_new_attention")) {
				AppPrefs.peekInstance().putBoolean("has_new_attention", false);
			}
			break;

		case R.id.imageview_right:
			final Intent publishIntent = new Intent(this, MimiPublishActivity.class);
			// Request code 124 is matched in onActivityResult to pick up the newly published Mimi.
			startActivityForResult(publishIntent, 124);
			break;

		case R.id.main_title_last:
			// Tapping the title of the page already shown does nothing. The tab bar itself changes
			// in onPageSelected when the page changes.
			if (currentPage != 0) {
				pager.setCurrentItem(0);
			}
			break;

		case R.id.main_title_hot:
			if (currentPage != 1) {
				pager.setCurrentItem(1);
			}
			break;
		case R.id.main_title_look:
			if (currentPage != 2) {
				pager.setCurrentItem(2);
			}
			break;
			// 分享
		case R.id.share_cancel:
			hideViewIfVisible(sharePanel);
			break;

		default:
			break;
		}
	}

	private int followQueryId = 0;

	/**
	 * Skips the query while the flag is already true, because the dot is already showing and a
	 * result cannot add anything.
	 */
	private void queryFollowStatus() {
		if (!AppPrefs.peekInstance().getBoolean("has_new_attention")) {
			Logger.info("MainActivity", "queryHasNew");
			// Only one follow-status request may be in flight. The flag is cleared when the
			// matching response or error arrives.
			if (!followQuerying) {
				followQuerying = true;
				followQueryId = requestManager.getFollowStatus(this);
			}
		}
	}

	/**
	 * Hides with INVISIBLE, so the dot keeps its layout space; a null view is ignored.
	 */
	private static void setViewVisible(View v, boolean visible) {
		if (v != null) {
			final boolean shown = (v.getVisibility() == View.VISIBLE);
			if (shown != visible) {
				v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}

	final class PushReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Logger.info("MainActivity", "PushBroadCastReceiver -> onReceive action = " + action);
			if ("com.sina.mask.onpush".equals(action)) {
				queryFollowStatus();  //收到推送后，查询是否有关注的更新
			} else if ("com.sina.mask.fragment.REMOVE_OFFLINE_MIMI".equals(action)) {//使离线米米消失
				// Slot 0 is cast without a null check on pagerAdapter; a null fragment just skips
				// the reset.
				final MimiListFragment firstFragment = (MimiListFragment) pagerAdapter.getFirstFragment();
				if(firstFragment!=null) {
					firstFragment.resetAdapter();
				}
			}   
		}

	}

	/**
	 * Exactly one title gets the selected colour; the other two get the unselected one.
	 */
	private void updateTabBar(BarType bar) {
		barType = bar;
		tabLayout.setBackgroundResource(barType.getResourceId());
		lastTitle.setTextColor(bar.equals(BarType.LAST) ? selectedColor : unselectedColor);
		hotTitle.setTextColor(bar.equals(BarType.HOT) ? selectedColor : unselectedColor);
		lookTitle.setTextColor(bar.equals(BarType.LOOK) ? selectedColor : unselectedColor);
	}

	@Override
	protected final void onSuccessReceived(int requestId, RequestMarker marker) {
		// Only a server version strictly greater than the local one shows the dialog; for example
		// "1.10" against "1.9" gives 10 - 9 = 1, and an equal or missing version gives 0.
		if (versionRequestId == requestId) {//版本更新
			if (marker != null && marker instanceof VersionResponseModel) {
				VersionResponseModel response = (VersionResponseModel) marker;
				VersionResponseModel.DataObj dataObj = response.getData();
				if (dataObj != null) {
					String localVersion = SinaMaskRequest.appVersion;
					String version = dataObj.getVersion();
					int com = compareVersion(version, localVersion);
					Logger.debug("MainActivity", "version == " + version + " --- locationVersion == " + localVersion);
					Logger.debug("MainActivity", "com == " + com);
					if (com > 0) {
						// download..
						final String downloadUrl = dataObj.getDown_url();
						Logger.debug("MainActivity", "downloadUrl == " + downloadUrl);
						new AlertDialogBuilder(MainActivity.this)
						.setTitle("新版本更新")
						.setMessage(dataObj.getNew_features())
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton("更新", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The positive button hands the download URL to any app that
								// handles a VIEW intent for it.
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri
										.parse(downloadUrl));
								startActivity(intent);
							}
						}).create().show();
					}
				}
			}
		} else if (followQueryId == requestId) {
			if (marker != null && marker instanceof FollowStatusResponseModel) {
				FollowStatusResponseModel response = (FollowStatusResponseModel) marker;

				final FollowStatusResponseModel.DataObj data = response.getData();
				if (data != null) {
					int followStatus = data.getFollow_status();
					// A status of 1 sets the flag and shows the dot; any other value clears both.
					if (followStatus == 1) {
						AppPrefs.peekInstance().putBoolean("has_new_attention", true);
						setViewVisible(newAttentionDot, true);
					} else {
						AppPrefs.peekInstance().putBoolean("has_new_attention", false);
						setViewVisible(newAttentionDot, false);
					}
				}
				// Logged whenever a follow-status model arrives, even with no data. onRequestError
				// logs the false case.
				reportAttentionState(true);
			}
			// Cleared for any response matching the follow id, even one that is not a
			// FollowStatusResponseModel, so later queries are not blocked.
			followQuerying = false;
		}
	}

	@Override
	protected final void onRequestError(int requestId) {
		// Only follow-status failures are handled; an id that equals the version request id is
		// never treated as a follow error, and version failures show nothing.
		if (versionRequestId != requestId && followQueryId == requestId) {
			followQuerying = false;
			reportAttentionState(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		final android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; ++i) {
			transaction.remove(fragments[i]);
			fragments[i] = null;
		}

		WeiboUserUtil.peekInstance().getShareManager();
		ExitHelper.release();

		if (pushReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
			pushReceiver = null;
		}
		if (sharedResultReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(sharedResultReceiver);
			sharedResultReceiver = null;
		}

		if (finishReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
			finishReceiver = null;
		}
		((SinaMaskApplication) getApplication()).cleanup();

		MobclickAgent.onKillProcess(this);

		final int myPid = Process.myPid();
		Logger.debug("MainActivity", "exit.myPid = " + myPid);
		Process.killProcess(myPid);
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public final void onPageSelected(int position) {
		// currentPage is what onClick checks to ignore taps on the tab already shown; a position
		// outside 0 to 2 falls back to LAST.
		currentPage = position;
		BarType bar = BarType.LAST;
		switch(position) {
		case 0:
			bar = BarType.LAST;
			break;
		case 1:
			bar = BarType.HOT;
			break;
		case 2:
			bar = BarType.LOOK;
		}
		updateTabBar(bar);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful publish puts the returned Mimi into the first page; every other result,
		// including a cancelled 124, goes to super and to the SSO handler so that authorization
		// can finish.
		if (requestCode == 124 && resultCode == RESULT_OK && data != null) {
			final Serializable s = data.getSerializableExtra("intent_data");
			if (s != null && s instanceof Mimi) {
				final MimiListFragment firstFragment = (MimiListFragment) pagerAdapter.getFirstFragment();
				if(firstFragment!=null) {
					firstFragment.addMimi((Mimi) s);
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);

			// 微博客户端授权回调
			if (ssoHandler != null) {
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * getCount is 3, which must match the size of the fragments array and the three cases in
	 * getItem.
	 */
	final class FragmentTabAdapter extends FragmentPagerAdapter {

		public FragmentTabAdapter(android.support.v4.app.FragmentManager fm) {
			super(fm);
		}
		@Override
		public final Fragment getItem(int position) {
			// A cached fragment is reused; the request manager is set on every call, so a fragment
			// placed by registerFragment also receives it.
			BaseFragment fragment = fragments[position];
			if (fragment == null) {
				if (position == 0) {
					fragment = new MimiListFragment();
				} else if (position == 1) {
					fragment = new HotMimiListFragment();
				} else if (position == 2) {
					fragment = new HotListFragment();
				}
				fragments[position] = fragment;
			}
			fragment.setRequestManager(requestManager);
			return fragment;
		}

		public final BaseFragment getFirstFragment() {
			// May return null before page 0 has been created; callers check for that before using
			// it.
			return fragments != null ? fragments[0] : null;
		}

		@Override
		public final int getCount() {
			return 3;
		}
	}


	@Override
	public void onBackPressed() {
		// Back first closes an open share panel; otherwise two presses are needed, for example a
		// press at 10,000 ms shows the toast and a press at 11,500 ms (1,500 < 2,000) exits.
		if (sharePanel != null && sharePanel.getVisibility() == View.VISIBLE 
				&& sharePanelOpen) {
			setSharePanelVisible(false); 
		} else {
			final long now = SystemClock.elapsedRealtime();
			if (now - lastBackPressTime < 2000) {
				super.onBackPressed();
			} else {
				lastBackPressTime = now;
				ToastManager.peekInstance().showResource(R.string.exit_app_str,
						Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * The first fragment registered for an index is kept; later registrations for the same slot
	 * are ignored.
	 */
	public final void registerFragment(int index, BaseFragment fragment) {
		if (fragments != null && fragments[index] == null) {
			fragments[index] = fragment;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		final long now = SystemClock.elapsedRealtime();
		// Counts time since the last pause, so background time counts. Paused at 100,000 ms and
		// resumed at 135,000 ms gives 35,000 > 30,000, which triggers the delayed refresh
		// on the first page.
		if (now - lastActiveTime > refreshIntervalMs) {
			// Resetting here keeps a second resume soon after from refreshing again.
			lastActiveTime = now;

			if (pagerAdapter != null) {
				try {
					final MimiListFragment firstFragment = (MimiListFragment) pagerAdapter.getFirstFragment();
					if(firstFragment!=null) {
						firstFragment.startRefreshDelayed();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The pause time is what onResume measures from, so time spent in the background counts
		// toward the interval.
		lastActiveTime = SystemClock.elapsedRealtime();
	}

	private Animation showAnimation, hideAnimation;

	private View animatedView;

	private int versionRequestId;

	/** Compares dotted version strings number by number; a missing version gives 0 (no update). */
	private static int compareVersion(String a, String b) {
		if (a == null || b == null) {
			return 0;
		}
		// Compares part by part up to the longer length, and a missing part reads as 0; for
		// example "1.2.10" against "1.2.9" returns 1, and "2.0" against "2" returns 0.
		String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = versionPart(x, i) - versionPart(y, i);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int versionPart(String[] parts, int i) {
		// Keeps only the leading digits of a part, so "3beta" reads as 3 and a part starting with
		// a non-digit reads as 0.
		String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
		return digits.length() == 0 ? 0 : Integer.parseInt(digits);
	}

	private void reportAttentionState(boolean success) {
		// Sends one of two analytics event names, depending on whether the follow query succeeded.
		MobclickAgent.onEvent(this, success? "my_attention_state_true" : "my_attention_state_false");
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Shared by the show and hide animations; the final state is taken from sharePanelOpen, so
		// a hidden panel ends up GONE and the touch overlay follows it.
		final boolean visible = sharePanelOpen;
		animatedView.clearAnimation();
		animatedView.setVisibility(visible ? View.VISIBLE : View.GONE);
		touchOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);

	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}

	/**
	 * Set through setMimiId before the panel is used and sent with every shareSecret call from the
	 * grid.
	 */
	private int mimiId;

	public final void setMimiId(int mimiId) {
		this.mimiId = mimiId;
	}

	/**
	 * Shares to grid index 0 after authorization with the stored event_content, as the direct
	 * path does.
	 */
	@Override
	public final void onAuthorized() {
		// Unlike the grid path, a missing event_content falls back to the event_share_content
		// string here rather than to an empty string.
		WeiboUserUtil.peekInstance().getShareManager().share(
				MainActivity.this,
				0,
				AppPrefs.peekInstance().getString("shareurl", ""),
				getResources().getString(R.string.mimi_detail_share_content2),
				AppPrefs.peekInstance().getString("event_content", getResources().getString(R.string.event_share_content))
				);
	}

	@Override
	public final void onCancelled() {}

	@Override
	public final void onFailed() {}

	/**
	 * getCount follows the names array while the icon array has six entries, so the string array
	 * must not be longer than the icon list.
	 */
	private final class ShareGridAdapter extends BaseAdapter {

		ShareGridAdapter() {
			this.names = getResources().getStringArray(R.array.share_app_names);
		}

		private String[] names;
		/**
		 * The icon order matches the grid positions that the click handler maps to type codes and
		 * passes to share.
		 */
		private final int[] appIcons = new int[]{
				R.drawable.info_share_weibo, R.drawable.info_share_mm_friends, R.drawable.info_share_weixin,
				R.drawable.info_share_qzone, R.drawable.info_share_qq, R.drawable.info_share_more};
		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			ShareViewHolder holder;
			// A recycled row keeps its holder in the view tag, so the child lookups run once per
			// inflated row.
			if (convertView == null) {
				holder = new ShareViewHolder();
				convertView = View.inflate(MainActivity.this,
						R.layout.video_details_share_gridview_item, null);
				//将ViewHolder设置给convertView   
				holder.icon = (ImageView) convertView.findViewById(R.id.info_share_gridview_item_app_icon);
				holder.label = (TextView) convertView.findViewById(R.id.info_share_gridview_item_text);
				convertView.setTag(holder);
			} else {
				//直接获取已经set好了的ViewHolder   
				holder = (ShareViewHolder) convertView.getTag();
			}

			holder.icon.setImageResource(appIcons[index]);
			holder.label.setText(names[index]);
			return convertView;
		}

		@Override
		public final long getItemId(int position) {
			// getItemId and getItem return fixed values; the click handler relies only on the
			// position.
			return 0;
		}

		@Override
		public final Object getItem(int position) {
			return null;
		}

		@Override
		public final int getCount() {
			return names.length;
		}
	}

	private static final class ShareViewHolder {
		private ImageView icon;
		private TextView label;
	}

	/**
	 * Kept between authorize and onActivityResult so that the SSO result can be delivered to the
	 * same handler.
	 */
	private SsoHandler ssoHandler;
    private BroadcastReceiver finishReceiver;
}
