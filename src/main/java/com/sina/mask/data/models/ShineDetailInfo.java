/*
 * Detail response pairing one Shine with a CommentInfo page of its comments; both are plain
 * references set and read without checks.
 */
package com.sina.mask.data.models;

import com.sina.sinavideo.extra.RequestMarker;

import java.io.Serializable;

/**
 * Shine(秀秀) 详情数据结构
 * 
 */
public class ShineDetailInfo implements RequestMarker, Serializable {

	private CommentInfo commentlist;
	/** 服务器返回的shine信息 */
	private Shine shine;
	
	public CommentInfo getCommentlist() {
		return commentlist;
	}
	public void setCommentlist(CommentInfo commentlist) {
		this.commentlist = commentlist;
	}
	public Shine getShine() {
		return shine;
	}
	public void setShine(Shine shine) {
		this.shine = shine;
	}
	
}
