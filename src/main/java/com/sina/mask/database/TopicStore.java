/*
 * Caches topics through the content provider at TopicContract.topicUri. saveTopics replaces all
 * rows with the given list in one applyBatch call, and queryTopics maps each row back to a Topic
 * by column position.
 */
package com.sina.mask.database;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.sina.mask.data.models.Topic;
import com.sina.mask.contract.TopicContract;
import com.sina.sinavideo.util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class TopicStore {

    /**
     * queryTopics reads by index into this array, 0 tid through 5 img_url, so order here must
     * match its cursor calls.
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
     * A null list does nothing and keeps the existing rows; an empty list still sends the delete
     * and clears the table. The delete is first in the batch so the new inserts survive it. Errors
     * from applyBatch are logged and not rethrown.
     */
    public static void saveTopics(Context context, List<Topic> topics) {
        if (topics != null) {
            ContentResolver resolver = context.getContentResolver();

            ArrayList<ContentProviderOperation> operationList =
                    new ArrayList<ContentProviderOperation>();
            ContentProviderOperation.Builder builder = null;

            builder =
                    ContentProviderOperation.newDelete(TopicContract.topicUri);
            operationList.add(builder.build());
            for (Topic topic : topics) {
                builder =
                        ContentProviderOperation.newInsert(TopicContract.topicUri);

                ContentValues values = new ContentValues();

                values.put("tid", topic.getTid());
                values.put("tname", topic.getTname());
                values.put("topiccontent",
                        topic.getTopiccontent());
                values.put("status", topic.getStatus());
                values.put("istopic", topic.getIstopic());
                values.put("img_url", topic.getImg_url());

                builder.withValues(values);
                operationList.add(builder.build());
            }

            try {
                resolver.applyBatch("com.sina.mask", operationList);
            } catch (RemoteException e) {
                Logger.errorWithThrowable("TopicOperator", "RemoteException", e);
            } catch (OperationApplicationException e) {
                Logger.errorWithThrowable("TopicOperator", "OperationApplicationException", e);
            } catch (Exception e) {
                Logger.errorWithThrowable("TopicOperator", "saveCardListData Exception", e);
            }
        }
    }

    /**
     * Returns an empty list for an empty table or a null cursor, and the rows read so far on an
     * exception. No sort order is passed, so topics come back in provider order.
     */
    public static List<Topic> queryTopics(Context context) {

        ContentResolver resolver = context.getContentResolver();

        List<Topic> topics = new ArrayList<Topic>();
        Cursor cursor = null;
        try {
            cursor = resolver.query(TopicContract.topicUri,
                    topicColumns, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Topic topic = new Topic();

                    topic.setTid(cursor.getInt(0));
                    topic.setTname(cursor.getString(1));
                    topic.setTopiccontent(cursor.getString(2));
                    topic.setStatus(cursor.getInt(3));
                    topic.setIstopic(cursor.getInt(4));
                    topic.setImg_url(cursor.getString(5));
                    topics.add(topic);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return topics;
    }
}
