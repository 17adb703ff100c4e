/*
 * Response model with no fields of its own; checkDataComplete returns false.
 */
package com.sina.mask.json.response;

/**
 * 删除shine返回数据
 */
public class ShineDeleteResponseModel extends BaseResponseModel {

    @Override
    public boolean checkDataComplete() {
        return false;
    }
}
