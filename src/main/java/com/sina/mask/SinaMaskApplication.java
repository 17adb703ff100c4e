/*
 * Initializes the app's shared services, but only when onCreate runs in the process whose name
 * equals the package name; any other process skips all setup. In that process it reads the
 * distribution channel from manifest metadata, installs a crash handler, and builds one HTTP
 * handler that is shared by the request manager, the API client and the image loader. The HTTP
 * handler watches every response for the session-expired code and logs in again through
 * loginListener, which stores the new session on success. It then registers push. cleanup undoes
 * this setup and is called by the crash handler just before the process kills itself.
 */
package com.sina.mask;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.sina.mask.activity.SplashActivity;
import com.sina.mask.api.ShineApiClient;
import com.sina.mask.data.models.UserInfo;
import com.sina.mask.json.response.BaseResponseModel;
import com.sina.mask.json.response.LoginGetSessionResponseModel;
import com.sina.mask.manager.PersonInfoManager;
import com.sina.mask.push.PushConstants;
import com.sina.mask.push.PushNotifier;
import com.sina.mask.request.SinaMaskRequest;
import com.sina.mask.service.MimiPublishService;
import com.sina.mask.utils.AppPrefs;
import com.sina.mask.utils.CrashHandler;
import com.sina.mask.utils.CrashPushManager;
import com.sina.mask.utils.FileLogger;
import com.sina.mask.utils.WeiboUserUtil;
import com.sina.push.spns.PushSystemMethod;
import com.sina.sinavideo.core.cache.ImageLoader;
import com.sina.sinavideo.core.http.HttpHandlerImpl;
import com.sina.sinavideo.request.RequestCallback;
import com.sina.sinavideo.error.HttpError;
import com.sina.sinavideo.extra.RequestMarker;
import com.sina.sinavideo.util.Logger;
import com.sina.sinavideo.util.NetworkMonitor;
import com.sina.sinavideo.util.NetworkUtils;
import com.sina.sinavideo.util.ui.ToastManager;
import com.umeng.analytics.MobclickAgent;

/**
 * App主入口，初始化推送等。
 * 
 */
public class SinaMaskApplication extends Application implements Runnable{
    private CrashPushManager crashPushManager;
    private FileLogger fileLogger;
    private Handler handler;
    private int toastResId;
    /**
     * Callback passed to every login call; cleanup sets it to null, which also stops the automatic
     * re-login in the HTTP handler.
     */
    private RequestCallback<RequestMarker> loginListener;
    /**
     * Stays null in any process other than the main one.
     */
    private PushSystemMethod pushSystem = null;
    SinaMaskRequest requestManager;
    ShineApiClient apiClient;
    /** The signed-in user's profile, once registered or loaded; the presenter that saves it. */
    public UserInfo currentUser;
    public PersonInfoManager userManager;

    /**
     * Default channel, replaced by the SINA_CHANNEL manifest metadata when present; static so it
     * can be read without an Application instance.
     */
    public static String channel = "52150";

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs once in every process of the app, so the process name decides
        // whether setup happens here.
        String processName = NetworkUtils.getProcessName(this);
        String pkgName = getPackageName();
        
