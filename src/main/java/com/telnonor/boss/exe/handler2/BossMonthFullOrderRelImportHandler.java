/*
 * Runs the monthly full import of order-relation data in three parse stages: group and product
 * info, member package info, and private-network person info. Each stage clears its full-data temp
 * tables and then has one service parse the files into them. After that, it calls the monthly
 * stored procedure with a start date. Unlike the daily handler, it holds no ZooKeeper node and
 * runs no statistics procedure. setParams must be called before process.
 */
package com.telnonor.boss.exe.handler2;

import com.telnonor.base.utils.DateTimeUtil;
import com.telnonor.base.utils.DateUtils;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.base.utils.Timer;
import com.telnonor.boss.service2.GroupInsertService;
import com.telnonor.boss.service2.GroupMemInsertService;
import com.telnonor.boss.service2.GroupMemberInsertService;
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
 * Description:订购关系数据入库分月全量数据Handler
 * </p>
 */
@Component("bossMonthFullOrderRelImportHandler")
@Scope("prototype")
public class BossMonthFullOrderRelImportHandler extends AbstractDispatchHandler {
	private static Logger logger = LoggerFactory.getLogger(BossMonthFullOrderRelImportHandler.class);

	/**
	 * process reads only "dateStr" from this map.
	 */
	private Map<String, String> params;

	@Autowired
	private GroupInsertService groupInsertService;

	@Autowired
	IbatisSearchService ibatisSearchService;
	
	@Autowired
	private GroupMemInsertService groupMemInsertService;
	
	@Autowired
	private GroupMemberInsertService groupMemberInsertService;

	@Override
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	@Override
	public void process() throws Exception {
		// Each stage truncates its temp tables, then parses. A failure is logged and rethrown, so
		// neither the next stage nor the procedure runs.
		List<String> newEcCodeList = new ArrayList<String>();
		/*
		 * 集团信息数据
		 */
		try {
			logger.info("开始解析全量集团-产品信息文件!");
			Timer.start();
			ibatisSearchService.deleteObject("truncateGroupFullTemp", null);//清空集团-产品信息全量临时表
			// 分别以不同文件名前缀处理集团付费关系入库
			newEcCodeList.addAll(groupInsertService.analyseNGBOSSEcInfoFullFiles());// 拆迁和一般集团
			newEcCodeList.addAll(groupInsertService.analysePNEcInfoFullFiles());// 存量专网集团全量
			Timer.end("解析全量集团-产品信息文件");
		} catch (Exception e) {
			logger.error("解析全量集团-产品信息文件时发生错误!",e);
			throw e;
		}

		/*
		 * 读取全量集团成员套餐信息文件
		 */
		try {
			logger.info("开始解析全量集团成员套餐信息文件!");
			Timer.start();
			// Both member package temp tables are cleared before the single parse call that
			// follows.
			ibatisSearchService.deleteObject("truncateGroup9105MemFullTemp", null);//清空全量9105集团成员套餐表
			ibatisSearchService.deleteObject("truncateGroupPNMemFullTemp", null);//清空全量专网专号集团成员套餐表
			groupMemInsertService.analyseGroupMemFullFiles();	
			Timer.end("解析全量集团成员套餐信息文件");
		} catch (Exception e) {
			logger.error("解析全量集团成员套餐信息文件时发生错误!",e);
			throw e;
		}
		
		/*
		 * 读取全量专网专号成员个人信息文件
		 */
		try {
			logger.info("开始解析全量专网专号个人信息文件!");
			Timer.start();
			ibatisSearchService.deleteObject("truncateM2MPnPersonFullTemp", null);//清空全量专网专号成员信息临时表
			groupMemberInsertService.analyseGroupMemberFullFiles();	
			Timer.end("解析全量专网专号个人信息文件");
		} catch (Exception e) {
			logger.error("解析全量专网专号个人信息文件时发生错误!",e);
			throw e;
		}
		
		Map<String, Object> dataParam = new HashMap<String, Object>();
		String startDateStr = params.get("dateStr");
		// An 8-character "dateStr" is parsed as yyyyMMdd to midnight of that day. Otherwise the
		// start is the current month's first second, read with the yyyyMMddHHmmss pattern, so a
		// run on any day of a month uses midnight of that month's first day.
		if(StringUtils.isNotBlank(startDateStr) && startDateStr.length() == 8){
			dataParam.put("startDate",new Date(DateUtils.parseDate(startDateStr, "yyyyMMdd").getTime()));
		}else{
			String currentMonthFirstSecond = DateTimeUtil.getCurrentMonthFirstSecond();
			dataParam.put("startDate", new Date(DateTimeUtil.getDate(currentMonthFirstSecond, "yyyyMMddHHmmss").getTime()));
		}
		logger.info("月全量订购关系入库，调用存储过程：PROC_MONTH_ORDER_REL_V2");
		Stopwatch sw = Stopwatch.begin();
		// Reached only after all three stages succeed; errors from the procedure are not caught
		// and leave process unchanged.
		ibatisSearchService.queryForObject("callProcMonthOrderRelV2", dataParam);
		logger.info("调用存储过程PROC_MONTH_ORDER_REL_V2耗时 {} ms", sw.stop());
		
	}
	
}
