/*
 * Rebuilds a saved access token from a named shared-preferences file. It returns null only when
 * context is null, and missing keys give an empty uid and token with an expiry of 0.
 */
package com.sina.mask.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

public final class AccessTokenStore {

	public static Oauth2AccessToken loadToken(Context context) {
		Oauth2AccessToken accessToken = null;
		if (context != null) {
			accessToken = new Oauth2AccessToken();
			SharedPreferences sp = context.getSharedPreferences(
					"com_weibo_sdk_android", Context.MODE_APPEND);
			accessToken.setUid(sp.getString("uid", ""));
			accessToken.setToken(sp.getString("access_token", ""));
			accessToken.setExpiresTime(sp.getLong("expires_in", 0));
			return accessToken;
		}
		return accessToken;
	}

}
