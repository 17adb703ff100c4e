package com.sina.mask.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.sina.mask.R;
import com.sina.mask.share.ShareManager;

/**
 * The share channels (Weibo, WeChat moments and friends, QZone, QQ, the system) of a content,
 * shared through ShareManager.
 */
public abstract class ShareDialog implements DialogInterface.OnClickListener {
	private Activity activity;
	private ShareManager shareManager;
	private AlertDialog dialog;
	private String url;
	private String title;
	private String text;

	public ShareDialog(Activity activity) {
		this.activity = activity;
		this.shareManager = new ShareManager(activity);
		this.dialog = new AlertDialog.Builder(activity)
				.setItems(activity.getResources().getStringArray(R.array.share_app_names), this).create();
	}

	public final void setShareContent(String url, String title, String text) {
		this.url = url;
		this.title = title;
		this.text = text;
	}

	public final void show() {
		dialog.show();
	}

	/** The item index is ShareManager's channel. */
	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		shareManager.share(activity, which, url, title, text);
		dialogInterface.dismiss();
	}

	/** Weibo authorises in SinaWeiboShareActivity, so no result of a channel comes back here. */
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public final void release() {
		dialog.dismiss();
		shareManager.clear();
		activity = null;
	}
}
