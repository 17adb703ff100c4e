/*
 * Response model holding a list of Angle records. It implements RequestMarker and Serializable
 * directly instead of extending BaseResponseModel.
 */
package com.sina.mask.json.response;

import com.sina.mask.data.models.Angle;
import com.sina.sinavideo.extra.RequestMarker;

import java.io.Serializable;

import java.util.List;

/**
 * 角度数据返回模型
 */
public class AngleListResponseModel implements RequestMarker, Serializable {

    private List<Angle> data;

    public List<Angle> getData() {
        return data;
    }

    public void setData(List<Angle> data) {
        this.data = data;
    }
}
