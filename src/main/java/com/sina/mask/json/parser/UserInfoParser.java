/*
 * Takes only the user member of a JSON response and binds that member to UserInfoResponseModel.
 */
package com.sina.mask.json.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.mask.json.response.UserInfoResponseModel;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.net.json.BaseJsonParser;

import java.io.IOException;

/**
 * 用户信息解析器
 * 
 */
public final class UserInfoParser extends BaseJsonParser {

    @Override
    public final Object parse(String jsonContent) throws JSONException,
            IOException, ParseException, InternalException {
        UserInfoResponseModel resultObj = null;
        if (!TextUtils.isEmpty(jsonContent)) {
            JSONObject json = JSON.parseObject(jsonContent);
            // Returns null for empty input, a null root or a root without a user key. getString
            // turns the user value back into JSON text, which is then parsed a second time into
            // the model.
            if (json != null && json.containsKey("user")) {
                String userJson = json.getString("user");
                resultObj = JSON.parseObject(userJson, UserInfoResponseModel.class);
            }
        }
        return resultObj;
    }

}
