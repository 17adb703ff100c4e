/*
 * Holds the content URI and the table creation SQL for shines waiting to be published; every
 * ShineDao insert, query, update and delete passes this URI to the content resolver.
 */
package com.sina.mask.contract;

import android.net.Uri;

public final class ShinePublishContract {

    public static final Uri shinePublishUri = Uri.parse("content://com.sina.mask/shine_publish");

    /**
     * The shines waiting in PublishService's queue, beside mimi_publish. create_time is in seconds.
     */
    public static final StringBuffer shinePublishTableSql = new StringBuffer("CREATE TABLE IF NOT EXISTS shine_publish(_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT, cateid INTEGER, catename TEXT, anonymous INTEGER, longitude TEXT, latitude TEXT, create_time LONG, pics TEXT, pub_pics_index_succ TEXT, pub_pics_index_fail TEXT, time LONG DEFAULT -1, status INTEGER DEFAULT 0)");
}
