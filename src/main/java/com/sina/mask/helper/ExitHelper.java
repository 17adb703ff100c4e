package com.sina.mask.helper;

/**
 * Exit-time hook called by MainActivity.onDestroy; it has nothing of its own to release.
 */
public final class ExitHelper {

	public static void release() {
	}
}
