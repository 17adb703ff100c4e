/*
 * Response model whose data carries one int, follow_status, bound by fastjson from the key of the
 * same name; checkDataComplete accepts any content.
 */
package com.sina.mask.json.response;

import com.sina.sinavideo.extra.RequestMarker;

/**
 * 应用关注状态
 * 
 */
public class FollowStatusResponseModel extends BaseResponseModel{

    public DataObj getData() {
        return data;
    }

    public void setData(DataObj data) {
        this.data = data;
    }
    
    private DataObj data;
    
    /**
     * 应用关注状态data对象
     * 
     */
    public static class DataObj implements RequestMarker
    {

        public int getFollow_status() {
            return follow_status;
        }

        public void setFollow_status(int follow_status) {
            this.follow_status = follow_status;
        }

        /** 是否关注 1:关注 0:未关注 **/
        private int follow_status;
        
        /**
         * Only the exact value 1 counts as followed; 0, a missing key (which leaves 0) or any
         * other number such as 2 all give false.
         */
        public boolean hasFollowStatus() {
            return follow_status == 1;
        }
    }

    @Override
    public boolean checkDataComplete() {
        return true;
    }
}
