/*
 * Copies the current day's pool-group snapshot rows from the database into the Redis cluster.
 * process streams the rows of one query through a FluxPoolInfoRowHandler that writes into a
 * cluster pipeline, syncs the pipeline, then records the run as success or error through
 * saveTaskLog; the pipeline is closed in finally whatever the outcome.
 */
package com.telnonor.pool.exe.handler;

import com.telnonor.base.utils.DateUtils;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.dao.IbatisSearchDao;
import com.telnonor.pool.exe.handler.rowHandler.FluxPoolInfoRowHandler;
import com.telnonor.redisCluster.cluster.JedisClusterDataSource;
import com.telnonor.redisCluster.cluster.JedisClusterPipeline;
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

import redis.clients.jedis.JedisCluster;

/**
 * 流量池集团关系快照数据同步到Redis
 */
@Component("fluxPoolInfoSyncToRedisDayHandler")
@Scope("prototype")
public class FluxPoolInfoSyncToRedisDayHandler extends AbstractDispatchHandler {
	private static Logger log = LoggerFactory.getLogger(FluxPoolInfoSyncToRedisDayHandler.class);
	private Map<String, String> params;
	@Autowired
	IbatisSearchDao ibatisSearchDao;
	@Autowired
	private TaskService taskService;

	@Override
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	@Override
	public void process() throws Exception {
		// The connection and pipeline are obtained before the try, so a failure here propagates
		// out of process and no history record is saved.
		JedisCluster jedis = JedisClusterDataSource.getJedisClusterConnections();
		JedisClusterPipeline p = JedisClusterPipeline.pipelined(jedis);
		AstHistTask tasklog = new AstHistTask();
		tasklog.setCreateDate(new Date());
		tasklog.setExecuteDate(new Date());
		try {
			FluxPoolInfoRowHandler rh = new FluxPoolInfoRowHandler(p, "Redis流量池集团关系快照");
			Map<String, Object> param = new HashMap<String, Object>();
			// The day and the month come from one clock read, so they always belong together.
			Date date = new Date();
			String statDay = DateUtils.format(date, "yyyy-MM-dd");
			String statMonth = DateUtils.format(date, "yyyy-MM"); //当前月
			// 条件参数
			
			param.put("statMonth", statMonth);
			param.put("statDay", statDay);
			
			// The row handler is called once per result row and writes into p, so the rows need
			// not be held in memory; the query receives both statMonth and statDay.
			ibatisSearchDao.queryWithRowHandler("queryFluxPoolInfoDay", param, rh);
			Stopwatch sw = Stopwatch.begin();
			// sync sends whatever the row handler left queued; it is timed so the log shows how
			// long this final flush took.
			p.sync();
			log.info(
					new StringBuilder().append(
							"【Redis流量池集团关系快照】[集团编码、产品编码、通用扩容包、专用扩容包、通用总流量、专用总流量、月份] redis last pipelined sync in ")
							.append(sw.stop()).append("ms").toString());

			tasklog.setState("success");
		} catch (Exception e) {
			// The exception is not passed to the logger; its stack trace goes to standard error
			// instead.
			log.error("【Redis流量池集团关系快照】 Oracle导出[集团编码、产品编码、通用扩容包、专用扩容包、通用总流量、专用总流量、月份]到Redis出错！");

			e.printStackTrace();
			tasklog.setState("error");
			tasklog.setReason(e.getMessage());
		} finally {
			p.close();
		}
		saveTaskLog(tasklog);
	}

	/**
	 * Stamps the end time and the fixed handler identifiers, then saves the record; a save failure
	 * is only logged, so process still returns normally.
	 */
	private void saveTaskLog(AstHistTask taskLog) {
		try {
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());
			taskLog.setTaskApplication("sync");
			taskLog.setTaskHandler("fluxPoolInfoSyncToRedisDayHandler");
			taskService.saveHistTask(taskLog);
			log.info("保存任务日志成功：fluxPoolInfoSyncToRedisDayHandler");
		} catch (Exception e1) {
			log.error(new StringBuilder().append("保存文件处理日志出错：").append(e1.getMessage()).toString());
			e1.printStackTrace();
		}
	}

}
