package com.sina.mask.data.models;

import com.sina.sinavideo.extra.RequestMarker;

import java.util.List;

/**
 * One page of secrets; minid and page are the cursor for the next page.
 */
public class SecretInfo implements RequestMarker {

	private String minid;
	private int page;
	private List<Mimi> list;

	public String getMinid() {
		return minid;
	}

	public void setMinid(String minid) {
		this.minid = minid;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public List<Mimi> getList() {
		return list;
	}

	public void setList(List<Mimi> list) {
		this.list = list;
	}
}
