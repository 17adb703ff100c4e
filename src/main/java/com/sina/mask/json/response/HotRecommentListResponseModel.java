/*
 * Response model whose data holds two lists of HotModel, place_info and topic_info, which fastjson
 * fills from the keys of the same names; checkDataComplete returns true for any content.
 */
package com.sina.mask.json.response;

import com.sina.mask.data.models.HotModel;
import com.sina.sinavideo.extra.RequestMarker;

import java.util.List;

public class HotRecommentListResponseModel extends BaseResponseModel{
    
    public DataObj getData() {
        return data;
    }

    public void setData(DataObj data) {
        this.data = data;
    }
    
    private DataObj data;
    
    /**
     * 热门/搜索关键词推荐data对象
     * 
     */
    public static class DataObj implements RequestMarker
    {
        /**
         * Either list stays null when its key is absent from the JSON, so callers must null-check
         * before iterating; an empty JSON array gives an empty list instead.
         */
        private List<HotModel> place_info;
        
        private List<HotModel> topic_info;

        public List<HotModel> getPlace_info() {
            return place_info;
        }

        public void setPlace_info(List<HotModel> place_info) {
            this.place_info = place_info;
        }

        public List<HotModel> getTopic_info() {
            return topic_info;
        }

        public void setTopic_info(List<HotModel> topic_info) {
            this.topic_info = topic_info;
        }

    }

    @Override
    public boolean checkDataComplete() {
        return true;
    }
}
