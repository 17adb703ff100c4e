/*
 * Serializable model of one comment: ids, text, avatar links, the reviewer's and commented user's
 * names, a type code and a creation time. Values come in through plain setters. Only
 * setCreate_time changes its input, and isComment classifies a type code without needing an
 * instance. The Date field is kept apart from create_time and only its own setter writes it.
 */
package com.sina.mask.data.models;

import com.sina.sinavideo.extra.RequestMarker;

import java.io.Serializable;

import java.util.Date;

/**
 * 评论信息
 * 
 */
public class Comment implements RequestMarker, Serializable {
	// 服务器参数
	private int id;
	private String content;
	private String effigy_img_thumbnail;
	private String effigy_img;
	private String reviewer_name;
	private String commented_name;
	private int type; 				// 2 评论
	private long create_time;
	private int rwer_uid;
	private int cmt_uid;
	/**
	 * Not derived from create_time; it stays null until setDateTime is called.
	 */
	private Date mDateTime;
	
	/** Comment ID*/
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	/** 评论内容*/
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
	/** 头像缩略图地址*/
	public String getEffigy_img_thumbnail() {
		return effigy_img_thumbnail;
	}
	public void setEffigy_img_thumbnail(String effigy_img_thumbnail) {
		this.effigy_img_thumbnail = effigy_img_thumbnail;
	}
	
	/** 头像地址 */
	public String getEffigy_img() {
		return effigy_img;
	}
	public void setEffigy_img(String effigy_img) {
		this.effigy_img = effigy_img;
	}
	
	public String getReviewer_name() {
		return reviewer_name;
	}
	public void setReviewer_name(String reviewer_name) {
		this.reviewer_name = reviewer_name;
	}
	
	public String getCommented_name() {
		return commented_name;
	}
	public void setCommented_name(String commented_name) {
		this.commented_name = commented_name;
	}
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	
	/** 创建时间，毫秒级*/
	public long getCreate_time() {
		return create_time;
	}
	public void setCreate_time(long create_time) {
		// Stores the input times 1000, so 1400000000 becomes 1400000000000. Passing getCreate_time
		// back into this setter therefore scales the value a second time.
		this.create_time = create_time * 1000;
	}
	
	public int getRwer_uid() {
		return rwer_uid;
	}
	
	public void setRwer_uid(int rwer_uid) {
		this.rwer_uid = rwer_uid;
	}
	
	public int getCmt_uid() {
		return cmt_uid;
	}
	public void setCmt_uid(int cmt_uid) {
		this.cmt_uid = cmt_uid;
	}
	
	public Date getDateTime() {
		return mDateTime;
	}
	
	public void setDateTime(Date dateTime) {
		this.mDateTime = dateTime;
	}
	
	/**
	 * Static check on a raw type code: only 2 counts as a comment, so 0 or 1 give false.
	 */
	public static boolean isComment(int type) {
		return (type == 2);
	}
	
}
