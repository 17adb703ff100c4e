/*
 * Holds the HTTP entity of an upload reply, passed in through the constructor and handed back
 * unchanged.
 */
package com.sina.sinavideo.core.upload;

import org.apache.http.HttpEntity;

import com.sina.sinavideo.extra.RequestMarker;

/**
 * 上传文件响应
 */
public class UploadFileResponse implements RequestMarker {

	private HttpEntity entity;
	
	public UploadFileResponse(HttpEntity entity) {
		this.entity = entity;
	}
	
	public HttpEntity getEntity() {
		return entity;
	}
}
