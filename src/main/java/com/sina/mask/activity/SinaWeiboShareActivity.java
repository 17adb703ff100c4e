/*
 * Shares a summary and a video link as a Weibo status. onCreate fills the editable text from the
 * Intent's extras and starts Weibo authorization through WeiboUserUtil, keeping the SsoHandler so
 * onActivityResult can pass the authorization result on to it. The done button loads the stored
 * access token and posts the text through requestManager. Success closes the screen; success and
 * every failure, including failed or cancelled authorization, are reported with
 * MimiDetailActivity.sendShareResult using the same fixed last argument.
 */
package com.sina.mask.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.mask.R;
import com.sina.mask.base.BaseActivity;
import com.sina.mask.json.response.UserInfoResponseModel;
import com.sina.mask.utils.AccessTokenStore;
import com.sina.mask.utils.WeiboUserUtil;
import com.sina.sinavideo.error.HttpError;
import com.sina.sinavideo.extra.RequestMarker;
import com.sina.sinavideo.util.ui.ToastManager;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

public class SinaWeiboShareActivity extends BaseActivity implements View.OnClickListener,
WeiboUserUtil.AuthCallback {

	private EditText shareInput;
	private View loadingView;
	private TextView titleView;
	private Oauth2AccessToken accessToken;
	private String videoUrl;
	private SsoHandler ssoHandler;

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intentData = getIntent();
		String title = intentData.getStringExtra("data_bundle_title");
		String summary = intentData.getStringExtra("data_bundle_summary");
		videoUrl = intentData.getStringExtra("data_bundle_video_url");
		setContentView(R.layout.weibo_share_activity);
		loadingView = findViewById(R.id.loading);
		titleView = (TextView)findViewById(R.id.textview_title);
		titleView.setText(title);
		ImageView rightButton = (ImageView)findViewById(R.id.imageview_right);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setImageResource(R.drawable.title_bar_done);
		rightButton.setOnClickListener(this);
		findViewById(R.id.imageview_left).setOnClickListener(this);
		// 分享框
		
		shareInput = (EditText)findViewById(R.id.share_status);
		shareInput.setText(getString(R.string.mimi_detail_share_content, summary, videoUrl));
		
		// Passes the current handler, null on first creation, and keeps the one returned for
		// onActivityResult.
		ssoHandler = WeiboUserUtil.peekInstance().authorize(this, ssoHandler, this);
	};
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		if(ssoHandler != null) {
			// Single sign-on finishes only when the activity result is forwarded to the handler.
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	public void onClick(View clickedView) {
		switch (clickedView.getId()) {
		case R.id.imageview_right: // 分享
			// The token is read at tap time, so an authorization that finished after onCreate is
			// picked up.
			accessToken = AccessTokenStore.loadToken(this);
			String content = shareInput.getText() + "";
			loadingView.setVisibility(View.VISIBLE);
			requestManager.postWeiboStatus(this, content, accessToken.getToken());
			break;
		case R.id.imageview_left:
			onBackPressed();// 返回
			break;
		default:
			break;
		}
	}

	@Override
	protected final void onSuccessReceived(int requestId, RequestMarker result) {

		loadingView.setVisibility(View.GONE);
		// Only a user info response counts as success; its data is saved before the screen closes,
		// and any other result reports failure and leaves the screen open for a retry.
		if(result != null && result instanceof UserInfoResponseModel) {
			
			ToastManager.peekInstance().show("分享成功！", Toast.LENGTH_SHORT);
			WeiboUserUtil.peekInstance().saveUserInfo((UserInfoResponseModel)result);
			MimiDetailActivity.sendShareResult(this, true, "3");
			finish();
		}else {

			ToastManager.peekInstance().show("分享失败！", Toast.LENGTH_SHORT);
			MimiDetailActivity.sendShareResult(this, false, "3");
		}
	}

	@Override
	protected final void onErrorReceived(int requestId, HttpError error) {
		loadingView.setVisibility(View.GONE);
		ToastManager.peekInstance().show("分享失败！", Toast.LENGTH_SHORT);
		MimiDetailActivity.sendShareResult(this, false, "3");
	}

	/**
	 * Authorization failure and cancellation report a failed share but keep the screen open.
	 */
	public void onFailed() {
		MimiDetailActivity.sendShareResult(this, false, "3");
	}

	public void onCancelled() {
		MimiDetailActivity.sendShareResult(this, false, "3");
	}

	@Override
	public void onAuthorized() {

	}

}
