package com.sina.mask.data.models;

import com.sina.sinavideo.extra.RequestMarker;

import java.io.Serializable;
import java.util.Date;

/**
 * 评论或回复. commentedname is the nickname replied to, empty for a plain comment; publishTime
 * arrives in seconds, like Mimi's, and is kept in milliseconds; dateTime caches it as a Date once shown.
 */
public class MimiComment implements RequestMarker, Serializable {

	private int id;
	private String nickName;
	private String commentedname;
	private String content;
	private long publishTime;
	private Date dateTime;
	private int sid;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getCommentedname() {
		return commentedname;
	}

	public void setCommentedname(String commentedname) {
		this.commentedname = commentedname;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(long publishTime) {
		this.publishTime = publishTime * 1000;
	}

	public Date getDateTime() {
		return dateTime;
	}

	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}

	public int getSid() {
		return sid;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}
}
