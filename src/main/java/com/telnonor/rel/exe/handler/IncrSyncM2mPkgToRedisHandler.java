/*
 * Refreshes package and APN data in the Redis cluster in three phases that share one pipeline:
 * expired entries through queryDisFlowInfo, recent group members through queryIncrM2mGrpmemInfo,
 * then recent personal packages through queryIncrM2mPerPkgInfo. Each phase streams its rows
 * through its own row handler and ends with its own sync, so one phase's queued commands are sent
 * before the next phase's query runs. The outcome is saved as an AstHistTask by saveTaskLog.
 */
package com.telnonor.rel.exe.handler;

import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.dao.IbatisSearchDao;
import com.telnonor.redisCluster.cluster.JedisClusterDataSource;
import com.telnonor.redisCluster.cluster.JedisClusterPipeline;
import com.telnonor.rel.exe.rowHandler.M2mGrpmemRowHandler;
import com.telnonor.rel.exe.rowHandler.M2mPerPkgRowHandler;
import com.telnonor.rel.exe.rowHandler.RmDisPerPkgRowHandler;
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

@Component("incrSyncM2mPkgToRedisHandler")
@Scope("prototype")
public class IncrSyncM2mPkgToRedisHandler extends AbstractDispatchHandler{
	private static Logger log = LoggerFactory.getLogger(IncrSyncM2mPkgToRedisHandler.class);
	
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
		// Opened before the try, so a failure here propagates out of process and no task log is
		// written.
		JedisCluster jedis = JedisClusterDataSource.getJedisClusterConnections();
		final JedisClusterPipeline p = JedisClusterPipeline.pipelined(jedis);
		AstHistTask tasklog = new AstHistTask();//用来保存任务日志
		tasklog.setCreateDate(new Date());//任务创建时间
		tasklog.setExecuteDate(new Date());//执行日期
		try {
			//【有效集团号码-过期失效】号码-成员套餐、号码-APN、号码-成员套餐列表  
			RmDisPerPkgRowHandler disrh = new RmDisPerPkgRowHandler(p,"Redis快照 -过期失效",ibatisSearchDao);
			ibatisSearchDao.queryWithRowHandler("queryDisFlowInfo", null, disrh);
			// Each stopwatch starts after its query, so the logged times cover only the syncs.
			Stopwatch sw0 = Stopwatch.begin();
			// Syncing here, before the next query, sends the expired-entry writes ahead of the
			// group and personal writes.
			p.sync();
			log.info("【Redis快照 -过期失效】[号码-成员套餐、号码-APN、号码-成员套餐列表] redis last pipelined sync in "+sw0.stop() + "ms");
			
			//写入近7天集团M2M信息 号码-成员套餐、号码-APN、号码-成员套餐列表  
			M2mGrpmemRowHandler rh1 = new M2mGrpmemRowHandler(p,"Redis快照-近7天");
			ibatisSearchDao.queryWithRowHandler("queryIncrM2mGrpmemInfo", null, rh1);
			Stopwatch sw1 = Stopwatch.begin();
			p.sync();
			log.info("【Redis快照-近7天】[号码-成员套餐、号码-APN、号码-成员套餐列表] redis last pipelined sync in "+sw1.stop() + "ms");
			
			//写入近7天个人M2M信息  号码-成员套餐、号码-APN、号码-成员套餐列表                
			M2mPerPkgRowHandler rh2 = new M2mPerPkgRowHandler(p,"Redis快照-近7天");
			ibatisSearchDao.queryWithRowHandler("queryIncrM2mPerPkgInfo", null, rh2);
			Stopwatch sw2 = Stopwatch.begin();
			p.sync();
			log.info("【Redis快照-近7天】[号码-成员套餐、号码-APN、号码-成员套餐列表] redis last pipelined sync in "+sw2.stop() + "ms");

			tasklog.setState("success");//处理成功的日志
		} catch (Exception e) {
			// An exception in any phase skips the phases after it; what earlier phases already
			// synced stays sent, and the run is recorded as error with the exception message.
			log.error("【Redis快照-近7天】 OraclbossDayOrderRelImportHandlerve导出[号码-成员套餐、号码-APN、号码-成员套餐列表]到Redis出错！");
			e.printStackTrace();
			tasklog.setState("error");//处理错误的日志
			tasklog.setReason(e.getMessage());
		}finally{
			p.close();
		}
		saveTaskLog(tasklog);
	}
	/**
	 * Stamps step, end time, application and this handler's component name, then saves; a save
	 * failure is logged and swallowed so it never fails the run.
	 */
	private void saveTaskLog(AstHistTask taskLog) {
		try {
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());//结束时间
			
			taskLog.setTaskApplication("sync");
			taskLog.setTaskHandler("incrSyncM2mPkgToRedisHandler");
			taskService.saveHistTask(taskLog);
			log.info("保存任务日志成功：incrSyncM2mPkgToRedisHandler");
		} catch (Exception e1) {
			log.error("保存文件处理日志出错："+e1.getMessage());
			e1.printStackTrace();
		}
	}	
}
