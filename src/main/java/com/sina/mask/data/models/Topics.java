/*
 * Wraps a server response that holds the list of Topic entries; the list is null until it is set.
 */
package com.sina.mask.data.models;

import com.sina.sinavideo.extra.RequestMarker;

import java.util.List;

public class Topics implements RequestMarker {

	private List<Topic> list;

	public List<Topic> getList() {
		return list;
	}

	public void setList(List<Topic> list) {
		this.list = list;
	}
}
