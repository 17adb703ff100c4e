/*
 * Shows a list of comments, one row each, with the author's head picture, name, text and time. A
 * row shown as a reply also names the person it answers. The highlighted position gets a tinted
 * background. A tap on the head and a tap on the row each go to the listener, if one is set, with
 * that comment's ids.
 */
package com.sina.mask.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.mask.R;
import com.sina.mask.data.models.Comment;
import com.sina.sinavideo.core.cache.ImageLoader;
import com.sina.sinavideo.util.DateFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments of a shine. A tap on a row replies to its author; a tap on the head opens the
 * author's profile.
 */
public abstract class CommentAdapter extends BaseAdapter {

	public interface CommentAdapterListener {
		void openUserProfile(String uid);

		void setReplyTarget(int uid, int commentId, String nickName);

		void openPersonInfo(String uid);
	}

	private final Context context;
	private final List<Comment> comments = new ArrayList<Comment>();
	private CommentAdapterListener listener;
	/**
	 * -1 matches no position, so no row is tinted until a position is set.
	 */
	private int highlightPosition = -1;

	public CommentAdapter(Context context) {
		this.context = context;
	}

	/** Whether the server has more pages after the rows shown. */
	public abstract boolean hasMore();

	public final void setListener(CommentAdapterListener listener) {
		this.listener = listener;
	}

	/**
	 * The change shows only when rows are next bound, because this does not call
	 * notifyDataSetChanged.
	 */
	public final void setHighlightPosition(int position) {
		highlightPosition = position;
	}

	/**
	 * The list is cleared first and addData then notifies once, so a null list leaves the adapter
	 * empty.
	 */
	public final void setData(List<Comment> list) {
		comments.clear();
		addData(list);
	}

	public final void addData(List<Comment> list) {
		if (list != null) {
			comments.addAll(list);
		}
		notifyDataSetChanged();
	}

	public final void clear() {
		comments.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Comment getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : View.inflate(context, R.layout.item_shine_comment, null);
		final Comment comment = comments.get(position);
		ImageView head = (ImageView) view.findViewById(R.id.comment_head);
		TextView name = (TextView) view.findViewById(R.id.comment_name);
		ImageLoader.getInstance().display(head, comment.getEffigy_img_thumbnail(), R.drawable.head_default_icon, null);
		// A reply names the one it answers after the author: "A 回复 B".
		name.setText(Comment.isComment(comment.getType()) || TextUtils.isEmpty(comment.getCommented_name())
				? comment.getReviewer_name()
				: comment.getReviewer_name() + " " + context.getString(R.string.shine_reply) + " " + comment.getCommented_name());
		((TextView) view.findViewById(R.id.comment_text)).setText(comment.getContent());
		((TextView) view.findViewById(R.id.comment_time)).setText(DateFormatter.formatDateTime(comment.getCreate_time()));
		// Because every bind sets the background, a recycled row that was tinted goes back to
		// white.
		view.setBackgroundColor(position == highlightPosition ? Color.parseColor("#fff5d6") : Color.WHITE);
		head.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// The reviewer's numeric uid is passed as a string here, for example 1024
					// becomes "1024".
					listener.openPersonInfo(String.valueOf(comment.getRwer_uid()));
				}
			}
		});
		// The listener is set on every bind, so a recycled row always reports the comment it now
		// shows.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// The reply target is the reviewer of this comment, not the person it
					// answered.
					listener.setReplyTarget(comment.getRwer_uid(), comment.getId(), comment.getReviewer_name());
				}
			}
		});
		return view;
	}
}
