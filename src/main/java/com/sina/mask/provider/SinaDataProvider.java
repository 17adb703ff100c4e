/*
 * Exposes the app's SQLite tables through a ContentProvider under the authority com.sina.mask,
 * turning each incoming URI into a table name with the static UriMatcher. onCreate builds the
 * SinaDbHelper that every other method asks for a readable or writable database; if opening fails,
 * the method prints the error and returns null or 0 instead of throwing. Whole-table URIs act with
 * the caller's own selection, while URIs ending in a numeric id narrow query and update to that
 * one row. Writes that change rows notify observers, and applyBatch runs a batch of these calls
 * inside one transaction.
 */
package com.sina.mask.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.BaseColumns;

import com.sina.mask.contract.MimiContract;
import com.sina.mask.contract.MimiPublishContract;
import com.sina.mask.contract.ShinePublishContract;
import com.sina.mask.contract.TopicContract;
import com.sina.sinavideo.util.Logger;

import java.util.ArrayList;

public class SinaDataProvider extends ContentProvider
{

    /**
     * 数据库操作助手
     * */
    private SinaDbHelper dbHelper;

    
    /** 随便看看表 **/
    private static final int TABLE_MIMI_INFO = 0x101;
    
    /** 具体的随便看看操作 **/
    private static final int TABLE_MIMI_INFO_ID = 0x102;
    
    /** 热门随便看看表 **/
    private static final int TABLE_HOT_MIMI_INFO = 0x201;
    
    /** 具体的的热门随便看看操作 **/
    private static final int TABLE_HOT_MIMI_INFO_ID = 0x202;
    
    /** 关注好友表 **/
    private static final int TABLE_MY_ATTENTION = 0x301;
    
    /** 具体的关注好友操作 **/
    private static final int TABLE_MY_ATTENTION_ID = 0x302;
    
    /** 话题表 **/
    private static final int TABLE_TOPIC = 0x401;
    
    /** 热门话题表 **/
    private static final int TABLE_HOT_TOPIC = 0x501;
    
    /** 自己发布的美拍表 **/
    private static final int TABLE_MIMI_PUBLISH = 0x601;
    
    /** 具体的自己发布的美拍操作 **/
    private static final int TABLE_MIMI_PUBLISH_ID = 0x602;

    /** 待发布的shine表 **/
    private static final int TABLE_SHINE_PUBLISH = 0x701;

    /**
     * uri匹配器
     */
    private static final UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    /**
     * Each table's codes share their leading group, ending in 1 for the whole table and 2 for one
     * row; # matches only a numeric segment. topic_info, hot_topic_info and shine_publish have no
     * id pattern, so an id URI for them gets NO_MATCH and reaches the default branch of each
     * method, which throws.
     */
    static
    {
        uriMatcher.addURI("com.sina.mask",
                "mimi_info", TABLE_MIMI_INFO);
        uriMatcher.addURI("com.sina.mask",
                "mimi_info/#", TABLE_MIMI_INFO_ID);
        uriMatcher.addURI("com.sina.mask",
                "hot_mimi_info", TABLE_HOT_MIMI_INFO);
        uriMatcher.addURI("com.sina.mask",
                "hot_mimi_info/#", TABLE_HOT_MIMI_INFO_ID);
        uriMatcher.addURI("com.sina.mask",
                "my_attention_info", TABLE_MY_ATTENTION);
        uriMatcher.addURI("com.sina.mask",
                "my_attention_info/#", TABLE_MY_ATTENTION_ID);
        uriMatcher.addURI("com.sina.mask",
                "topic_info", TABLE_TOPIC);
        uriMatcher.addURI("com.sina.mask",
                "hot_topic_info", TABLE_HOT_TOPIC);
        uriMatcher.addURI("com.sina.mask",
                "mimi_publish", TABLE_MIMI_PUBLISH);
        uriMatcher.addURI("com.sina.mask",
                "mimi_publish/#", TABLE_MIMI_PUBLISH_ID);
        uriMatcher.addURI("com.sina.mask",
                "shine_publish", TABLE_SHINE_PUBLISH);
    }

