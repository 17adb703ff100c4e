/*
 * Each method sends the message first to LogHub with a one-letter level, then to Android's logcat,
 * and returns logcat's result.
 */
package com.sina.sinavideo.util;

import android.util.Log;

/**
 * 日志调试类
 */
public final class Logger {

    public static int debug(String tag, String msg) {
        LogHub.log("D", tag, msg);
        // LogHub gets msg as given, even null; logcat gets the text "null" instead, since
        // Android's Log rejects a null message.
        return Log.d(tag, msg == null ? "null" : msg);
    }

    public static int info(String tag, String msg) {
        LogHub.log("I", tag, msg);
        return Log.i(tag, msg == null ? "null" : msg);
    }

    public static int verbose(String tag, String msg) {
        LogHub.log("V", tag, msg);
        return Log.v(tag, msg == null ? "null" : msg);
    }

    public static int warn(String tag, String msg) {
        LogHub.log("W", tag, msg);
        return Log.w(tag, msg == null ? "null" : msg);
    }

    public static int error(String tag, String msg) {
        LogHub.log("E", tag, msg);
        return Log.e(tag, msg == null ? "null" : msg);
    }

    public static int errorWithThrowable(String tag, String msg, Throwable tr) {
        LogHub.log("E", tag, msg);
        // The throwable goes only to logcat; LogHub receives just the message.
        return Log.e(tag, msg == null ? "null" : msg, tr);
    }
}
