package com.sina.sinavideo.core.http2;

import com.sina.sinavideo.request.HttpRequest;

import org.apache.http.HttpResponse;

/**
 * 基本请求执行器
 */
public interface HttpExecutor {
	
	/**
	 * 执行请求
	 * @param request - 请求包
	 * @param proxyHost - 代理主机
	 * @param proxyPort - 代理端口
	 * @param connectionType - 网络连接类型
	 * @param userAgent - 请求头User-Agent
	 * @return HttpResponse
	 */
	HttpResponse execute(HttpRequest<?> request, String proxyHost, int proxyPort, 
			int connectionType, String userAgent) throws Exception;

	/**
	 * 关闭请求执行器
	 */
	void shutdown();

	/**
	 * 关闭空闲请求
	 */
	void closeIdleConnections();

	/**
	 * 执行 GET 请求
	 */
	HttpResponse executeGet(String proxyHost, int proxyPort,
			int connectionType, String userAgent, String url) throws Exception;
	
}
