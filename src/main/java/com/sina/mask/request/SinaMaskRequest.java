/*
 * Builds and submits this app's HTTP API requests and records each one against its caller's
 * callback. The constructor runs once per instance and gathers screen size, app version and a
 * device id cached in AppPrefs, then builds the static query fragment, the encoded cookie JSON and
 * the statistics URL. Each public request method fills a list of name-value pairs through the
 * shared helpers for location, device, session and paging fields. It then creates the request with
 * RequestFactory, hands the callback and serial to the inherited addId, submits it to the
 * inherited requestManager and returns the serial. The session id is empty until setSessionId is
 * fed a login response, and three list methods send a login instead while it is still null.
 */
package com.sina.mask.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.sina.deviceidjnisdk.DeviceId;
import com.sina.mask.SinaMaskApplication;
import com.sina.mask.json.parser.NoDataFieldParser;
import com.sina.mask.json.parser.ObjectParser;
import com.sina.mask.json.parser.UserInfoParser;
import com.sina.mask.json.response.AttitudeResponseModel;
import com.sina.mask.json.response.EventInfoResponseModel;
import com.sina.mask.json.response.FollowStatusResponseModel;
import com.sina.mask.json.response.HotMimiListResponseModel;
import com.sina.mask.json.response.HotRecommentListResponseModel;
import com.sina.mask.json.response.LastMimiListResponseModel;
import com.sina.mask.json.response.LoginGetSessionResponseModel;
import com.sina.mask.json.response.LookMimiListResponseModel;
import com.sina.mask.json.response.MimiAddResponseModel;
import com.sina.mask.json.response.MimiCommentListResponseModel;
import com.sina.mask.json.response.MimiListResponseModel;
import com.sina.mask.json.response.PublishCommentResponseModel;
import com.sina.mask.json.response.UploadImgResponseModel;
import com.sina.mask.json.response.VersionResponseModel;
import com.sina.mask.push.PushNotifier;
import com.sina.mask.utils.AppConstants;
import com.sina.mask.utils.AppPrefs;
import com.sina.sinavideo.core.http.RequestFactory;
import com.sina.sinavideo.core.http.record.RequestRecorder;
import com.sina.sinavideo.extra.RequestMarker;
import com.sina.sinavideo.request.HttpRequest;
import com.sina.sinavideo.request.RequestCallback;
import com.sina.sinavideo.request.RequestExecutor;
import com.sina.sinavideo.util.AppInfoUtils;
import com.sina.sinavideo.util.Logger;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Inherits addId and requestManager from RequestRecorder; every request method in this class
 * passes through both, in that order, before returning the request serial.
 */
public final class SinaMaskRequest extends RequestRecorder {
    /**
     * Query fragment that starts with '&' and holds version, app key, platform, app version,
     * device id, encoded model and screen size. It is static, so each new instance overwrites it.
     */
    private static String baseRequestParam;
    // Formatted in the constructor with device id, channel and the Weibo user id.
    private static String statisticsUrl = "http://stats.example/util/client_dau.json?uid=%1$s&wm=YOUR_WM&from=YOUR_FROM_ID&chwm=%2$s&ssouid=%3$s";
    /**
     * Shared by all instances and sent as "version" by addLocationParams. The constructor replaces
     * it with the package version name when that name is non-empty.
     */
    public static String appVersion = "1.2.5";
    public static String platform = "android";
    /**
     * Full device id, read from AppPrefs key "device_id" or, failing that, from
     * DeviceId.getDeviceId. It is sent as "did" in baseRequestParam and in the cookie JSON.
     */
    private String androidId;
    /**
     * First 32 characters of androidId, sent as "uniqueid" on every request that uses
     * addLocationParams. It stays null if androidId is shorter than 32 characters.
     */
    private String androidRealId;
    private String deviceModel = Build.MODEL;
    /**
     * Null until setSessionId succeeds. addSessionParams still sends it as "session_id" when null,
     * and only addToken and three list methods check it first.
     */
    private String sessionId;
    private String encodedCookiesInfo;
    private int screenWidth;
    private int screenHeight;
    /**
     * Default kept when the default display is null, because density is only read from a display
     * that exists.
     */
    private float density = 1.5F;

