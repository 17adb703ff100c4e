/*
 * Takes HttpRequest objects through submit, which returns an int id, and cancels them by that id,
 * by tag or all together.
 */
package com.sina.sinavideo.request;

import org.apache.http.HttpResponse;

public interface RequestExecutor {

	public abstract <T> int submit(HttpRequest<T> request);

	public abstract void cancelById(int id);

	public abstract void cancelByTag(Object tag);

	public abstract void cancelAll();

	public abstract HttpResponse sendRequest(String url) throws Exception;

}
