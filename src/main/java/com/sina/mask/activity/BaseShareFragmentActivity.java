/*
 * Gives subclasses a share method that creates one share dialog on first use, fills it with an
 * image URL, title and text, and shows it. The dialog receives every activity result so it can
 * complete share flows, and it is released and dropped on destroy.
 */
package com.sina.mask.activity;

import android.content.Intent;

import com.sina.mask.api.ShineApiClient;
import com.sina.mask.base.BaseFragmentActivity;
import com.sina.mask.dialog.ShareDialog;
import com.sina.mask.presenter.Presenter;

public abstract class BaseShareFragmentActivity<T extends Presenter<ShineApiClient>> extends
		BaseFragmentActivity<T> {
	
	private ShareDialog shareDialog;
	public final void share(String imgUrl, String title, String text) {
		
		if (shareDialog == null) {
			shareDialog = new ShareDialog(this) { };
		}
		shareDialog.setShareContent(imgUrl, title, text);
		shareDialog.show();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (shareDialog != null) {
			shareDialog.release();
			shareDialog = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		if (shareDialog != null) shareDialog.onActivityResult(requestCode, resultCode, data);
	}
}
