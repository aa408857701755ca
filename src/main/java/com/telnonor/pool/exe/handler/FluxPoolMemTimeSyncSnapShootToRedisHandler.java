/*
 * Repairs the pool member relation snapshot in the Redis cluster by replaying rows from the
 * database. process streams the query's rows through a FluxPoolMemSnapShootRowHandler into a
 * cluster pipeline, syncs it, and records success or error through saveTaskLog; the pipeline is
 * closed in finally on every path that reaches the try.
 */
package com.telnonor.pool.exe.handler;

import com.telnonor.base.utils.DateUtils;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.dao.IbatisSearchDao;
import com.telnonor.pool.exe.handler.rowHandler.FluxPoolMemSnapShootRowHandler;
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
 * 流量池成员关系快照数据同步到Redis 修复Redis 流量池成员关系快照
 */
@Component("fluxPoolMemTimeSyncSnapShootToRedisHandler")
@Scope("prototype")
public class FluxPoolMemTimeSyncSnapShootToRedisHandler extends AbstractDispatchHandler {
	private static Logger log = LoggerFactory.getLogger(FluxPoolMemTimeSyncSnapShootToRedisHandler.class);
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
		// These two calls sit outside the try, so a connection failure propagates without closing
		// anything or saving a history record.
		JedisCluster jedis = JedisClusterDataSource.getJedisClusterConnections();
		JedisClusterPipeline p = JedisClusterPipeline.pipelined(jedis);
		AstHistTask tasklog = new AstHistTask();
		tasklog.setCreateDate(new Date());
		tasklog.setExecuteDate(new Date());
		try {
			Map<String, Object> paramMap = new HashMap<String, Object>();
			String statMonth = DateUtils.format(new Date(), "yyyy-MM"); //当前月
			paramMap.put("statMonth", statMonth);
			
			// The row handler receives the pipeline and a label, and each streamed row is written
			// into p.
			FluxPoolMemSnapShootRowHandler rh = new FluxPoolMemSnapShootRowHandler(p,
					"修复Redis流量池成员关系快照");
			ibatisSearchDao.queryWithRowHandler("queryFluxPoolMemTimeSnapShoot", null, rh);

			Stopwatch sw = Stopwatch.begin();
			// sync flushes commands still queued by the row handler; the stopwatch times only this
			// final flush, not the query.
			p.sync();
			log.info(
					new StringBuilder().append(
							"【修复Redis流量池成员关系快照】[集团编码、产品编码、生效时间、失效时间、月份] redis last pipelined sync in ")
							.append(sw.stop()).append("ms").toString());

			tasklog.setState("success");
		} catch (Exception e) {
			log.error("【修复Redis流量池成员关系快照】 Oracle导出[集团编码、产品编码、生效时间、失效时间、月份]到Redis出错！");

			e.printStackTrace();
			// Any failure in the query or sync marks the run as error with the exception message,
			// which may be null, as reason.
			tasklog.setState("error");
			tasklog.setReason(e.getMessage());
		} finally {
			p.close();
		}
		saveTaskLog(tasklog);
	}

	/**
	 * Fills end time, step and handler identifiers and saves the record; save failures are logged
	 * and printed, never rethrown.
	 */
	private void saveTaskLog(AstHistTask taskLog) {
		try {
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());
			taskLog.setTaskApplication("sync");
			taskLog.setTaskHandler("fluxPoolMemTimeSyncSnapShootToRedisHandler");
			taskService.saveHistTask(taskLog);
			log.info("保存任务日志成功：fluxPoolMemTimeSyncSnapShootToRedisHandler");
		} catch (Exception e1) {
			log.error(new StringBuilder().append("保存文件处理日志出错：").append(e1.getMessage()).toString());
			e1.printStackTrace();
		}
	}

}
