/*
 * Builds a pool snapshot for each pending group task and sends it to the Redis cluster. process
 * reads the pending tasks and, for each one, runs one database transaction that marks the task,
 * writes the snapshot rows and streams the group's pool rows through a FluxPoolInfoRowHandler into
 * a shared pipeline. The pipeline is synced once after the loop and closed in finally, then
 * saveTaskLog records the run.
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
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import redis.clients.jedis.JedisCluster;

/**
 * 流量池指定集团 快照数据同步到Redis
 */
@Component("fluxPoolInfoSyncToRedisByEcCodeHandler")
@Scope("prototype")
public class FluxPoolInfoSyncToRedisByEcCodeHandler extends AbstractDispatchHandler {
	private static Logger log = LoggerFactory.getLogger(FluxPoolInfoSyncToRedisByEcCodeHandler.class);
	private Map<String, String> params;
	@Autowired
	IbatisSearchDao ibatisSearchDao;
	@Autowired
	private TaskService taskService;
	@Autowired
	private PlatformTransactionManager transactionManager;

	@Override
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	@Override
	public void process() throws Exception {
		// One pipeline serves every task in the run, so commands queued by each task's row handler
		// are flushed together by the sync after the loop.
		JedisCluster jedis = JedisClusterDataSource.getJedisClusterConnections();
		JedisClusterPipeline p = JedisClusterPipeline.pipelined(jedis);
		AstHistTask tasklog = new AstHistTask();
		tasklog.setCreateDate(new Date());
		tasklog.setExecuteDate(new Date());
		try {
			Map<String, Object> taskParam = new HashMap<String, Object>();
			List<Object> taskList = ibatisSearchDao.queryForList("queryCreatePoolTaskInfo", taskParam);
			if (taskList == null || taskList.size() == 0) {
				// Returning here still closes the pipeline in finally but skips saveTaskLog, so a
				// run with no pending tasks leaves no history record.
				return;
			}
			// The month is read once before the loop, so every task in a run gets the same
			// snapshot month.
			String statMonth = DateUtils.format(new Date(), "yyyy-MM");
			for (Object o : taskList) {
				Map<String, Object> taskInfo = (Map<String, Object>) o;
				// The task is marked done and its pool built in one transaction, so a failure
				// leaves the task waiting for the next run.
				TransactionStatus tx = transactionManager.getTransaction(new DefaultTransactionDefinition());
				try {
					// A null column makes toString throw inside the per-task try, so only this
					// task is skipped.
					String ecCode = taskInfo.get("EC_CODE").toString();
					String productCode = taskInfo.get("PROUCT_CODE").toString();
					String poolPackage = taskInfo.get("POOL_PACKAGE").toString();
					taskInfo.get("DATA_SOURCE").toString();
					Date startDate = (Date) taskInfo.get("START_DATE");
					Map<String, Object> updateTaskInfoParam = new HashMap<String, Object>();
					updateTaskInfoParam.put("productCode", productCode);
					updateTaskInfoParam.put("poolPackage", poolPackage);
					// If this update touches zero rows, the snapshot work is skipped and the
					// transaction is committed with nothing else done.
					int count = ibatisSearchDao.updateObject("updateCreatePoolTaskInfo", updateTaskInfoParam);
					// 更新任务信息成功后才会继续执行
					if (count > 0) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("ec_code", ecCode);
						map.put("product_code", productCode);
						map.put("pool_package", poolPackage);
						map.put("start_date", startDate);
						map.put("insertmonth", statMonth); // 快照月
						// The seven statements share one parameter map and run in this order
						// inside the task's transaction, so a failure in any of them also rolls
						// back the task update above.
						ibatisSearchDao.insertObject("inserteccodesnapshoot", map);
						ibatisSearchDao.insertObject("insertAllShare", map);
						ibatisSearchDao.updateObject("updatespecailflow", map);
						ibatisSearchDao.updateObject("updatecommonpkg", map);
						ibatisSearchDao.updateObject("updatespecialpkg", map);
						ibatisSearchDao.updateObject("updatecommonflow", map);
						ibatisSearchDao.updateObject("updateover", map);

						// Each task gets its own row handler, but all of them write into the
						// shared pipeline p.
						FluxPoolInfoRowHandler rh = new FluxPoolInfoRowHandler(p, "Redis流量池指定集团关系快照");
						Map<String, Object> ecCodeProductCodeMemInfoParam = new HashMap<String, Object>();
						ecCodeProductCodeMemInfoParam.put("statMonth", statMonth);
						ecCodeProductCodeMemInfoParam.put("ecCode", ecCode);
						ecCodeProductCodeMemInfoParam.put("productCode", productCode);
						ibatisSearchDao.queryWithRowHandler("queryFluxPoolInfoByEcCode", ecCodeProductCodeMemInfoParam,
								rh);
					}
					transactionManager.commit(tx);
				} catch (Exception e) {
					// If commit itself threw, the transaction is already completed and Spring
					// rejects a second rollback with an IllegalTransactionStateException, so the
					// state is checked first.
					if (!tx.isCompleted()) {
						transactionManager.rollback(tx);
					}
					log.error(
							"【Redis流量池集团关系快照】 Oracle导出[集团编码、产品编码、通用扩容包、专用扩容包、通用总流量、专用总流量、月份]到Redis出错！",
							e);
				}
			}

			Stopwatch sw = Stopwatch.begin();
			p.sync();
			log.info(new StringBuilder().append(
					"【Redis流量池集团关系快照】[集团编码、产品编码、通用扩容包、专用扩容包、通用总流量、专用总流量、月份] redis last pipelined sync in ")
					.append(sw.stop()).append("ms").toString());

			// Per-task failures are caught inside the loop, so the run is marked success even when
			// some tasks were rolled back.
			tasklog.setState("success");
		} catch (Exception e) {
			log.error("【Redis流量池集团关系快照】 Oracle导出[集团编码、产品编码、通用扩容包、专用扩容包、通用总流量、专用总流量、月份]到Redis出错！", e);
			tasklog.setState("error");
			tasklog.setReason(e.getMessage());
		} finally {
			p.close();
		}
		// saveTaskLog runs after the pipeline is closed and swallows its own errors, so a failed
		// log write never makes process throw.
		saveTaskLog(tasklog);
	}

	/**
	 * Fills the fields shared by every run of this handler, then saves the history record; any
	 * failure is logged and printed, not rethrown.
	 */
	private void saveTaskLog(AstHistTask taskLog) {
		try {
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());
			taskLog.setTaskApplication("sync");
			taskLog.setTaskHandler("fluxPoolInfoSyncToRedisByEcCodeHandler");
			taskService.saveHistTask(taskLog);
			log.info("保存任务日志成功：fluxPoolInfoSyncToRedisByEcCodeHandler");
		} catch (Exception e1) {
			log.error(new StringBuilder().append("保存文件处理日志出错：").append(e1.getMessage()).toString());
			e1.printStackTrace();
		}
	}

}
