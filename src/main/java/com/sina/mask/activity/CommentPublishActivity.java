/*
 * Specializes PublishActivity for writing either a top-level comment or a reply to another
 * comment. Whether commentId arrived in the intent decides each mode-dependent choice: the toast
 * strings, the event name and the input hint. publish passes sid, commentId, the content and the
 * phone list to the request manager, with this screen as the callback.
 */
package com.sina.mask.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.mask.R;

public class CommentPublishActivity extends PublishActivity {
    private String sid;
    protected String commentId;
    protected String nickName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected final void handleIntent(Intent intent) {
        sid = intent.getStringExtra("intent_sid");
        commentId = intent.getStringExtra("intent_commentId");
        nickName = intent.getStringExtra("intent_nickName");

        // An absent or empty commentId means a new comment, and any non-empty one means a reply;
        // getEventName and initData repeat the same test.
        if (TextUtils.isEmpty(commentId)) {
            successToastRes = R.string.mimi_comment_success;
            failureToastRes = R.string.mimi_comment_fail;
        } else {
            successToastRes = R.string.mimi_reply_success;
            failureToastRes = R.string.mimi_reply_fail;
        }
    }

    @Override
    protected final boolean isCommentMode() {
        return true;
    }

    @Override
    protected final String getEventName(boolean success) {
        if (TextUtils.isEmpty(commentId)) {
            return success ? "public_comment_true" : "public_comment_false";
        } else {
            return success ? "public_response_true" : "public_response_false";
        }
    }

    @Override
    protected final void publish(String content, String notifyPhones) {
        // sid and commentId are passed on exactly as received, so commentId is null or empty for a
        // top-level comment.
        requestId = requestManager.addComment(sid, commentId, content, notifyPhones, this);
    }

    @Override
    protected final void initData() {
        loadingText.setText(R.string.mimi_comment_loading);

        String defaultHint = getResources().getString(R.string.mimi_comment_hint);
        // A missing nickName is formatted as an empty string rather than the text null; the reply
        // hint is always built but is only shown when commentId is set.
        String replyHint = getResources().getString(R.string.mimi_comment_reply, nickName == null ? "" : nickName);

        if (TextUtils.isEmpty(commentId)) {
            contentInput.setHint(defaultHint);
        } else {
            contentInput.setHint(replyHint);
        }
    }
}
