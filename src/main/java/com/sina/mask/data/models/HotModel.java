/*
 * Holds one hot entry from the server. Which pair of fields means anything depends on kind, so
 * readers must check getKind before they read the place fields or the topic fields.
 */
package com.sina.mask.data.models;

import com.sina.sinavideo.extra.RequestMarker;

/**
 * 热门地点或话题: kind 0 is a place (pid, po_places), any other kind a topic (tid, tname).
 */
public class HotModel implements RequestMarker {

	private int kind;
	private int pid;
	private String po_places;
	private int tid;
	private String tname;

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public String getPo_places() {
		return po_places;
	}

	public void setPo_places(String po_places) {
		this.po_places = po_places;
	}

	public int getTid() {
		return tid;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public String getTname() {
		return tname;
	}

	public void setTname(String tname) {
		this.tname = tname;
	}
}
