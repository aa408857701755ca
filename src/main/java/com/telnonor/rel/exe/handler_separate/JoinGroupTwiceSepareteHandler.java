/*
 * Runs a database update procedure, then replays the queryJoinGroup rows into two Redis clusters
 * and records the outcome as a task history entry. process opens pipelines on both the flow
 * cluster and the older cluster. It calls the procedure first so the query reads the updated data,
 * then feeds each row to a JoinGroupTwiceRowHandler that holds both pipelines plus the DAO. Both
 * pipelines are synced after the query and closed in finally on every path, and saveTaskLog runs
 * last.
 */
package com.telnonor.rel.exe.handler_separate;

import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.dao.IbatisSearchDao;
import com.telnonor.redisCluster.cluster.JedisClusterDataSource;
import com.telnonor.redisCluster.cluster.JedisClusterPipeline;
import com.telnonor.rel.exe.rowHandler_separate.JoinGroupTwiceRowHandler;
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

@Component(value = "joinGroupTwiceSepareteHandler")
@Scope(value = "prototype")
/**
 * 二次加入集团处理
 */
public class JoinGroupTwiceSepareteHandler extends AbstractDispatchHandler {
	private static final Logger LOG = LoggerFactory.getLogger(JoinGroupTwiceSepareteHandler.class);

	@Autowired
	private IbatisSearchDao ibatisSearchDao;

	@Autowired
	private TaskService taskService;

	@Override
	public void setParams(Map<String, String> params) {
	}

	@SuppressWarnings("resource")
	@Override
	public void process() throws Exception {
		// 加载Redis连接对象 流量写
		JedisCluster jedis700x = JedisClusterDataSource.getJedisClusterConnectionsByFlow();
		JedisClusterPipeline p700x = JedisClusterPipeline.pipelined(jedis700x);

		// 加载Redis连接对象 老写
		JedisCluster jedis600x = JedisClusterDataSource.getJedisClusterConnections();
		JedisClusterPipeline p600x = JedisClusterPipeline.pipelined(jedis600x);

		AstHistTask tasklog = new AstHistTask();

		try {
			tasklog.setCreateDate(new Date());// 创建时间
			tasklog.setExecuteDate(new Date());// 执行日期

			// 存储过程更新数据
			callDBProcedure();

			LOG.info("二次加入集团执行开始");
			Stopwatch sw1 = Stopwatch.begin();

			JoinGroupTwiceRowHandler rh = new JoinGroupTwiceRowHandler(ibatisSearchDao, p700x, p600x);
			ibatisSearchDao.queryWithRowHandler("queryJoinGroup", null, rh);

			// The older cluster's pipeline is flushed before the flow cluster's. The logged time
			// spans the query plus both flushes.
			p600x.sync();
			p700x.sync();
			LOG.info("二次加入集团执行结束 redis last pipelined sync in{}", sw1.stop());

			tasklog.setState("success");// 执行成功
		} catch (Exception e) {
			// No error line is logged here, only the stack trace, and the message goes onto the
			// entry.
			e.printStackTrace();
			tasklog.setState("error");// 执行失败
			tasklog.setReason(e.getMessage());// 失败原因
		} finally {
			p600x.close();
			p700x.close();
		}
		saveTaskLog(tasklog);
	}

	private void callDBProcedure() throws Exception {
		LOG.info("过期失效套餐处理，开始调用存储过程：PROC_UPDATE_FORNEW_JOB");
		Stopwatch sw = Stopwatch.begin();
		// The returned object is not inspected, so only an exception from this call marks the run
		// as failed.
		ibatisSearchDao.queryForObject("callProcUpdateJob", null);
		LOG.info("过期失效套餐处理，耗时 {} ms", sw.stop());
	}

	// 保存 task 日志
	private void saveTaskLog(AstHistTask taskLog) {
		try {
			taskLog.setStep("process");// 数据处理步骤
			taskLog.setEndDate(new Date());// 结束日期
			taskLog.setTaskApplication("sync");// 任务所属应用
			taskLog.setTaskHandler("joinGroupTwiceSepareteHandler");// 所属handler
			taskService.saveHistTask(taskLog);
			LOG.info("保存任务日志成功：joinGroupTwiceSepareteHandler");
		} catch (Exception e) {
			LOG.error(new StringBuilder("保存文件处理日志出错：").append(e.getMessage()).toString());
			e.printStackTrace();
		}
	}
}
