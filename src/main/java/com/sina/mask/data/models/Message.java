/*
 * Serializable model of one message: ids of the message, the comment and the shine it refers to, a
 * title, the content, the two parties' names and avatars, a type code and a creation time. Fields
 * are filled through plain setters. Only setCreatetime alters its input, and the static isReply
 * tests a type code without an instance. The Date field is kept separately from createtime and
 * changes only through its own setter.
 */
package com.sina.mask.data.models;

import com.sina.sinavideo.extra.RequestMarker;

import java.io.Serializable;

import java.util.Date;

/**
 * 消息信息
 * 
 */
public class Message implements RequestMarker, Serializable {
	private int id; // 消息id
	private int cid; // 评论id
	private int shid; // 秀秀id
	private String msg_title; // 头信息
	private String content; // 评论内容
	private String rwer_img_thumbnail; // 头像缩略图
	private String rwer_img; // 头像
	private int rwer_uid;
	private String rwer_name;
	/**
	 * Held as a String, while rwer_uid is an int, so the two ids can't be compared without
	 * conversion.
	 */
	private String cmt_uid; // 评论人id
	private String cmt_name; // 评论者昵称
	private int ntype; // 消息类型
	private long createtime; // 创建时间
	/**
	 * Independent of createtime; it stays null unless setDateTime is called.
	 */
	private Date mDateTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public int getShid() {
		return shid;
	}

	public void setShid(int shid) {
		this.shid = shid;
	}

	public String getMsg_title() {
		return msg_title;
	}

	public void setMsg_title(String msg_title) {
		this.msg_title = msg_title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRwer_img_thumbnail() {
		return rwer_img_thumbnail;
	}

	public void setRwer_img_thumbnail(String rwer_img_thumbnail) {
		this.rwer_img_thumbnail = rwer_img_thumbnail;
	}

	public String getRwer_img() {
		return rwer_img;
	}

	public void setRwer_img(String rwer_img) {
		this.rwer_img = rwer_img;
	}

	public int getRwer_uid() {
		return rwer_uid;
	}

	public void setRwer_uid(int rwer_uid) {
		this.rwer_uid = rwer_uid;
	}

	public String getRwer_name() {
		return rwer_name;
	}

	public void setRwer_name(String rwer_name) {
		this.rwer_name = rwer_name;
	}

	public String getCmt_uid() {
		return cmt_uid;
	}

	public void setCmt_uid(String cmt_uid) {
		this.cmt_uid = cmt_uid;
	}

	public String getCmt_name() {
		return cmt_name;
	}

	public void setCmt_name(String cmt_name) {
		this.cmt_name = cmt_name;
	}

	public int getNtype() {
		return ntype;
	}

	public void setNtype(int ntype) {
		this.ntype = ntype;
	}

	public long getCreatetime() {
		return createtime;
	}

	public void setCreatetime(long createtime) {
		// Multiplies by 1000, so a value of 1400000000 is stored as 1400000000000. Feeding
		// getCreatetime back in scales it again.
		this.createtime = createtime * 1000;
	}

	/**
	 * Static test on a raw type code: true only for 2.
	 */
	public static boolean isReply(int ntype) {
		return (ntype == 2);
	}

	public Date getDateTime() {
		return mDateTime;
	}

	public void setDateTime(Date dateTime) {
		this.mDateTime = dateTime;
	}

}
