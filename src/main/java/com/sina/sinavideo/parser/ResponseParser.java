/*
 * Turns an Apache HttpEntity into a value of type T, with a StringBuilder passed in; both methods
 * may throw any Exception.
 */
package com.sina.sinavideo.parser;

import org.apache.http.HttpEntity;

public interface ResponseParser<T> {

	T parse(HttpEntity entity, StringBuilder stringBuilder) throws Exception;

	T parseGzip(HttpEntity entity, StringBuilder stringBuilder)
			throws Exception;
}
