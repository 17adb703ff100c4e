/*
 * Defines content URIs and identical CREATE TABLE statements for topic_info and hot_topic_info;
 * HotTopicOperator reads and writes hot_topic_info through hotTopicUri using these column names.
 */
package com.sina.mask.contract;

import android.net.Uri;

public final class TopicContract {

    public static final Uri topicUri = Uri.parse("content://com.sina.mask/topic_info");
    public static final Uri hotTopicUri = Uri.parse("content://com.sina.mask/hot_topic_info");

    public static final StringBuffer topicTableSql = new StringBuffer("CREATE TABLE IF NOT EXISTS topic_info(_id INTEGER PRIMARY KEY AUTOINCREMENT, tid INTEGER, tname TEXT, topiccontent TEXT, status INTEGER, istopic INTEGER,img_url TEXT)");

    /**
     * Same columns as topic_info, so a Topic row fits either table unchanged.
     */
    public static final StringBuffer hotTopicTableSql = new StringBuffer("CREATE TABLE IF NOT EXISTS hot_topic_info(_id INTEGER PRIMARY KEY AUTOINCREMENT, tid INTEGER, tname TEXT, topiccontent TEXT, status INTEGER, istopic INTEGER,img_url TEXT)");
}
