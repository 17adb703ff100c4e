/*
 * Binds a whole JSON string directly to the model class given to the constructor, with no wrapper
 * object in between. The protected modelClass field is set once at construction and read by
 * subclasses such as NoDataFieldParser, which keep this binding step but change the input first.
 */
package com.sina.mask.json.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.net.json.BaseJsonParser;
import com.sina.sinavideo.extra.RequestMarker;

import java.io.IOException;

/**
 * 直接返回模型 没有response
 */
public class ObjectParser extends BaseJsonParser {
    
    protected Class<? extends RequestMarker> modelClass;

    /**
     * parse only delegates to parseModel, so a subclass that overrides parseModel also changes
     * what parse returns.
     */
    @Override
    public Object parse(String jsonContent) throws JSONException, IOException,
            ParseException, InternalException {
        return parseModel(jsonContent);
    }

    public ObjectParser(Class<? extends RequestMarker> modelClass) {
        this.modelClass = modelClass;
    }

    public RequestMarker parseModel(String jsonStr) throws JSONException,
            IOException, ParseException, InternalException {
        RequestMarker resultObj = null;
        // Null or empty input returns null without calling fastjson. Malformed JSON makes
        // JSON.parseObject throw JSONException, which reaches the caller.
        if (!TextUtils.isEmpty(jsonStr)) {
            resultObj = JSON.parseObject(jsonStr, modelClass);
        }
        return resultObj;
    }

}
