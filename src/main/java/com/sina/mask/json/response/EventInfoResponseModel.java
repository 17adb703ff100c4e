/*
 * Holds the EventInfo parsed from the response's data field; checkDataComplete returns true
 * whatever data holds, even null.
 */
package com.sina.mask.json.response;

import com.sina.mask.data.models.EventInfo;

/**
 * 获取活动信息的返回对象
 * 
 */
public class EventInfoResponseModel extends BaseResponseModel{
    

    public EventInfo getData() {
        return data;
    }

    public void setData(EventInfo data) {
        this.data = data;
    }
    
    private EventInfo data;

    @Override
    public boolean checkDataComplete() {
        return true;
    }

}
