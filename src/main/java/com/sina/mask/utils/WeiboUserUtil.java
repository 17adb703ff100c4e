/*
 * Keeps one process-wide holder for the Weibo OAuth token, the signed-in user's profile and a
 * lazily built ShareManager. getInstance must run on the main thread and creates the instance only
 * once, while release clears its fields and drops it so that the next getInstance builds a fresh
 * one. When no token is cached, authorize and getAccessToken first load one from AccessTokenStore,
 * and they use it only while its session is valid. Otherwise authorize starts SSO login, and
 * AuthListener caches the parsed token, writes uid, token and expiry to the com_weibo_sdk_android
 * preferences and reports the outcome through AuthCallback.
 */
package com.sina.mask.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.sina.mask.R;
import com.sina.mask.json.response.UserInfoResponseModel;
import com.sina.mask.share.ShareManager;
import com.sina.sinavideo.error.HttpError;
import com.sina.sinavideo.request.RequestCallback;
import com.sina.sinavideo.util.Logger;
import com.sina.sinavideo.util.ui.ToastManager;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Weibo user and authorization helper
 */
public final class WeiboUserUtil implements RequestCallback {

	// singleton instance
	private static WeiboUserUtil sInstance;

	/**
	 * Used for preferences, broadcasts, token loading and the ShareManager; release sets it to
	 * null.
	 */
	private Context appContext;
	private Oauth2AccessToken accessToken;

	private WeiboAuth weiboAuth;
	private UserInfoResponseModel userInfo;

	/**
	 * Set true only by a success whose request code equals tokenRequestCode, and false by any
	 * failure, whatever its code.
	 */
	private boolean tokenReady;

	private int tokenRequestCode;

	private ShareManager shareManager;
    
