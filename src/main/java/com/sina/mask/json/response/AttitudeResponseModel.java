/*
 * Response model whose data field fastjson fills with a nested DataObj of five int properties,
 * matched by name through the getter and setter pairs. A key missing from the JSON leaves its int
 * at 0, so a zero score or attitude looks the same as an absent one. checkDataComplete returns
 * true for any content, including a null data.
 */
package com.sina.mask.json.response;

import com.sina.sinavideo.extra.RequestMarker;

/**
 * 评论点赞返回对象
 * 
 */
public class AttitudeResponseModel extends BaseResponseModel{

    public DataObj getData() {
        return data;
    }

    public void setData(DataObj data) {
        this.data = data;
    }
    
    private DataObj data;
    
    /**
     * 评论点赞data对象
     * 
     */
    public static class DataObj implements RequestMarker
    {

        public int getSecretid() {
            return secretid;
        }

        public void setSecretid(int secretid) {
            this.secretid = secretid;
        }

        public int getAttitude() {
            return attitude;
        }

        public void setAttitude(int attitude) {
            this.attitude = attitude;
        }

        public int getScore() {
            return score;
        }

        public void setScore(int score) {
            this.score = score;
        }

        public int getLvt() {
            return lvt;
        }

        public void setLvt(int lvt) {
            this.lvt = lvt;
        }

        public int getUlvt() {
            return ulvt;
        }

        public void setUlvt(int ulvt) {
            this.ulvt = ulvt;
        }

        /** 美拍ID **/
        private int secretid;
        /**
         * attitude, score, lvt and ulvt hold the JSON numbers exactly as received; the class does
         * no range checking or conversion.
         */
        private int attitude;
        private int score;
        private int lvt;
        private int ulvt;
    }

    @Override
    public boolean checkDataComplete() {
        return true;
    }
}
