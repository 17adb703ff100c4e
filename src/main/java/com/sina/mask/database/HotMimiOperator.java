/*
 * Replaces, reads and partly updates the cached Mimi list in hot_mimi_info through the
 * ContentResolver. replaceHotMimiList sends one batch that deletes every row and then inserts one
 * row per Mimi. loadHotMimiList rebuilds each Mimi from a row by column position, and
 * updateMimiAttitudeAndScore rewrites two columns for a given mim_id. The insert keys and
 * mimiColumns name the same fifteen columns, and the read side depends on their order.
 */
package com.sina.mask.database;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.sina.mask.contract.MimiContract;
import com.sina.mask.data.models.Mimi;
import com.sina.sinavideo.util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class HotMimiOperator {

    /**
     * Projection for loadHotMimiList; its getInt, getString and getDouble calls use indexes 0 to
     * 14 in this order, so inserting or reordering a name shifts every later index.
     */
    private static final String[] mimiColumns = {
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
            "address",
            "image",
            "image_thumbnail"
    };

    /**
     * mimiList must be non-null, because it is iterated before the try block. An empty list still
     * sends the delete and leaves the table with no rows. applyBatch errors are logged and
     * swallowed, so the caller cannot tell whether the table was replaced.
     */
    public static void replaceHotMimiList(final Context context, final List<Mimi> mimiList) {
        ContentResolver contentResolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The delete has no selection, so it clears the whole table first; without it, each call
        // would add to the rows from earlier calls.
        operations.add(ContentProviderOperation.newDelete(MimiContract.hotMimiUri).build());
        for (Mimi mimi : mimiList) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(MimiContract
                    .hotMimiUri);
            final ContentValues values = new ContentValues();
            values.put("mim_id", mimi.getId());
            values.put("nickName", mimi.getNickName());
            values.put("content", mimi.getContent());
            // Integer division by 1000, e.g. 1500000000999 is stored as 1500000000;
            // loadHotMimiList reads the stored value back without multiplying.
            values.put("publishTime", mimi.getPublishTime() / 1000L);
            values.put("longitude", mimi.getLongitude());
            values.put("latitude", mimi.getLatitude());
            values.put("cmtCount", mimi.getCmtCount());
            values.put("score", mimi.getScore());
            values.put("distance", mimi.getDistance());
            values.put("attitude", mimi.getAttitude());
            values.put("isme", mimi.getIsme());
            values.put("is_sp_lonlat", mimi.getIs_sp_lonlat());
            values.put("address", mimi.getAddress());
            // Image arrays are flattened to one TEXT value with Mimi.arrayToString and rebuilt on
            // load with Mimi.stringToArray.
            values.put("image", Mimi.arrayToString(mimi.getImage()));
            values.put("image_thumbnail", Mimi.arrayToString(mimi.getImage_thumbnail()));
            ContentProviderOperation operation = builder.withValues(values).build();
            operations.add(operation);
        }
        try {
            contentResolver.applyBatch("com.sina.mask", operations);
        } catch (RemoteException e) {
            Logger.errorWithThrowable("HotMimiInfoOperator", "RemoteException", e);
        } catch (OperationApplicationException e) {
            Logger.errorWithThrowable("HotMimiInfoOperator", "OperationApplicationException", e);
        } catch (Exception e) {
            Logger.errorWithThrowable("HotMimiInfoOperator", "saveCardListData Exception", e);
        }
    }

    /**
     * Returns an empty list when the query yields a null cursor or no rows. If reading a row
     * throws, the exception is printed and the rows built so far are returned. No sort order is
     * passed.
     */
    public static List<Mimi> loadHotMimiList(final Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        List<Mimi> mimiList = new ArrayList<Mimi>();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MimiContract.hotMimiUri, mimiColumns, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Mimi mimi = new Mimi();
                    mimi.setId(cursor.getInt(0));
                    mimi.setNickName(cursor.getString(1));
                    mimi.setContent(cursor.getString(2));
                    mimi.setPublishTime(cursor.getLong(3));
                    // longitude and latitude are TEXT columns read with getDouble, which relies on
                    // SQLite converting the stored text to a number.
                    mimi.setLongitude(cursor.getDouble(4));
                    mimi.setLatitude(cursor.getDouble(5));
                    mimi.setCmtCount(cursor.getString(6));
                    mimi.setScore(cursor.getInt(7));
                    mimi.setDistance(cursor.getString(8));
                    mimi.setAttitude(cursor.getInt(9));
                    mimi.setIsme(cursor.getInt(10));
                    mimi.setIs_sp_lonlat(cursor.getInt(11));
                    mimi.setAddress(cursor.getString(12));
                    mimi.setImage(Mimi.stringToArray(cursor.getString(13)));
                    mimi.setImage_thumbnail(Mimi.stringToArray(cursor.getString(14)));
                    mimiList.add(mimi);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mimiList;
    }

    /**
     * Returns the number of hot_mimi_info rows whose mim_id equals id, or 0 when none match; a row
     * with the same mim_id in mimi_info is not changed.
     */
    public static int updateMimiAttitudeAndScore(final Context context, int id, int attitude, int score) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("attitude", attitude);
        values.put("score", score);
        return contentResolver.update(MimiContract.hotMimiUri, values,
                "mim_id=?", new String[]{String.valueOf(id)});
    }
}
