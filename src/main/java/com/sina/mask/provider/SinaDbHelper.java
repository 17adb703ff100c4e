/*
 * Creates and migrates the SQLite file sinamask.db that SinaDataProvider opens through this
 * helper. SQLiteOpenHelper compares the version stored in the file with DATABASE_VERSION and calls
 * onCreate for a new file or onUpgrade for an older one. The table statements come from the
 * contract classes, and each small static helper runs a single contract statement. onCreate builds
 * the newest schema directly while onUpgrade replays per-version steps, so a schema change must be
 * made in both.
 */
package com.sina.mask.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sina.mask.contract.MimiContract;
import com.sina.mask.contract.MimiPublishContract;
import com.sina.mask.contract.ShinePublishContract;
import com.sina.mask.contract.TopicContract;
import com.sina.sinavideo.util.Logger;

/**
 * 数据库操作助手
 * 
 */
public final class SinaDbHelper extends SQLiteOpenHelper
{

    /** 数据库名称版本等信息定义 **/

    /**
     * 数据库名称
     */
    private static final String DATABASE_NAME = "sinamask.db";

    /**
     * 数据库版本
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * tag
     */
    private final static String TAG = "SinaDBHelper";

    /**
     * 构造方法
     * 
     * @param context 上下文Context
     */
    public SinaDbHelper(Context context)
    {
        // A null CursorFactory gives default cursors. The version passed here is what decides, on
        // the first open, whether onCreate or onUpgrade runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only for a brand-new file and creates all seven tables, including shine_publish, which
     * onUpgrade adds separately for older files. SQLiteOpenHelper runs it inside a transaction, so
     * a failing statement leaves no half-built schema.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        /** 创建随便看看主数据表 **/
        db.execSQL(MimiContract.mimiTableSql.toString());
        /** 创建热门表 **/
        createHotMimiTable(db);
        /** 创建我的关注 **/
        createAttentionTable(db);
        /** 创建话题主表 **/
        createTopicTable(db);
        /** 创建热门话题 **/
        createHotTopicTable(db);
        /** 创建自己发布的美拍主表 **/
        createPublishTable(db);
        // shine_publish has no helper method and is created straight from its contract SQL, the
        // same statement that onUpgrade runs.
        db.execSQL(ShinePublishContract.shinePublishTableSql.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Logger.debug(TAG, "onUpgrade oldVersion == " + oldVersion + " -- newVersion = " + newVersion);
        // Each case takes the database to version 3 in one step, which is why the cases do not
        // fall through. From version 1 it adds address and the image columns to mimi_info, then
        // creates the four tables (already with image columns) and the publish table.
        if (oldVersion != newVersion)
        {
            // Tracing the paths: a file at version 3 matches no case and only gains shine_publish
            // below, while a file at version 2 runs addImageColumns first and then gains
            // shine_publish.
            switch (oldVersion)
            {
                case 1:// 从版本1升级
                    db.execSQL("ALTER TABLE mimi_info ADD COLUMN address TEXT;");
                    createHotMimiTable(db);
                    createAttentionTable(db);
                    createTopicTable(db);
                    createHotTopicTable(db);
                    db.execSQL("ALTER TABLE mimi_info ADD COLUMN image TEXT;");
                    db.execSQL("ALTER TABLE mimi_info ADD COLUMN image_thumbnail TEXT;");
                    createPublishTable(db);
                    break;
                case 2://从版本2升级到3
                    addImageColumns(db);
                    break;
                default:
                    break;
            }
            // Every older version gets the shine table that version 4 adds.
            db.execSQL(ShinePublishContract.shinePublishTableSql.toString());
        }
    }

    /** 创建热门表 **/
    private static void createHotMimiTable(SQLiteDatabase db)
    {
        db.execSQL(MimiContract.hotMimiTableSql.toString());
    }

    /** 创建我的关注 **/
    private static void createAttentionTable(SQLiteDatabase db)
    {
        db.execSQL(MimiContract.myAttentionTableSql.toString());
    }

    /** 创建话题主表 **/
    private static void createTopicTable(SQLiteDatabase db)
    {
        db.execSQL(TopicContract.topicTableSql.toString());
    }

    /** 创建热门话题 **/
    private static void createHotTopicTable(SQLiteDatabase db)
    {
        db.execSQL(TopicContract.hotTopicTableSql.toString());
    }

    /** 创建发布的美拍 **/
    private static void createPublishTable(SQLiteDatabase db)
    {
        db.execSQL(MimiPublishContract.mimiPublishTableSql.toString());
    }

    /** 为3张表添加image及image_thumbnail字段，并创建发布的美拍表 **/
    private static void addImageColumns(SQLiteDatabase db)
    {
        // SQLite rejects ADD COLUMN for a column that already exists, so this must run only
        // against a version 2 schema; a second run on the same file would throw SQLException and
        // stop the upgrade.
        db.execSQL("ALTER TABLE mimi_info ADD COLUMN image TEXT;");
        db.execSQL("ALTER TABLE mimi_info ADD COLUMN image_thumbnail TEXT;");
        db.execSQL("ALTER TABLE hot_mimi_info ADD COLUMN image TEXT;");
        db.execSQL("ALTER TABLE hot_mimi_info ADD COLUMN image_thumbnail TEXT;");
        db.execSQL("ALTER TABLE my_attention_info ADD COLUMN image TEXT;");
        db.execSQL("ALTER TABLE my_attention_info ADD COLUMN image_thumbnail TEXT;");
        createPublishTable(db);
    }

}
