/*
 * Sends one GET with a fresh HttpClient per call and returns the body only on status 200. Other
 * outcomes are logged and turned into null, and the client is closed in every case.
 */
package com.telnonor.base.utils;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP 请求工具类
 */
public class HttpUtils {
	private static Logger logger = LoggerFactory.getLogger(HttpUtils.class);

	/**
	 * 发送 GET 请求，返回响应内容；状态码非 200 或请求出错时记录日志并返回 null。
	 */
	public static String doGet(String url) {
		CloseableHttpClient httpClient = HttpClients.createDefault();
		try {
			CloseableHttpResponse response = httpClient.execute(new HttpGet(url));
			try {
				// The body is read before the status check, so non-200 responses are still
				// consumed before close; UTF-8 applies only when the response names no charset.
				String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
				int status = response.getStatusLine().getStatusCode();
				if (status == 200) {
					logger.info("get请求成功:" + url);
					return body;
				}
				logger.error("get请求失败:" + url + "，状态码：" + status);
			} finally {
				response.close();
			}
		} catch (IOException e) {
			logger.error("get请求失败:" + url, e);
		} finally {
			try {
				httpClient.close();
			} catch (IOException e) {
				logger.warn("关闭HttpClient出错", e);
			}
		}
		return null;
	}
}
