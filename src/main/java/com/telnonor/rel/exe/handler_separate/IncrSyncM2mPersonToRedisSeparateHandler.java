/*
 * Loads recently changed group-number and member records from the sharded database into the Redis
 * cluster and records the outcome as a task history entry. process opens a cluster connection,
 * wraps it in a pipeline, and hands that pipeline to an M2mPersonRowHandler, which receives each
 * row of querySeparateIncrM2mPersonInfo. The final sync then flushes what the handler queued.
 * Failures in the query or the flush are caught and stored on the entry instead of being thrown.
 * The pipeline is closed either way, and saveTaskLog persists the entry last.
 */
package com.telnonor.rel.exe.handler_separate;

import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.dao.IbatisSearchDao;
import com.telnonor.redisCluster.cluster.JedisClusterDataSource;
import com.telnonor.redisCluster.cluster.JedisClusterPipeline;
import com.telnonor.rel.exe.rowHandler.M2mPersonRowHandler;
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

@Component(value = "incrSyncM2mPersonToRedisSeparateHandler")
@Scope(value = "prototype")
/**
 * 
 * M2M网关 分表分库 同步近7天有变化的集团-号码、成员信息到Redis
 */
public class IncrSyncM2mPersonToRedisSeparateHandler extends AbstractDispatchHandler {
	private static Logger log = LoggerFactory.getLogger(IncrSyncM2mPersonToRedisSeparateHandler.class);
	private Map<String, String> params;

	@Autowired
	IbatisSearchDao ibatisSearchDao;

	@Autowired
	private TaskService taskService;

	@Override
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	@SuppressWarnings("resource")
	@Override
	public void process() throws Exception {
		// 加载Redis连接对象
		JedisCluster jedis = JedisClusterDataSource.getJedisClusterConnections();
		JedisClusterPipeline p = JedisClusterPipeline.pipelined(jedis);

		AstHistTask tasklog = new AstHistTask();
		tasklog.setCreateDate(new Date());//创建日期
		tasklog.setExecuteDate(new Date());//执行日期

		try {
			// 【分表分库Redis快照-近7天】集团-号码、成员状态、开户时间、激活时间、ICCID、IMEI、IMSI
			M2mPersonRowHandler rh = new M2mPersonRowHandler(p, "分表分库Redis快照-近7天");
			// The row handler is called once per row and writes into the same pipeline p, so the
			// commands it queues are sent no later than the sync below.
			ibatisSearchDao.queryWithRowHandler("querySeparateIncrM2mPersonInfo", null, rh);

			Stopwatch sw = Stopwatch.begin();
			// The timing covers only this flush, not the query that came before it.
			p.sync();
			log.info(new StringBuilder("【分表分库Redis快照-近7天】[集团-号码、成员状态、开户时间、激活时间、ICCID、IMEI、IMSI] redis last pipelined sync in ").append(sw.stop()).append("ms").toString());
			
			tasklog.setState("success");// 执行成功
		} catch (Exception e) {
			log.error("【分表分库Redis快照-近7天】 Oracle导出[集团-号码、成员状态、开户时间、激活时间、ICCID、IMEI、IMSI]到Redis出错！");
			e.printStackTrace();
			tasklog.setState("error");// 执行失败
			tasklog.setReason(e.getMessage());// 失败原因
		} finally {
			// Closing in finally releases the pipeline whether the run succeeded or failed, before
			// the log entry is written.
			p.close();
		}
		saveTaskLog(tasklog);
	}

	/*
	 * 保存 task 日志
	 */
	private void saveTaskLog(AstHistTask taskLog) {
		try {
			taskLog.setStep("process");// 数据处理步骤
			taskLog.setEndDate(new Date());// 结束日期
			taskLog.setTaskApplication("sync");// 任务所属应用
			taskLog.setTaskHandler("incrSyncM2mPersonToRedisSeparateHandler");// 所属handler
			taskService.saveHistTask(taskLog);
			log.info("保存任务日志成功：incrSyncM2mPersonToRedisSeparateHandler");
		} catch (Exception e1) {
			log.error(new StringBuilder("保存文件处理日志出错：").append(e1.getMessage()).toString());
			e1.printStackTrace();
		}
	}
}
