/*
 * Runs the same requests with HttpURLConnection and repackages the result as an Apache
 * BasicHttpResponse. execute and executeGet both go through doExecute. doExecute opens the
 * connection, through an HTTP proxy on mobile when one is given, and sets timeouts and headers. It
 * then writes any body with writeRequestBody and its multipart helpers, and copies the status,
 * headers and body stream into the response. The cookies map lives as long as the instance: one
 * name=value pair from each response's Set-Cookie is stored and sent back in a Cookie header on
 * later calls. shutdown and closeIdleConnections do nothing here.
 */
package com.sina.sinavideo.core.http2;

import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.http.RequestFactory;
import com.sina.sinavideo.request.HttpRequest;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * UrlConnection 请求执行器
 */
public final class UrlConnectionExecutor implements HttpExecutor {

	private final SSLSocketFactory sslSocketFactory = null;
	
	/**
	 * Cookie pairs taken from Set-Cookie responses, kept for the life of this executor and written
	 * into later requests.
	 */
	private final Map<String, String> cookies = new HashMap<String, String>();
	
    private final CookieStore cookieStore = new BasicCookieStore();

	/**
	 * 请求执行
	 * @param request - 请求包<HttpRequest>
	 * @param proxyHost - 代理主机
	 * @param proxyPort - 代理端口
	 * @param connectionType - 网络连接类型
	 * @param userAgent - 请求头信息
	 * @return 请求响应数据<HttpResponse>
	 */
	@Override
	public final HttpResponse execute(HttpRequest<?> request, String proxyHost, int proxyPort,
			int connectionType, String userAgent) throws Exception {
		return doExecute(request, proxyHost, proxyPort, connectionType,userAgent, null);
	}

    /**
     * 关闭HttpClient
     */
    @Override
    public final void shutdown() {
    }

    /**
     * 关闭HttpClient的空闲连接
     */
    @Override
    public final void closeIdleConnections() {
    	
    }
    
    /**
     * getInputStream throws on error statuses, so the error stream is used instead and a 4xx or
     * 5xx body still reaches the caller. The length is -1 when unknown. The connection is not
     * disconnected here, because the entity reads from it later.
     */
    private static HttpEntity toHttpEntity(HttpURLConnection c) {
        BasicHttpEntity httpEntity = new BasicHttpEntity();
        InputStream in = null;
        try {
        	in = c.getInputStream();
        } catch (IOException e) {
        	in = c.getErrorStream();
        }
        httpEntity.setContent(in);
        httpEntity.setContentLength(c.getContentLength());
        httpEntity.setContentEncoding(c.getContentEncoding());
        httpEntity.setContentType(c.getContentType());
        return httpEntity;
    }
	
	/**
	 * streamOnly is true for PUT, which sends the stream or file bytes unchanged. For POST it is
	 * false, and the bytes are wrapped with the params as multipart. The body is chosen in this
	 * order: stream, then file, then params as a form string, else nothing is written.
	 */
	private static void writeRequestBody(HttpURLConnection c, HttpRequest<?> request, boolean streamOnly) throws IOException, InternalException {
		List<NameValuePair> pairs = request.getParams();
		InputStream in = request.getInputStream();
		File f = request.getUploadFile();
		// The same boundary goes into the Content-Type header and into every part delimiter
		// written below.
		final String BOUNDARY = "WLKxJ2F76";
		// Multipart is declared for a non-stream-only body that has a stream or a file, with or
		// without params, as that body is written as multipart. Otherwise the request's own
		// content type is sent.
		if (streamOnly || (in == null && f == null)) {
			c.addRequestProperty("Content-Type", request.getContentType());
		} else {
			StringBuilder contentType = new StringBuilder();
			contentType.append("multipart/form-data; boundary=");
			contentType.append(BOUNDARY);
			c.setRequestProperty("Content-Type", contentType.toString());
		}
		if (in != null) {
			c.setDoOutput(true);
			// Opening the output stream sends the request headers, so Content-Type has to be set
			// before this point.
			DataOutputStream output = new DataOutputStream(c.getOutputStream());
			if (!streamOnly) {
				writeFormFields(pairs, BOUNDARY, output);
				// A stream has no file name of its own, so the literal fileName is sent as its
				// name.
				writeFilePart(in, BOUNDARY, output, request.getFileFieldName(), request.getContentType(),"fileName");
				writeMultipartEnd(BOUNDARY, output);
			} else {
				copyStream(in, output);
			}
			output.flush();
			output.close();
		} else if (f != null) {
			FileInputStream fileInput = new FileInputStream(f);
			c.setDoOutput(true);
			DataOutputStream output = null;
			// Both streams are closed when writing fails too.
			try {
				output = new DataOutputStream(c.getOutputStream());
				if (!streamOnly) {
					writeFormFields(pairs, BOUNDARY, output);
					writeFilePart(fileInput, BOUNDARY, output, request.getFileFieldName(), request.getContentType(), f.getName());
					writeMultipartEnd(BOUNDARY, output);
				} else {
					copyStream(fileInput, output);
				}
				output.flush();
			} finally {
				fileInput.close();
				if (output != null) {
					output.close();
				}
			}
		} else if (pairs != null && pairs.size() > 0) {
			StringBuilder builder = new StringBuilder();
			RequestFactory.appendParams(builder, pairs);
			// The form string is converted with the platform's default charset.
			byte[] body = builder.toString().getBytes();
			if (body != null) {
				c.setDoOutput(true);
				DataOutputStream output = new DataOutputStream(c.getOutputStream());
				output.write(body);
				output.flush();
				output.close();
			}
		}

	}
	
