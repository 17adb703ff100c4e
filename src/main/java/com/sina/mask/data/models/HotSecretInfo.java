package com.sina.mask.data.models;

import com.sina.sinavideo.extra.RequestMarker;

/**
 * Pairs a Mimis list with a Topics list; either stays null until set.
 */
public class HotSecretInfo implements RequestMarker {

	private Mimis secretlist;
	private Topics topiclist;

	public Mimis getSecretlist() {
		return secretlist;
	}

	public void setSecretlist(Mimis secretlist) {
		this.secretlist = secretlist;
	}

	public Topics getTopiclist() {
		return topiclist;
	}

	public void setTopiclist(Topics topiclist) {
		this.topiclist = topiclist;
	}

}