    /**
     * create a new one
     */
    public synchronized static WeiboUserUtil getInstance(Context context) {
        // The thread check comes before the null test, so even fetching an existing instance from
        // a background thread throws.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Cannot instantiate outside UI thread.");
        }
        if (null == sInstance) {
            sInstance = new WeiboUserUtil(context);
        }
        return sInstance;
    }
    
    public static WeiboUserUtil peekInstance() {
        return sInstance;
    }
	
    private WeiboUserUtil(Context context) {
    	appContext = context;
    }
    
    /**
     * Finish related tasks
     */
    public static void release() {
        // Nulls each field on the old instance as well as dropping sInstance, so a reference still
        // held elsewhere no longer reaches the token, profile or context; ShareManager.clear runs
        // before its reference is dropped.
        if(sInstance != null) {
	        WeiboUserUtil me = sInstance;
	        me.userInfo = null;
	        me.weiboAuth = null;
	        me.accessToken = null;
	        if(me.shareManager != null) {
	            me.shareManager.clear();
	            me.shareManager = null;
	        }
	        me.appContext = null;
	        sInstance = null;
        }
    }
    
    /**
     * A null user clears the cached profile, skips the preference write and sends the LOGOUT
     * broadcast, while a non-null user is written under userinfo_ keys and sends the LOGIN
     * broadcast.
     */
    public final void saveUserInfo(final UserInfoResponseModel user) {
        userInfo = user;
        
        // Save the user information
        Context context = appContext;
        if (context != null && user != null) {
            // This is the same preference file that AuthListener writes the token into; the
            // profile goes under separate userinfo_ keys.
            SharedPreferences.Editor editor = context.getSharedPreferences("com_weibo_sdk_android", Context.MODE_APPEND).edit();
            editor.putLong("userinfo_id", user.getId());
            editor.putString("userinfo_screen_name", user.getScreen_name());
            editor.putString("userinfo_name", user.getName());
            editor.putString("userinfo_description", user.getDescription());
            editor.putString("userinfo_profile_image_url", user.getProfile_image_url());
            editor.putString("userinfo_avatar_large", user.getAvatar_large());
            editor.putString("userinfo_avatar_hd", user.getAvatar_hd());
            editor.commit();
        }

        // Send the broadcast
        appContext.sendBroadcast(new Intent(user == null ? "com.sina.mask.receiver.LoginReceiver.LOGOUT" : "com.sina.mask.receiver.LoginReceiver.LOGIN"));
    }

    /**
     * get the share manager
     */
    public final ShareManager getShareManager() {
        // Built on first request and reused until release clears it.
        if (null == shareManager) {
            shareManager = new ShareManager(appContext);
        }
        return shareManager;
    }

    /**
     * Do the necessary authentication operation
     * @param activity  Caller 
     * @param handler   SSOHandler
     * @param callback  Callback
     * @return  Returns the SSOHandler object
     */
    public final SsoHandler authorize(Activity activity, SsoHandler handler, AuthCallback callback) {
        // Obtain site access permission
        if (null == accessToken) {
            accessToken = AccessTokenStore.loadToken(activity);
        }
        // With a valid session, onAuthorized fires at once and the handler passed in is returned
        // unchanged, which may be null.
        if(null != accessToken && accessToken.isSessionValid()) {
            callback.onAuthorized();

        } else {
            // A new WeiboAuth and SsoHandler are built only when the caller passes none; a passed
            // handler keeps its own WeiboAuth, and the returned handler can be handed back on the
            // next call.
            if (handler == null) {
                weiboAuth = new WeiboAuth(activity,
                                                "YOUR_WEIBO_APP_KEY",
                                                "http://open.weibo.com/apps/YOUR_WEIBO_APP_KEY/privilege/oauth", 
                                                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
                handler = new SsoHandler(activity, weiboAuth);
            }
            // AuthListener is an inner class, so its onComplete writes this instance's accessToken
            // field directly.
            handler.authorize(new AuthListener(activity, callback)) ;
        }
        return handler;
    }

	@Override
	public final void notifySuccess(int reqCode, Object response) {
		Logger.debug("WeiboUserUtil","mTokenRequest === " + tokenRequestCode);
		// Only a response to the stored token request marks the token ready; responses to other
		// request codes leave tokenReady untouched.
		if (tokenRequestCode == reqCode) {
			tokenReady = true;
		}
	}

	@Override
	public final void notifyFailure(int reqCode, HttpError error) {
		tokenReady = false;
	}
	

	/**
	 * Obtain the access token object
	 * @return Obtain the access token object
	 */
	public final Oauth2AccessToken getAccessToken() {
	    if (null == accessToken) {
	        accessToken = AccessTokenStore.loadToken(appContext);
	    }
        // An expired token stays cached but is not returned, so callers get null for both a
        // missing and an expired token, and validity is re-checked on every call.
        return (accessToken != null && accessToken.isSessionValid()) ? accessToken : null;
	}

	/**
	 * Callback interface
	 */
	public interface AuthCallback {

		/**
		 * Authorized
		 */
		public void onAuthorized();

		/**
		 * Canceled auth
		 */
		public void onCancelled();
		
		public void onFailed();

	}

	/**
	 * Authentication listener
	 */
	final class AuthListener implements WeiboAuthListener {

		/**
		 * Receives the outcome; each callback use is null-checked, so it may be null.
		 */
		private AuthCallback callback;

		/**
		 * Supplies the preference file and the failure message string.
		 */
		private Context context;

		public AuthListener(Context context, AuthCallback callback) {
			this.context = context;
			this.callback = callback;
		}

		@Override
		public final void onComplete(Bundle values) {
			// Obtain the AccessToken from the returned bundle
		    Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
			// The parsed token is cached even when it is invalid; authorize and getAccessToken
			// then reject it through isSessionValid.
			accessToken = token;

			if (token != null && token.isSessionValid()) {
				// Call back
				if (null != callback) {
					// onAuthorized fires before the token is written to preferences, so code in
					// the callback that reads those keys may see the previous values.
					callback.onAuthorized();
				}
				
				// Store data
				if (context != null && token != null) {
					SharedPreferences.Editor editor = context.getSharedPreferences("com_weibo_sdk_android", Context.MODE_APPEND).edit();
					editor.putString("uid", token.getUid());
					editor.putString("access_token", token.getToken());
					editor.putLong("expires_in", token.getExpiresTime());
					editor.commit();
				}
				
			} else {
				// Any code value in the bundle is appended to the failure message after a line
				// break, e.g. a code of abc gives the message followed by "Obtained the code:
				// abc".
				String code = values.getString("code");
				String message = context.getString(R.string.weibosdk_toast_auth_failed);
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				ToastManager.peekInstance().show(message, Toast.LENGTH_LONG);
				if (null != callback) {
					callback.onFailed();
				}
			}
		}

		@Override
		public final void onCancel() {
			// Cancel the authorization
			if (null != callback) {
				callback.onCancelled();
			}
		}

		@Override
		public final void onWeiboException(WeiboException e) {
			// The SDK error text is shown to the user, then the same onFailed path as an invalid
			// token is taken.
			ToastManager.peekInstance().show("Auth exception : " + e.getMessage(), Toast.LENGTH_LONG);
			if (null != callback) {
				callback.onFailed();
			}
		}

	}
	
}
