/*
 * Pairs a SecretInfo with a Topics value for one response; both are plain references that stay
 * null until their setters run.
 */
package com.sina.mask.data.models;

import com.sina.sinavideo.extra.RequestMarker;

public class LastSecretInfo implements RequestMarker {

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
