/*
 * Holds one topic from the server's topic list, plus a type flag that the client sets for its own
 * header row; Topics wraps a list of these, and nothing here checks that the other fields agree
 * with type.
 */
package com.sina.mask.data.models;

import com.sina.sinavideo.extra.RequestMarker;

/**
 * 话题. Type 1 marks the local event header put at the top of the list.
 */
public class Topic implements RequestMarker {

	private int tid;
	private String tname;
	private String topiccontent;
	private int status;
	private int istopic;
	private String img_url;
	/**
	 * An int field starts at 0 until it is set, so only a row explicitly given 1 counts as the
	 * header.
	 */
	private int type;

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

	public String getTopiccontent() {
		return topiccontent;
	}

	public void setTopiccontent(String topiccontent) {
		this.topiccontent = topiccontent;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getIstopic() {
		return istopic;
	}

	public void setIstopic(int istopic) {
		this.istopic = istopic;
	}

	public String getImg_url() {
		return img_url;
	}

	public void setImg_url(String img_url) {
		this.img_url = img_url;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
