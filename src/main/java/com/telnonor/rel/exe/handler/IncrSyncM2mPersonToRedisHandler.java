/*
 * Copies recent responsible-person records from the database into the Redis cluster in one run.
 * process opens a cluster pipeline, streams the statement queryIncrM2mPersonInfo through an
 * M2mPersonRowHandler that holds that pipeline, calls sync once after the query, closes the
 * pipeline, and then records success or failure through saveTaskLog.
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
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.JedisCluster;

@Component("incrSyncM2mPersonToRedisHandler")
@Scope("prototype")
public class IncrSyncM2mPersonToRedisHandler extends AbstractDispatchHandler{
	
	private static Logger log = LoggerFactory.getLogger(IncrSyncM2mPersonToRedisHandler.class);
	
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
		// Taken before the try, so a failure here leaves process by exception and no task log is
		// saved.
		JedisCluster jedis				=	JedisClusterDataSource.getJedisClusterConnections();
		final JedisClusterPipeline p	= 	JedisClusterPipeline.pipelined(jedis);
		AstHistTask tasklog = new AstHistTask();//用来保存任务日志
		tasklog.setCreateDate(new Date());//任务创建时间
		tasklog.setExecuteDate(new Date());//执行日期
		try {
			//写入近7天责任人INFO信息 集团-号码、成员状态、开户时间、激活时间、ICCID、IMEI、IMSI
			M2mPersonRowHandler rh = new M2mPersonRowHandler(p,"Redis快照-近7天");
			ibatisSearchDao.queryWithRowHandler("queryIncrM2mPersonInfo", null, rh);
			// Started only after the query has run, so the logged time covers just the final sync.
			Stopwatch sw = Stopwatch.begin();
			p.sync();
			log.info("【Redis快照-近7天】[集团-号码、成员状态、开户时间、激活时间、ICCID、IMEI、IMSI] redis last pipelined sync in "+sw.stop() + "ms");
			tasklog.setState("success");//处理成功的日志
		} catch (Exception e) {
			// Any exception from the query or the sync lands here, and the run is marked error
			// with the exception message instead of propagating.
			log.error("【Redis快照-近7天】 Oracle导出[集团-号码、成员状态、开户时间、激活时间、ICCID、IMEI、IMSI]到Redis出错！");
			e.printStackTrace();
			tasklog.setState("error");//处理错误的日志
			tasklog.setReason(e.getMessage());
		}finally{
			p.close();
		}
		
		saveTaskLog(tasklog);
	}
	/**
	 * Adds the fields shared by every run, including this handler's component name, then saves; a
	 * failure to save is only logged, so process never throws because of it.
	 */
	private void saveTaskLog(AstHistTask taskLog) {
		try {
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());//结束时间
			
			taskLog.setTaskApplication("sync");
			taskLog.setTaskHandler("incrSyncM2mPersonToRedisHandler");
			taskService.saveHistTask(taskLog);
			log.info("保存任务日志成功：incrSyncM2mPersonToRedisHandler");
		} catch (Exception e1) {
			log.error("保存文件处理日志出错："+e1.getMessage());
			e1.printStackTrace();
		}
	}
	
	
}
