/*
 * Dispatch task that runs the batch product-change file import each time process is called, timing
 * the run and logging its start and end. Exceptions thrown by the service are logged here and not
 * passed to the caller. The bean is prototype-scoped, and setParams only stores the given map.
 */
package com.telnonor.prodChg.exe.handler;

import com.telnonor.base.utils.Timer;
import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.prodChg.service.BatchProdChgService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 批量GPRS、套餐修改、套餐叠加文件解析任务
 *
 */
@Component("batchProdChgImportHandler")
@Scope("prototype")
public class BatchProdChgImportHandler extends AbstractDispatchHandler {

	private static Logger logger = LoggerFactory.getLogger(BatchProdChgImportHandler.class);
	private Map<String, String> params;
	@Autowired
	private BatchProdChgService batchProdChgService;
	
	@Autowired
	IbatisSearchService ibatisSearchService;

	@Override
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	@Override
	public void process() throws Exception {
		try {
			logger.info("开始解析批量GPRS、套餐修改、套餐叠加文件!");
			Timer.start();
			
			batchProdChgService.analyseProdChgInfoFiles();
			Timer.end("解析解析批量GPRS、套餐修改、套餐叠加文件");
			logger.info("结束解析批量GPRS、套餐修改、套餐叠加文件!");
		} catch (Exception e) {
			logger.error("解析解析批量GPRS、套餐修改、套餐叠加文件发生错误!", e);
		}

	}

	

}
