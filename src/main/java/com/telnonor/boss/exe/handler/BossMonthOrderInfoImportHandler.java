/*
 * Runs one monthly full import in a fixed order. Three stages clear full staging tables through
 * named iBATIS statements and then call services to parse the full files. A stored procedure is
 * then called with a start date. setParams must come before process, which reads params without a
 * null check. Without a usable 8-character dateStr, the start date falls back to a value derived
 * from the current month, where the daily handler falls back to the current instant.
 */
package com.telnonor.boss.exe.handler;

import com.telnonor.base.utils.DateTimeUtil;
import com.telnonor.base.utils.DateUtils;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.base.utils.Timer;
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
 * Title: BOSS 订购关系信息全量数据采集解析入库
 * </p>
 * <p>
 * Description: BOSS基表数据全量采集解析入库
 * </p>
 * 
 */
@Component("bossMonthOrderInfoImportHandler")
@Scope("prototype")
public class BossMonthOrderInfoImportHandler extends AbstractDispatchHandler {

	private static Logger logger = LoggerFactory.getLogger(BossMonthOrderInfoImportHandler.class);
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

	@Override
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	@Override
	public void process() throws Exception {
		// 采集集团信息全量文件
		List<String> newEcCodeList = new ArrayList<String>();
		// Each stage logs its own exception and rethrows it, so a bad file set stops the run
		// before the procedure call.
		try {
			logger.info("开始解析全量集团-产品信息文件!");
			Timer.start();
			// 清空全量中间表
			ibatisSearchService.deleteObject("truncateGroupFullTemp", null);
			// 解析全量集团-产品信息文件
			newEcCodeList.addAll(groupIncrService.analyseNGBOSSEcInfoFullFiles());
			// The NGBOSS full-file results are added before the PN results.
			newEcCodeList.addAll(groupIncrService.analysePNEcInfoFullFiles());
			Timer.end("解析全量集团-产品信息文件");
		} catch (Exception e) {
			logger.error("解析全量集团-产品信息文件时发生错误!", e);
			throw e;
		}

		try {
			logger.info("开始解析全量集团成员套餐信息文件!");
			Timer.start();
			// 清空全量中间表
			ibatisSearchService.deleteObject("truncateGroup9105MemFullTemp", null);
			// Both tables are truncated before the single parse call. If the first truncate
			// throws, the second never runs and the catch below logs and rethrows.
			ibatisSearchService.deleteObject("truncateGroupPNMemFullTemp", null);
			// 解析成员套餐信息文件
			groupMemIncrService.analyseGroupMemFullFiles();
			Timer.end("解析全量集团成员套餐信息文件");
		} catch (Exception e) {
			logger.error("解析全量集团成员套餐信息文件时发生错误!", e);
			throw e;
		}

		try {
			logger.info("开始解析全量专网专号个人信息文件!");
			Timer.start();
			// 清空全量中间表
			ibatisSearchService.deleteObject("truncateGroupMemberFullTemp", null);
			// 解析专网专号个人信息文件
			groupMemberIncrService.analyseGroupMemberFullFiles();
			Timer.end("解析全量专网专号个人信息文件");
		} catch (Exception e) {
			logger.error("解析全量专网专号个人信息文件时发生错误!", e);
			throw e;
		}

		Map<String, Object> dataParam = new HashMap<String, Object>();

		String startDateStr =  params.get("dateStr");
		// Example: "20170401" is parsed with yyyyMMdd. A blank, missing or wrongly sized value
		// goes to the else branch.
		if (StringUtils.isNotBlank(startDateStr) && startDateStr.length() == 8) {
			dataParam.put("startDate", new java.sql.Date(DateUtils.parseDate(startDateStr, "yyyyMMdd").getTime()));
		} else {
			// The returned string is parsed below with the pattern yyyyMMddHHmmss, so it must be
			// in that 14-character form.
			String currentMonthFirstSecond = DateTimeUtil.getCurrentMonthFirstSecond();
			dataParam.put("startDate",
					new java.sql.Date(DateTimeUtil.getDate(currentMonthFirstSecond, "yyyyMMddHHmmss").getTime()));
		}
		
		// 月全量订购关系入库
		logger.info("月全量订购关系入库，调用存储过程：PROC_MONTH_ORDER_REL");
		Stopwatch sw = Stopwatch.begin();
		// This runs only when every parse stage above has succeeded.
		ibatisSearchService.queryForObject("callProcMonthOrderRel", dataParam);
		// The elapsed time comes from sw.stop() and is logged in milliseconds.
		logger.info("调用存储过程PROC_MONTH_ORDER_REL耗时 {} ms", sw.stop());
	}

}
