/*
 * Runs one daily import pass in a fixed order. Four stages each empty a staging table through a
 * named iBATIS statement and then call a service to parse that day's files. A stored procedure is
 * then called with a start date built from the "dateStr" parameter. The prototype scope gives each
 * Spring lookup its own instance and its own params. setParams must run before process, because
 * process reads params without a null check.
 */
package com.telnonor.boss.exe.handler;

import com.telnonor.base.utils.DateUtils;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.base.utils.Timer;
import com.telnonor.boss.service.BossMemStatusIncrService;
import com.telnonor.boss.service.GroupIncrService;
import com.telnonor.boss.service.GroupMemIncrService;
import com.telnonor.boss.service.GroupMemberIncrService;
import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.service.IbatisSearchService;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Title: BOSS订购关系信息增量数据采集解析入库 每天采集、解析入库
 * </p>
 * <p>
 * Description: BOSS基表数据日增量采集解析入库
 * </p>
 * 
 */
@Component("bossDayOrderInfoImportHandler")
@Scope("prototype")
public class  BossDayOrderInfoImportHandler extends AbstractDispatchHandler {

	private static Logger logger = LoggerFactory.getLogger(BossDayOrderInfoImportHandler.class);
	/**
	 * Set by setParams; process reads only the "dateStr" key.
	 */
	private Map<String, String> params;
	@Autowired
	private GroupIncrService groupIncrService;
	@Autowired
	IbatisSearchService ibatisSearchService;
	@Autowired
	private GroupMemIncrService groupMemIncrService;
	@Autowired
	private GroupMemberIncrService groupMemberIncrService;
	@Autowired
	private BossMemStatusIncrService bossMemStatusIncrService;

	@Override
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	@Override
	public void process() throws Exception {
		// 采集当日集团信息增量文件
		List<String> newEcCodeList = new ArrayList<String>();
		// Each stage has its own try/catch, so a failure is logged and rethrown, and neither the
		// later stages nor the procedure call run.
		try {
			logger.info("开始解析集团信息文件!");
			// Starts the timing that the matching Timer.end call at the end of this stage closes
			// and labels.
			Timer.start();
			// 清空中间表
			ibatisSearchService.deleteObject("truncateGroupIncrTemp", null);
			// 解析集团信息文件
			newEcCodeList.addAll(groupIncrService.analyseNGBOSSEcInfoFiles());
			// The NGBOSS parse results are added before the PN results, so the list keeps call
			// order.
			newEcCodeList.addAll(groupIncrService.analysePNEcInfoIncrFiles());
			Timer.end("解析集团信息文件");
		} catch (Exception e) {
			logger.error("解析集团信息文件时发生错误!", e);
			throw e;
		}

		try {
			logger.info("开始解析成员套餐信息文件!");
			Timer.start();
			// 清空中间表
			ibatisSearchService.deleteObject("truncateGroupMemIncrTemp", null);
			// 解析成员套餐信息文件
			groupMemIncrService.analyseGroupMemFiles();
			Timer.end("解析成员套餐信息文件");
		} catch (Exception e) {
			logger.error("解析成员套餐信息文件时发生错误!", e);
			throw e;
		}

		try {
			logger.info("开始解析成员状态信息文件!");
			Timer.start();
			// 清空中间表
			ibatisSearchService.deleteObject("truncateGroupMemberIncrTemp", null);
			// 解析专网专号个人信息文件
			groupMemberIncrService.analyseGroupMemberFiles();
			Timer.end("解析成员状态信息文件");
		} catch (Exception e) {
			logger.error("解析成员状态信息文件时发生错误!", e);
			throw e;
		}
		
		try {
			logger.info("开始解析物联卡用户状态日增量同步文件!");
			Timer.start();
			// 清空中间表
			ibatisSearchService.deleteObject("truncateBossMemStatusIncrTemp", null);
			// 执行文件解析逻辑
			bossMemStatusIncrService.analyseGroupMemStatusFiles();
			Timer.end("解析物联卡用户状态日增量同步文件");
		} catch (Exception e) {
			logger.error("解析物联卡用户状态日增量同步文件时发生错误!", e);
			throw e;
		}
		
		Map<String, Object> dataParam = new HashMap<String, Object>();
		// A missing key returns null, which isNotBlank rejects, so the else branch supplies today.
		String startDateStr =  params.get("dateStr");
		// Example: "20170412" passes both checks and becomes 2017-04-12. "2017412" has 7
		// characters, so it falls through to today.
		if (StringUtils.isNotBlank(startDateStr) && startDateStr.length() == 8) {
			dataParam.put("startDate", new java.sql.Date(DateUtils.parseDate(startDateStr, "yyyyMMdd").getTime()));
		} else {
			// Built from the current instant, so its milliseconds include the time of day at which
			// the job runs.
			dataParam.put("startDate", new java.sql.Date(new java.util.Date().getTime()));
		}
		
		// 日增量订购关系入库
		logger.info("日增量订购关系入库，调用存储过程：PROC_DAY_ORDER_REL");
		Stopwatch sw = Stopwatch.begin();
		// This runs only when every parse stage above has succeeded.
		ibatisSearchService.queryForObject("callProcDayOrderRel", dataParam);
		logger.info("调用存储过程:PROC_DAY_ORDER_REL耗时 {} ms", sw.stop());
	}

	
	/**
	 * Prints the date from a fixed string, parsed the same way as in process, as 2017-04-12. It
	 * uses no params and no service.
	 */
	public static void main(String [] args){
		
		String startDateStr =  "20170412";

			System.out.println(new java.sql.Date(DateUtils.parseDate(startDateStr, "yyyyMMdd").getTime()));
			
	} 
	
}
