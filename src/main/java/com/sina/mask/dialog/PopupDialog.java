package com.sina.mask.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.sina.mask.R;

/**
 * The "more" menu of a shine: report for someone else's shine, delete for one's own, and cancel.
 * Subclasses handle the taps.
 */
public abstract class PopupDialog extends Dialog implements View.OnClickListener {
	private final View reportView;
	private final View deleteView;

	public PopupDialog(Activity activity) {
		super(activity);
		setContentView(R.layout.dialog_shine_more);
		reportView = findViewById(R.id.shine_detail_report);
		deleteView = findViewById(R.id.shine_detail_delete);
		reportView.setOnClickListener(this);
		deleteView.setOnClickListener(this);
		findViewById(R.id.shine_detail_cancel).setOnClickListener(this);
		setOwnShine(false);
	}

	public final void setOwnShine(boolean ownShine) {
		reportView.setVisibility(ownShine ? View.GONE : View.VISIBLE);
		deleteView.setVisibility(ownShine ? View.VISIBLE : View.GONE);
	}
}
