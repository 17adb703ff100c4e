/*
 * Edits one profile text: the nickname when the TYPE extra is 1 or missing, otherwise the
 * signature, starting from the DATA extra. Each edit checks whether the trimmed text exceeds the
 * length limit and updates the tip. Confirm validates the text, sends the change through the
 * EditInfoPresenter taken from the application's userManager and shows a loading dialog. onReceive
 * closes that dialog, shows a toast on failure and finishes on success, and Back is ignored while
 * the dialog is showing.
 */
package com.sina.mask.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.mask.R;
import com.sina.mask.base.BaseActivity;
import com.sina.mask.dialog.LoadingDialog;
import com.sina.mask.presenter.EditInfoPresenter;
import com.sina.mask.presenter.Presenter;
import com.sina.sinavideo.core.activity.input.ActivityInput;
import com.sina.sinavideo.util.ui.ToastManager;

public class EditTextActivity extends BaseActivity implements
		TextWatcher, View.OnClickListener {
	/**
	 * Set by afterTextChanged; confirm refuses to save while it is true.
	 */
	private boolean overLimit;
	private EditText editText;

	private int inputType;

	private int maxLength;

	private LoadingDialog progressDialog;

	private String originalText;

	private TextView tipsText;

	@Override
	public final void registerFilter(IntentFilter filter) {
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Any broadcast reaching this activity is taken as the save result, and a missing STATUS
		// counts as failure.
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
		boolean result = intent.getBooleanExtra(Presenter.STATUS, false);
		response(result);
		if (result) {
			finish();
		}
	}

	@Override
	public final void onOtherBroadcast(Context context, Intent intent) {
	}

	/** A failed save keeps the screen open with a toast. */
	private void response(boolean result) {
		if (!result) {
			ToastManager.peekInstance().showResource(R.string.person_info_update_fail, Toast.LENGTH_SHORT);
		}
	}

	public void findView(View root) {
		boolean isNickname = true;
		Intent intent = getIntent();
		if (intent != null) {
			// A missing TYPE extra defaults to 1, the nickname.
			this.inputType = intent.getIntExtra("com.sina.mask.activity.intent.TYPE", 1);
			this.originalText = intent.getStringExtra("com.sina.mask.activity.intent.DATA");
			if (this.inputType != 1) {
				isNickname = false;
			}
			// Nicknames allow 7 characters, signatures 20.
			this.maxLength = isNickname ? 7 : 20;
		} else {
			// Without an intent maxLength stays 0, so any non-blank text counts as over the limit.
			isNickname = false;
		}
		this.tipsText = (TextView) root.findViewById(R.id.tips);
		this.editText = (EditText) root.findViewById(R.id.edit);
		// The listener is added before setText so the tip is filled in for the original text right
		// away.
		this.editText.addTextChangedListener(this);
		this.editText.setText(this.originalText);
		// Puts the cursor at the end of the text.
		this.editText.setSelection(this.editText.getEditableText() != null ? this.editText.getEditableText().length() : 0);
		this.mTitleBar.setTitle(isNickname ? R.string.person_info_nickname : R.string.person_info_signature);
		this.mTitleBar.setLeftClickListener(this);
		this.mTitleBar.setRightTextClickListener(this);
		this.mTitleBar.setRightText(R.string.title_bar_sure);
	}

	@Override
	public final int getLayoutId() {
		return R.layout.activity_edit_text;
	}

	public void onBackPressed() {
		// Back is ignored while a save is in flight.
		if (this.progressDialog == null || !this.progressDialog.isShowing()) {
			super.onBackPressed();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.textview_right:
				String text = this.editText.getText().toString().trim();
				boolean isNickname = this.inputType == 1;
				if (isNickname && TextUtils.isEmpty(text)) {
					ToastManager.peekInstance().show("请输入昵称", Toast.LENGTH_SHORT);
					return;
				} else if (this.overLimit) {
					ToastManager.peekInstance().show(this.tipsText.getText() + "", Toast.LENGTH_SHORT);
					return;
				} else if (!text.equals(this.originalText)) {
					if (this.progressDialog == null) {
						this.progressDialog = new LoadingDialog(this);
					}
					this.progressDialog.show();
					if (isNickname) {
						((EditInfoPresenter) this.mManager).updateNickname(text);
						return;
					}
					((EditInfoPresenter) this.mManager).updateSignature(text);
					return;
				} else {
					finish();
					return;
				}
			case R.id.imageview_left:
				onBackPressed();
				return;
			default:
				return;
		}
	}

	@Override
	protected void onDestroy() {
		// Detaches the listener and closes the dialog before the base teardown.
		if (this.editText != null) {
			this.editText.removeTextChangedListener(this);
		}
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
		super.onDestroy();
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable editable) {
		// Counts trimmed characters against maxLength. Example: with maxLength 7, nine characters
		// give 2 and an over-limit tip naming 2; five characters give -2 and the normal tip naming
		// the limit 7.
		int result = editable.toString().trim().length() - this.maxLength;
		if (result > 0) {
			this.overLimit = true;
			this.tipsText.setText(getResources().getString(R.string.edit_tips_over,
					String.valueOf(result)));
			return;
		}
		this.overLimit = false;
		this.tipsText.setText(getResources().getString(R.string.edit_tips,
				String.valueOf(this.maxLength)));
	}

	@Override
	public final Presenter createPresenter(ActivityInput input) {
		// Shares the application's userManager instead of creating a presenter; onClick casts it
		// to EditInfoPresenter, so it must be one.
		return getSinaApplication().userManager;
	}
}
