package com.sina.mask.presenter;

import android.content.Context;

import com.sina.mask.SinaMaskApplication;
import com.sina.mask.api.ShineApiClient;
import com.sina.mask.json.response.LoginGetSessionResponseModel;

import java.io.File;

/**
 * Saves the user's own profile: nickname, signature, head, registration. TYPE codes of the
 * results: 221 nickname, 222 head, 225 signature, -1 registration.
 */
public class EditInfoPresenter extends Presenter<ShineApiClient> {

	public EditInfoPresenter(Context context, ShineApiClient apiClient) {
		super(context, apiClient);
	}

	public void updateNickname(String nickname) {
		track(apiClient.updateUserInfo(this, "nickname", nickname), 221);
	}

	public void updateSignature(String signature) {
		track(apiClient.updateUserInfo(this, "signature", signature), 225);
	}

	public void uploadHead(String path) {
		track(apiClient.uploadHead(new File(path), this), 222);
	}

	public void register(String nickname) {
		track(apiClient.register(nickname, this), -1);
	}

	/** Keeps the session and the profile the server returned. */
	public void saveSession(LoginGetSessionResponseModel response) {
		SinaMaskApplication app = (SinaMaskApplication) context;
		app.getRequestManager().setSessionId(response);
		app.currentUser = response.getData();
	}
}
