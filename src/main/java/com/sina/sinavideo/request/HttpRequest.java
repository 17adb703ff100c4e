/*
 * Describes one HTTP request for whatever runs it: how it is identified (serial, tag), what it
 * sends (method, URL parts, parameters, content type, upload file, body) and how its reply is read
 * (parser, response stream, code). deliverResult and deliverError report back to the callback
 * given to setCallback. setConnection stores the live connection so that cancel can close it.
 */
package com.sina.sinavideo.request;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.apache.http.NameValuePair;

import com.sina.sinavideo.config.RequestConfig;
import com.sina.sinavideo.error.HttpError;
import com.sina.sinavideo.parser.ResponseParser;

public interface HttpRequest<T> {

	public int getSerial();

	public int getMaxRetries();

	public InputStream getResponseStream();

	public ResponseParser<?> getParser();

	public void setParser(ResponseParser<?> parser);

	public void setContentType(String contentType);

	public String getContentType();

	public void setCallback(RequestCallback<T> callback);

	public File getUploadFile();

	public void deliverResult(T data);

	public void deliverError(HttpError error);

	public List<NameValuePair> getParams();

	public RequestConfig getConfig();

	public void setConnection(Object conn);

	public boolean cancel(boolean force);

	public void releaseUrl();

	public int getResponseCode();

	public String getTag();

	public String getMethodName();

	public int getMethod();

	public String getBaseUrl();

	public String getPath();

	public Object getExtra();

	public String getFileFieldName();

	/**
	 * Raw request body; getTimeout is in milliseconds, for both connect and read.
	 */
	public InputStream getInputStream();

	public int getTimeout();

	public String getBodyPartName();

	public String getBodyPartInfo();

	public void onFinish();

}
