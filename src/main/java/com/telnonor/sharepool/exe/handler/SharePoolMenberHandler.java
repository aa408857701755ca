/*
 * Runs the share-pool member statistics job by delegating to
 * SharePoolMenberService.statisticsPoolMenber between a Timer start and end call, logging before
 * and after. It takes no parameters, and unlike the invalid-package handler it catches nothing.
 */
package com.telnonor.sharepool.exe.handler;

import com.telnonor.base.utils.Timer;
import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.sharepool.service.SharePoolMenberService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/***
 * 定时集团流量共享池
 */
@Component("sharePoolMenberHandler")
@Scope("prototype")
public class SharePoolMenberHandler extends AbstractDispatchHandler {
	private static Logger logger = LoggerFactory
			.getLogger(SharePoolMenberHandler.class);
 
	@Autowired
	private SharePoolMenberService sharePoolMenberService;

	@Override
	public void setParams(Map<String, String> params) {
	}

	@Override
	public void process() throws Exception {

		logger.info("开始对昨天开通流量共享池的集团进行成员统计");
		Timer.start();
		// No try block here: an exception skips the Timer end call and the closing log line and
		// propagates out of process.
		sharePoolMenberService.statisticsPoolMenber();
		Timer.end("结束对昨天开通流量共享池的集团进行成员统计");
		logger.info("结束对昨天开通流量共享池的集团进行成员统计");

	}

}
