/*
 * Holds the HotSecretInfo parsed from the response's data field; checkDataComplete returns true
 * even when data is missing.
 */
package com.sina.mask.json.response;

import com.sina.mask.data.models.HotSecretInfo;

public class HotMimiListResponseModel extends BaseResponseModel{
    

    public HotSecretInfo getData() {
        return data;
    }

    public void setData(HotSecretInfo data) {
        this.data = data;
    }
    
    private HotSecretInfo data;

    @Override
    public boolean checkDataComplete() {
        return true;
    }
}
