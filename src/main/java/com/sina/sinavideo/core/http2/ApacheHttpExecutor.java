/*
 * Turns an HttpRequest into an Apache HttpClient request, sends it through the shared
 * HttpClientHolder and returns the raw response. execute picks the method from the request's
 * method code and builds the body with setRequestEntity. A POST that carries a part name, part
 * info and a body provider uses setMultipartEntity instead. execute then sets the proxy, timeouts,
 * headers and an HTTP context before sending. After the response arrives, the pooled connection's
 * socket timeout is rescaled from Content-Length so that reading the body gets its own limit.
 * executeGet does a bare GET of a URL, and shutdown and closeIdleConnections act on the holder's
 * connection manager.
 */
package com.sina.sinavideo.core.http2;

import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.sina.sinavideo.core.digest.HttpClientHolder;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.PackException;
import com.sina.sinavideo.core.http.RequestFactory;
import com.sina.sinavideo.core.upload.ProgressMultipartEntity;
import com.sina.sinavideo.request.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.conn.tsccm.BasicPooledConnAdapter;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;

/**
 * apache HttpClient 请求执行器
 */
public final class ApacheHttpExecutor implements HttpExecutor {

    /**
     * Used by every method here: it sends requests, prepares each context and supplies the
     * connection manager.
     */
    private HttpClientHolder httpClient;

    /**
     * 构造函数
     * @param holder - HttpClient 包装类型
     */
    public ApacheHttpExecutor(HttpClientHolder holder) {
        this.httpClient = holder;
    }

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
    public final HttpResponse execute(HttpRequest<?> request, String proxyHost, 
    		int proxyPort, int connectionType, String userAgent) throws Exception {
        HttpResponse response ;

        HttpRequestBase requestBase;

        // Code 1 builds a GET, 3 a DELETE, 4 a PUT with a body, and any other value a POST. In
        // every case the request tag is used as the URL.
        int method = request.getMethod();
        
        if (method == 1) {
        	requestBase = new HttpGet(request.getTag());
        } else if (method == 3){
	        requestBase = new HttpDelete(request.getTag());
        } else if(method == 4) {
        	requestBase = new HttpPut(request.getTag());
        	// setRequestEntity sends a PUT body as raw bytes or a plain file entity rather than
        	// multipart.
        	setRequestEntity((HttpEntityEnclosingRequestBase) requestBase, request);
        }else{
			requestBase = new HttpPost(request.getTag());

			String partName = request.getBodyPartName();
			String partInfo = request.getBodyPartInfo();
			RequestFactory.BodyProvider bodyProvider = null;
			// The extra can be any object. One of another type is caught here and treated as
			// having no body provider, which sends the POST through setRequestEntity.
			try {
				bodyProvider = ((RequestFactory.BodyProvider) request.getExtra());
			} catch (ClassCastException e) {
				bodyProvider = null;
			}

			// All three values must be present for the custom multipart path. partInfo is only
			// checked for null, and its content is not sent.
			if (partName == null || partInfo == null || bodyProvider == null) {
				setRequestEntity((HttpEntityEnclosingRequestBase) requestBase,request);
			} else {
				setMultipartEntity((HttpPost) requestBase, request, partName,
						partInfo, bodyProvider);
			}
		}
        request.setConnection(requestBase);

        int requestTimeout = request.getTimeout();

        // A proxy is applied only on a mobile connection with a non-empty host and a positive port.
        if (connectionType == ConnectivityManager.TYPE_MOBILE && proxyHost != null && proxyHost.length() > 0 && proxyPort > 0) {
            BasicHttpParams params = new BasicHttpParams();
            params.setParameter(ConnRoutePNames.DEFAULT_PROXY,
            		new HttpHost(proxyHost, proxyPort));
            applyTimeouts(params, connectionType, requestTimeout);
            requestBase.setParams(params);
        } else {
        	// Identical to the proxy branch except that no DEFAULT_PROXY route is set. In both
        	// branches fresh params replace whatever the request base held.
        	BasicHttpParams params = new BasicHttpParams();
            applyTimeouts(params, connectionType, requestTimeout);
            requestBase.setParams(params);
        }

        if (request.getInputStream() != null && connectionType==ConnectivityManager.TYPE_MOBILE) {
        	// This is set after applyTimeouts so that stream uploads over mobile always end up
        	// with a 40 s socket timeout.
        	requestBase.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 40000);
        }
        
        
        if (!TextUtils.isEmpty(userAgent)) {
        	requestBase.addHeader("User-Agent", userAgent);
        }
        
