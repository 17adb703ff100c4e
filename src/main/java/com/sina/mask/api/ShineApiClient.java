/*
 * Sends the profile and shine requests to the server and returns each request's serial number at
 * once, so callers can match the results later. Every call adds the session id of the shared
 * SinaMaskRequest to its parameters. Plain requests pass through submit, which builds the request
 * with an ObjectParser for the expected response model. It then links the serial to the callback
 * through addId and hands the request to requestManager. The two image uploads build an upload
 * request themselves, with the file under "img_content" and their own content type, and then take
 * the same steps.
 */
package com.sina.mask.api;

import android.content.Context;
import android.text.TextUtils;

import com.sina.mask.json.parser.ObjectParser;
import com.sina.mask.json.response.AngleListResponseModel;
import com.sina.mask.json.response.LoginGetSessionResponseModel;
import com.sina.mask.json.response.ProvinceCityResponseModel;
import com.sina.mask.json.response.PublishCommentResponseModel;
import com.sina.mask.json.response.ShineAddResponseModel;
import com.sina.mask.json.response.ShineDeleteResponseModel;
import com.sina.mask.json.response.ShineDetailResponseModel;
import com.sina.mask.json.response.ShineListResponseModel;
import com.sina.mask.json.response.UploadImgResponseModel;
import com.sina.mask.request.SinaMaskRequest;
import com.sina.sinavideo.core.activity.input.ActivityInput;
import com.sina.sinavideo.core.http.RequestFactory;
import com.sina.sinavideo.core.http.record.RequestRecorder;
import com.sina.sinavideo.extra.RequestMarker;
import com.sina.sinavideo.request.HttpRequest;
import com.sina.sinavideo.request.RequestCallback;
import com.sina.sinavideo.request.RequestExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * API client of the profile and Shine screens, on the same HTTP layer and session as
 * SinaMaskRequest.
 */
public final class ShineApiClient extends RequestRecorder implements ActivityInput {
    /**
     * The session id is read at the moment each request is built, so a session that changes later
     * is used by the requests sent after it.
     */
    private final SinaMaskRequest sessionHolder;

    public ShineApiClient(RequestExecutor requestExecutor, Context context, SinaMaskRequest sessionHolder) {
        super(requestExecutor, context);
        this.sessionHolder = sessionHolder;
    }

    public final int getUserInfo(String uid, RequestCallback<RequestMarker> requestCallback) {
        List nameValuePairs = new ArrayList();
        // If the uid is null or empty it is left out; only the session id is sent.
        if (!TextUtils.isEmpty(uid)) {
            nameValuePairs.add(new BasicNameValuePair("uid", uid));
        }
        return this.submit("http://app.example/api/user/get_info", nameValuePairs, LoginGetSessionResponseModel.class, requestCallback);
    }

    /**
     * Sends the given fields (name, value, name, value...) to be saved in the profile.
     */
    public final int updateUserInfo(RequestCallback<RequestMarker> requestCallback, String... fields) {
        List nameValuePairs = new ArrayList();
        // Fields are read in pairs, and a final field without a partner is dropped. For example,
        // for three fields "nickname", "A", "sex", only nickname=A is sent, because the loop stops
        // when i is 2 (2 + 1 < 3 is false).
        for (int i = 0; i + 1 < fields.length; i += 2) {
            nameValuePairs.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        }
        return this.submit("http://app.example/api/user/update_info", nameValuePairs, LoginGetSessionResponseModel.class, requestCallback);
    }

    public final int register(String nickname, RequestCallback<RequestMarker> requestCallback) {
        List nameValuePairs = new ArrayList();
        nameValuePairs.add(new BasicNameValuePair("nickname", nickname));
        return this.submit("http://app.example/api/user/register", nameValuePairs, LoginGetSessionResponseModel.class, requestCallback);
    }

    public final int getProvinceCity(RequestCallback<RequestMarker> requestCallback) {
        // A new list is passed in because submit adds the session id to the list it receives.
        return this.submit("http://app.example/api/other/get_province_city", new ArrayList(), ProvinceCityResponseModel.class, requestCallback);
    }

    public final int uploadHead(File file, RequestCallback<RequestMarker> requestCallback) {
        List nameValuePairs = new ArrayList();
        // This method does not use submit, so it adds the session id here itself.
        nameValuePairs.add(new BasicNameValuePair("session_id", this.sessionHolder.getSessionId()));
        HttpRequest request = RequestFactory.createUploadRequest("http://app.example/api/user/upload_head?", file, requestCallback, "img_content", nameValuePairs, new ObjectParser(UploadImgResponseModel.class));
        request.setContentType("image/jpeg");
        int requestId = request.getSerial();
        this.addId(requestCallback, requestId);
        // The serial is taken and recorded before the request is submitted, so the id is already
        // known to the callback if a result comes back.
        this.requestManager.submit(request);
        return requestId;
    }

    public final int getShineList(String cateId, int page, RequestCallback<RequestMarker> requestCallback) {
        List nameValuePairs = new ArrayList();
        // A null category is sent as an empty cateid. Pages always hold 20 rows.
        nameValuePairs.add(new BasicNameValuePair("cateid", cateId == null ? "" : cateId));
        nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
        nameValuePairs.add(new BasicNameValuePair("pagesize", "20"));
        return this.submit("http://app.example/api/shine/get_list", nameValuePairs, ShineListResponseModel.class, requestCallback);
    }

