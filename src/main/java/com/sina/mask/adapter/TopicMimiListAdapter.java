/*
 * Extends the mimi list so that topic cards come first and mimi rows follow, with positions
 * shifted by the topic count. Positions below topics.size() are type 1 and are bound from topics.
 * The rest are type 0 and go through the parent's createHolder and bindHolder, with getMimi
 * subtracting the topic count. A click on a topic card's button goes to onTopicClick with its
 * type, id and name, which subclasses supply.
 */
package com.sina.mask.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.mask.R;
import com.sina.mask.data.models.Mimi;
import com.sina.mask.data.models.Topic;
import com.sina.sinavideo.core.cache.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public abstract class TopicMimiListAdapter extends MimiListAdapter {

    /**
     * Stays null until setData or getTopics sets it; a null list counts as zero topics in every
     * method here.
     */
    private List<Topic> topics;

    public TopicMimiListAdapter(Context context) {
        super(context);
    }

    /**
     * The first non-null topics list is kept as the caller's own object; later calls clear it and
     * copy into it. A null topics argument on a later call, or the list already held, keeps the
     * current topics.
     */
    public final void setData(List<Mimi> mimis, List<Topic> topics, boolean isRefreshed) {
        if (this.topics == null) {
            this.topics = topics;
        } else if (topics != null && topics != this.topics) {
            this.topics.clear();
            this.topics.addAll(topics);
        }
        setData(mimis, isRefreshed);
    }

    @Override
    public int getCount() {
        // With 2 topics and 10 mimis the list has 12 rows.
        return super.getCount() + (topics == null ? 0 : topics.size());
    }

    @Override
    public Object getItem(int position) {
        return getMimi(position);
    }

    @Override
    public final Mimi getMimi(int position) {
        // With 2 topics, position 2 maps to the parent's mimi 0.
        return super.getMimi(position - (topics == null ? 0 : topics.size()));
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Topic rows are type 1 and mimi rows type 0, so a recycled convertView always comes from
        // a row of the same type and carries the matching tag.
        return position >= (topics == null ? 0 : topics.size()) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        boolean isMimi = viewType != 1;
        if (convertView == null) {
            if (isMimi) {
                // The view from createHolder must carry a ViewHolder tag, because it is cast right
                // below.
                convertView = createHolder();
            } else {
                convertView = inflater.inflate(R.layout.mimi_list_topic_item, null);
                TopicViewHolder holder = new TopicViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.contentView = (TextView) convertView.findViewById(R.id.content);
                holder.backgroundView = (ImageView) convertView.findViewById(R.id.topic_background);
                holder.publishButton = (Button) convertView.findViewById(R.id.anonymous_publish);
                convertView.setTag(holder);
            }
        }
        if (isMimi) {
            bindHolder((ViewHolder) convertView.getTag(), position);
        } else {
            TopicViewHolder holder = (TopicViewHolder) convertView.getTag();
            // A type-1 position is below topics.size(), so it indexes topics directly without an
            // offset.
            Topic topic = topics.get(position);
            holder.titleView.setText(topic.getTname());
            holder.contentView.setText(topic.getTopiccontent());
            // Type 1 marks a share topic, as in hasShareTopic, and gets the event placeholder and
            // the share button text. Every other type gets the default topic placeholder and the
            // anonymous-publish text.
            if (topic.getType() != 1) {
                ImageLoader.getInstance().display(holder.backgroundView, topic.getImg_url(),
                        R.drawable.default_topic_bg, createBitmapTransform());
                holder.publishButton.setText(R.string.topic_anonymous_publish);
            } else {
                ImageLoader.getInstance().display(holder.backgroundView, topic.getImg_url(),
                        R.drawable.share_event_bg, createBitmapTransform());
                holder.publishButton.setText(R.string.award_share_friend);
            }

            // The values are copied into finals for the listener. A new listener is set on every
            // bind, so a recycled button never fires for its previous topic.
            final int type = topic.getType();
            final int tid = topic.getTid();
            final String tname = topic.getTname();
            holder.publishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTopicClick(type, tid, tname);
                }
            });
        }

        return convertView;
    }

    static final class TopicViewHolder {
        TextView titleView;
        TextView contentView;
        ImageView backgroundView;
        Button publishButton;
    }

    /**
     * Returns the bitmap unchanged; a new processor is created for each bind.
     */
    private ImageLoader.BitmapProcessor createBitmapTransform() {
        return new ImageLoader.BitmapProcessor() {
            @Override
            public Bitmap process(Bitmap bitmap) {
                return bitmap;
            }
        };
    }

    public abstract void onTopicClick(int type, int tid, String tname);

    /** 判断是否当前话题列表是是否有转发话题 */
    public final boolean hasShareTopic() {
        boolean hasShare = false;
        // A null or empty list gives false; the scan stops at the first topic of type 1.
        if (topics != null && topics.size() > 0) {
            for (int i = 0; i < topics.size(); i++) {
                if (topics.get(i).getType() == 1) {
                    hasShare = true;
                    break;
                }
            }
        }
        return hasShare;
    }

    public final List<Topic> getTopics() {
        // Creates and keeps an empty list when none is set, so callers fill the same list the
        // adapter reads. A later setData then copies into this list instead of replacing it.
        if (topics == null) {
            topics = new ArrayList<Topic>();
        }
        return topics;
    }

}