        // gzip is requested on every call, and this method does not decompress the response
        // itself.
        requestBase.addHeader("Accept-Encoding", "gzip");
        
        BasicHttpContext context = new BasicHttpContext();
        // The holder fills the context before sending. After execute, the same context carries the
        // http.connection attribute read below.
        this.httpClient.prepareContext(context);

        response = this.httpClient.execute(requestBase, context);

        // The connection is cast to BasicPooledConnAdapter so that its socket timeout can be
        // changed while the rest of the body is read.
        BasicPooledConnAdapter connection = (BasicPooledConnAdapter) context.getAttribute("http.connection");
        Header contentLength = response.getFirstHeader("Content-Length");
        // The socket timeout is rescaled from Content-Length, but only when the request timeout is
        // non-negative. Wi-Fi uses length/10 with a floor of 30000; other connections use
        // length/2 with a floor of 45000. For example, 1,000,000 bytes gives 100000 or 500000, and
        // 200,000 bytes over Wi-Fi gives 20000, which is raised to 30000. A non-numeric
        // header makes parseLong throw NumberFormatException.
        if (requestTimeout >= 0 && contentLength != null) {
            long l = Long.parseLong(contentLength.getValue());
            int timeOut = 0;
            if (connectionType == ConnectivityManager.TYPE_WIFI) {
            	timeOut = (int) (l / 10);
            	if (timeOut <= 30000) {
                    timeOut = 30000;
                }
            } else {
            	timeOut = (int) (l / 2);
            	if (timeOut <= 45000) {
                    timeOut = 45000;
                }
            }
            connection.setSocketTimeout(timeOut);
        }