	@Override
	public final HttpResponse executeGet(String proxyHost, int proxyPort,
			int connectionType, String userAgent, String url) throws Exception {
		return doExecute(null, proxyHost, proxyPort, connectionType,userAgent, url);
	}
	
	private HttpResponse doExecute(HttpRequest<?> request, String proxyHost, int proxyPort,
			int connectionType, String userAgent, String urlstr) throws Exception {
		BasicHttpResponse result = null;
		boolean hasRequest = request != null;
		// Without a request the url argument is used, so executeGet depends on a non-null url.
		URL url = new URL(hasRequest ? request.getTag() : urlstr);
		HttpURLConnection c;
		if (connectionType == ConnectivityManager.TYPE_MOBILE && proxyHost != null && proxyHost.length() > 0
				&& proxyPort > 0) {
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
					proxyHost, proxyPort));
			c = (HttpURLConnection) url.openConnection(proxy);
		} else {
			c = (HttpURLConnection) url.openConnection();
		}
		// The request's timeout is used when there is one; otherwise 25000 on mobile and
		// 20000 for the rest. A value of 0 or less leaves the connection's defaults in place.
		int timeout;
		if (hasRequest) {
			request.setConnection(c);
			timeout = request.getTimeout();
		} else if (connectionType == ConnectivityManager.TYPE_MOBILE) {
			timeout = 25000;
		} else {
			timeout = 20000;
		}
		
		if (timeout > 0) {
			c.setConnectTimeout(timeout);
			c.setReadTimeout(timeout);
		}
		// Caching is turned off, so each call goes to the server.
		c.setUseCaches(false);
		c.setDoInput(true);
		if ("https".equals(url.getProtocol()) && sslSocketFactory!=null) {
			((HttpsURLConnection) c).setSSLSocketFactory(sslSocketFactory);
		}
		if (!TextUtils.isEmpty(userAgent)) {
			c.setRequestProperty("User-Agent", userAgent);
		}
		if (cookies.size() > 0) {
			c.setRequestProperty("Cookie", buildCookieHeader());
		}

		if (hasRequest) {
			// The same method codes as ApacheHttpExecutor: 1 is GET, 3 DELETE, 4 PUT with the body
			// as it is, and anything else POST with a multipart or form body.
			switch (request.getMethod()) {
			case 1:
				c.setRequestMethod("GET");
				break;
			case 3:
				c.setRequestMethod("DELETE");
				break;
			case 4:
				c.setRequestMethod("PUT");
				writeRequestBody(c, request, true);
				break;
			default:
				c.setRequestMethod("POST");
				writeRequestBody(c, request, false);
			}
		} else {
			c.setRequestMethod("GET");
		}
		
		ProtocolVersion protocolVersion = new ProtocolVersion(url.getProtocol(), 1, 1);
		// getResponseCode sends the request if needed and reads the status. It returns -1 when the
		// response is not valid HTTP.
		if (c.getResponseCode() == -1) {
			throw new InternalException("Could not retrieve response code from HttpUrlConnection.");
		}
		BasicStatusLine statusLine = new BasicStatusLine(protocolVersion, c.getResponseCode(), c.getResponseMessage());
		result = new BasicHttpResponse(statusLine);
		result.setEntity(toHttpEntity(c));

		// Only the first value of each header is copied, so a repeated header keeps just one
		// value. The null key holds the status line and is skipped.
		Map<String, List<String>> headers = c.getHeaderFields();
		
		Iterator<Entry<String, List<String>>> iterator = headers.entrySet().iterator();
		
		while (iterator.hasNext()) {
			Entry<String, List<String>> next = iterator.next();
			
			if (next.getKey() != null) {
				BasicHeader header = new BasicHeader(next.getKey(), next.getValue().get(0));
				result.addHeader(header);
			}
		}
		
		String cookie;
		if ((cookie = c.getHeaderField("Set-Cookie")) != null) {
			// Only the first Set-Cookie header is read, up to and including its first ';'. For
			// example, "sid=abc; Path=/" becomes "sid=abc;", which splits at its first '=' into
			// "sid" and "abc;", so a value such as "YWI=;" keeps its own '='. A header without ';'
			// gives an empty string, and nothing is stored.
			String[] cookieParts = cookie.substring(0, cookie.indexOf(";") + 1).split("=", 2);
			if (cookieParts.length > 1) {
				cookies.put(cookieParts[0], cookieParts[1]);
			}
		}
		return result;
	}

	private static void writeFormFields(List<NameValuePair> pairs, String boundary,
			DataOutputStream output) throws IOException {
		if (pairs == null || pairs.size() <= 0) {
			return;
		}
		for (NameValuePair pair : pairs) {
			
			String value = pair.getValue();
			// Each field is a --boundary line, its Content-Disposition header, a blank line, then
			// the value passed through RequestFactory.encodeParam.
			output.writeBytes(new StringBuilder("--").append(boundary).append("\r\n").toString());
			output.writeBytes("Content-Disposition: form-data; name=\"" + pair.getName() + "\"\r\n");
			output.writeBytes("\r\n");
			output.writeBytes(RequestFactory.encodeParam(value) + "\r\n");
		}
	}

	private static void writeFilePart(InputStream inputStream, String boundary,
			DataOutputStream output, String formField, String contentType,
			String fileName) throws IOException {
		output.writeBytes(new StringBuilder("--").append(boundary).append("\r\n").toString());
		// The file part names its form field and the file name encoded by
		// RequestFactory.encodeParam, then copies the raw bytes after the Content-Type and blank
		// line.
		output.writeBytes("Content-Disposition: form-data; name=\"" + formField + "\"; filename=\""
						+ RequestFactory.encodeParam(fileName) + "\"\r\n");
		output.writeBytes("Content-Type: " + contentType + "\r\n");
		output.writeBytes("\r\n");
		copyStream(inputStream, output);
		output.writeBytes("\r\n");
	}

	private static void writeMultipartEnd(String boundary,
			DataOutputStream output) throws IOException {
		// The closing delimiter is --boundary--, and one extra blank line follows it.
		output.writeBytes(new StringBuilder("--").append(boundary).append("--\r\n").toString());
		output.writeBytes("\r\n");
	}

    private static void copyStream(InputStream in, DataOutputStream output) throws IOException {
        // Copies in chunks of 8192 bytes until read returns -1. The input stream is not closed
        // here.
        byte[] buf = new byte[8192];
        int b;
        while ((b = in.read(buf)) != -1) {
            output.write(buf, 0, b);
        }
    }
	
    /**
     * Joins the stored pairs as name=value in HashMap iteration order.
     */
    private String buildCookieHeader() {
        Set<Entry<String, String>> kv = this.cookies.entrySet();
        StringBuilder builder = new StringBuilder();
        for(Entry<String, String> entry : kv) {
            builder.append(entry.getKey())
                    .append("=")
                    .append(entry.getValue());
        }
        String cookie = builder.toString();
        builder.delete(0, builder.length());
        return cookie;
    }
    
}
