package com.sina.mask.dialog;

import android.app.ProgressDialog;
import android.content.Context;

import com.sina.mask.R;

/**
 * The "loading" dialog shown while a change is saved; it cannot be cancelled.
 */
public class LoadingDialog extends ProgressDialog {

	public LoadingDialog(Context context) {
		super(context);
		setMessage(context.getString(R.string.loading));
		setCancelable(false);
	}
}
