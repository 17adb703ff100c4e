package com.sina.mask.helper;

/**
 * Exit-time hook called by MainActivity.onDestroy. The app's resources are released by
 * SinaMaskApplication.cleanup, which MainActivity runs right after this, so nothing is left here.
 */
public final class ExitHelper {

	public static void release() {
	}
}
