/*
 * Sends a video link to a target chosen by an integer channel: Weibo (0), WeChat timeline or
 * friends (1, 2), QZone or QQ friends (3, 4), or the system share chooser (5). The constructor
 * sets up the QQ and WeChat SDK objects. Weibo goes through StatusesAPI once initStatusesApi has
 * found a saved token, and otherwise through SinaWeiboShareActivity. QQ results are reported to
 * MimiDetailActivity.sendShareResult by a listener created for each call. Weibo API results arrive
 * at this object's onComplete and onWeiboException, which report with channel "3". WeChat
 * thumbnails are scaled and compressed on a worker thread.
 */
package com.sina.mask.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.sina.mask.R;
import com.sina.mask.activity.MimiDetailActivity;
import com.sina.mask.activity.SinaWeiboShareActivity;
import com.sina.mask.utils.WeiboUserUtil;
import com.sina.sinavideo.util.Logger;
import com.sina.sinavideo.util.NetworkUtils;
import com.sina.sinavideo.util.ui.ToastManager;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.sina.weibo.sdk.openapi.models.ErrorInfo;
import com.sina.weibo.sdk.openapi.models.Status;
import com.sina.weibo.sdk.openapi.models.StatusList;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享管理器
 * 
 */
public final class ShareManager implements RequestListener{

    private QQShare qqShare = null;
    private QQAuth qqAuth = null;
    private Tencent tencent;
    /**
     * Sent as "cflag" for QQ friend shares; nothing in this class changes it from 0.
     */
    private int shareFlag = 0;
    /**
     * Sent as "req_type" for QZone shares; nothing in this class changes it from 1.
     */
    private int reqType = 1;
    /**
     * Created and registered in the constructor, then used from the worker thread that share
     * starts for WeChat.
     */
    IWXAPI wxApi;
    private IWeiboShareAPI weiboShareApi = null;
    /**
     * Null until initStatusesApi finds an access token. When set, channel 0 posts directly instead
     * of opening the share activity; clear sets it back to null.
     */
    private StatusesAPI statusesApi;
    private Context context;
    /**
     * Written by the shareToQq worker just before the SDK call and read by the listener's report:
     * "0" for QZone, "4" for QQ friends.
     */
    private String shareChannel;

    public ShareManager(Context context) {
        qqAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", context);
        if (qqAuth != null) {
            qqShare = new QQShare(context, qqAuth.getQQToken());
        }
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID", false);
        // Registers the app id with WeChat so that later sendReq calls are accepted.
        wxApi.registerApp("YOUR_WEIXIN_APP_ID");
        this.context = context;
    }

    /**
     * 生成微信请求的transaction
     */
    private static String buildTransaction(String type) {
        // Appends the current millis to the type; for example, "img" at millis 1234 gives
        // "img1234", and a null type gives just "1234".
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * 分享到QQ or QZone
     *
     * @param activity the instance of the outer activity
     * @param params the params
     * @param isQZone  isQZone
     */
    private void shareToQq(final Activity activity, final Bundle params, final boolean isQZone) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IUiListener listener = new IUiListener() {
                    // Becomes true only when a response has "ret" equal to 0; cancel and error
                    // pass null, so they report failure.
                    boolean isSuccess = false;

                    @Override
                    public final void onCancel() {
                        Logger.debug("VideoShare", "onCancel ====== ");
                        this.report(null);
                    }

                    @Override
                    public final void onComplete(Object response) {
                        Logger.debug("VideoShare", "onComplete: " + response.toString());
                        this.report(response);
                    }

                    private void report(Object response) {
                        try {
                            if (response != null) {
                                // A response that is not JSON or lacks "ret" throws JSONException.
                                // The exception is logged, isSuccess stays false, and the result
                                // is still reported.
                                JSONObject obj = new JSONObject(response.toString());
                                int ret = obj.getInt("ret");
                                if (ret == 0) {
                                    isSuccess = true;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        MimiDetailActivity.sendShareResult(context, isSuccess, shareChannel);
                    }

                    @Override
                    public final void onError(UiError error) {
                        Logger.debug("VideoShare", "onError: " + error.errorMessage);
                        this.report(null);
                    }
                };
                // Sets the channel code before the share call so the listener reports under the
                // right channel.
                if (isQZone) {
                    shareChannel = "0";
                    tencent.shareToQzone(activity, params, listener);
                } else {
                    shareChannel = "4";
                    qqShare.shareToQQ(activity, params, listener);
                }
            }
        }).start();
    }

    /**
     * Drops the QQ auth, Tencent and Weibo references; qqShare and wxApi remain set.
     */
    public final void clear() {
        qqAuth = null;
        tencent = null;
        weiboShareApi = null;
        statusesApi = null;
    }