    /**
     * Only builds the helper. SQLiteOpenHelper opens or creates the file on the first
     * getReadableDatabase or getWritableDatabase call, so schema creation and upgrades happen
     * inside the first query, insert, delete, update or applyBatch. Returning true reports that
     * the provider loaded.
     */
    @Override
    public boolean onCreate()
    {
        dbHelper = new SinaDbHelper(getContext());
        return true;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder)
    {
        SQLiteDatabase db;
        try
        {
            // A failure to open the database is swallowed: the stack trace is printed and the
            // caller gets a null Cursor, so every caller must null-check.
            db = dbHelper.getReadableDatabase();
        }catch(SQLiteException e)
        {
            e.printStackTrace();
            return null;
        }
        String tableName = null;
        switch (uriMatcher.match(uri))
        {
            case TABLE_MIMI_INFO:// 随便看看主表
                tableName = "mimi_info";
                break;
            case TABLE_MIMI_INFO_ID:
                tableName = "mimi_info";
                // For id URIs the caller's selection and selectionArgs are replaced, not combined,
                // so any extra filter is dropped. A digit string too long for a long still matches
                // # and makes parseId throw NumberFormatException.
                selection = BaseColumns._ID + " = ?";
                selectionArgs = new String[]
                {
                    String.valueOf(ContentUris.parseId(uri))
                };
                break;
            case TABLE_HOT_MIMI_INFO:// 热门随便看看表
                tableName = "hot_mimi_info";
                break;
            case TABLE_HOT_MIMI_INFO_ID:
                tableName = "hot_mimi_info";
                selection = BaseColumns._ID + " = ?";
                selectionArgs = new String[]
                {
                    String.valueOf(ContentUris.parseId(uri))
                };
                break;
            case TABLE_MY_ATTENTION:// 我的关注
                tableName = "my_attention_info";
                break;
            case TABLE_MY_ATTENTION_ID:
                tableName = "my_attention_info";
                selection = BaseColumns._ID + " = ?";
                selectionArgs = new String[]
                {
                    String.valueOf(ContentUris.parseId(uri))
                };
                break;
            case TABLE_TOPIC:  // 话题主表
                tableName = "topic_info";
                break;
            case TABLE_HOT_TOPIC:// 热门话题主表
                tableName = "hot_topic_info";
                break;
            case TABLE_MIMI_PUBLISH: // 自己发布的美拍主表
                tableName = "mimi_publish";
                break;
            case TABLE_MIMI_PUBLISH_ID: // 自己发布的美拍主表
                tableName = "mimi_publish";
                selection = BaseColumns._ID + " = ?";
                selectionArgs = new String[]
                {
                    String.valueOf(ContentUris.parseId(uri))
                };
                break;
            case TABLE_SHINE_PUBLISH:
                tableName = "shine_publish";
                break;
            // Any URI not registered above, including id forms of topic, hot topic and shine
            // publish, throws IllegalArgumentException rather than returning null.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return db.query(tableName, projection, selection, selectionArgs, null,
                null, sortOrder);
    }

