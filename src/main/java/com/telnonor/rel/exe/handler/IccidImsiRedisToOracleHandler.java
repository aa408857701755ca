/*
 * Fills empty ICCID and IMSI values in database tables from data looked up in the Redis cluster,
 * in two passes. Each pass queries rows with empty values and feeds them to an
 * IccidImsiRowHandler. That handler holds the cluster connection and six batchers, each bound to
 * its own insert statement and service. After each query, update() is called on every batcher. The
 * first pass covers the member table and the second the personal table, with only the first
 * batcher replaced between them.
 */
package com.telnonor.rel.exe.handler;

import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.dao.IbatisSearchDao;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.redisCluster.cluster.JedisClusterDataSource;
import com.telnonor.rel.exe.rowHandler.IccidImsiRowHandler;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.service.TaskService;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.JedisCluster;

@Component("iccidImsiRedisToOracleHandler")
@Scope("prototype")
public class IccidImsiRedisToOracleHandler extends AbstractDispatchHandler{

	private static Logger log = LoggerFactory.getLogger(IccidImsiRedisToOracleHandler.class);
	private Map<String, String> params;
	@Autowired IbatisSearchDao ibatisSearchDao;
	@Autowired private TaskService taskService;
	/**
	 * Each of these six services is given to exactly one batcher in process().
	 */
	@Autowired IbatisSearchService ibatisSearchService;
	@Autowired IbatisSearchService ibatisSearchService2;
	@Autowired IbatisSearchService ibatisSearchService3;
	@Autowired IbatisSearchService ibatisSearchService4;
	@Autowired IbatisSearchService ibatisSearchService5;
	@Autowired IbatisSearchService ibatisSearchService6;
	
	/**
	 * These are fields, but they are rebuilt at the start of each process() call, and batcher is
	 * replaced again before the second pass.
	 */
	IbatisBatcher batcher;
	IbatisBatcher batcher2;
	IbatisBatcher batcher3;
	IbatisBatcher batcher4;
	IbatisBatcher batcher5;
	IbatisBatcher batcher6;
	
	public IccidImsiRedisToOracleHandler() {
	}
	
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	/*
	 * 从Redis补缺Oracle中为空的ICCID、IMSI
	 */
	public void process() throws Exception {
		
		log.info("ICCID、IMSI：redis to oracle 补缺开始！");

		JedisCluster jedis = JedisClusterDataSource.getJedisClusterConnections();

		// 日志
		AstHistTask tasklog = new AstHistTask();  
		tasklog.setCreateDate(new Date());
		tasklog.setExecuteDate(new Date());
 
		try {
		Stopwatch sw=Stopwatch.begin();
		// Every batcher gets its own insert statement name and the same second argument, 200.
		batcher = new IbatisBatcher("insertFillIccidImsiEc",200);
		batcher2 = new IbatisBatcher("insertFillIccidImsiByMAC",200);
		batcher3 = new IbatisBatcher("insertFillIccidImsiBy9105",200);
		batcher4 = new IbatisBatcher("insertFillIccidImsiByIOV",200);
		batcher5 = new IbatisBatcher("insertFillIccidImsiByNB",200);
		batcher6 = new IbatisBatcher("insertFillIccidImsiByRoute",200);
		batcher.setService(ibatisSearchService);
		batcher2.setService(ibatisSearchService2);
		batcher3.setService(ibatisSearchService3);
		batcher4.setService(ibatisSearchService4);
		batcher5.setService(ibatisSearchService5);
		batcher6.setService(ibatisSearchService6);
		IccidImsiRowHandler obj = new IccidImsiRowHandler(jedis, batcher, batcher2, batcher3, batcher4, batcher5, batcher6);
		// The query takes no parameter object, so null is passed.
		ibatisSearchDao.queryWithRowHandler("selectEmptyIccidOrImsiEc", null, obj);
		// update() runs on all six batchers after the query, so each is settled before the second
		// pass reuses batcher2 through batcher6.
		batcher.update();
		batcher2.update();
		batcher3.update();
		batcher4.update();
		batcher5.update();
		batcher6.update();
		log.info("ICCID、IMSI：redis to oracle 成员表M2M_PESON补缺完成！耗时"+sw.stop()+"ms");
		
		// Records the elapsed time at the end of pass one so that pass two can be timed as a
		// difference. For example, with a reading of 1200 ms here and 3000 ms after pass two, the
		// second log shows 1800 ms.
		long costTime = sw.stop();
		// Only the first batcher switches to the personal-table statement. The other five carry
		// over with the statements set for pass one.
		batcher = new IbatisBatcher("insertFillIccidImsiPer",200);
		batcher.setService(ibatisSearchService);
		// A fresh row handler is needed because the first one still holds the replaced batcher.
		IccidImsiRowHandler obj2 = new IccidImsiRowHandler(jedis, batcher, batcher2, batcher3, batcher4, batcher5, batcher6);
		ibatisSearchDao.queryWithRowHandler("selectEmptyIccidOrImsiPer", null, obj2);
		batcher.update();
		batcher2.update();
		batcher3.update();
		batcher4.update();
		batcher5.update();
		batcher6.update();
		costTime = sw.stop() - costTime;
		log.info("ICCID、IMSI：redis to oracle 个人表per_member_info补缺完成！耗时"+costTime+"ms");
		
		// The total comes from the same stopwatch, so it spans both passes.
		log.info("ICCID、IMSI：redis to oracle 补缺完成！总耗时"+sw.stop()+"ms");
		// Reached only when both passes finish. If either pass throws, the state is still unset
		// when the log is saved.
		tasklog.setState("success");

		} finally {
		// The finally block saves the task log and closes the connection even when either phase
		// throws; the exception still reaches the caller.
		saveTaskLog(tasklog);
		jedis.close();
		}
	}
	
	private void saveTaskLog(AstHistTask taskLog) {
		
		try {
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());
			taskLog.setTaskApplication("sync");
			taskLog.setTaskHandler("iccidImsiRedisToOracleHandler");
			taskService.saveHistTask(taskLog);
			log.info("保存任务日志成功：iccidImsiRedisToOracleHandler");
		} catch (Exception e1) {
			log.error("保存文件处理日志出错："+ e1.getMessage());
			e1.printStackTrace();
		} 
		
	}
	
	
	
	
}
