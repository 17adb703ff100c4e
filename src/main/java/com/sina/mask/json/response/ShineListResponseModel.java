/*
 * Response model whose data field holds one ShineInfo, returned by the overridden getData. Its
 * checkDataComplete returns false whatever data holds.
 */
package com.sina.mask.json.response;

import com.sina.mask.data.models.ShineInfo;

public class ShineListResponseModel extends BaseResponseModel {

    private ShineInfo data;

    @Override
    public ShineInfo getData() {
        return data;
    }

    public void setData(ShineInfo data) {
        this.data = data;
    }

    @Override
    public boolean checkDataComplete() {
        return false;
    }
    
}
