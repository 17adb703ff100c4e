package com.sina.mask.db.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sina.mask.contract.ShinePublishContract;
import com.sina.mask.data.models.Shine;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for the shines waiting to be published. All access goes through the content
 * resolver at ShinePublishContract.shinePublishUri.
 */
public final class ShineDao {

    /**
     * queryAll reads columns by position, so this order must match the index used there.
     */
    private static final String[] shineColumns = {
            "_id",
            "content",
            "cateid",
            "catename",
            "anonymous",
            "longitude",
            "latitude",
            "create_time",
            "pics",
            "pub_pics_index_succ",
            "pub_pics_index_fail",
            "time",
            "status"
    };

    /**
     * create_time is stored in seconds, so reading it back through setCreate_time gives the same
     * milliseconds. Returns the new row id, or -1 when insert yields no uri.
     */
    public static long insert(Context context, Shine shine) {
        ContentValues values = new ContentValues();
        values.put("content", shine.getContent());
        values.put("cateid", shine.getCateid());
        values.put("catename", shine.getCatename());
        values.put("anonymous", shine.getAnonymous());
        values.put("longitude", shine.getLongitude());
        values.put("latitude", shine.getLatitude());
        values.put("create_time", shine.getCreate_time() / 1000);
        values.put("pics", Shine.arrayToString(shine.getPicArray(0)));
        Uri uri = context.getContentResolver().insert(ShinePublishContract.shinePublishUri, values);
        if (uri != null) {
            return ContentUris.parseId(uri);
        }
        return -1;
    }

    /**
     * The shines not yet published (status other than 1), oldest first, so the service's queue
     * takes the newest from its end.
     */
    public static List<Shine> queryAll(Context context) {
        List<Shine> shines = new ArrayList<Shine>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ShinePublishContract.shinePublishUri,
                    shineColumns, "status<>?", new String[]{"1"}, "_id asc");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Shine shine = new Shine();
                    shine.setDbid(cursor.getLong(0));
                    shine.setContent(cursor.getString(1));
                    shine.setCateid(cursor.getInt(2));
                    shine.setCatename(cursor.getString(3));
                    shine.setAnonymous(cursor.getInt(4));
                    shine.setLongitude(cursor.getString(5));
                    shine.setLatitude(cursor.getString(6));
                    shine.setCreate_time(cursor.getLong(7));
                    shine.setShine_img_thumbnail(Shine.stringToArray(cursor.getString(8)));
                    shine.setPub_pics_index_succ(cursor.getString(9));
                    shine.setPub_pics_index_fail(cursor.getString(10));
                    shine.setTime(cursor.getLong(11));
                    shine.setStatus(cursor.getInt(12));
                    shines.add(shine);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return shines;
    }

    public static int updateTime(Context context, long dbid, long time) {
        ContentValues values = new ContentValues();
        values.put("time", time);
        return update(context, values, dbid);
    }

    public static int updateState(Context context, int state, long dbid) {
        ContentValues values = new ContentValues();
        values.put("status", state);
        return update(context, values, dbid);
    }

    /**
     * On success both index columns are written. On failure only the fail column changes.
     */
    public static int updatePicsIndex(Context context, long dbid, String picsIndex, boolean succ, String failPicsIndex) {
        ContentValues values = new ContentValues();
        if (succ) {
            values.put("pub_pics_index_succ", picsIndex);
            values.put("pub_pics_index_fail", failPicsIndex);
        } else {
            values.put("pub_pics_index_fail", picsIndex);
        }
        return update(context, values, dbid);
    }

    /**
     * Removes every row whose status is not 1.
     */
    public static int deleteAll(Context context) {
        return context.getContentResolver().delete(ShinePublishContract.shinePublishUri,
                "status<>?", new String[]{"1"});
    }

    private static int update(Context context, ContentValues values, long dbid) {
        ContentResolver resolver = context.getContentResolver();
        return resolver.update(ShinePublishContract.shinePublishUri, values, "_id=?",
                new String[]{String.valueOf(dbid)});
    }
}
