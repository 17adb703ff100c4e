/*
 * Defines content URIs and CREATE TABLE statements for three tables that share one set of post
 * columns; each URI's last path segment equals its table name, under the authority "com.sina.mask"
 * that the operator classes pass to applyBatch.
 */
package com.sina.mask.contract;

import android.net.Uri;

public final class MimiContract {

    public static final Uri mimiUri = Uri.parse("content://com.sina.mask/mimi_info");
    public static final Uri hotMimiUri = Uri.parse("content://com.sina.mask/hot_mimi_info");
    public static final Uri myAttentionUri = Uri.parse("content://com.sina.mask/my_attention_info");

    /**
     * The base string stops at the is_sp_lonlat column name, and the appended " INTEGER )" gives
     * its type and closes the column list, so the statement is complete only after this append
     * runs.
     */
    public static final StringBuffer mimiTableSql = new StringBuffer("CREATE TABLE IF NOT EXISTS mimi_info(_id INTEGER PRIMARY KEY AUTOINCREMENT, mim_id INTEGER, nickName TEXT, content TEXT, publishTime LONG, longitude TEXT, latitude TEXT, cmtCount TEXT, score INTEGER, distance TEXT, address TEXT, image TEXT, image_thumbnail TEXT, attitude INTEGER,isme INTEGER, is_sp_lonlat")
            .append(" INTEGER )");

    public static final StringBuffer hotMimiTableSql = new StringBuffer("CREATE TABLE IF NOT EXISTS hot_mimi_info(_id INTEGER PRIMARY KEY AUTOINCREMENT, mim_id INTEGER, nickName TEXT, content TEXT, publishTime LONG, longitude TEXT, latitude TEXT, cmtCount TEXT, score INTEGER, distance TEXT, address TEXT, image TEXT, image_thumbnail TEXT, attitude INTEGER,isme INTEGER, is_sp_lonlat")
            .append(" INTEGER )");

    /**
     * Same columns as mimi_info, plus a trailing follow_status INTEGER column.
     */
    public static final StringBuffer myAttentionTableSql = new StringBuffer("CREATE TABLE IF NOT EXISTS my_attention_info(_id INTEGER PRIMARY KEY AUTOINCREMENT, mim_id INTEGER, nickName TEXT, content TEXT, publishTime LONG, longitude TEXT, latitude TEXT, cmtCount TEXT, score INTEGER, distance TEXT, address TEXT, image TEXT, image_thumbnail TEXT, attitude INTEGER, isme INTEGER, is_sp_lonlat")
            .append(" INTEGER, follow_status INTEGER )");
}
