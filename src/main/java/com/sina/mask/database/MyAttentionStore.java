/*
 * Caches a list of followed posts through the content provider at MimiContract.myAttentionUri.
 * saveAttentions replaces the whole table with the given list in one applyBatch call,
 * queryAttentions rebuilds Mimi objects from the rows, and the two update methods change rows
 * found by mim_id, the Mimi id rather than a local row id. Image arrays are flattened with
 * Mimi.arrayToString on save and split with Mimi.stringToArray on read, so the two must stay
 * inverse of each other.
 */
package com.sina.mask.database;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.sina.mask.data.models.Mimi;
import com.sina.mask.contract.MimiContract;
import com.sina.sinavideo.util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class MyAttentionStore {

    /**
     * queryAttentions reads by position in this array, so the column order here must match its
     * cursor indexes, for example 0 mim_id and 15 image_thumbnail.
     */
    private static final String[] attentionColumns = {
            "mim_id",
            "nickName",
            "content",
            "publishTime",
            "longitude",
            "latitude",
            "cmtCount",
            "score",
            "distance",
            "attitude",
            "isme",
            "is_sp_lonlat",
            "follow_status",
            "address",
            "image",
            "image_thumbnail"
    };

    /**
     * The batch starts with a delete, so an empty list clears the table, and the inserts come
     * after it so they are not removed. mimis must not be null, since the loop runs outside the
     * try block. Errors from applyBatch are only logged, so the caller cannot tell whether the
     * table was replaced.
     */
    public static void saveAttentions(Context context, List<Mimi> mimis) {
        ContentResolver resolver = context.getContentResolver();

        ArrayList<ContentProviderOperation> operationList =
                new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder builder = null;

        // The delete carries no selection, so it is aimed at every row at the URI.
        builder =
                ContentProviderOperation.newDelete(MimiContract.myAttentionUri);
        operationList.add(builder.build());
        for (Mimi mimi : mimis) {
            builder =
                    ContentProviderOperation.newInsert(MimiContract.myAttentionUri);

            ContentValues values = new ContentValues();

            values.put("mim_id", mimi.getId());
            values.put("nickName", mimi.getNickName());
            values.put("content", mimi.getContent());
            // Stored in seconds. queryAttentions passes the value back to setPublishTime, which
            // scales it to milliseconds again.
            values.put("publishTime",
                    mimi.getPublishTime() / 1000);
            values.put("longitude", mimi.getLongitude());
            values.put("latitude", mimi.getLatitude());
            values.put("cmtCount", mimi.getCmtCount());
            values.put("score", mimi.getScore());
            values.put("distance", mimi.getDistance());
            values.put("attitude", mimi.getAttitude());
            values.put("isme", mimi.getIsme());
            values.put("is_sp_lonlat", mimi.getIs_sp_lonlat());
            values.put("follow_status", mimi.getFollow_status());
            values.put("address", mimi.getAddress());
            values.put("image", Mimi.arrayToString(mimi.getImage()));
            values.put("image_thumbnail", Mimi.arrayToString(mimi.getImage_thumbnail()));

            builder.withValues(values);
            operationList.add(builder.build());
        }

        try {
            // All operations go to the provider registered under this authority, which has to be
            // the one serving myAttentionUri.
            resolver.applyBatch("com.sina.mask", operationList);
        } catch (RemoteException e) {
            Logger.errorWithThrowable("MyAttentionOperator", "RemoteException", e);
        } catch (OperationApplicationException e) {
            Logger.errorWithThrowable("MyAttentionOperator", "OperationApplicationException", e);
        } catch (Exception e) {
            Logger.errorWithThrowable("MyAttentionOperator", "saveCardListData Exception", e);
        }
    }


    /**
     * Returns an empty list for an empty table or a null cursor, and the rows read so far on an
     * exception. No sort order is passed, so order is whatever the provider yields.
     */
    public static List<Mimi> queryAttentions(Context context) {
        ContentResolver resolver = context.getContentResolver();

        List<Mimi> mimis = new ArrayList<Mimi>();
        Cursor cursor = null;
        try {
            cursor = resolver.query(MimiContract.myAttentionUri,
                    attentionColumns, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Mimi mimi = new Mimi();

                    mimi.setId(cursor.getInt(0));
                    mimi.setNickName(cursor.getString(1));
                    mimi.setContent(cursor.getString(2));
                    mimi.setPublishTime(cursor.getLong(3));
                    mimi.setLongitude(cursor.getDouble(4));
                    mimi.setLatitude(cursor.getDouble(5));
                    mimi.setCmtCount(cursor.getString(6));
                    mimi.setScore(cursor.getInt(7));
                    mimi.setDistance(cursor.getString(8));
                    mimi.setAttitude(cursor.getInt(9));
                    mimi.setIsme(cursor.getInt(10));
                    mimi.setIs_sp_lonlat(cursor.getInt(11));
                    mimi.setFollow_status(cursor.getInt(12));
                    mimi.setAddress(cursor.getString(13));
                    mimi.setImage(Mimi.stringToArray(cursor.getString(14)));
                    mimi.setImage_thumbnail(Mimi.stringToArray(cursor.getString(15)));
                    mimis.add(mimi);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mimis;
    }

    /**
     * The id is bound as a selection argument against mim_id; returns the number of rows changed,
     * 0 when no cached row has that id.
     */
    public static int updateAttitudeScore(Context context, int id, int attitude, int score) {
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("attitude", attitude);
        values.put("score", score);

        return resolver.update(MimiContract.myAttentionUri, values, "mim_id=?",
                new String[]{String.valueOf(id)});
    }
    
    /**
     * Returns the updated row count. The next saveAttentions call replaces the row, so this flag
     * lasts only until then unless the new list carries it too.
     */
    public static int markFollowed(Context context, int id) {
    	ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("follow_status", 1);

        return resolver.update(MimiContract.myAttentionUri, values, "mim_id=?",
                new String[]{String.valueOf(id)});
    }
}
