/*
 * Holds the SecretInfo parsed from the response's data field; checkDataComplete returns true
 * whatever data holds, even null.
 */
package com.sina.mask.json.response;

import com.sina.mask.data.models.SecretInfo;

/**
 * @brief  随便看看 ----> 返回对象
 */
public class LookMimiListResponseModel extends BaseResponseModel{
    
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
