/*
 * Holds the SplashContentData parsed from the response's data field; checkDataComplete returns
 * true even when data is missing or empty.
 */
package com.sina.mask.json.response;

import com.sina.mask.data.models.SplashContentData;

/**
 * 启动图 配置文件弹出 json 解析
 * 
 */
public class SplashContentModel extends BaseResponseModel {

    private SplashContentData data;

    public SplashContentData getData() {
        return data;
    }

    public void setData(SplashContentData data) {
        this.data = data;
    }

    @Override
    public boolean checkDataComplete() {
        return true;
    }

}
