package com.sina.mask.json.response;

import com.sina.sinavideo.extra.RequestMarker;

/**
 * 上传图片返回对象. A non-null data means the picture was stored.
 */
public class UploadImgResponseModel extends BaseResponseModel{

    public DataObj getData() {
        return data;
    }

    public void setData(DataObj data) {
        this.data = data;
    }

    private DataObj data;

    public static class DataObj implements RequestMarker
    {
    }

    /**
     * Always returns true; data is not checked and may be null.
     */
    @Override
    public boolean checkDataComplete() {
        return true;
    }
}
