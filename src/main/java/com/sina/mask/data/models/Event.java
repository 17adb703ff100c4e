/*
 * Plain serializable bean for one event entry that keeps every field as an unparsed String,
 * including level, status and position. Each getter returns the stored value as is, and each
 * setter stores its argument without checks. Any field may therefore be null until set, and values
 * that look numeric, such as level or position, must be parsed by callers. Because it implements
 * RequestMarker, it can be used wherever that marker type is expected.
 */
package com.sina.mask.data.models;

import com.sina.sinavideo.extra.RequestMarker;

import java.io.Serializable;

public class Event implements RequestMarker, Serializable {

    private String tid;

    private String tname;

    private String level;

    private String status;

    private String topiccontent;

    private String img_url;

    /**
     * Kept as one String; no list or structure inside it is parsed here.
     */
    private String activities;

    private String position;

    private String shareurl;

    /**
     * Like shareurl, this is a plain String with no check that it is a valid URL.
     */
    private String h5url;

    //气泡数据
    private String air_bubble;


    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getTname() {
        return tname;
    }

    public void setTname(String tname) {
        this.tname = tname;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTopiccontent() {
        return topiccontent;
    }

    public void setTopiccontent(String topiccontent) {
        this.topiccontent = topiccontent;
    }

    public String getImg_url() {
        return img_url;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public String getActivities() {
        return activities;
    }

    public void setActivities(String activities) {
        this.activities = activities;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getShareurl() {
        return shareurl;
    }

    public void setShareurl(String shareurl) {
        this.shareurl = shareurl;
    }

    public String getH5url() {
        return h5url;
    }

    public void setH5url(String h5url) {
        this.h5url = h5url;
    }

    public String getAir_bubble() {
        return air_bubble;
    }

    public void setAir_bubble(String air_bubble) {
        this.air_bubble = air_bubble;
    }
}
