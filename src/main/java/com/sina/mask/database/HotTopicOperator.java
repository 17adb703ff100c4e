/*
 * Replaces and reads the cached hot topic list in hot_topic_info through the ContentResolver.
 * replaceHotTopicList sends one batch that deletes all rows and inserts one row per Topic.
 * loadHotTopicList rebuilds Topic objects by column position from topicColumns, so the two methods
 * must use the same six columns.
 */
package com.sina.mask.database;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.sina.mask.contract.TopicContract;
import com.sina.mask.data.models.Topic;
import com.sina.sinavideo.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Has only static methods and no state; each call gets its own ContentResolver from the Context
 * passed in.
 */
public final class HotTopicOperator {

    /**
     * Cursor indexes in loadHotTopicList follow this order.
     */
    private static final String[] topicColumns = {
            "tid",
            "tname",
            "topiccontent",
            "status",
            "istopic",
            "img_url"
    };

    /**
     * A null list returns before any batch is built and leaves the existing rows in place, while
     * an empty list clears the table. applyBatch failures are logged under the HotTopicOperator
     * tag and not rethrown.
     */
    public static void replaceHotTopicList(final Context context, final List<Topic> topicList) {
        if (topicList == null) {
            return;
        }
        ContentResolver contentResolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The unconditional delete goes first in the batch, so the inserts after it replace the
        // previous list rather than add to it.
        operations.add(ContentProviderOperation.newDelete(TopicContract.hotTopicUri).build());
        for (Topic topic : topicList) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(TopicContract.hotTopicUri);
            final ContentValues values = new ContentValues();
            values.put("tid", topic.getTid());
            values.put("tname", topic.getTname());
            values.put("topiccontent", topic.getTopiccontent());
            values.put("status", topic.getStatus());
            values.put("istopic", topic.getIstopic());
            values.put("img_url", topic.getImg_url());
            ContentProviderOperation operation = builder.withValues(values).build();
            operations.add(operation);
        }
        try {
            contentResolver.applyBatch("com.sina.mask", operations);
        } catch (RemoteException e) {
            Logger.errorWithThrowable("HotTopicOperator", "RemoteException", e);
        } catch (OperationApplicationException e) {
            Logger.errorWithThrowable("HotTopicOperator", "OperationApplicationException", e);
        } catch (Exception e) {
            Logger.errorWithThrowable("HotTopicOperator", "saveCardListData Exception", e);
        }
    }

    /**
     * Yields an empty list on a null cursor or when there are no rows. An exception while reading
     * is printed, and the topics read before it are returned. The cursor is closed in finally on
     * every path.
     */
    public static List<Topic> loadHotTopicList(final Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        List<Topic> topicList = new ArrayList<Topic>();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(TopicContract.hotTopicUri, topicColumns, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Topic topic = new Topic();
                    topic.setTid(cursor.getInt(0));
                    topic.setTname(cursor.getString(1));
                    topic.setTopiccontent(cursor.getString(2));
                    topic.setStatus(cursor.getInt(3));
                    topic.setIstopic(cursor.getInt(4));
                    topic.setImg_url(cursor.getString(5));
                    topicList.add(topic);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return topicList;
    }
}
