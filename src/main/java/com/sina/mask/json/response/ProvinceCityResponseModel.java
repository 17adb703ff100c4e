/*
 * Response model whose data field holds one ProvinceCityInfo, returned by the overridden getData.
 * Its checkDataComplete returns false whatever data contains.
 */
package com.sina.mask.json.response;

import com.sina.mask.data.models.ProvinceCityInfo;

public class ProvinceCityResponseModel extends BaseResponseModel {

    private ProvinceCityInfo data;

    @Override
    public ProvinceCityInfo getData() {
        return data;
    }

    public void setData(ProvinceCityInfo data) {
        this.data = data;
    }

    @Override
    public boolean checkDataComplete() {
        return false;
    }
}
