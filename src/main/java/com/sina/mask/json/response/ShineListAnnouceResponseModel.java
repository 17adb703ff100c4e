/*
 * Extends the shine list response with a second field, categorydata, which holds a ShaiCategory
 * beside the inherited ShineInfo data.
 */
package com.sina.mask.json.response;

import com.sina.mask.data.models.ShaiCategory;

/**
 * shai列表 公告栏
 */
public class ShineListAnnouceResponseModel extends ShineListResponseModel {

	private ShaiCategory categorydata ;

	public ShaiCategory getCategorydata() {
		return categorydata;
	}

	public void setCategorydata(ShaiCategory categorydata) {
		this.categorydata = categorydata;
	}
	
}
