package com.sina.mask.data.models;

import com.sina.sinavideo.interfaces.model.IBaseModel;

/**
 * Shine(秀秀) 详情数据结构
 * 
 */
public class ShineDetailInfo implements IBaseModel {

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
