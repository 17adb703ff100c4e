/*
 * Reads and writes locally queued posts through the content provider at
 * MimiPublishContract.mimiPublishUri, converting between Mimi objects and rows. insertMimi adds a
 * row and returns its id, and the update methods change single rows by _id. queryMimis and
 * hasMimis read rows whose status is neither 1 nor 3. queryMimis also leaves out rows whose
 * publishTime is more than 30 days old and sets them to status 3 in one update, so later reads
 * with the same filter skip them. deleteMimis removes every row whose status is not 1.
 */
package com.sina.mask.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.sina.mask.data.models.Mimi;
import com.sina.mask.contract.MimiPublishContract;

import java.util.ArrayList;
import java.util.List;

public final class MimiStore {

    /**
     * queryMimis reads columns by position in this array (0 is _id, 4 is publishTime, 11 is
     * status), so reordering it means changing every cursor index there.
     */
    private static final String[] mimiColumns = {
            "_id",
            "content",
            "tels",
            "tid",
            "publishTime",
            "longitude",
            "latitude",
            "pics",
            "pub_pics_index_succ",
            "pub_pics_index_fail",
            "time",
            "status"
    };

    /**
     * Empty or null content, tels and tid, and a null pics array, are left out of the row. Returns
     * the new row id parsed from the returned Uri, or -1 when insert returns null.
     */
    public static long insertMimi(Context context, Mimi mimi) {
        String content = mimi.getContent();
        String tels = mimi.getTels();
        String tid = mimi.getTid();
        String[] pics = mimi.getImage_thumbnail();
        long mimiPublishTime = mimi.getPublishTime();
        double latitude = mimi.getLatitude();
        double longitude = mimi.getLongitude();

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();

        if (!TextUtils.isEmpty(content)) {
            values.put("content", content);
        }
        if (!TextUtils.isEmpty(tels)) {
            values.put("tels", tels);
        }
        if (!TextUtils.isEmpty(tid)) {
            values.put("tid", tid);
        }
        if (pics != null) {
            values.put("pics", Mimi.arrayToString(pics));
        }
        values.put("latitude", String.valueOf(latitude));
        values.put("longitude", String.valueOf(longitude));
        // Integer division stores seconds, the unit queryMimis compares against; for example
        // 5,000,999 ms becomes 5,000.
        values.put("publishTime", mimiPublishTime / 1000);
        Uri uri = resolver.insert(MimiPublishContract.mimiPublishUri, values);
        if (uri != null) {
            return ContentUris.parseId(uri);
        }

        return -1;
    }

    /**
     * Rows come newest publishTime first. Any exception, including one from the status update, is
     * printed and the list built so far is returned instead of an error.
     */
    public static List<Mimi> queryMimis(Context context) {

        ContentResolver resolver = context.getContentResolver();

        List<Mimi> mimis = new ArrayList<Mimi>();
        Cursor cursor = null;
        try {
            cursor = resolver.query(MimiPublishContract.mimiPublishUri,
                    mimiColumns,
                    "status<>1 and status<>3",
                    null, "publishTime desc");
            if (cursor != null) {
                long now = System.currentTimeMillis() / 1000;
                StringBuilder idBuf = new StringBuilder();
                while (cursor.moveToNext()) {
                    long time = cursor.getLong(4);
                    // entries older than 30 days are collected and marked with status 3 below
                    if (now - time > 30 * 24 * 60 * 60) {
                        idBuf.append(cursor.getInt(0) + ",");
                        continue;
                    }
                    Mimi mimi = new Mimi();

                    mimi.setDbId(cursor.getInt(0));
                    mimi.setContent(cursor.getString(1));
                    mimi.setTels(cursor.getString(2));
                    mimi.setTid(cursor.getString(3));
                    mimi.setPublishTime(cursor.getLong(4));
                    mimi.setLongitude(cursor.getDouble(5));
                    mimi.setLatitude(cursor.getDouble(6));
                    mimi.setImage_thumbnail(Mimi.stringToArray(cursor.getString(7)));
                    mimi.setPub_pics_index_succ(cursor.getString(8));
                    mimi.setPub_pics_index_fail(cursor.getString(9));
                    mimi.setTime(cursor.getLong(10));
                    mimi.setStatus(cursor.getInt(11));
                    // Every returned item gets the same fixed address and nickname; neither is
                    // read from the table.
                    mimi.setAddress("外星球");
                    mimi.setNickName("小浪");
                    mimis.add(mimi);
                }
                int len = idBuf.length();
                if (len > 0) {
                    // Each id was appended with a trailing comma, so "5,9," becomes "5,9" and the
                    // selection reads _id in(5,9).
                    idBuf.deleteCharAt(len - 1);
                    String ids = idBuf.toString();
                    resolver = context.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("status", 3);
                    resolver.update(MimiPublishContract.mimiPublishUri, values, "_id in(" + ids + ")", null);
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
     * Uses the same status filter as queryMimis but no 30-day cutoff, so it can return true while
     * queryMimis returns an empty list. Returns false on a null cursor or any exception.
     */
    public static boolean hasMimis(Context context) {

        boolean hasMimis = false;

        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = null;
        try {
            cursor = resolver.query(MimiPublishContract.mimiPublishUri,
                    mimiColumns,
                    "status<>1 and status<>3",
                    null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    hasMimis = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hasMimis;
    }

    public static int updateMimiTime(Context context, int id, long time) {

        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        // Stored as a string; queryMimis reads it back with getLong.
        values.put("time", String.valueOf(time));
        return resolver.update(MimiPublishContract.mimiPublishUri, values, "_id=?",
                new String[]{String.valueOf(id)});
    }

    public static int updateMimiStatus(Context context, int status, int id) {

        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("status", status);
        return resolver.update(MimiPublishContract.mimiPublishUri, values, "_id=?",
                new String[]{String.valueOf(id)});
    }

    /**
     * On success both index columns are replaced; on failure only pub_pics_index_fail is written,
     * with picsIndex, and failPicsIndex is ignored.
     */
    public static int updatePicsIndex(Context context, int id, String picsIndex, boolean succ, String failPicsIndex) {

        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        if (succ) {
            values.put("pub_pics_index_succ", picsIndex);
            values.put("pub_pics_index_fail", failPicsIndex);
        } else {
            values.put("pub_pics_index_fail", picsIndex);
        }

        return resolver.update(MimiPublishContract.mimiPublishUri, values, "_id=?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Keeps only status 1 rows; expired status 3 rows are deleted too. Returns the count removed.
     */
    public static int deleteMimis(Context context) {

        ContentResolver resolver = context.getContentResolver();

        return resolver.delete(MimiPublishContract.mimiPublishUri,
                "status<>1", null);
    }
}
