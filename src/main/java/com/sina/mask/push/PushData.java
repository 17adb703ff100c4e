/*
 * Holds a push message: the notification text, the secret it opens with its sid, and a location
 * given as lat and lng.
 */
package com.sina.mask.push;

import com.sina.sinavideo.extra.RequestMarker;

/**
 * 推送消息: content is the notification text, secret and sid the secret it opens.
 */
public class PushData implements RequestMarker {

	private String content;
	private String secret;
	private int sid;
	private double lat;
	private double lng;
	/**
	 * The flag defaults to 0, so a message that lacks it reads as false from isSpLonlat.
	 */
	private int is_sp_lonlat = 0;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public int getSid() {
		return sid;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public void setIs_sp_lonlat(int is_sp_lonlat) {
		this.is_sp_lonlat = is_sp_lonlat;
	}

	/**
	 * Only the value 1 gives true: a flag of 2 or -1 gives false, just as 0 does.
	 */
	public boolean isSpLonlat() {
		return is_sp_lonlat == 1;
	}
}
