package com.sina.mask.utils;

import android.os.Build;

import java.io.File;

/**
 * 系统常量类
 */
public final class AppConstants {

	/**
	 * 当前Android版本
	 */
	public static final String release = Build.VERSION.RELEASE;

	/**
	 * 照片存储的相对路径
	 */
	public static final String photoDir = "sina" + File.separator + "mask" + File.separator + "photo";

}