    /**
     * Unlike getShineList, the caller chooses the page size here.
     */
    public final int getShineDetail(String shineId, int page, int pageSize, RequestCallback<RequestMarker> requestCallback) {
        List nameValuePairs = new ArrayList();
        nameValuePairs.add(new BasicNameValuePair("shid", shineId));
        nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
        nameValuePairs.add(new BasicNameValuePair("pagesize", String.valueOf(pageSize)));
        return this.submit("http://app.example/api/shine/get_detail", nameValuePairs, ShineDetailResponseModel.class, requestCallback);
    }

    /** A reply names the comment it answers (cid); a plain comment sends it empty. */
    public final int addShineComment(String shineId, String content, String toUid, String commentId, RequestCallback<RequestMarker> requestCallback) {
        List nameValuePairs = new ArrayList();
        nameValuePairs.add(new BasicNameValuePair("shid", shineId));
        nameValuePairs.add(new BasicNameValuePair("content", content));
        nameValuePairs.add(new BasicNameValuePair("touid", toUid));
        // A null commentId is sent as an empty cid.
        nameValuePairs.add(new BasicNameValuePair("cid", commentId == null ? "" : commentId));
        return this.submit("http://app.example/api/shine/add_comment", nameValuePairs, PublishCommentResponseModel.class, requestCallback);
    }

    public final int deleteShine(String shineId, RequestCallback<RequestMarker> requestCallback) {
        List nameValuePairs = new ArrayList();
        nameValuePairs.add(new BasicNameValuePair("shid", shineId));
        return this.submit("http://app.example/api/shine/delete", nameValuePairs, ShineDeleteResponseModel.class, requestCallback);
    }

    /** The reply has no data, as a delete's: it is read as a ShineDeleteResponseModel. */
    public final int reportShine(String shineId, RequestCallback<RequestMarker> requestCallback) {
        List nameValuePairs = new ArrayList();
        nameValuePairs.add(new BasicNameValuePair("shid", shineId));
        return this.submit("http://app.example/api/shine/report", nameValuePairs, ShineDeleteResponseModel.class, requestCallback);
    }

    public final int getAngleList(RequestCallback<RequestMarker> requestCallback) {
        // Like getProvinceCity, it sends only the session id.
        return this.submit("http://app.example/api/shine/get_category_list", new ArrayList(), AngleListResponseModel.class, requestCallback);
    }

    /**
     * This adds session_id to the caller's list, so the list passed in must allow changes. Every
     * public method except the two uploads sends its request through here.
     */
    private int submit(String url, List<NameValuePair> nameValuePairs, Class<? extends RequestMarker> model, RequestCallback<RequestMarker> requestCallback) {
        nameValuePairs.add(new BasicNameValuePair("session_id", this.sessionHolder.getSessionId()));
        HttpRequest request = RequestFactory.createRequest(2, url, nameValuePairs, new ObjectParser(model), requestCallback);
        int requestId = request.getSerial();
        this.addId(requestCallback, requestId);
        this.requestManager.submit(request);
        return requestId;
    }

    /** A picture of the shine sent at time; the server numbers them by index from 1. */
    public final int uploadImage(File file, String type, long time, int index, String latitude, String longitude, RequestCallback<RequestMarker> requestCallback) {
        List nameValuePairs = new ArrayList();
        nameValuePairs.add(new BasicNameValuePair("lat", latitude));
        nameValuePairs.add(new BasicNameValuePair("lng", longitude));
        // The time is sent as its decimal text, for example 1500 becomes "1500".
        nameValuePairs.add(new BasicNameValuePair("time", time + ""));
        nameValuePairs.add(new BasicNameValuePair("index", index + ""));
        nameValuePairs.add(new BasicNameValuePair("session_id", this.sessionHolder.getSessionId()));
        HttpRequest request = RequestFactory.createUploadRequest("http://app.example/api/shine/upload_img?", file, requestCallback, "img_content", nameValuePairs, new ObjectParser(UploadImgResponseModel.class));
        // The content type is made from type; for example, "png" gives "image/png".
        request.setContentType("image/" + type);
        int requestId = request.getSerial();
        this.addId(requestCallback, requestId);
        this.requestManager.submit(request);
        return requestId;
    }

    /** Adds the shine whose pictures were uploaded with the same time; cateid empty for a typed category. */
    public final int addShine(String content, String cateid, String catename, int anonymous, String latitude, String longitude, long time, RequestCallback<RequestMarker> requestCallback) {
        List nameValuePairs = new ArrayList();
        // Null content and catename are sent as empty strings, but cateid is sent as given.
        nameValuePairs.add(new BasicNameValuePair("content", content == null ? "" : content));
        nameValuePairs.add(new BasicNameValuePair("cateid", cateid));
        nameValuePairs.add(new BasicNameValuePair("catename", catename == null ? "" : catename));
        nameValuePairs.add(new BasicNameValuePair("anonymous", String.valueOf(anonymous)));
        nameValuePairs.add(new BasicNameValuePair("lat", latitude));
        nameValuePairs.add(new BasicNameValuePair("lng", longitude));
        // This time must be the same value that was given to uploadImage for this shine's
        // pictures.
        nameValuePairs.add(new BasicNameValuePair("time", time + ""));
        return this.submit("http://app.example/api/shine/add", nameValuePairs, ShineAddResponseModel.class, requestCallback);
    }
}
