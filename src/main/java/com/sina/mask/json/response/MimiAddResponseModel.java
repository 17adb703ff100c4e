/*
 * Holds the Mimi parsed from the response's data field; checkDataComplete returns true even when
 * data is missing.
 */
package com.sina.mask.json.response;

import com.sina.mask.data.models.Mimi;

/**
 * @brief  拍完美拍发送 ----> 返回对象
 */
public class MimiAddResponseModel extends BaseResponseModel{
    
    public Mimi getData() {
        return data;
    }

    public void setData(Mimi data) {
        this.data = data;
    }
    
    private Mimi data;

    @Override
    public boolean checkDataComplete() {
        return true;
    }
}
