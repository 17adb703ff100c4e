/*
 * Relays WeChat SDK callbacks: on creation and on each new intent it hands the intent to the SDK,
 * which then calls onReq or onResp here. A response counts as a success only for error code 0;
 * that flag is sent with "2" to MimiDetailActivity.sendShareResult and the activity closes.
 */
package com.sina.mask.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.mask.activity.MimiDetailActivity;
import com.sina.sinavideo.util.Logger;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI wxApi;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
		wxApi.registerApp("YOUR_WEIXIN_APP_ID");
		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Keeps getIntent in step with the newest intent before the SDK handles it.
		setIntent(intent);
        wxApi.handleIntent(intent, this);
	}
	
	@Override
	public void onReq(BaseReq req) {
		Logger.verbose("WXEntryActivity", "onReq --- req.getType() ==== " + req.getType());
	}

	@Override
	public void onResp(BaseResp resp) {
		Logger.verbose("WXEntryActivity", "onResp --- resp.errCode ==== " + resp.errCode);
		
		boolean result = false;
		switch (resp.errCode) {
		// 0 means the request succeeded
		case 0:
			result = true;
			break;

		default:
			break;
		}
		
		MimiDetailActivity.sendShareResult(this, result, "2");
		// The activity only relays the result, so it closes right after reporting.
		this.finish();
	}

}
