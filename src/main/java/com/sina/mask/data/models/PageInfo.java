package com.sina.mask.data.models;

import com.sina.sinavideo.extra.RequestMarker;

import java.io.Serializable;

/**
 * One page of a server list: the total count and the page number; subclasses hold the items.
 */
public abstract class PageInfo implements RequestMarker, Serializable {
	private int count;
	private int page;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	/** The number of items in this page. */
	public abstract int getDataSize();
}