    /**
     * 压缩图片
     * 
     * @param bitmap
     * @return
     */
    private static byte[] compressBitmap(Bitmap bitmap) {
        // Encodes as PNG and then recycles the input, so the caller must not use that bitmap
        // afterwards.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        bitmap.recycle();
        byte[] byteArray = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return byteArray;
    }

    private static void showNotInstalled() {
        ToastManager.peekInstance().showResource(R.string.share_video_not_install_app, Toast.LENGTH_LONG);
    }

    /**
     * 压缩图片
     * 
     * @param bytes
     * @return
     */
    private static byte[] compressBytes(byte[] bytes) {
        try {
            if (bytes != null) {
                // Data of 32768 bytes or less is returned unchanged; larger data is decoded again
                // at a lower resolution.
                if (bytes.length <= 32768) {
                    return bytes;
                }
                Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode reads only the width and height without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (0 < options.outWidth && 0 < options.outHeight) {
                    options.inJustDecodeBounds = false;
                    // The longer side divided by 75, truncated. A 150x150 image gives 2 and
                    // decodes at 75x75; a 100x60 image gives 1; sides under 75 give 0, which
                    // becomes 1.
                    int sampleSize = (int) (Math.max(options.outWidth, options.outHeight) / 75f);
                    options.inSampleSize = 0 < sampleSize ? sampleSize : 1;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    return bitmapToBytes(bitmap, format);
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        // Null is returned for null input, unreadable image bounds, or when decoding runs out of
        // memory.
        return null;
    }

    /**
     * bitmap转byte[]
     * 
     * @param bitmap
     * @param format
     * @return
     */
    private static byte[] bitmapToBytes(Bitmap bitmap, Bitmap.CompressFormat format) {
        byte[] byteArray = null;

        if (bitmap != null) {
            ByteArrayOutputStream byteArrayOS = null;
            try {
                byteArrayOS = new ByteArrayOutputStream();
                // PNG is lossless, so Android ignores the quality argument of 0 for this format.
                bitmap.compress(format, 0, byteArrayOS);
                byteArrayOS.flush();
                byteArray = byteArrayOS.toByteArray();
                byteArrayOS.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (byteArrayOS != null) {
                    try {
                        byteArrayOS.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return byteArray;
    }

    /**
     * 分享到第三方平台
     * 
     * @param activity the instance of outer activity
     * @param shareChannel 分享渠道
     * @param videoUrl 视频链接
     * @param title 标题
     * @param summary 描述
     */
    public final void share(final Activity activity, final int shareChannel, final String videoUrl, final String title,
                            final String summary) {
        if (shareChannel == 0) {
            // 微博分享
            if (statusesApi != null) {
                // 如果statusesApi不为null, 则直接使用weiboapi分享到微博
                statusesApi.update(activity.getString(R.string.mimi_detail_share_content, summary, videoUrl), null, null, this);
            } else {
                // 使用weibo的SDK分享至微博
                Intent weiboShare = new Intent(activity, SinaWeiboShareActivity.class);
                weiboShare.putExtra("data_bundle_title", title);
                weiboShare.putExtra("data_bundle_summary", summary);
                weiboShare.putExtra("data_bundle_video_url", videoUrl);
                weiboShare.putExtra("data_bundle_image", (String) null);
                activity.startActivity(weiboShare);
            }
            
        } else if (shareChannel == 1 || shareChannel == 2) {
            // 1: 微信朋友圈, 2: 微信好友
            final boolean isWeixinTimeline = (shareChannel == 1);
            // Fixed to null, so the thumbnail comes from the bundled R.drawable.masklogo.
            final String imageUrl = null;
            // The WeChat package is checked on the calling thread; if it is missing, a toast is
            // shown and no worker is started.
            if (!NetworkUtils.isAppInstalled(activity, "com.tencent.mm")) {
                showNotInstalled();
                return;
            }
            new Thread() {
                @Override
                public void run() {
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = videoUrl;
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = title; // 标题
                    msg.description = summary; // 描述
                    try {
                        Bitmap bmp;
                        if(imageUrl != null) {
                            //用URL拉取图片
                            URL url = new URL(imageUrl);
                            InputStream in = url.openStream();
                            bmp = BitmapFactory.decodeStream(in);
                        } else {
                            //取默认图片
                            bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.masklogo);
                        }
                        // Scales to 150x150 and frees the source bitmap; compressBitmap then
                        // recycles the thumb.
                        Bitmap thumb = Bitmap.createScaledBitmap(bmp, 150, 150, true);
                        bmp.recycle();
                        //压缩图片
                        byte[] byteArray = compressBytes(compressBitmap(thumb));
                        Logger.debug("abc", "shareToWeixin == byteArray.length = " + byteArray.length + " == url = " + imageUrl);
                        msg.thumbData = byteArray;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("img");
                    req.message = msg;
                    // The scene is chosen by isWeixinTimeline: 1 for channel 1 and 0 for channel
                    // 2.
                    req.scene = isWeixinTimeline ? 1 : 0;
                    wxApi.sendReq(req);
                }
            }.start(); // 开始执行分享
        } else if (shareChannel == 3 || shareChannel == 4) {
            // 3: QQ空间, 4: QQ好友
            if(shareChannel == 3 && (NetworkUtils.isAppInstalled(activity, "com.tencent.mobileqq") 
                    || NetworkUtils.isAppInstalled(activity, "com.qzone")) ) {
                Bundle params = new Bundle();
                params.putInt("req_type", reqType);
                params.putString("title", title);
                params.putString("summary", summary);
                params.putString("targetUrl", videoUrl);
                // QZone takes a list of image URLs, while the QQ friend branch below takes a
                // single string.
                ArrayList<String> imageUrls = new ArrayList<String>();
                {
                    imageUrls.add("http://cdn.example/image/mask_share.png");
                }
                params.putStringArrayList("imageUrl", imageUrls);	
                shareToQq(activity, params, true);
            } else if (shareChannel == 4 && NetworkUtils.isAppInstalled(activity, "com.tencent.mobileqq")){
                String appName = activity.getString(R.string.app_name); 
                // 第三方qq分享
                Bundle params = new Bundle();
                params.putString("title", title);
                params.putString("summary", summary);
                params.putString("targetUrl", videoUrl);
                params.putString("imageUrl", "http://cdn.example/image/mask_share.png");
                params.putString("appName", appName);
                params.putInt("req_type", 1);
                params.putInt("cflag", shareFlag);

                this.shareToQq(activity, params, false);
            }else {
            	showNotInstalled();
            }
        } else if (5 == shareChannel) {
            // 系统分享
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            String text = activity.getResources().getString(R.string.mimi_detail_share_content3, summary, videoUrl);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            activity.startActivity(Intent.createChooser(intent,
                    activity.getString(R.string.share_video_activity_share)));
        }
    }

    public final void initStatusesApi() {
        // Builds the API only once; without a saved token it stays null, and Weibo sharing uses
        // SinaWeiboShareActivity.
        if (statusesApi == null) {
            Oauth2AccessToken oauthToken = WeiboUserUtil.peekInstance().getAccessToken();
            if (oauthToken != null) {
                statusesApi = new StatusesAPI(oauthToken);
            }
        }
    }
   
    public static void doNothing() {
    }
    
    @Override
    public final void onComplete(String response) {
        boolean isSuccess = false;
        // An empty response reports failure without a toast.
        if (!TextUtils.isEmpty(response)) {
            Logger.debug("abc", "response == " + response);
            // The response kind is told by its prefix. A status list shows its count but leaves
            // isSuccess false. A posted status counts as success. Anything else shows the failure
            // toast.
            if (response.startsWith("{\"statuses\"")) {// 查询返回的结果
                StatusList statuses = StatusList.parse(response);
                if (statuses != null && statuses.total_number > 0) { // 获取成功
                    ToastManager.peekInstance().show("获取微博信息流成功, 条数: " + statuses.statusList.size(), Toast.LENGTH_LONG);
                }
            } else if (response.startsWith("{\"created_at\"")) {// 分享返回的结果
                Status.parse(response);
                isSuccess = true;
            } else {
                ToastManager.peekInstance().show(this.context.getResources().getString(R.string.share_failured), Toast.LENGTH_LONG);
            }
        }
        // Always reported under channel "3", whichever branch ran.
        MimiDetailActivity.sendShareResult(this.context, isSuccess, "3");
    }

    @Override
    public final void onWeiboException(WeiboException e) {
        ErrorInfo info = ErrorInfo.parse(e.getMessage());
        // This one error code gets its own message string; any other error shows the parsed info
        // text.
        if ("20019".equals(info.error_code)) {
            ToastManager.peekInstance().showResource(R.string.weibosdk_demo_toast_share_failed_20019, Toast.LENGTH_SHORT);
        } else {
            ToastManager.peekInstance().show(info.toString(), Toast.LENGTH_SHORT);
        }
        // Every exception is reported as a failed Weibo share.
        MimiDetailActivity.sendShareResult(this.context, false, "3");
    }


}
