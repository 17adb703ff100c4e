/*
 * Response model whose data field holds one LikeInfo, returned by the overridden getData. Its
 * checkDataComplete returns false whatever data holds.
 */
package com.sina.mask.json.response;

import com.sina.mask.data.models.LikeInfo;

/**
 * 点赞返回数据
 */
public class LikeResponseModel extends BaseResponseModel {

    private LikeInfo data;

    @Override
    public LikeInfo getData() {
        return data;
    }

    public void setData(LikeInfo data) {
        this.data = data;
    }



    @Override
    public boolean checkDataComplete() {
        return false;
    }
}
