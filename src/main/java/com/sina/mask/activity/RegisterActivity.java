/*
 * Registers a new account from a chosen avatar and a nickname, using two chained requests.
 * Submitting validates the form, shows a progress dialog and uploads the avatar. The upload's
 * success broadcast triggers the register call with the nickname, and the session response saves
 * the session, sets the "registered" flag and closes the page. The submit button responds only
 * while both an avatar path and a non-blank nickname exist.
 */
package com.sina.mask.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sina.mask.R;
import com.sina.mask.json.response.LoginGetSessionResponseModel;
import com.sina.mask.json.response.UploadImgResponseModel;
import com.sina.mask.presenter.EditInfoPresenter;
import com.sina.mask.presenter.Presenter;
import com.sina.mask.utils.ViewUtils;
import com.sina.sinavideo.core.activity.input.ActivityInput;
import com.sina.sinavideo.util.Logger;
import com.sina.sinavideo.util.NetworkUtils;
import com.sina.sinavideo.util.ui.ToastManager;

import java.io.Serializable;

public class RegisterActivity extends BasePhotoActivity implements TextWatcher, View.OnClickListener {
	private View frameView;
	private EditText nicknameInput;
	private Button submitButton;
	/**
	 * Tracks whether submitButton currently has this activity as its click listener. It starts
	 * false, so the button ignores taps until the form first becomes valid.
	 */
	private boolean submitEnabled;
	/**
	 * Created on submit. It is dismissed on success, or on a failure that shows the toast.
	 */
	private ProgressDialog progressDialog;
	@Override
	public Presenter createPresenter(ActivityInput input) {
		return getSinaApplication().userManager;
	}

	@Override
	public void registerFilter(IntentFilter filter) {}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}
		if (intent.getBooleanExtra(Presenter.STATUS, false)) {
			Serializable data = intent.getSerializableExtra(Presenter.DATA);
			if (data != null) {
				// A successful upload moves on to registration, reading the nickname again from
				// the input at that moment.
				if (data instanceof UploadImgResponseModel) {
					((EditInfoPresenter) mManager).register(nicknameInput.getText().toString().trim());
				} else if (data instanceof LoginGetSessionResponseModel){
					Logger.debug("devlog", "注册成功 --- " + data);
					((EditInfoPresenter) mManager).saveSession((LoginGetSessionResponseModel) data);
					// Marks the account as registered in the store returned by getSp, before the
					// page is left.
					getSp().putBoolean("registered", true);
					showToast(context.getString(R.string.regist_ok));
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					onBackPressed();
				}
			}
		} else {
			int type = intent.getIntExtra(Presenter.TYPE, -1);
			Logger.debug("devlog", "receiveUpdateUI type = " + type);
			// When failure becomes true, the error is swallowed: the dialog stays up and no toast
			// appears.
			boolean failure = false;
			switch (type) {
				case 222: {
					// For an avatar upload failure (type 222), a RequestCount from -1 to 4
					// suppresses the message. A count of 5 or more, or a missing count read as -2,
					// falls through to the toast. Every other failed type shows it.
					int count = intent.getIntExtra("com.sina.mask.manager.userManager.intent.RequestCount", -2);
					failure = count < 5 && count > -2; 
				} break;
			}
			if (!failure) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				showToast(getString(R.string.regist_fail));
			}
		}
	}

	@Override
	public void onOtherBroadcast(Context context, Intent intent) {
	}

	@Override
	public void findView(View contentView) {
		super.findView(contentView);
		frameView = findViewById(R.id.regist_frame);
		nicknameInput = (EditText) findViewById(R.id.regist_nickname);
		nicknameInput.addTextChangedListener(this);
		submitButton = (Button) findViewById(R.id.regist_submit);
		findViewById(R.id.regist_back).setOnClickListener(this);
		mTitleBar.setVisibility(View.GONE);
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_regist;
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.regist_back: {
				onBackPressed();
			} break;
			case R.id.regist_submit: {
				// Checks run in order: avatar, blank nickname, length over 7 after trimming, then
				// network. The first failing check shows its toast and nothing is sent.
				// isFormValid does not check length, so an 8-character name enables the button but
				// is rejected here.
				if (TextUtils.isEmpty(mHeadPath)) {
					showToast(getString(R.string.please_upload_head));
					break;
				}
				String nickname = nicknameInput.getText().toString().trim();
				if (TextUtils.isEmpty(nickname)) {
					showToast(getString(R.string.please_input_nickname));
					break;
				}
				if (nickname.length() > 7) {
					showToast(getString(R.string.regist_nickname_max_length));
					break;
				}
				if (!NetworkUtils.isNetworkAvailable(this)) {
					showToast(getString(R.string.errcode_no_network));
					return;
				}
				// The dialog stays up across both requests, until the session arrives or a failure
				// reaches the toast.
				progressDialog = ProgressDialog.show(this, null, getString(R.string.registing_please_wait));
				((EditInfoPresenter) mManager).uploadHead(mHeadPath);
			} break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		setSubmitEnabled(isFormValid());
	}
	@Override
	protected void onSetupHead() {
		setSubmitEnabled(isFormValid());
	}
	private boolean isFormValid() {
		// Both the avatar path and the trimmed nickname must be non-empty, and length is not
		// checked here.
		return !TextUtils.isEmpty(mHeadPath) && !TextUtils.isEmpty(nicknameInput.getText().toString().trim());
	}
	private void setSubmitEnabled(boolean enable) {
		// Acts only when the state changes. Enabling sets this activity as the listener with the
		// solid colour, and disabling removes the listener and uses the faded colour.
		if (submitEnabled != enable) {
			submitButton.setOnClickListener(enable ? this : null);
			submitButton.setBackgroundColor(getResources().getColor(enable ? R.color.c_ffd622 : R.color.c_66ffd622));
			submitEnabled = enable;
		}
	}

	private static void showToast(String msg) {
		ToastManager.peekInstance().show(msg, Toast.LENGTH_SHORT);
	}

	@Override
	void setFormVisible(boolean b) {
		ViewUtils.setVisible(nicknameInput, b);
		ViewUtils.setVisible(submitButton, b);
		// The title bar is hidden while the form shows, and shown while the form is hidden.
		mTitleBar.setVisibility(b ? View.GONE : View.VISIBLE);
	}

	@Override
	void setMainUI(boolean b) {
		ViewUtils.setVisible(frameView, b);
	}

	@Override
	int getImageViewId() {
		// The photo base class uses the change-head view as the avatar target.
		return R.id.click_change_head;
	}
	@Override
	protected void preProcessResult() {
		// Brings the title bar back when the base class calls this hook.
		mTitleBar.setVisibility(View.VISIBLE);
	}
}
