/*
 * Receives one request's result or its error, along with the request's serial number.
 */
package com.sina.sinavideo.request;

import com.sina.sinavideo.error.HttpError;

public interface RequestCallback<T> {
	void notifySuccess(int serial, T data);

	void notifyFailure(int serial, HttpError error);
}
