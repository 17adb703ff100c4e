/*
 * Page result holding a ShaiCategory list; its data size counts the entries and is zero when the
 * list is null.
 */
package com.sina.mask.data.models;

import java.util.List;

public class CategoryInfo extends PageInfo {
	private List<ShaiCategory> shinedata;
	
	public List<ShaiCategory> getShinedata() {
		return shinedata;
	}

	public void setShinedata(List<ShaiCategory> shinedata) {
		this.shinedata = shinedata;
	}
	
	@Override
	public int getDataSize() {
		return (shinedata == null)? 0 : shinedata.size();
	}
}
