package com.sina.mask.utils;

import android.content.Context;

/**
 * 屏幕密度换算
 */
public final class DensityUtils {

	/**
	 * dp 转为像素，四舍五入
	 */
	public static int dpToPx(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