    /**
     * Accepts only the seven whole-table URIs; id URIs fall to default and throw. On success it
     * returns the contract's base URI with the new row id appended, not a rebuilt form of the
     * input. On failure it returns the caller's own input URI, so a non-null result does not by
     * itself show that a row was written.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        SQLiteDatabase db;
        try
        {
            db = dbHelper.getWritableDatabase();
        }catch(SQLiteException e)
        {
            e.printStackTrace();
            return null;
        }
        // Each branch treats only rowId > 0 as success; SQLiteDatabase.insert returns -1 on
        // failure, which leaves matchUri null.
        long rowId = -1;
        Uri matchUri = null;
        switch (uriMatcher.match(uri))
        {
            case TABLE_MIMI_INFO:
            {
                // For example a new mimi_info row with id 15 yields MimiContract.mimiUri with /15
                // appended; the other branches do the same with their own contract URI.
                rowId = db.insert("mimi_info", null,
                        values);
                if (rowId > 0)
                    matchUri = ContentUris.withAppendedId(
                            MimiContract.mimiUri, rowId);
            }
                break;
            case TABLE_HOT_MIMI_INFO:
            {
                rowId = db.insert("hot_mimi_info", null,
                        values);
                if (rowId > 0)
                    matchUri = ContentUris.withAppendedId(
                            MimiContract.hotMimiUri, rowId);
            }
                break;
            case TABLE_MY_ATTENTION:
            {
                rowId = db.insert("my_attention_info", null,
                        values);
                if (rowId > 0)
                    matchUri = ContentUris.withAppendedId(
                            MimiContract.myAttentionUri, rowId);
            }
                break;
            case TABLE_TOPIC:
            {
                rowId = db.insert("topic_info", null, values);
                if(rowId>0)
                {
                    matchUri = ContentUris.withAppendedId(TopicContract.topicUri, rowId);
                }
            }
            break;
            case TABLE_HOT_TOPIC:
            {
                rowId = db.insert("hot_topic_info", null, values);
                if(rowId>0)
                {
                    matchUri = ContentUris.withAppendedId(TopicContract.hotTopicUri, rowId);
                }
            }
            break;
            case TABLE_MIMI_PUBLISH:
            {
                rowId = db.insert("mimi_publish", null, values);
                if(rowId>0)
                {
                    matchUri = ContentUris.withAppendedId(MimiPublishContract.mimiPublishUri, rowId);
                }
            }
            break;
            case TABLE_SHINE_PUBLISH:
            {
                rowId = db.insert("shine_publish", null, values);
                if(rowId>0)
                {
                    matchUri = ContentUris.withAppendedId(ShinePublishContract.shinePublishUri, rowId);
                }
            }
            break;
            default:
                throw new IllegalArgumentException("Unknown URI" + uri);
        }
        // Observers are told about the new row's URI, not the table URI that came in, and the
        // return value switches to that same row URI.
        if (matchUri != null)
        {
            getContext().getContentResolver().notifyChange(matchUri, null);
            uri = matchUri;
        }
        else
        {
            // A failed insert is only logged, with an SQLException built just to carry the
            // message; nothing is thrown to the caller.
            Logger.errorWithThrowable(TAG, "insert rowId = " + rowId + " -- matchUri = " + matchUri,
                    new SQLException("Failed to insert row into " + uri));
        }
        return uri;
    }

    /**
     * Deletes only through whole-table URIs, so deleting one row needs the caller's own selection
     * such as _id = ?; id URIs throw. A null selection deletes every row, as SQLiteDatabase.delete
     * does. Returns the number of rows removed, or 0 when the database cannot be opened.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db;
        try
        {
            db = dbHelper.getWritableDatabase();
        }catch(SQLiteException e)
        {
            e.printStackTrace();
            return 0;
        }
        int result = 0;
        switch (uriMatcher.match(uri))
        {
            case TABLE_MIMI_INFO:
            {
                result = db.delete("mimi_info", selection,
                        selectionArgs);
            }
                break;
            case TABLE_HOT_MIMI_INFO:
            {
                result = db.delete("hot_mimi_info", selection,
                        selectionArgs);
            }
                break;
            case TABLE_MY_ATTENTION:
            {
                result = db.delete("my_attention_info", selection,
                        selectionArgs);
            }
                break;
            case TABLE_TOPIC:
            {
                result = db.delete("topic_info", selection,
                        selectionArgs);
            }
            break;
            case TABLE_HOT_TOPIC:
            {
                result = db.delete("hot_topic_info", selection,
                        selectionArgs);
            }
            break;
            case TABLE_MIMI_PUBLISH:
            {
                result = db.delete("mimi_publish", selection,
                        selectionArgs);
            }
            break;
            case TABLE_SHINE_PUBLISH:
            {
                result = db.delete("shine_publish", selection,
                        selectionArgs);
            }
            break;
            default:
                throw new IllegalArgumentException("Unknown URI" + uri);
        }
        // Observers are notified, on the input URI, only when at least one row was removed; a
        // delete that matched nothing stays silent.
        if (result > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    /**
     * Handles mimi_info, hot_mimi_info, my_attention_info, mimi_publish and shine_publish;
     * topic_info and hot_topic_info URIs fall to default and throw even in whole-table form. Id
     * URIs replace the caller's selection with _id = ?, as query does.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs)
    {
        SQLiteDatabase db;
        try
        {
            db = dbHelper.getWritableDatabase();
        }catch(SQLiteException e)
        {
            e.printStackTrace();
            return 0;
        }
        int result = 0;
        // Every branch that does not throw assigns a table name, so the update never runs against
        // this empty string.
        String table = "";
        switch (uriMatcher.match(uri))
        {
            case TABLE_MIMI_INFO:
                table = "mimi_info";
                break;
            case TABLE_MIMI_INFO_ID:
                table = "mimi_info";
                long mimiId = ContentUris.parseId(uri);
                selection = BaseColumns._ID + " = ?";
                selectionArgs = new String[] { String.valueOf(mimiId) };
                break;
            case TABLE_HOT_MIMI_INFO:
                table = "hot_mimi_info";
                break;
            case TABLE_HOT_MIMI_INFO_ID:
                table = "hot_mimi_info";
                long hotMimiId = ContentUris.parseId(uri);
                selection = BaseColumns._ID + " = ?";
                selectionArgs = new String[] { String.valueOf(hotMimiId) };
                break;
            case TABLE_MY_ATTENTION:
                table = "my_attention_info";
                break;
            case TABLE_MY_ATTENTION_ID:
                table = "my_attention_info";
                long attentionId = ContentUris.parseId(uri);
                selection = BaseColumns._ID + " = ?";
                selectionArgs = new String[] { String.valueOf(attentionId) };
                break;
            case TABLE_MIMI_PUBLISH:
                table = "mimi_publish";
                break;
            case TABLE_MIMI_PUBLISH_ID:
                table = "mimi_publish";
                long mimiPublishId = ContentUris.parseId(uri);
                selection = BaseColumns._ID + " = ?";
                selectionArgs = new String[] { String.valueOf(mimiPublishId) };
                break;
            case TABLE_SHINE_PUBLISH:
                table = "shine_publish";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI" + uri);
        }
        // Any exception from the update, such as a constraint failure or a column in values that
        // does not exist, is logged and leaves result at 0 rather than propagating. Inside
        // applyBatch the batch therefore carries on past such an operation.
        try
        {
            result = db.update(table, values, selection, selectionArgs);
        } catch(Exception e)
        {
            Logger.errorWithThrowable(TAG, "update table = " + table + "throw exception", e);
        }
        // As in delete, observers hear about the input URI only when some row changed.
        if (result > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    /**
     * super.applyBatch calls this provider's insert, update and delete for each operation in
     * order. Those calls get the same database object from dbHelper, because SQLiteOpenHelper
     * keeps its open instance, so all of their writes land inside the transaction begun here.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException
    {
        SQLiteDatabase db;
        try
        {
            db = dbHelper.getWritableDatabase();
        }catch(SQLiteException e)
        {
            e.printStackTrace();
            // When the database cannot be opened the caller gets null, not an empty array, and no
            // operation runs.
            return null;
        }
        // beginTransaction comes before the try, so the finally block only ends a transaction that
        // actually began.
        db.beginTransaction();

        try
        {
            ContentProviderResult[] result = super.applyBatch(operations);
            // Reached only if every operation returns without throwing. If one throws, for example
            // an OperationApplicationException from a failed expected-count check, this line is
            // skipped, endTransaction in finally rolls back every write of the batch, and the
            // exception reaches the caller.
            db.setTransactionSuccessful();
            return result;
        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * Maps a URI code to a MIME type string of the vnd.android.cursor.dir or
     * vnd.android.cursor.item form. Only mimi_info, hot_mimi_info, my_attention_info and
     * mimi_publish URIs have entries.
     */
    @Override
    public String getType(Uri uri)
    {
        String type;
        switch (uriMatcher.match(uri))
        {
            case TABLE_MIMI_INFO:
                type = "vnd.android.cursor.dir/vnd.sinamask.mimiinfo";
                break;
            case TABLE_MIMI_INFO_ID:
                type = "vnd.android.cursor.item/vnd.sinamask.mimiinfo";
                break;
            case TABLE_HOT_MIMI_INFO:
                type = "vnd.android.cursor.item/vnd.sinamask.hotmimiinfo";
                break;
            case TABLE_HOT_MIMI_INFO_ID:
                type = "vnd.android.cursor.item/vnd.sinamask.hotmimiinfo";
                break;
            case TABLE_MY_ATTENTION:
                type = "vnd.android.cursor.item/vnd.sinamask.myattentioninfo";
                break;
            case TABLE_MY_ATTENTION_ID:
                type = "vnd.android.cursor.item/vnd.sinamask.my_attentioninfo";
                break;
            case TABLE_MIMI_PUBLISH:
                type = "vnd.android.cursor.dir/vnd.sinamask.mimipublish";
                break;
            case TABLE_MIMI_PUBLISH_ID:
                type = "vnd.android.cursor.item/vnd.sinamask.mimipublish";
                break;
            default:
                // topic, hot topic and shine publish URIs end up here too, so asking for their
                // type throws IllegalArgumentException.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return type;
    }

    /** tag */
    private final static String TAG = "SinaDataProvider";
}
