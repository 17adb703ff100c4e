/*
 * Shows an event page in a WebView and, when the screen closes, reports whether the user joined.
 * The page URL comes from preferences, with device, channel, version and location parameters
 * appended. From API 17 a script object lets the page set attendSucceeded, and finish broadcasts
 * that flag locally as "intent_event_finish". The request callbacks are empty because nothing here
 * sends a request.
 */
package com.sina.mask.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.sina.mask.R;
import com.sina.mask.SinaMaskApplication;
import com.sina.mask.base.BaseActivity;
import com.sina.mask.request.SinaMaskRequest;
import com.sina.mask.utils.AppConstants;
import com.sina.mask.utils.AppPrefs;
import com.sina.sinavideo.error.HttpError;
import com.sina.sinavideo.extra.RequestMarker;

public class GetAwardActivity extends BaseActivity implements View.OnClickListener {

    private WebView webView;
    /**
     * Starts false, so closing before the page calls in reports a failure. It is written from the
     * WebView's script thread.
     */
    private boolean attendSucceeded = false;

    @Override
    protected final void onSuccessReceived(int requestId, RequestMarker marker) {}

    @Override
    protected final void onErrorReceived(int requestId, HttpError error) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_award);

        findViewById(R.id.imageview_left).setVisibility(View.GONE);

        TextView closeButton = (TextView) findViewById(R.id.textview_left);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setText(R.string.get_award_close);
        closeButton.setOnClickListener(this);

        // When no event name is stored, the attend_event string is used as the title.
        String title = AppPrefs.peekInstance().getString("event_name", getResources().getString(R.string.attend_event));
        TextView titleTextView = (TextView) findViewById(R.id.textview_title);
        titleTextView.setText(title);

        webView = (WebView) findViewById(R.id.get_award_webview);

        AppPrefs prefs = AppPrefs.peekInstance();

        StringBuilder builder = new StringBuilder();
        // The string begins with "?", so it starts the query part of the stored h5url. Values are
        // appended as text, so a missing unique id appears as "null".
        builder.append("?").append("uniqueid=").append(prefs.getString("android_real_id", null))
                .append("&channel=").append(SinaMaskApplication.channel).append("&client=2").append("&version=").append(
                        SinaMaskRequest.appVersion).append("&system_version=").append(AppConstants.release).append("&lat=").append(prefs.getLatitudeString()).append(
                        "&lng=").append(prefs.getLongitudeString());
        String userInfoParam = builder.toString();

        webView.getSettings().setJavaScriptEnabled(true);
        Object obj = new Object() {
            @JavascriptInterface
            public void attendSucceeded() {
                attendSucceeded = true;
            }
        };
        // Scripts in the page see this object under the name "result"; the page calls
        // result.attendSucceeded() once the user has joined the event. Before 4.2 (API 17) the
        // page could reach every method of the object, getClass() too, so it is added only from
        // 4.2 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(obj, "result");
        }
        String url = AppPrefs.peekInstance().getString("h5url", "");
        webView.loadUrl(url + userInfoParam);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.textview_left:
            finish();
            break;
        }
    }

    @Override
    public void finish() {
        // Each path that calls finish, including the close button, sends the broadcast after
        // super.finish.
        super.finish();

        // 广播出参与活动的结果
        Intent intent = new Intent("intent_event_finish");
        // attendSucceeded is set by the page through the "result" object (from Android 4.2 on).
        intent.putExtra("is_attend_event_succ", attendSucceeded);
        LocalBroadcastManager.getInstance(GetAwardActivity.this).sendBroadcast(intent);
    }

}
