/*
 * Response model for a comment list. fastjson binds data to a DataObj that carries the paging
 * values count, page, minid and maxid, the comment list itself, the Mimi being commented on, the
 * share text and the is_activities flag, each matched by name through its getter and setter.
 * checkDataComplete returns true for any content, so nothing here rejects a response with missing
 * fields.
 */
package com.sina.mask.json.response;

import com.sina.mask.data.models.Mimi;
import com.sina.mask.data.models.MimiComment;
import com.sina.sinavideo.extra.RequestMarker;

import java.util.List;

/**
 * 美拍评论列表
 * 
 */
public class MimiCommentListResponseModel extends BaseResponseModel{

    public DataObj getData() {
        return data;
    }

    public void setData(DataObj data) {
        this.data = data;
    }
    
    private DataObj data;
    
    /**
     * 美拍评论列表返回的data对象
     * 
     */
    public static class DataObj implements RequestMarker
    {
        /**
         * A key missing from the JSON leaves count and page at 0 and leaves minid, maxid, list,
         * secret and murl null, so consumers must read 0 and null as absent. minid and maxid are
         * kept as strings, not numbers.
         */
        private int count;
        
        private int page;
        
        private String minid;
        
        private String maxid;
        
        /**
         * 评论列表
         */
        private List<MimiComment> list;
        
        /** 美拍信息 **/
        private Mimi secret;
        
        /** 分享文案 **/
        private String murl;
        
        public List<MimiComment> getList() {
            return list;
        }

        public void setList(List<MimiComment> list) {
            this.list = list;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public int getPage() {
            return page;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public String getMinid() {
            return minid;
        }

        public void setMinid(String minid) {
            this.minid = minid;
        }

        public String getMaxid() {
            return maxid;
        }

        public void setMaxid(String maxid) {
            this.maxid = maxid;
        }

        public String getMurl() {
            return murl;
        }

        public void setMurl(String murl) {
            this.murl = murl;
        }

        public Mimi getSecret()
        {
            return secret;
        }

        public void setSecret(Mimi secret)
        {
            this.secret = secret;
        }

        /**
         * is_activities is returned as received, with no mapping. A missing key leaves it at 0,
         * which falls under "other" in the field's rule and so means not shown.
         */
        public int getIs_activities() {
            return is_activities;
        }

        public void setIs_activities(int is_activities) {
            this.is_activities = is_activities;
        }

        /** 活动@作品显示状态，1显示 其他不显示 **/
        public final static int IS_SHOW_EVENT_MENTION = 1;
        
        /** 是否显示活动相关显示项，1 显示，其他不显示**/
        private int is_activities;
        
    }

    @Override
    public boolean checkDataComplete() {
        return true;
    }
}
