/*
 * Response model for a version check. fastjson binds data to a DataObj of four strings taken from
 * the keys version, down_url, new_features and other. Each string stays null when its key is
 * missing, and version stays text: the class does not parse or compare it. checkDataComplete
 * returns true for any content.
 */
package com.sina.mask.json.response;

import com.sina.sinavideo.extra.RequestMarker;

/**
 * 版本更新返回对象
 * 
 */
public class VersionResponseModel extends BaseResponseModel{
    
    public DataObj getData() {
        return data;
    }

    public void setData(DataObj data) {
        this.data = data;
    }
    
    private DataObj data;
    
    /**
     * 版本返回对象data对象
     * 
     */
    public static class DataObj implements RequestMarker
    {

        /**
         * Each getter returns its value exactly as parsed, with no trimming or validation.
         */
        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getDown_url() {
            return down_url;
        }

        public void setDown_url(String down_url) {
            this.down_url = down_url;
        }

        public String getNew_features() {
            return new_features;
        }

        public void setNew_features(String new_features) {
            this.new_features = new_features;
        }

        public String getOther() {
            return other;
        }

        public void setOther(String other) {
            this.other = other;
        }

        /** 版本号 **/
        private String version;
        /** 下载地址 **/
        private String down_url;
        /** 新特性 **/
        private String new_features;
        /** other **/
        private String other;
    }

    @Override
    public boolean checkDataComplete() {
        return true;
    }
}
