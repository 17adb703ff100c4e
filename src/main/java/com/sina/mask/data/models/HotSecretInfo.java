package com.sina.mask.data.models;

import com.sina.sinavideo.extra.RequestMarker;

/**
 * Pairs a SecretInfo list with a Topics list; either stays null until set.
 */
public class HotSecretInfo implements RequestMarker {

	private SecretInfo secretlist;
	private Topics topiclist;

	public SecretInfo getSecretlist() {
		return secretlist;
	}

	public void setSecretlist(SecretInfo secretlist) {
		this.secretlist = secretlist;
	}

	public Topics getTopiclist() {
		return topiclist;
	}

	public void setTopiclist(Topics topiclist) {
		this.topiclist = topiclist;
	}

}
