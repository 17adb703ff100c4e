/*
 * Holds the LastSecretInfo parsed from the response's data field; checkDataComplete returns true
 * even when data is missing.
 */
package com.sina.mask.json.response;

import com.sina.mask.data.models.LastSecretInfo;

public class LastMimiListResponseModel extends BaseResponseModel{
    

    public LastSecretInfo getData() {
        return data;
    }

    public void setData(LastSecretInfo data) {
        this.data = data;
    }
    
    private LastSecretInfo data;

    @Override
    public boolean checkDataComplete() {
        return true;
    }
}