    public SinaMaskRequest(RequestExecutor requestExecutor, Context context) {
        super(requestExecutor, context);
        // A fresh DisplayMetrics has zero width and height, so with no display the screen is
        // reported as "0X0".
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            display.getMetrics(dm);
            this.density = dm.density;
        }

        this.screenWidth = dm.widthPixels;
        this.screenHeight = dm.heightPixels;
        Logger.debug("SinavideoRequest", "SinavideoRequest mScreenWidth = " + this.screenWidth + " -- mScreenHeight = " + this.screenHeight + " -- mDensity = " + this.density);
        String packageVersion = AppInfoUtils.getVersionName(context);
        // An empty or null version name leaves the previous static appVersion in place.
        if(!TextUtils.isEmpty(packageVersion)) {
            appVersion = packageVersion;
        }

        Logger.debug("SinavideoRequest", "getDeviceId start!");
        AppPrefs prefs = null;

        // If peekInstance throws, or returns null so that getString throws, the exception is
        // caught. The ids stay null and prefs may stay null, so the cache writes below are
        // skipped.
        try {
            prefs = AppPrefs.peekInstance();
            this.androidId = prefs.getString("device_id", null);
            this.androidRealId = prefs.getString("android_real_id", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.debug("SinavideoRequest", "getDeviceId mAndroidID = " + this.androidId + " -- mAndroidRealID = " + this.androidRealId);
        // No cached id: fetch one from DeviceId and cache both the full id and its 32-character
        // prefix. The writes come after substring inside the same try, so an id shorter than 32
        // characters is neither truncated nor cached.
        if(this.androidId == null) {
            this.androidId = DeviceId.getDeviceId(context);

            try {
                // For a 40-character id this keeps characters 0 to 31. For a 20-character id,
                // substring throws StringIndexOutOfBoundsException, which is caught and leaves
                // androidRealId null.
                this.androidRealId = this.androidId.substring(0, 32);
                if(prefs != null) {
                    prefs.putString("device_id", this.androidId);
                    prefs.putString("android_real_id", this.androidRealId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(this.androidRealId == null) {
            try {
                this.androidRealId = this.androidId.substring(0, 32);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Logger.debug("SinavideoRequest", "getDeviceId end!");
        // The single-argument URLEncoder.encode encodes with the platform default charset. A 1080
        // by 1920 display yields "&screen=1080X1920".
        baseRequestParam = "&version=v1.0&appkey=YOUR_APP_KEY&channelid=E1&platform=" + platform + "&appversion=" + appVersion + "&did=" + this.androidId + "&device=" + URLEncoder.encode(this.deviceModel) + "&screen=" + this.screenWidth + "X" + this.screenHeight;
        // Values are concatenated into the JSON text without escaping. The whole string is
        // URL-encoded afterwards, so quotes and braces become percent escapes.
        String cookies_info_json = "{\"did\":\"" + this.androidId + "\",\"device\":\"" + this.deviceModel + "\"}";
        encodedCookiesInfo = URLEncoder.encode(cookies_info_json);
        Logger.debug("SinavideoRequest", "SinavideoRequest mAndroidID = " + this.androidId + " - DEVICE_MODEL = " + this.deviceModel + " - sBaseRequestParam = " + baseRequestParam);
        Logger.debug("SinavideoRequest", "SinavideoRequest cookies_info_json = " + cookies_info_json);
        Logger.debug("SinavideoRequest", "SinavideoRequest cookies_info_json_encode = " + encodedCookiesInfo);
        SharedPreferences weiboPrefs = context.getSharedPreferences("com_weibo_sdk_android", Context.MODE_APPEND);
        // Fills %1$s with the device id, %2$s with the app channel and %3$s with the stored Weibo
        // "userinfo_id", which is 0 when absent. The formatted result replaces the static
        // template.
        statisticsUrl = String.format(statisticsUrl, this.androidId, SinaMaskApplication.channel, weiboPrefs == null?0L:weiboPrefs.getLong("userinfo_id", 0L));
        Logger.debug("SinavideoRequest", "SinavideoRequest mHTTP_STATISTICS_DATA_REPORTED = " + statisticsUrl);
    }

    /**
     * Sends nothing and returns -1 unless both a session id and aid exist. No response parser is
     * given, so the callback receives whatever the factory yields for a null parser.
     */
    public final int addToken(String aid, RequestCallback<RequestMarker> requestCallback) {
        int requestId = -1;
        Logger.debug("abc", "pushAddToken  mSessionId = " + this.sessionId + " --aid =  " + aid);
        if(this.sessionId != null && aid != null) {
            List nameValuePairs = new ArrayList();
            nameValuePairs.add(new BasicNameValuePair("token", aid));
            this.addSessionParams(nameValuePairs);
            HttpRequest request = RequestFactory.createRequest(2, "http://app.example/api/user/add_token?", nameValuePairs, null, requestCallback);
            requestId = request.getSerial();
            this.addId(requestCallback, requestId);
            this.requestManager.submit(request);
            return requestId;
        } else {
            return requestId;
        }
    }

    /**
     * Optional fields are added only when present: "tid" and "tel" when non-empty, and "time" when
     * positive. Location comes from the caller's lat and lng rather than the stored coordinates.
     */
    public final int addMimi(String content, String tel, String lasttime_id, String lat, String lng, long time, RequestCallback<RequestMarker> requestCallback) {
        ArrayList nameValuePairs = new ArrayList();
        if(!TextUtils.isEmpty(lasttime_id)) {
            nameValuePairs.add(new BasicNameValuePair("tid", lasttime_id));
        }

        nameValuePairs.add(new BasicNameValuePair("content", content));
        if(!TextUtils.isEmpty(tel)) {
            nameValuePairs.add(new BasicNameValuePair("tel", tel));
        }

        if(time > 0L) {
            nameValuePairs.add(new BasicNameValuePair("time", time + ""));
        }

        this.addLocationParams(nameValuePairs, lat, lng);
        this.addSessionParams(nameValuePairs);
        HttpRequest request = RequestFactory.createRequest(2, "http://app.example/api/secret/add_mimi?", nameValuePairs, new NoDataFieldParser(MimiAddResponseModel.class), requestCallback);
        int requestId = request.getSerial();
        this.addId(requestCallback, requestId);
        this.requestManager.submit(request);
        return requestId;
    }

    /**
     * Without a session this sends a login on the same callback and returns that login's serial.
     * With a session it fetches page 1 with "size"=500 and "type"=1.
     */
    public final int getMyFollowList(RequestCallback<RequestMarker> requestCallback) {
        if(this.sessionId == null) {
            return this.login(requestCallback);
        } else {
            int requestId;
            ArrayList nameValuePairs = new ArrayList();
            this.addDeviceParams(nameValuePairs);
            nameValuePairs.add(new BasicNameValuePair("type", String.valueOf(1)));
            this.addSessionParams(nameValuePairs);
            this.addPagingParams(nameValuePairs, 1, true, 500);
            HttpRequest request = RequestFactory.createRequest(2, "http://app.example/api/follow/get_my_follow_list?", nameValuePairs, new ObjectParser(MimiListResponseModel.class), requestCallback);
            requestId = request.getSerial();
            this.addId(requestCallback, requestId);
            this.requestManager.submit(request);
            return requestId;
        }
    }

    /**
     * Unlike getMyFollowList, this skips the session check and the "type" field. It sends the
     * given page only when it is greater than 0.
     */
    public final int getMyFollowListPage(int page, RequestCallback<RequestMarker> requestCallback) {
        ArrayList nameValuePairs = new ArrayList();
        this.addDeviceParams(nameValuePairs);
        this.addSessionParams(nameValuePairs);
        this.addPagingParams(nameValuePairs, page, true, 500);
        HttpRequest request = RequestFactory.createRequest(2, "http://app.example/api/follow/get_my_follow_list?", nameValuePairs, new ObjectParser(MimiListResponseModel.class), requestCallback);
        int requestId = request.getSerial();
        this.addId(requestCallback, requestId);
        this.requestManager.submit(request);
        return requestId;
    }

    /**
     * Asks for entries relative to lastId with "dir"=2. Default paging adds "pagesize"=20 and no
     * page.
     */
    public final int getNewMimiListById(String lastId, RequestCallback<RequestMarker> requestCallback) {
        List nameValuePairs = new ArrayList();
        nameValuePairs.add(new BasicNameValuePair("id", lastId));
        nameValuePairs.add(new BasicNameValuePair("dir", String.valueOf(2)));
        this.addDeviceParams(nameValuePairs);
        this.addSessionParams(nameValuePairs);
        this.addDefaultPagingParams(nameValuePairs);
        HttpRequest request = RequestFactory.createRequest(2, "http://app.example/api/secret/get_new_list?", nameValuePairs, new ObjectParser(LastMimiListResponseModel.class), requestCallback);
        int requestId = request.getSerial();
        this.addId(requestCallback, requestId);
        this.requestManager.submit(request);
        return requestId;
    }

    /**
     * Uses "pagesize" rather than "size", with 1000 per page. A page of 0 or below omits "page".
     */
    public final int getHotMimiListPage(int page, RequestCallback<RequestMarker> requestCallback) {
        ArrayList nameValuePairs = new ArrayList();
        nameValuePairs.add(new BasicNameValuePair("dir", String.valueOf(2)));
        this.addDeviceParams(nameValuePairs);
        this.addSessionParams(nameValuePairs);
        this.addPagingParams(nameValuePairs, page, false, 1000);
        HttpRequest request = RequestFactory.createRequest(2, "http://app.example/api/secret/get_hot_list?", nameValuePairs, new ObjectParser(HotMimiListResponseModel.class), requestCallback);
        int requestId = request.getSerial();
        this.addId(requestCallback, requestId);
        this.requestManager.submit(request);
        return requestId;
    }

    /**
     * Paging pairs are added first here, before device and session pairs. With default paging that
     * is only "pagesize"=20.
     */
    public final int getHotRecommendList(RequestCallback<RequestMarker> requestCallback) {
        ArrayList nameValuePairs = new ArrayList();
        this.addDefaultPagingParams(nameValuePairs);
        this.addDeviceParams(nameValuePairs);
        this.addSessionParams(nameValuePairs);
        HttpRequest request = RequestFactory.createRequest(2, "http://app.example/api/hotRecomment/getlist", nameValuePairs, new ObjectParser(HotRecommentListResponseModel.class), requestCallback);
        int requestId = request.getSerial();
        this.addId(requestCallback, requestId);
        this.requestManager.submit(request);
        return requestId;
    }

    /**
     * isHot picks the endpoint. A non-empty dir sends "dir"=2 and puts the dir string itself into
     * "dir_id", so an empty or null dir sends neither field.
     */
    public final int getLookMimiList(int identity, String dir, RequestCallback<RequestMarker> requestCallback, boolean isHot) {
        String url = isHot?"http://app.example/api/hotRecomment/get_hot_place_secret":"http://app.example/api/hotRecomment/get_secret_list";
        List nameValuePairs = new ArrayList();
        nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(identity)));
        if(!TextUtils.isEmpty(dir)) {
            nameValuePairs.add(new BasicNameValuePair("dir", String.valueOf(2)));
            nameValuePairs.add(new BasicNameValuePair("dir_id", String.valueOf(dir)));
        }

        this.addDefaultPagingParams(nameValuePairs);
        this.addDeviceParams(nameValuePairs);
        this.addSessionParams(nameValuePairs);
        HttpRequest request = RequestFactory.createRequest(2, url, nameValuePairs, new ObjectParser(LookMimiListResponseModel.class), requestCallback);
        int requestId = request.getSerial();
        this.addId(requestCallback, requestId);
        this.requestManager.submit(request);
        return requestId;
    }

    /**
     * A page of -1 means no "page" field, so only "size"=1000 is sent. "id" is added only when cid
     * is non-empty.
     */
    public final int getCommentList(int sid, String cid, RequestCallback<RequestMarker> requestCallback) {
        ArrayList nameValuePairs = new ArrayList();
        nameValuePairs.add(new BasicNameValuePair("sid", String.valueOf(sid)));
        if(!TextUtils.isEmpty(cid)) {
            nameValuePairs.add(new BasicNameValuePair("id", cid));
        }

        nameValuePairs.add(new BasicNameValuePair("dir", String.valueOf(2)));
        this.addPagingParams(nameValuePairs, -1, true, 1000);
        this.addDeviceParams(nameValuePairs);
        this.addSessionParams(nameValuePairs);
        HttpRequest request = RequestFactory.createRequest(2, "http://app.example/api/comment/getlist", nameValuePairs, new ObjectParser(MimiCommentListResponseModel.class), requestCallback);
        int requestId = request.getSerial();
        this.addId(requestCallback, requestId);
        this.requestManager.submit(request);
        return requestId;
    }

    /**
     * "ntype" is "2" when cid is non-empty, and then "cid" is sent too; otherwise "ntype" is "1".
     * The key "secrectId" is sent exactly as spelled.
     */
    public final int addComment(String id, String cid, String content, String tel, RequestCallback<RequestMarker> requestCallback) {
        List nameValuePairs = new ArrayList();
        nameValuePairs.add(new BasicNameValuePair("secrectId", id));
        nameValuePairs.add(new BasicNameValuePair("content", content));
        if(!TextUtils.isEmpty(tel)) {
            nameValuePairs.add(new BasicNameValuePair("tel", tel));
        }

        if(!TextUtils.isEmpty(cid)) {
            nameValuePairs.add(new BasicNameValuePair("cid", cid));
            nameValuePairs.add(new BasicNameValuePair("ntype", "2"));
        } else {
            nameValuePairs.add(new BasicNameValuePair("ntype", "1"));
        }

        this.addDeviceParams(nameValuePairs);
        this.addSessionParams(nameValuePairs);
        HttpRequest request = RequestFactory.createRequest(2, "http://app.example/api/comment/add", nameValuePairs, new NoDataFieldParser(PublishCommentResponseModel.class), requestCallback);
        int requestId = request.getSerial();
        this.addId(requestCallback, requestId);
        this.requestManager.submit(request);
        return requestId;
    }

    /**
     * att maps to "attitude" 1 when true and 2 when false.
     */
    public final int addSecretAttitude(String secret, boolean att, RequestCallback<RequestMarker> requestCallback) {
        List nameValuePairs = new ArrayList();
        nameValuePairs.add(new BasicNameValuePair("secretid", secret));
        nameValuePairs.add(new BasicNameValuePair("attitude", String.valueOf(att?1:2)));
        this.addDeviceParams(nameValuePairs);
        this.addSessionParams(nameValuePairs);
        HttpRequest request = RequestFactory.createRequest(2, "http://app.example/api/attitude/add_secret_att", nameValuePairs, new ObjectParser(AttitudeResponseModel.class), requestCallback);
        int requestId = request.getSerial();
        this.addId(requestCallback, requestId);
        this.requestManager.submit(request);
        return requestId;
    }

    /**
     * The only request built with kind 1. Its parameters are appended to the URL string, the pair
     * list is null, and no device or session fields are sent.
     */
    public final int getVersion(RequestCallback<RequestMarker> requestCallback) {
        HttpRequest request = RequestFactory.createRequest(1, "http://app.example/api/other/get_version?ntype=2" + "&channel=" + SinaMaskApplication.channel, null, new ObjectParser(VersionResponseModel.class), requestCallback);
        int requestId = request.getSerial();
        this.addId(requestCallback, requestId);
        this.requestManager.submit(request);
        return requestId;
    }

    /**
     * Sends only the device and location fields. The response must go through setSessionId before
     * session-checked methods stop falling back to login.
     */
    public final int login(RequestCallback<RequestMarker> requestCallback) {
        List nameValuePairs = new ArrayList();
        this.addDeviceParams(nameValuePairs);
        HttpRequest request = RequestFactory.createRequest(2, "http://app.example/api/user/login", nameValuePairs, new ObjectParser(LoginGetSessionResponseModel.class), requestCallback);
        int requestId = request.getSerial();
        this.addId(requestCallback, requestId);
        this.requestManager.submit(request);
        return requestId;
    }

    /**
     * Casts the marker unchecked, so a marker that is not a LoginGetSessionResponseModel throws
     * ClassCastException. A missing data object or session id returns false and keeps the previous
     * session.
     */
    public final boolean setSessionId(RequestMarker requestMarker) {
        LoginGetSessionResponseModel responseModel = (LoginGetSessionResponseModel)requestMarker;
        LoginGetSessionResponseModel.DataObj data = responseModel.getData();
        if(data != null) {
            String sessionId = data.getSession_id();
            Logger.debug("abc", "setSessionId  sessionId = " + sessionId);
            if(sessionId != null) {
                this.sessionId = sessionId;
                // Called only after the new id is stored, so code reached from here sees a
                // non-null getSessionId().
                PushNotifier.getInstance().retryRegister();
                return true;
            }
        }

        return false;
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    /**
     * Adds the pair even when sessionId is null; the pair's value is then null.
     */
    private void addSessionParams(List<NameValuePair> nameValuePairs) {
        nameValuePairs.add(new BasicNameValuePair("session_id", this.sessionId));
    }

    /**
     * Default paging is (-1, false, 20): no page, "pagesize"=20.
     */
    private static void addDefaultPagingParams(List<NameValuePair> nameValuePairs) {
        addPagingParams(nameValuePairs, -1, false, 20);
    }

    // Endpoints differ in the name of the page size parameter: "size" or "pagesize".
    private static void addPagingParams(List<NameValuePair> nameValuePairs, int currentPageNumber, boolean isSize, int count) {
        // Page numbers below 1 are omitted. (1, true, 500) yields "page"=1 and "size"=500, while
        // (-1, false, 20) yields only "pagesize"=20.
        if(currentPageNumber > 0) {
            nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(currentPageNumber)));
        }

        nameValuePairs.add(new BasicNameValuePair(isSize?"size":"pagesize", String.valueOf(count)));
    }

    /**
     * Location comes from stored preferences. Unlike the constructor, peekInstance is not wrapped
     * in a try here, so a null instance would throw.
     */
    private void addDeviceParams(List<NameValuePair> nameValuePairs) {
        AppPrefs prefs = AppPrefs.peekInstance();
        String latitude = prefs.getLatitudeString();
        String longitude = prefs.getLongitudeString();
        this.addLocationParams(nameValuePairs, latitude, longitude);
    }

    /**
     * Adds seven pairs in a fixed order: the 32-character id, channel, client "2", app version,
     * lat, lng and the system version constant. Null latitude or longitude is passed through as
     * is.
     */
    private void addLocationParams(List<NameValuePair> nameValuePairs, String latitude, String longitude) {
        nameValuePairs.add(new BasicNameValuePair("uniqueid", this.androidRealId));
        nameValuePairs.add(new BasicNameValuePair("channel", SinaMaskApplication.channel));
        nameValuePairs.add(new BasicNameValuePair("client", "2"));
        nameValuePairs.add(new BasicNameValuePair("version", appVersion));
        nameValuePairs.add(new BasicNameValuePair("lat", latitude));
        nameValuePairs.add(new BasicNameValuePair("lng", longitude));
        nameValuePairs.add(new BasicNameValuePair("system_version", AppConstants.release));
    }

    /**
     * Goes to the public Weibo API with the caller's access token. No device, session or location
     * fields are added, and the reply goes through UserInfoParser.
     */
    public final int postWeiboStatus(RequestCallback<RequestMarker> requestCallback, String content, String token) {
        List nameValuePairs = new ArrayList();
        nameValuePairs.add(new BasicNameValuePair("status", content));
        nameValuePairs.add(new BasicNameValuePair("access_token", token));
        HttpRequest request = RequestFactory.createRequest(2, "https://api.weibo.com/2/statuses/update.json", nameValuePairs, new UserInfoParser(), requestCallback);
        int requestId = request.getSerial();
        this.addId(requestCallback, requestId);
        this.requestManager.submit(request);
        return requestId;
    }

    /**
     * The reply is parsed with the same model as addMimi. The secret id is sent as its decimal
     * string.
     */
    public final int shareSecret(int id, String share_type, RequestCallback<RequestMarker> requestCallback) {
        List nameValuePairs = new ArrayList();
        nameValuePairs.add(new BasicNameValuePair("secretid", String.valueOf(id)));
        nameValuePairs.add(new BasicNameValuePair("share_type", share_type));
        this.addDeviceParams(nameValuePairs);
        this.addSessionParams(nameValuePairs);
        HttpRequest request = RequestFactory.createRequest(2, "http://app.example/api/secret/share", nameValuePairs, new ObjectParser(MimiAddResponseModel.class), requestCallback);
        int requestId = request.getSerial();
        this.addId(requestCallback, requestId);
        this.requestManager.submit(request);
        return requestId;
    }

    /**
     * No paging fields. Device and session fields come from the shared helpers.
     */
    public final int getFollowStatus(RequestCallback<RequestMarker> requestCallback) {
        ArrayList nameValuePairs = new ArrayList();
        this.addDeviceParams(nameValuePairs);
        this.addSessionParams(nameValuePairs);
        HttpRequest request = RequestFactory.createRequest(2, "http://app.example/api/follow/get_follow_status", nameValuePairs, new ObjectParser(FollowStatusResponseModel.class), requestCallback);
        int requestId = request.getSerial();
        this.addId(requestCallback, requestId);
        this.requestManager.submit(request);
        return requestId;
    }

    /**
     * Same login fallback as getMyFollowList. With a session it sends the default paging of
     * "pagesize"=20.
     */
    public final int getNewMimiList(RequestCallback<RequestMarker> requestCallback) {
        if(this.sessionId == null) {
            return this.login(requestCallback);
        } else {
            ArrayList nameValuePairs = new ArrayList();
            this.addDeviceParams(nameValuePairs);
            this.addSessionParams(nameValuePairs);
            this.addDefaultPagingParams(nameValuePairs);
            HttpRequest request = RequestFactory.createRequest(2, "http://app.example/api/secret/get_new_list?", nameValuePairs, new ObjectParser(LastMimiListResponseModel.class), requestCallback);
            int requestId = request.getSerial();
            this.addId(requestCallback, requestId);
            this.requestManager.submit(request);
            return requestId;
        }
    }

    /**
     * Same login fallback. It then fetches page 1 with "pagesize"=1000, matching
     * getHotMimiListPage(1, ...).
     */
    public final int getHotMimiList(RequestCallback<RequestMarker> requestCallback) {
        if(this.sessionId == null) {
            return this.login(requestCallback);
        } else {
            ArrayList nameValuePairs = new ArrayList();
            this.addDeviceParams(nameValuePairs);
            this.addSessionParams(nameValuePairs);
            this.addPagingParams(nameValuePairs, 1, false, 1000);
            HttpRequest request = RequestFactory.createRequest(2, "http://app.example/api/secret/get_hot_list?", nameValuePairs, new ObjectParser(HotMimiListResponseModel.class), requestCallback);
            int requestId = request.getSerial();
            this.addId(requestCallback, requestId);
            this.requestManager.submit(request);
            return requestId;
        }
    }

    /**
     * Device and session fields only, parsed into EventInfoResponseModel.
     */
    public final int getActivityUsers(RequestCallback<RequestMarker> requestCallback) {
        ArrayList nameValuePairs = new ArrayList();
        this.addDeviceParams(nameValuePairs);
        this.addSessionParams(nameValuePairs);
        HttpRequest request = RequestFactory.createRequest(2, "http://app.example/api/secret/get_activities_user?", nameValuePairs, new ObjectParser(EventInfoResponseModel.class), requestCallback);
        int requestId = request.getSerial();
        this.addId(requestCallback, requestId);
        this.requestManager.submit(request);
        return requestId;
    }

    /**
     * Sends the file in the multipart field "img_content", along with location, session, "time"
     * and "index" pairs; time is sent even when 0.
     */
    public final int uploadImage(File file, String type, long time, int index, String latitude, String longitude, RequestCallback<RequestMarker> requestCallback) {
        ArrayList nameValuePairs = new ArrayList();
        this.addLocationParams(nameValuePairs, latitude, longitude);
        this.addSessionParams(nameValuePairs);
        nameValuePairs.add(new BasicNameValuePair("time", time + ""));
        nameValuePairs.add(new BasicNameValuePair("index", index + ""));
        HttpRequest request = RequestFactory.createUploadRequest("http://app.example/api/secret/upload_img?", file, requestCallback, "img_content", nameValuePairs, new ObjectParser(UploadImgResponseModel.class));
        // Set before submit so the request goes out with it. A type of "png" gives "image/png".
        request.setContentType("image/" + type);
        int requestId = request.getSerial();
        this.addId(requestCallback, requestId);
        this.requestManager.submit(request);
        return requestId;
    }
}
