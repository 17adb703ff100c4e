package com.sina.mask.data.models;

import com.sina.sinavideo.extra.RequestMarker;

import java.io.Serializable;

/**
 * A shine category ("angle") of the server's list; a typed one has no id.
 */
public class Angle implements RequestMarker, Serializable {
	private int id;
	private String name;

	public Angle() {
	}

	public Angle(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
