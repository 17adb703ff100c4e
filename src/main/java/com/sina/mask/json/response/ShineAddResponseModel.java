/*
 * Response model with no fields of its own; checkDataComplete returns true.
 */
package com.sina.mask.json.response;

/**
 * 发布shine返回数据
 */
public class ShineAddResponseModel extends BaseResponseModel {

    @Override
    public boolean checkDataComplete() {
        return true;
    }
}
