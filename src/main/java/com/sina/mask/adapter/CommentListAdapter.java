/*
 * Shows comments as a flat expandable list in which every comment is a group and no group has
 * children. Each row shows the author, an optional reply target, the content and a relative time.
 * The row's reply button carries the bound comment as its tag, so a click passes that comment's id
 * and nickname to the subclass's reply method. setComments either adopts the caller's list or
 * appends to the held one, and clearComments empties it or drops it.
 */
package com.sina.mask.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.sina.mask.R;
import com.sina.mask.data.models.MimiComment;
import com.sina.mask.utils.FormatUtils;
import com.sina.sinavideo.util.Logger;

import java.util.Date;
import java.util.List;

public abstract class CommentListAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
    private LayoutInflater inflater;
    private Resources resources;
    /**
     * Either the list first passed to setComments, which is held by reference rather than copied,
     * or null.
     */
    private List<MimiComment> comments;
    private boolean collapsed = false;

    /**
     * constructor
     */
    public CommentListAdapter(Context context) {
        resources = context.getResources();
        inflater = LayoutInflater.from(context);
    }

    /**
     * On the first call the caller's list becomes the adapter's list, so later clear and addAll
     * calls change that same list. Example: 10 held comments with 5 new ones and refresh false
     * gives 15, and with refresh true gives 5. Once a list is held, comments must be non-null for
     * addAll.
     */
    public final void setComments(List<MimiComment> comments, boolean refresh) {
        if (this.comments == null) {
            this.comments = comments;
        } else {
            if (refresh) {
                this.comments.clear();
            }
            this.comments.addAll(comments);
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        CommentViewHolder holder = null;
        // A new row is inflated only when there is no recycled view; the listener is attached
        // once, and later binds only change the button's tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.mimi_comment_list_item, null);
            holder = new CommentViewHolder();
            holder.nickname = (TextView)convertView.findViewById(R.id.nickname);
            holder.time = (TextView)convertView.findViewById(R.id.time);
            holder.content = (TextView)convertView.findViewById(R.id.content);
            holder.btnComment = (TextView)convertView.findViewById(R.id.btn_comment);
            holder.divider = convertView.findViewById(R.id.divider);
            holder.padding = convertView.findViewById(R.id.padding);
            holder.btnComment.setOnClickListener(this);
            holder.receiver = (TextView)convertView.findViewById(R.id.receiver);
            holder.replyContainer = convertView.findViewById(R.id.reply_container);
            convertView.setTag(holder);
        } else {
            holder = (CommentViewHolder)convertView.getTag();
        }
        // Reset first because a recycled view may come from row 0, where the divider was hidden.
        holder.divider.setVisibility(View.VISIBLE);
        if (groupPosition == 0) {
            holder.divider.setVisibility(View.GONE);
        }
        MimiComment data = getComment(groupPosition);
        String tonickname = data.getCommentedname();
        String nickname = data.getNickName() == null ? "" : data.getNickName();

        // With no reply target the reply container is hidden, so only the author shows.
        if (TextUtils.isEmpty(tonickname)) {
            holder.replyContainer.setVisibility(View.GONE);
            holder.nickname.setText(nickname);
        } else {
            holder.replyContainer.setVisibility(View.VISIBLE);
            holder.nickname.setText(nickname);
            holder.receiver.setText(tonickname);
        }

        holder.content.setText(data.getContent());
        holder.commentId = data.getId();
        holder.btnComment.setTag(data);
        Date date = data.getDateTime();
        // The Date is built from the publish time once and cached on the model, so later binds
        // skip the conversion; if that conversion throws, the current time is used.
        if (date == null) {
            try {
                date = new Date(data.getPublishTime());
            } catch (Exception e) {
                e.printStackTrace();
                date = new Date();
            }
            data.setDateTime(date);
        }
        holder.time.setText(FormatUtils.formatTimeAgo(date));
        // The bottom padding appears only on the last row and is hidden on every other row,
        // including recycled views.
        if ((comments != null && groupPosition == comments.size() - 1)) {
            holder.padding.setVisibility(View.VISIBLE);
        } else {
            holder.padding.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public void onClick(View view) {
        // The tag is set during each bind, so the click reports the comment currently shown in
        // that row.
        Object tag = view.getTag();
        if (tag != null && tag instanceof MimiComment) {
            MimiComment comment = (MimiComment) tag;
            Logger.debug("abc", "onClick  === commentId = " + comment.getId());
            reply(comment.getId(), comment.getNickName());
        }

    }

    /**
     * Called with the clicked comment's id and its nickname, which can be null.
     */
    public abstract void reply(int commentID, String nickName);

    public final int getCommentCount() {
        return comments != null ? comments.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getComment(groupPosition);
    }

    /**
     * With isClear true the reference is dropped, so the next setComments adopts a new list; with
     * false the same list object is kept, empty.
     */
    public final void clearComments(boolean isClear) {
        if (comments != null) {
            comments.clear();
            if (isClear) {
                comments = null;
            }
        }
    }

    @Override
    public int getGroupCount() {
        return comments == null ? 0 : comments.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Zero children, so groups have nothing to expand.
        return 0;
    }

    /**
     * No bounds check: position must be between 0 and getGroupCount() - 1.
     */
    private final MimiComment getComment(int position) {
        return comments.get(position);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every id is 0, consistent with hasStableIds returning false.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    public final static class CommentViewHolder {
        public int commentId;
        TextView nickname;
        TextView time;
        TextView content;
        TextView btnComment;
        View divider;
        TextView receiver;
        View replyContainer;
        View padding;
    }

}
