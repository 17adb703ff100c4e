/*
 * Wraps a server response that holds a list of Event items.
 */
package com.sina.mask.data.models;

import com.sina.sinavideo.extra.RequestMarker;

import java.util.List;

public class EventInfo implements RequestMarker {

	private List<Event> list;

	public List<Event> getList() {
		return list;
	}

	public void setList(List<Event> list) {
		this.list = list;
	}
}
