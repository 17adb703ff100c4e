/*
 * Defines the content URI and CREATE TABLE statement for the mimi_publish table; when an insert
 * omits them, time defaults to -1 and status to 0.
 */
package com.sina.mask.contract;

import android.net.Uri;

public final class MimiPublishContract {

    public static final Uri mimiPublishUri = Uri.parse("content://com.sina.mask/mimi_publish");

    public static final StringBuffer mimiPublishTableSql = new StringBuffer("CREATE TABLE IF NOT EXISTS mimi_publish(_id INTEGER PRIMARY KEY AUTOINCREMENT, nickName TEXT, content TEXT, tels TEXT, tid TEXT, publishTime LONG, longitude TEXT, latitude TEXT, address TEXT, pics TEXT, pub_pics_index_succ TEXT, pub_pics_index_fail TEXT, time LONG DEFAULT -1, status INTEGER DEFAULT 0)");
}
