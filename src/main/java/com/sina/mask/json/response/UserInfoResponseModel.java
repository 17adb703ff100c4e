/*
 * Holds a Weibo user's id, names, description and avatar URLs; its snake_case field names match
 * the keys of that reply.
 */
package com.sina.mask.json.response;

import com.sina.sinavideo.extra.RequestMarker;

/**
 * 微博用户信息, the "user" member of a Weibo reply.
 */
public class UserInfoResponseModel implements RequestMarker {

    /**
     * A long, since Weibo user ids do not fit in an int.
     */
    private long id;

    private String screen_name;

    private String name;

    private String description;

    /**
     * This and the next two fields are the same user's avatar at three sizes, from the small
     * profile picture up to the large and high-definition ones.
     */
    private String profile_image_url;

    private String avatar_large;

    private String avatar_hd;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getScreen_name() {
        return screen_name;
    }

    public void setScreen_name(String screen_name) {
        this.screen_name = screen_name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProfile_image_url() {
        return profile_image_url;
    }

    public void setProfile_image_url(String profile_image_url) {
        this.profile_image_url = profile_image_url;
    }

    public String getAvatar_large() {
        return avatar_large;
    }

    public void setAvatar_large(String avatar_large) {
        this.avatar_large = avatar_large;
    }

    public String getAvatar_hd() {
        return avatar_hd;
    }

    public void setAvatar_hd(String avatar_hd) {
        this.avatar_hd = avatar_hd;
    }
}
