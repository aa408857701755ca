/*
 * Scheduled handler that processes shared-pool members whose packages have expired and records the
 * run in the task history. process runs the queryM2dPackageDisable query with an empty parameter
 * map and hands its results to an InvalidRowHandler built on the same DAO, then saves an
 * AstHistTask marked success or error through TaskService.
 */
package com.telnonor.sharepool.exe.handler;

import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.dao.IbatisSearchDao;
import com.telnonor.sharepool.exe.rowHandler.InvalidRowHandler;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.service.TaskService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("deleteInvalidPackageHandler")
@Scope("prototype")
public class DeleteInvalidPackageHandler extends AbstractDispatchHandler {
	private static Logger logger = LoggerFactory
			.getLogger(DeleteInvalidPackageHandler.class);
	@Autowired
	private TaskService taskService;
	@Autowired
	IbatisSearchDao ibatisSearchDao;

	/**
	 * Takes no parameters; anything passed in is ignored.
	 */
	@Override
	public void setParams(Map<String, String> params) {

	}

	@Override
	public void process() throws Exception {
		logger.info("开始对套餐失效的共享成员处理...");
		AstHistTask tasklog = new AstHistTask();
		tasklog.setCreateDate(new Date());
		tasklog.setExecuteDate(new Date());
		try {
			Map<String, Object> dataParam = new HashMap<String, Object>();
			InvalidRowHandler ir = new InvalidRowHandler(
					this.ibatisSearchDao);
			// Any exception here is caught below and stored as the task reason, so process does
			// not rethrow it and the task log is still saved.
			ibatisSearchDao
					.queryWithRowHandler("queryM2dPackageDisable", dataParam, ir);
			tasklog.setState("success");
		} catch (Exception e) {
			e.printStackTrace();
			tasklog.setState("error");
			tasklog.setReason(e.getMessage());
			logger.warn("套餐失效的共享成员处理结束");
		}
		logger.info("失效套餐处理结束");
		saveTaskLog(tasklog);

	}

	/**
	 * Fills the fixed step, application and handler fields and the end time; a failure to save is
	 * logged and swallowed so it never escapes process.
	 */
	private void saveTaskLog(AstHistTask taskLog) {
		// 保存日志
		try {
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());
			taskLog.setTaskApplication("sync");
			taskLog.setTaskHandler("deleteInvalidPackageHandler");

			taskService.saveHistTask(taskLog);
			logger.info("保存任务日志成功：" + "deleteInvalidPackageHandler");
		} catch (Exception e1) {
			logger.error("保存文件处理日志出错："+ e1.getMessage());
			e1.printStackTrace();
		}

	}

}
