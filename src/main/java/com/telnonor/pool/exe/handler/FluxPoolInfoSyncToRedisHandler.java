/*
 * Copies the current month's pool-group snapshot rows from the database into the Redis cluster.
 * process streams the rows of one month-filtered query through a FluxPoolInfoRowHandler into a
 * cluster pipeline, syncs and closes the pipeline, and saveTaskLog then records success or error
 * with the exception message as reason.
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
@Component("fluxPoolInfoSyncToRedisHandler")
@Scope("prototype")
public class FluxPoolInfoSyncToRedisHandler extends AbstractDispatchHandler {
	private static Logger log = LoggerFactory.getLogger(FluxPoolInfoSyncToRedisHandler.class);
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
		// Getting the connection and pipeline happens outside the try, so a failure there escapes
		// process without a history record.
		JedisCluster jedis = JedisClusterDataSource.getJedisClusterConnections();
		JedisClusterPipeline p = JedisClusterPipeline.pipelined(jedis);
		AstHistTask tasklog = new AstHistTask();
		tasklog.setCreateDate(new Date());
		tasklog.setExecuteDate(new Date());
		try {
			FluxPoolInfoRowHandler rh = new FluxPoolInfoRowHandler(p, "Redis流量池集团关系快照");
			Map<String, Object> param = new HashMap<String, Object>();
			// The month is formatted as yyyy-MM from the current clock, so a run is tied to the
			// month in which it starts.
			String statMonth = DateUtils.format(new Date(), "yyyy-MM"); //当前月
			// 条件参数
			param.put("statMonth", statMonth);
			
			// Each result row is handed to rh, which writes it into p as it arrives rather than
			// collecting the rows first.
			ibatisSearchDao.queryWithRowHandler("queryFluxPoolInfo", param, rh);
			Stopwatch sw = Stopwatch.begin();
			p.sync();
			log.info(
					new StringBuilder().append(
							"【Redis流量池集团关系快照】[集团编码、产品编码、通用扩容包、专用扩容包、通用总流量、专用总流量、月份] redis last pipelined sync in ")
							.append(sw.stop()).append("ms").toString());

			tasklog.setState("success");
		} catch (Exception e) {
			// A failed query or sync is recorded as error with the exception message as reason;
			// the stack trace is printed, not logged.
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
	 * Saves the history record under this handler's bean name; errors here are swallowed so they
	 * never replace the run's own outcome.
	 */
	private void saveTaskLog(AstHistTask taskLog) {
		try {
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());
			taskLog.setTaskApplication("sync");
			taskLog.setTaskHandler("fluxPoolInfoSyncToRedisHandler");
			taskService.saveHistTask(taskLog);
			log.info("保存任务日志成功：fluxPoolInfoSyncToRedisHandler");
		} catch (Exception e1) {
			log.error(new StringBuilder().append("保存文件处理日志出错：").append(e1.getMessage()).toString());
			e1.printStackTrace();
		}
	}

}
