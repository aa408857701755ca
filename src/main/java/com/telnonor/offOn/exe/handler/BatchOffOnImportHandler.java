/*
 * Runs the batch stop/start file analysis as a prototype-scoped dispatch step, timing it with
 * Timer and logging its start and end. Any exception from the service is logged and swallowed, so
 * process() never actually throws despite its declaration. The params map is stored but not read
 * in this class.
 */
package com.telnonor.offOn.exe.handler;

import com.telnonor.base.utils.Timer;
import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.offOn.service.BatchOffOnService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 停开机落地handler
 */
@Component("batchOffOnImportHandler")
@Scope("prototype")
public class BatchOffOnImportHandler extends AbstractDispatchHandler {

	private static Logger logger = LoggerFactory.getLogger(BatchOffOnImportHandler.class);
	private Map<String, String> params;

	@Autowired
	private BatchOffOnService batchOffOnService;

	@Autowired
	IbatisSearchService ibatisSearchService;

	@Override
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	@Override
	public void process() throws Exception {
		try {
			logger.info("开始解析批量停开机文件!");
			Timer.start();
			//解析停开机文件
			batchOffOnService.analyseOffOnInfoFiles();
			Timer.end("解析批量停开机文件");
			logger.info("结束批量停开机文件!");
		} catch (Exception e) {
			logger.error("解析批量停开机文件发生错误!", e);
		}
	}

}
