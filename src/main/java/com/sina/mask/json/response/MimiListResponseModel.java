/*
 * Holds the SecretInfo parsed from the response's data field; checkDataComplete returns true even
 * when data is missing.
 */
package com.sina.mask.json.response;

import com.sina.mask.data.models.SecretInfo;

/**
 * 美拍列表
 * 
 */
public class MimiListResponseModel extends BaseResponseModel{
    
    public SecretInfo getData() {
        return data;
    }

    public void setData(SecretInfo data) {
        this.data = data;
    }
    
    private SecretInfo data;

    @Override
    public boolean checkDataComplete() {
        return true;
    }
}
