/*
 * Runs the procImeiInfo database procedure and records whether it succeeded as a task history
 * entry. process delegates to callDBProcedure, which treats a nonzero errCode in the returned map
 * as failure by throwing. process catches that and stores the state and message, and the finally
 * block saves the entry on both paths.
 */
package com.telnonor.rel.exe.handler_separate;

import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.dao.IbatisSearchDao;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.service.TaskService;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(value = "increImeiSeparateHandler")
@Scope(value = "prototype")
/**
 * imei增量入库，分表分库
 */
public class IncreImeiSeparateHandler extends AbstractDispatchHandler {
	private static final Logger logger = LoggerFactory.getLogger(IncreImeiSeparateHandler.class);
	private Map<String, String> params;

	@Autowired
	private IbatisSearchDao ibatisSearchDao;

	@Autowired
	private TaskService taskService;

	@Override
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	@Override
	public void process() throws Exception {
		AstHistTask tasklog = new AstHistTask();
		try {
			tasklog.setCreateDate(new Date());// 创建时间

			callDBProcedure("procImeiInfo");

			tasklog.setState("success");// 执行成功
		} catch (Exception e) {
			logger.error("【imei增量入库分表分库】 increImeiSeparateHandler 数据处理出错！");
			e.printStackTrace();
			tasklog.setState("error");// 执行失败
			tasklog.setReason(e.getMessage());// 失败原因
			// Returning here does not skip the finally block, so the error entry is still saved.
			return;
		} finally {
			saveTaskLog(tasklog);
		}
	}

	/**
	 * 执行 oracle 存储过程
	 */
	private void callDBProcedure(String sqlName) throws Exception {
		logger.info("imei增量入库分表分库，开始调用存储过程：PROC_IMEI_INFO");
		Stopwatch sw = Stopwatch.begin();
		// The procedure is reached through a query call; a nonzero errCode in its result fails
		// the run.
		Map<String, Object> resultMap = ibatisSearchDao.queryForObject(sqlName, null);
		logger.info("imei增量入库分表分库，耗时 {} ms", sw.stop());
		// errCode goes through String.valueOf before parsing, so a 0 passes whether it is stored
		// as a number or as text. A value of 1 throws with errDes in the message. A missing
		// errCode becomes "null", which fails to parse, and that is also recorded as an error.
		if (Integer.parseInt(String.valueOf(resultMap.get("errCode"))) != 0) {
			throw new Exception("存储过程PROC_IMEI_INFO执行错误：" + resultMap.get("errDes"));
		}
	}

	/*
	 * 保存 task 日志
	 */
	private void saveTaskLog(AstHistTask taskLog) {
		// Exceptions while saving are logged only and never reach process.
		try {
			taskLog.setStep("process");// 数据处理步骤
			taskLog.setEndDate(new Date());// 结束日期
			taskLog.setTaskApplication("sync");// 任务所属应用
			taskLog.setTaskHandler("increImeiSeparateHandler");// 所属handler
			taskService.saveHistTask(taskLog);
			logger.info("保存任务日志成功：increImeiSeparateHandler");
		} catch (Exception e1) {
			logger.error(new StringBuilder("保存文件处理日志出错：").append(e1.getMessage()).toString());
			e1.printStackTrace();
		}
	}
}
