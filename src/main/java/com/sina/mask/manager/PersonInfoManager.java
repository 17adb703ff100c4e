package com.sina.mask.manager;

import android.content.Context;

import com.sina.mask.api.ShineApiClient;
import com.sina.mask.presenter.EditInfoPresenter;

/**
 * Loads a profile (TYPE -1) and saves the fields of one's own: 222 head, 223 sex, 224 birthday,
 * 226 location, plus those of EditInfoPresenter.
 */
public class PersonInfoManager extends EditInfoPresenter {

	public PersonInfoManager(Context context, ShineApiClient apiClient) {
		super(context, apiClient);
	}

	public void loadUserInfo(String uid) {
		track(apiClient.getUserInfo(uid, this), -1);
	}

	public void updateSex(String sex) {
		track(apiClient.updateUserInfo(this, "sex", sex), 223);
	}

	public void updateBirthday(String birthday) {
		track(apiClient.updateUserInfo(this, "birthday", birthday), 224);
	}

	public void updateLocation(String provinceId, String cityId) {
		track(apiClient.updateUserInfo(this, "province_id", provinceId, "city_id", cityId), 226);
	}

	/** The head is stored on the server: fetch the profile again to show its new avatar URLs. */
	public void onHeadUploaded() {
		track(apiClient.getUserInfo(null, this), 222);
	}
}