        return response;
    }

    /**
     * A non-negative timeout is used for both the connect and the socket timeout; in HttpClient, 0
     * means no limit. A negative value selects defaults: 20 s/30 s for Wi-Fi, and 25 s/45 s
     * otherwise.
     */
    private static void applyTimeouts(HttpParams params, int connectionType, int timeout) {
        if (timeout >= 0) {
            HttpConnectionParams.setConnectionTimeout(params, timeout);
            HttpConnectionParams.setSoTimeout(params, timeout);
        } else {
        	switch (connectionType) {
	        // The mobile case and the default case set the same values.
	        case ConnectivityManager.TYPE_MOBILE:
	                HttpConnectionParams.setConnectionTimeout(params, 25000);
	                HttpConnectionParams.setSoTimeout(params, 45000);
	                break;
	        case ConnectivityManager.TYPE_WIFI:
	                HttpConnectionParams.setConnectionTimeout(params, 20000);
	                HttpConnectionParams.setSoTimeout(params, 30000);
	                break;
	        default:
	                HttpConnectionParams.setConnectionTimeout(params, 25000);
	                HttpConnectionParams.setSoTimeout(params, 45000);
        	}
        }
    }

    /**
     * 关闭HttpClient
     */
    @Override
    public final void shutdown() {
    	// shutdown does nothing when either the holder or its connection manager is null.
    	if( httpClient != null && httpClient.getConnectionManager() != null )
    		httpClient.getConnectionManager().shutdown();
    }

    /**
     * 关闭HttpClient的空闲连接
     */
    @Override
    public final void closeIdleConnections() {
    	try{
        // An idle time of 0 closes every connection that is idle at this moment.
        httpClient.getConnectionManager().closeIdleConnections(0L, 
        		TimeUnit.SECONDS);
    	}catch(ArithmeticException e){
    		e.printStackTrace();
    	}
    }

    /**
     * Chooses the body in this order: the input stream, then the upload file, then URL-encoded
     * params, else no body. A PUT sends the stream or file as it is. A POST wraps it in a
     * progress-reporting multipart entity after a text part for each param.
     */
    private static void setRequestEntity(HttpEntityEnclosingRequestBase request,
    		HttpRequest<?> httpRequest) throws PackException, InternalException {
        try {
            List<NameValuePair> list = httpRequest.getParams();
            InputStream inputStream = httpRequest.getInputStream();
            File file = httpRequest.getUploadFile();
            if (inputStream != null) {
                ByteArrayOutputStream byteArrayOutputStream = null;
                try {
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    // The whole stream is buffered in memory first, because ByteArrayEntity and
                    // ByteArrayBody both need a byte array. The input stream itself is not closed
                    // here.
                    byte[] bytes = new byte[1024];
                    int count = 0;
                    // read returns -1 at the end of the stream, and the loop also stops if it
                    // returns 0.
                    while ((count = inputStream.read(bytes)) > 0) {
                        byteArrayOutputStream.write(bytes, 0, count);
                    }
                    if (request instanceof HttpPut) {
                        request.setEntity(new ByteArrayEntity(byteArrayOutputStream.toByteArray()));
                    } else {
                        ProgressMultipartEntity entity = createMultipartEntity(list);
                        entity.setProgressListener(httpRequest.getConfig());
                        // The byte part gets an empty file name, while the file branch below lets
                        // FileBody supply the name.
                        entity.addPart(httpRequest.getFileFieldName(), new ByteArrayBody(
                        		byteArrayOutputStream.toByteArray(), 
                        		httpRequest.getContentType(), ""));
                        request.setEntity(entity);
                    }
                } catch (IOException e) {
                    // A failure while reading the stream is wrapped with code 2045.
                    throw new InternalException(2045,e);
                } finally {
                	try {
                        if (byteArrayOutputStream != null) {
							byteArrayOutputStream.close();
						}        
                    } catch (IOException e) {
						e.printStackTrace();
					} 
                }
            } else if (file != null) {
                if (request instanceof HttpPut) {
                    request.setEntity(new FileEntity(file, httpRequest.getContentType()));
                } else {
                    ProgressMultipartEntity entity = createMultipartEntity(list);
                    entity.setProgressListener(httpRequest.getConfig());
                    entity.addPart(httpRequest.getFileFieldName(), new FileBody(file, httpRequest.getContentType()));
                    request.setEntity(entity);
                }
            } else if (list != null && list.size() > 0) {
                // Reached only when there is neither a stream nor a file. The params go out
                // URL-encoded in UTF-8 as a form body.
                request.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
        	// Failures from the UTF-8 form entity, or from StringBody in createMultipartEntity,
        	// become PackException.
        	throw new PackException(e);
        }
    }

    /**
     * Builds a browser-compatible multipart body with one text part per param, followed by the
     * provider's body under partName. An entity is set only when the param list has at least one
     * entry.
     */
    private static void setMultipartEntity(HttpPost request, HttpRequest<?> httpRequest,
    		String partName, String partInfo, RequestFactory.BodyProvider bodyProvider) 
    					throws PackException, InternalException {
        List<NameValuePair> list = httpRequest.getParams();
        if (list != null && list.size() > 0) {
            if (partName != null && partInfo != null && bodyProvider != null) {
                try {
                    MultipartEntity entity = new MultipartEntity(
                    		HttpMultipartMode.BROWSER_COMPATIBLE);
                    Iterator<NameValuePair> iterator = list.iterator();

                    while (iterator.hasNext()) {
                        NameValuePair pair = iterator.next();
                        // A null value is sent as an empty part, as createMultipartEntity does.
                        entity.addPart(pair.getName(), new StringBody(pair.getValue() == null ? "" : pair.getValue()));
                    }
                    ContentBody body = bodyProvider.getBody();
                    if (body == null) {
                        // If the provider returns no body, the request fails with code 2004
                        // instead of sending the params alone.
                        throw new InternalException(2004, "Content body is null");
                    }
                    entity.addPart(partName, body);
                    request.setEntity(entity);
                } catch (UnsupportedEncodingException e) {
                	throw new PackException(e);
                } catch (InternalException e) {
                	throw e;
                }
            }
        }
    }

    @Override
    public final HttpResponse executeGet(String proxyHost, int proxyPort,
    		int connectionType, String userAgent, String url) throws Exception {
    	HttpGet httpGet = new HttpGet(url);
    	httpGet.addHeader("Accept-Encoding", "gzip");
		// Only the URL and the gzip header are used here. The proxy, connection type and user-agent
		// arguments are not read.
		return httpClient.execute(httpGet);
    }
    
    /**
     * With params, each one becomes a browser-compatible text part. With none, a
     * ProgressMultipartEntity from the no-argument constructor is returned. Either way the caller
     * then adds the file or byte part.
     */
    private static ProgressMultipartEntity createMultipartEntity(
    		List<NameValuePair> list) throws UnsupportedEncodingException {
        ProgressMultipartEntity entity;
        if (list != null && list.size() > 0) {
            entity = new ProgressMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            Iterator<NameValuePair> iterator = list.iterator();

            while (iterator.hasNext()) {
                NameValuePair pair = iterator.next();
                String value = pair.getValue();
                // TextUtils.isEmpty is true for null, so a null value becomes an empty part
                // instead of being passed to StringBody.
                if (TextUtils.isEmpty(value)) {
                    value = "";
                }

                entity.addPart(pair.getName(), new StringBody(value));
            }
        } else {
            entity = new ProgressMultipartEntity();
        }

        return entity;
    }
}
