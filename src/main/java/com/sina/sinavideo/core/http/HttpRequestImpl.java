/*
 * Holds the state of one HTTP request in the shape HttpRequest describes: a method code, a tag,
 * form parameters, an optional upload file, a parser, a callback and the live connection. Each
 * instance takes a serial number from a static counter at construction. deliverResult and
 * deliverError pass that serial to the callback with the outcome, so the receiver can match
 * results to requests. cancel closes whatever connection object setConnection stored last.
 */
package com.sina.sinavideo.core.http;

import com.sina.sinavideo.config.RequestConfig;
import com.sina.sinavideo.error.HttpError;
import com.sina.sinavideo.parser.ResponseParser;
import com.sina.sinavideo.request.HttpRequest;
import com.sina.sinavideo.request.RequestCallback;
import com.sina.sinavideo.util.Logger;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpUriRequest;

class HttpRequestImpl<T> implements HttpRequest<T> {

	private int serial;
	private String tag;
	private List<NameValuePair> params;
	private RequestCallback<T> callback;
	private File uploadFile;
	private String fileFieldName;
	private String baseUrl;
	private String path;
	private RequestFactory.BodyProvider extra;
	private int method;
	private ResponseParser<?> parser;
	private int maxRetries;

	private String url;
	/**
	 * Typed as Object because it may hold either an HttpURLConnection or an Apache HttpUriRequest;
	 * cancel handles both.
	 */
	private Object connection;
	private InputStream responseStream;
	private int responseCode = -1;
	private String contentType = null;
	private RequestConfig config;

	/**
	 * One lock for every instance, so constructors running at the same time still get distinct
	 * serials.
	 */
	private static Object counterLock = new Object();
	private static int requestCounter = 0;

	private HttpRequestImpl(int method, String tag, List<NameValuePair> params) {
		synchronized (counterLock) {
			// The counter wraps: going from MAX_VALUE - 1 to MAX_VALUE resets it to 0, so that
			// request gets serial 0 and the next gets 1; serials are unique only until a wrap.
			if (++requestCounter >= Integer.MAX_VALUE) {
				requestCounter = 0;
			}
			serial = requestCounter;
		}
		this.method = method;
		this.tag = tag;
		this.params = params;
		this.parser = null;
		// One attempt by default; nothing in this class changes maxRetries.
		this.maxRetries = 1;
	}

	public HttpRequestImpl(int method, String tag, List<NameValuePair> params,
			byte other) {
		this(method, tag, params);
	}

	public HttpRequestImpl(String url, File uploadFile, List<NameValuePair> params,
			String fileFieldName) {
		// Uploads always use method 2, which getMethodName reports as "POST", and the url argument
		// is kept as the request tag.
		this(2, url, params);
		this.uploadFile = uploadFile;
		this.fileFieldName = fileFieldName;
		this.config = null;
	}

	@Override
	public final int getSerial() {
		return serial;
	}

	@Override
	public final int getMaxRetries() {
		return maxRetries;
	}

	@Override
	public final InputStream getResponseStream() {
		return responseStream;
	}

	@Override
	public final void releaseUrl() {
		url = null;
	}

	@Override
	public final ResponseParser<?> getParser() {
		return parser;
	}

	@Override
	public final void setParser(ResponseParser<?> parser) {
		this.parser = parser;
	}

	@Override
	public final void setCallback(RequestCallback<T> callback) {
		this.callback = callback;
	}

	@Override
	public final File getUploadFile() {
		return uploadFile;
	}

	@Override
	public final void deliverResult(T data) {
		Logger.debug("AbstractHttpRequest", "onComplete [ " + serial + " , "
				+ callback + " , " + data + " , " + tag + " ]");
		// Without a callback the outcome is only logged; deliverError below follows the same rule.
		if (callback != null) {
			callback.notifySuccess(serial, data);
		}
	}

	@Override
	public final void deliverError(HttpError error) {
		Logger.debug("AbstractHttpRequest", "onFailure [ " + serial + " , "
				+ callback + " , " + error + " , " + tag + " ]");
		if (callback != null) {
			callback.notifyFailure(serial, error);
		}
	}

	@Override
	public final List<NameValuePair> getParams() {
		return params;
	}

	@Override
	public final int getResponseCode() {
		return responseCode;
	}

	@Override
	public final String getTag() {
		return tag;
	}

	@Override
	public final String getMethodName() {
		String method = null;
		// Codes 1 to 4 map to names; any other code yields null.
		switch (this.method) {

		case 3:
			method = "delete";
			break;

		case 1:
			method = "GET";
			break;

		case 2:
			method = "POST";
			break;

		case 4:
			method = "PUT";
			break;
		}
		return method;
	}

	@Override
	public final int getMethod() {
		return this.method;
	}

	@Override
	public final void setContentType(String contentType) {
		this.contentType = contentType;
	}

	@Override
	public final String getContentType() {
		// Form encoding is the default whenever no content type was set, or null was set.
		return contentType == null ? "application/x-www-form-urlencoded"
				: contentType;
	}

	@Override
	public final String getBaseUrl() {
		return baseUrl;
	}

	@Override
	public final String getPath() {
		return path;
	}

	@Override
	public final Object getExtra() {
		return extra;
	}

	@Override
	public final RequestConfig getConfig() {
		return config;
	}

	@Override
	public final String getFileFieldName() {
		return fileFieldName;
	}

	/**
	 * No request sets a body stream or a multipart body part, so these return null.
	 */
	@Override
	public final InputStream getInputStream() {
		return null;
	}

	@Override
	public final int getTimeout() {
		// Fixed at 20 seconds for every request.
		return 20000;
	}

	@Override
	public final String getBodyPartName() {
		return null;
	}

	@Override
	public final String getBodyPartInfo() {
		return null;
	}

	@Override
	public final void onFinish() {
	}

	@Override
	public final void setConnection(Object conn) {
		this.connection = conn;
	}

	@Override
	public final boolean cancel(boolean force) {
		// A non-forced cancel first closes the response stream and then disconnects, while a
		// forced one just disconnects. The result is true only if disconnect or abort did not
		// throw. The connection is cleared in every case, so a second call returns false, and so
		// does any connection of another type.
		boolean sucess = false;
		if (this.connection != null) {
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection huc = (HttpURLConnection) connection;
				if (!force) {
					try {
						huc.getInputStream().close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					huc.disconnect();
					sucess = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (connection instanceof HttpUriRequest) {
				try {
					((HttpUriRequest) connection).abort();
					sucess = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			this.connection = null;
		}
		return sucess;
	}

}
