/*
 * Response model holding one MessageInfo, returned by the overridden getData. Its
 * checkDataComplete returns false unconditionally.
 */
package com.sina.mask.json.response;

import com.sina.mask.data.models.MessageInfo;

public class MessageListResponseModel extends BaseResponseModel {

	private MessageInfo data;

	@Override
	public MessageInfo getData() {
		return data;
	}

	public void setData(MessageInfo data) {
		this.data = data;
	}

	@Override
	public boolean checkDataComplete() {
		return false;
	}

}
