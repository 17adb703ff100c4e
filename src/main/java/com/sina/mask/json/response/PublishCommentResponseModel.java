/*
 * Holds the MimiComment parsed from the response's data field; checkDataComplete returns true
 * whatever data holds, even null.
 */
package com.sina.mask.json.response;

import com.sina.mask.data.models.MimiComment;

/**
 * 添加评论返回对象
 * 
 */
public class PublishCommentResponseModel extends BaseResponseModel{

    public MimiComment getData() {
        return data;
    }

    public void setData(MimiComment data) {
        this.data = data;
    }
    
    private MimiComment data;

    @Override
    public boolean checkDataComplete() {
        return true;
    }
}
