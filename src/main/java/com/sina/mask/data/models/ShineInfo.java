/*
 * Page result holding a Shine list plus an announcement string. getDataSize counts the shines and
 * returns zero when the list is null.
 */
package com.sina.mask.data.models;

import java.util.List;

public class ShineInfo extends PageInfo {
	// 服务器返回参数
	private List<Shine> shinedata; // shine信息
	private String announce; // 公告信息

	public String getAnnounce() {
		return announce;
	}

	public void setAnnounce(String announce) {
		this.announce = announce;
	}

	public List<Shine> getShinedata() {
		return shinedata;
	}

	public void setShinedata(List<Shine> shinedata) {
		this.shinedata = shinedata;
	}

	@Override
	public int getDataSize() {
		return (shinedata == null)? 0 : shinedata.size();
	}

}
