/*
 * Turns a push message's JSON text into a PushData model: parse delegates to parseModel, which
 * reads the payload either from a nested "extra" field or from the top-level object itself. Empty
 * or null input, or text that fastjson parses to null, yields null rather than an exception.
 */
package com.sina.mask.push;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.net.json.BaseJsonParser;
import com.sina.sinavideo.extra.RequestMarker;

import java.io.IOException;

public final class PushDataParser extends BaseJsonParser {

	@Override
	public Object parse(String jsonString) throws JSONException, IOException, ParseException, InternalException {
		return parseModel(jsonString);
	}

	public static RequestMarker parseModel(String jsonString) throws JSONException, IOException, ParseException, InternalException {

		RequestMarker model = null;
		if (!TextUtils.isEmpty(jsonString)) {
			JSONObject json = JSON.parseObject(jsonString);
			if (json != null) {
				// The extra field holds JSON as a string, so its text is parsed a second time.
				if (json.containsKey("extra")) {
					String key = json.getString("extra");
					model = JSON.parseObject(key, PushData.class);
				} else {
					model = JSON.toJavaObject(json, PushData.class);
				}
			}
		}

		return model;
	}

}
