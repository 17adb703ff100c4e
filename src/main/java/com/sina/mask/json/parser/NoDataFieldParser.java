/*
 * Binds a JSON string to the configured model class after first removing an empty-string data
 * member, so a response without a data object binds the same way as one whose data is an object.
 */
package com.sina.mask.json.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.extra.RequestMarker;

import java.io.IOException;

/**
 * 新版根string解析中无data对象的需要处理为如data有对象模型的一致标准化解析
 */
public final class NoDataFieldParser extends ObjectParser{

    @Override
    public final Object parse(String jsonContent) throws JSONException, IOException,
            ParseException, InternalException {
        return parseModel(jsonContent);
    }

    public NoDataFieldParser(Class<? extends RequestMarker> modelClass) {
        super(modelClass);
    }

    @Override
    public final RequestMarker parseModel(String jsonStr) throws JSONException,
            IOException, ParseException, InternalException {
        RequestMarker resultObj = null;
        if (!TextUtils.isEmpty(jsonStr)) {
            
            // This is plain text replacement, not JSON parsing: {"code":0,"data":"","msg":"ok"}
            // becomes {"code":0,"msg":"ok"}, but it matches only when there are no spaces and data
            // sits between two other keys; any other layout passes through unchanged.
            jsonStr = jsonStr.replace(",\"data\":\"\",", ",");
            
            resultObj = JSON.parseObject(jsonStr, modelClass);
        }
        return resultObj;
    }

}
