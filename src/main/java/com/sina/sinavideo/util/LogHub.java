/*
 * Passes each log call to one optional static listener; calls are dropped while it is null.
 */
package com.sina.sinavideo.util;

public final class LogHub {

	public static LogListener listener;

	public static void log(String level, String tag, String msg) {
		if (listener != null) listener.onLog(level, tag, msg);
	}

	public static interface LogListener {
		void onLog(String level, String tag, String msg);
	}
}
