/*
 * Fills the Redis cluster from two database queries over one partition, sharing a single pipeline
 * and parameter map. The first pass feeds M2mGrpmemRowHandler and the second feeds
 * M2mPerPkgRowHandler. Each pass ends with its own timed sync before the next begins. Any
 * exception stops the remaining work and marks the task as error with its message. The pipeline is
 * still closed before the task history entry is saved, and errors while saving are only logged.
 */
package com.telnonor.rel.exe.handler;

import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.dao.IbatisSearchDao;
import com.telnonor.redisCluster.cluster.JedisClusterDataSource;
import com.telnonor.redisCluster.cluster.JedisClusterPipeline;
import com.telnonor.rel.exe.rowHandler.M2mGrpmemRowHandler;
import com.telnonor.rel.exe.rowHandler.M2mPerPkgRowHandler;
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

@Component("fullSyncM2mPkgToRedisHandler")
@Scope("prototype")
public class FullSyncM2mPkgToRedisHandler extends AbstractDispatchHandler{

	private static Logger log = LoggerFactory.getLogger(FullSyncM2mPkgToRedisHandler.class);
	private Map<String, String> params;
	@Autowired IbatisSearchDao ibatisSearchDao;
	@Autowired private TaskService taskService;
	
	public FullSyncM2mPkgToRedisHandler() {
	}
	
	/**
	 * process() reads "part" from this map at once, so it must be set first.
	 */
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	/*
	 * redis与Oracle的全量快照
	 */
	public void process() throws Exception {
		
		JedisCluster jedis = JedisClusterDataSource.getJedisClusterConnections();
		JedisClusterPipeline p = JedisClusterPipeline.pipelined(jedis);
		
		// 日志
		AstHistTask tasklog = new AstHistTask();  
		tasklog.setCreateDate(new Date());
		tasklog.setExecuteDate(new Date());
		tasklog.setTaskParams("part:"+ params.get("part"));
		
		try {
			// 号码-集团
			Map<String, Object> dataParam = new HashMap<String, Object>();
			// There is no blank check here. A missing part is put into the map as null and the
			// partitioned queries still run.
			dataParam.put("part", params.get("part"));
		
			M2mGrpmemRowHandler rh = new M2mGrpmemRowHandler(p, "Redis全量快照");
			ibatisSearchDao.queryWithRowHandler("queryM2mGrpmemInfoByPartition", dataParam, rh);
			
			Stopwatch sw1 = Stopwatch.begin();
			// Sends what the first handler queued before the second handler starts writing to the
			// same pipeline, so each pass gets its own timing.
			p.sync();
			log.info("【Redis全量快照】[号码-成员套餐、号码-APN、号码-成员套餐列表] redis last pipelined sync in "+ sw1.stop() + "ms");
			
			// 成员-套餐
			M2mPerPkgRowHandler rh2 = new M2mPerPkgRowHandler(p, "Redis全量快照");
			// Reuses dataParam, so both queries see the same partition value.
			ibatisSearchDao.queryWithRowHandler("queryM2mPerPkgInfoByPartition", dataParam, rh2);
			
			Stopwatch sw2 = Stopwatch.begin();
			p.sync();
			// Both sync logs carry the same bracketed label, so the two timings can be told apart
			// only by their order.
			log.info("【Redis全量快照】[号码-成员套餐、号码-APN、号码-成员套餐列表] redis last pipelined sync in "+ sw2.stop() + "ms");
			
			// 成功
			tasklog.setState("success");
		} catch (Exception e) {
			log.error("【Redis全量快照】 Oracle导出[号码-成员套餐、号码-APN、号码-成员套餐列表]到Redis出错！");
			e.printStackTrace();
			tasklog.setState("error");
			tasklog.setReason(e.getMessage());
		} finally {
			p.close();
		}
		
		// Skipped if process throws before the try, as when params is unset. Otherwise it runs on
		// both outcomes.
		saveTaskLog(tasklog);
	}
	
	private void saveTaskLog(AstHistTask taskLog) {
		
		try {
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());
			taskLog.setTaskApplication("sync");
			taskLog.setTaskHandler("fullSyncM2mPkgToRedisHandler");
			taskService.saveHistTask(taskLog);
			log.info("保存任务日志成功：fullSyncM2mPkgToRedisHandler");
		} catch (Exception e1) {
			log.error("保存文件处理日志出错："+ e1.getMessage());
			e1.printStackTrace();
		} 
		
	}
	
	
	
	
}
