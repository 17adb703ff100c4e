/*
 * Page result carrying a server comment list plus a message string. getDataSize counts the
 * comments and yields zero when the list was never set.
 */
package com.sina.mask.data.models;

import java.util.List;

public class CommentInfo extends PageInfo {
	// 服务器返回参数
	private List<Comment> commentdata;
	private String message;
	
	public List<Comment> getCommentdata() {
		return commentdata;
	}

	public void setCommentdata(List<Comment> commentdata) {
		this.commentdata = commentdata;
	}
	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	@Override
	public int getDataSize() {
		return (commentdata == null)? 0 : commentdata.size();
	}
}
