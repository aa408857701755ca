/*
 * Sends a form POST with UTF-8 URL-encoded parameters and reports whether the server answered with
 * status 200, logging the outcome. Each call builds its own client and shuts its connection
 * manager down before returning.
 */
package com.telnonor.alarm.util;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpPostRequest {
	private static Logger logger = LoggerFactory.getLogger(HttpPostRequest.class);
	/**
	 * Returns true only on status 200. Any other status, or an IOException while encoding or
	 * executing the request, yields false.
	 */
	public static boolean httpPost(String url,List<NameValuePair> params){
		HttpClient httpClient=new DefaultHttpClient();
		HttpPost httpPost=new HttpPost(url);

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			HttpResponse result = httpClient.execute(httpPost);
			if(result.getStatusLine().getStatusCode() == 200){
				// 读取并释放响应内容
				EntityUtils.toString(result.getEntity());
				logger.info("post请求提交成功:" + url);
				return true;

			}else{
				logger.error("post请求提交失败:" + url);
			}
		} catch (IOException e) {
			logger.error("post请求提交失败:" + url,e);
		} finally {
			// Runs on every path, including the successful return, so the per-call client keeps no
			// connections open afterwards.
			httpClient.getConnectionManager().shutdown();
		}
		return false;
	}
	
	}