        boolean isUIProcess = pkgName.equals(processName);
        Logger.debug("SinaApplication", "SinaApplication  onCreate ==" +
					 " processName = " + processName +
					 " -- isUIProcess= " + isUIProcess +
					 " -- APP_BULID_TIME=20141121_1140");
        if (isUIProcess) {
            
            // Creating these singletons early lets later peekInstance calls, such as those in the
            // crash handler and run, find an instance.
            AppPrefs.getInstance(this);
            ToastManager.getInstance(this);
            
            fileLogger = new FileLogger();
            fileLogger.start(this);
            
            try {
            	// GET_META_DATA is needed for metaData to be filled in; if the key is absent or
            	// the lookup throws, channel keeps its current value.
            	ApplicationInfo ai = getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA); 
            	if ((ai != null) && (ai.metaData != null)) {
            		Object channelValue = ai.metaData.get("SINA_CHANNEL");
    				if (channelValue != null) {
    					channel = channelValue.toString();
    				}
    			}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Covers metadata that is present but empty: a value of "" would otherwise become the
			// channel, so it is reset to "52150".
			if(TextUtils.isEmpty(channel)){
				channel = "52150";
			}
			Logger.debug("SinaApplication", "SinaApplication  onCreate ==== sSINA_CHANNEL = "+channel);
            
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this) {
                @Override
                public final void onCrashReported() {
                    boolean startSplash = true;
                    AppPrefs prefs = null;
                    try {
                        // If prefs cannot be read, the exception is caught and startSplash stays
                        // true, so a restart is still attempted.
                        prefs = AppPrefs.peekInstance();
                        long lastTime = prefs.getLong("lastTime");
                        // Example: a restart stamped at time T and a new crash at T+4000 ms give
                        // period 4000 < 10000, so no splash is started and the app does not fall
                        // into a crash-restart loop.
                        long period = System.currentTimeMillis() - lastTime;
                        // skip restarting the splash screen if it crashed again within 10 seconds
                        if(period < 10 * 1000){
                            startSplash = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(startSplash){
                        // The stamp is written only when a restart happens, so the 10-second
                        // window is measured from the last restart, not from the last crash.
                        if(prefs != null){
                            try {
                                prefs.putLong("lastTime", System.currentTimeMillis());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        Intent intent = new Intent(SinaMaskApplication.this,SplashActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        SinaMaskApplication.this.startActivity(intent);
                    }
                    // Runs whether or not the splash was started; the process is always killed
                    // after the analytics library is told about the exit.
                    SinaMaskApplication.this.cleanup();
                    MobclickAgent.onKillProcess(SinaMaskApplication.this);
                    int pid = android.os.Process.myPid();
                    Logger.error("SinaApplication", "handleException exit."+"myPid = "+pid);
                    android.os.Process.killProcess(pid);
                }
            });
            
            handler = new Handler();
            
            // onResponse sees every parsed response; only BaseResponseModel results are checked
            // for the session code.
            HttpHandlerImpl httpHandler = new HttpHandlerImpl(this){
                @Override
                public void onResponse(Object response) {
                    if(response != null && response instanceof BaseResponseModel){
                        BaseResponseModel result = (BaseResponseModel)response;
                        Logger.info("abc", "checkResponseCallback model.getCode == "+result.getCode());
                        // session timed out: log in again
                        if("A00004".equals(result.getCode())){
                            if(loginListener != null){
                                requestManager.login(loginListener);
                            }
                        }
                    }
                }
            };
    
            // Must be assigned before any request goes out, since onResponse above dereferences
            // requestManager.
            requestManager = new SinaMaskRequest(httpHandler, this);
            // Order matters: the API client needs requestManager, and userManager needs the API
            // client.
            apiClient = new ShineApiClient(httpHandler, this, requestManager);
            userManager = new PersonInfoManager(this, apiClient);
            // The session is stored only when the response is a LoginGetSessionResponseModel;
            // failures are ignored, so the app stays without a session until another
            // expired-session response triggers a new login.
            loginListener = new RequestCallback<RequestMarker>(){
                @Override
                public final void notifySuccess(int marker, RequestMarker param) {
                    if(param != null && param instanceof LoginGetSessionResponseModel
                            && requestManager != null){
                        requestManager.setSessionId(param);
                    }
                }
                @Override
                public void notifyFailure(int marker, HttpError error) {
                }
            };
            // First login, issued only after loginListener exists so that the result can be
            // stored.
            requestManager.login(loginListener);
            ImageLoader.create(this, httpHandler);
            NetworkMonitor.init(this);

            WeiboUserUtil.getInstance(this);
            PushNotifier.getInstance().init(this, requestManager);
            
            // The same numeric id is used for the push app id and inside both action strings, so
            // the service and the receiver actions match it; the client string looks like
            // "<release> <model> <sdk>_video_<appVersion>".
            pushSystem = PushSystemMethod.getInstance(getApplicationContext());
            if (pushSystem != null) {
                pkgName = getPackageName();
                pushSystem.initialize("6006", pkgName, Build.VERSION.RELEASE + " " + Build.MODEL + " " + Build.VERSION.SDK_INT
                        + "_video_" + SinaMaskRequest.appVersion,
                        "sina.push.spns.action.service." + "6006", "sina.push.spns.action.msgreceive." + "6006",
                        PushConstants.appToken, PushConstants.appId);
                pushSystem.setCanPushFlag(1);
                pushSystem.setPushServiceEnabled(true);
                pushSystem.appStart();
            }
        }
    }
    
    /**
     * Stops the publish service, drops pending toast callbacks, stops the logger, cancels requests
     * and releases the singletons created in onCreate. requestManager is dereferenced without a
     * check, so this requires onCreate to have run in the main process.
     */
    public final void cleanup() {
        Intent transferIntent = new Intent();
        transferIntent.setComponent(new ComponentName(getApplicationContext(), MimiPublishService.class));
        stopService(transferIntent);
        
        if(handler != null){
            // Removes any pending run posted on this handler so that no toast fires after
            // teardown.
            handler.removeCallbacks(this);
            handler = null;
        }
        if (crashPushManager != null) {
            NetworkMonitor.removeListener(crashPushManager);
            crashPushManager.stopUploads();
            crashPushManager = null;
        }

        if (fileLogger != null) {
            fileLogger.stop();
            fileLogger = null;
        }
        loginListener = null;
        NetworkMonitor.release(this);
        ImageLoader.getInstance().release();
        requestManager.cancelAll();
        WeiboUserUtil.release();
        ToastManager.reset();
        AppPrefs.release();
    }

    public final SinaMaskRequest getRequestManager() {
        return requestManager;
    }

    public final ShineApiClient getApiClient() {
        return apiClient;
    }

    @Override
    public void run() {
        if(toastResId > 0){
            try {
                ToastManager.peekInstance().showResource(toastResId, Toast.LENGTH_SHORT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
