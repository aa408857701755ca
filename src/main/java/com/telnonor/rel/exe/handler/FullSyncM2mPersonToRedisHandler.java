/*
 * Loads member records from the database, either for one partition or for all of them, and writes
 * them to the Redis cluster through a pipeline fed by M2mPersonRowHandler. process() reads the
 * "part" entry of the map given to setParams, picks the query from it, runs it row by row, then
 * syncs the pipeline and times that sync. The pipeline is closed in finally. The result is saved
 * as a task history entry, and errors while saving it are only logged.
 */
package com.telnonor.rel.exe.handler;

import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.dao.IbatisSearchDao;
import com.telnonor.redisCluster.cluster.JedisClusterDataSource;
import com.telnonor.redisCluster.cluster.JedisClusterPipeline;
import com.telnonor.rel.exe.rowHandler.M2mPersonRowHandler;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.service.TaskService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.JedisCluster;

@Component("fullSyncM2mPersonToRedisHandler")
@Scope("prototype")
public class FullSyncM2mPersonToRedisHandler extends AbstractDispatchHandler{

	private static Logger log = LoggerFactory.getLogger(FullSyncM2mPersonToRedisHandler.class);
	private Map<String, String> params;
	@Autowired IbatisSearchDao ibatisSearchDao;
	@Autowired private TaskService taskService;
	
	public FullSyncM2mPersonToRedisHandler() {
	}
	
	/**
	 * Must be called before process(), which reads params straight away outside the try. A null
	 * map there throws before any task log exists.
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
		// String concatenation turns a missing part into the text "part:null", while part "7"
		// gives "part:7".
		tasklog.setTaskParams("part:"+ params.get("part"));
		
		try {
			// 未指定分区时查询全部成员信息
			String sqlName="queryM2mPersonInfoByPartition";
			Map<String, Object> dataParam = new HashMap<String, Object>();
			// A null, empty or whitespace-only part switches to the unpartitioned query and leaves
			// dataParam empty. Otherwise the part value becomes the query parameter.
			if(StringUtils.isBlank(params.get("part")))
				sqlName = "queryM2mPersonInfo";
			else
				dataParam.put("part", params.get("part"));
		
			M2mPersonRowHandler rh = new M2mPersonRowHandler(p, "Redis全量快照");
			ibatisSearchDao.queryWithRowHandler(sqlName, dataParam, rh);
			
			// The stopwatch starts only after the query has been read, so the logged time covers
			// just the final sync of commands still queued on the pipeline.
			Stopwatch sw = Stopwatch.begin();
			p.sync();
			log.info("【Redis全量快照】[集团-号码、成员状态、开户时间、激活时间、ICCID、IMEI、IMSI] redis last pipelined sync in "+ sw.stop() + "ms");
			// 成功
			tasklog.setState("success");
		} catch (Exception e) {
			log.error("【Redis全量快照】 Oracle导出[集团-号码、成员状态、开户时间、激活时间、ICCID、IMEI、IMSI]到Redis出错！");
			e.printStackTrace();
			tasklog.setState("error");
			tasklog.setReason(e.getMessage());
		} finally {
			p.close();
		}
		
		// Runs after the pipeline is closed, so a log is written whether the sync succeeded or
		// failed.
		saveTaskLog(tasklog);
	}
	
	private void saveTaskLog(AstHistTask taskLog) {
		
		try {
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());
			taskLog.setTaskApplication("sync");
			taskLog.setTaskHandler("fullSyncM2mPersonToRedisHandler");
			taskService.saveHistTask(taskLog);
			log.info("保存任务日志成功：fullSyncM2mPersonToRedisHandler");
		} catch (Exception e1) {
			log.error("保存文件处理日志出错："+ e1.getMessage());
			e1.printStackTrace();
		} 
		
	}
	
	
	
	
}
