package com.sina.mask.cache.local;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.sina.mask.data.models.Angle;
import com.sina.mask.utils.AppPrefs;

import java.util.List;

/**
 * The last category list loaded from the server, kept in the app's preferences as JSON.
 */
public final class AngleCache {
	private static final String KEY_ANGLE_LIST = "angle_list";

	/** The cached list, or null when none was saved. */
	public static List<Angle> load(Context context) {
		String json = AppPrefs.getInstance(context).getString(KEY_ANGLE_LIST, null);
		return TextUtils.isEmpty(json) ? null : JSON.parseArray(json, Angle.class);
	}

	public static void save(Context context, List<Angle> angles) {
		AppPrefs.getInstance(context).putString(KEY_ANGLE_LIST, JSON.toJSONString(angles));
	}
}
