/*
 * Response model whose data field holds one ShineDetailInfo, returned by the overridden getData.
 * Its checkDataComplete returns false unconditionally, whatever data holds.
 */
package com.sina.mask.json.response;

import com.sina.mask.data.models.ShineDetailInfo;

/**
 * shine详情
 */
public class ShineDetailResponseModel extends BaseResponseModel {

    private ShineDetailInfo data;

    @Override
    public ShineDetailInfo getData() {
        return data;
    }

    public void setData(ShineDetailInfo data) {
        this.data = data;
    }

    @Override
    public boolean checkDataComplete() {
        return false;
    }


}
