package com.sina.mask.helper;

import android.app.Activity;
import android.content.Intent;

import com.sina.mask.activity.RegisterActivity;
import com.sina.mask.utils.AppPrefs;

/**
 * The shine screens' gate: a user who has not registered (nickname and head) is sent to register.
 */
public final class LoginHelper {

	/** True when registered; otherwise RegisterActivity opens and false is returned. */
	public static boolean checkLogin(Activity activity) {
		if (AppPrefs.getInstance(activity).getBoolean("registered")) {
			return true;
		}
		activity.startActivity(new Intent(activity, RegisterActivity.class));
		return false;
	}
}
