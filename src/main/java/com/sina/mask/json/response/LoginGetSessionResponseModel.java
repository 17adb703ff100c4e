package com.sina.mask.json.response;

import com.sina.sinavideo.extra.RequestMarker;

import java.io.Serializable;

/**
 * 登录获取session返回对象
 */
public class LoginGetSessionResponseModel extends BaseResponseModel{

    public DataObj getData() {
        return data;
    }

    public void setData(DataObj data) {
        this.data = data;
    }

    private DataObj data;

    /**
     * session_id is null when the login failed. The profile fields of UserInfo come with
     * api/user/get_info, update_info and register.
     */
    public static class DataObj extends com.sina.mask.data.models.UserInfo implements RequestMarker, Serializable
    {
        private String session_id;

        private UserInfo user_info;

        public String getSession_id() {
            return session_id;
        }

        public void setSession_id(String session_id) {
            this.session_id = session_id;
        }

        public UserInfo getUser_info() {
            return user_info;
        }

        public void setUser_info(UserInfo user_info) {
            this.user_info = user_info;
        }
    }

    /**
     * check is 1 once the server holds the user's location.
     */
    public static class UserInfo implements RequestMarker, Serializable
    {
        private int check;

        public int getCheck() {
            return check;
        }

        public void setCheck(int check) {
            this.check = check;
        }
    }

    /**
     * Always returns true; data is not checked and may be null.
     */
    @Override
    public boolean checkDataComplete() {
        return true;
    }
}
