/*
 * Copies rows from a database query into the Redis cluster through a pipeline, then records the
 * run as a task history entry. process() opens a pipeline and hands it to a DealStRowHandler,
 * which the DAO feeds row by row. It then syncs the pipeline and closes it in a finally block
 * whatever happened. The outcome, success or error with the exception message, is stored on an
 * AstHistTask that saveTaskLog completes and persists.
 */
package com.telnonor.rel.exe.handler;

import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.dao.IbatisSearchDao;
import com.telnonor.redisCluster.cluster.JedisClusterDataSource;
import com.telnonor.redisCluster.cluster.JedisClusterPipeline;
import com.telnonor.rel.exe.rowHandler.DealStRowHandler;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.service.TaskService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.JedisCluster;

@Component("dealSomethingHandler")
@Scope("prototype")
public class DealSomehingHandler extends AbstractDispatchHandler{

	private static Logger log = LoggerFactory.getLogger(DealSomehingHandler.class);
	@Autowired IbatisSearchDao ibatisSearchDao;
	@Autowired private TaskService taskService;


	
	public DealSomehingHandler() {
	}
	
	/**
	 * Parameters are ignored, and the query always runs with an empty parameter map.
	 */
	public void setParams(Map<String, String> params) {
	}
	
	/*
	 * 读取两地卡数据，通过管道同步到Redis，并保存任务日志
	 */
	public void process() throws Exception {

		log.info("【DealSomehingHandler】两地卡数据开始同步到REDIS！");
		JedisCluster jedis = JedisClusterDataSource.getJedisClusterConnections();
		JedisClusterPipeline p = JedisClusterPipeline.pipelined(jedis);
		
		// 日志
		AstHistTask tasklog = new AstHistTask();  
		tasklog.setCreateDate(new Date());
		tasklog.setExecuteDate(new Date());		
		// The task parameter is the run day as an eight-digit yyyyMMdd string, not anything passed
		// in.
		Date time = new Date();  
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");  
        String timeStr = sdf.format(time);  		
		tasklog.setTaskParams(timeStr);
		
		try {
			DealStRowHandler obj = new DealStRowHandler(p);
			
			Map<String, Object> dataParam = new HashMap<String, Object>();

			ibatisSearchDao.queryWithRowHandler("querySometing", dataParam, obj);

			// Sends whatever commands the row handler left queued on the pipeline. An error here
			// lands in the catch and marks the task as error.
			p.sync();

			log.info("DealSomehingHandler数据同步到redis成功！");
			tasklog.setState("success");
		} catch (Exception e) {
			e.printStackTrace();
			log.error("两地卡数据同步到redis出错！");			
			tasklog.setState("error");
			tasklog.setReason(e.getMessage());
		} finally {
			p.close();
		}
		
		// Runs after the pipeline is closed, on both outcomes. Only failures in getting the
		// connection or pipeline, before the try, escape process().
		saveTaskLog(tasklog);
	}
	
	private void saveTaskLog(AstHistTask taskLog) {
		
		try {
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());
			taskLog.setTaskApplication("sync");
			taskLog.setTaskHandler("dealSomethingHandler");
			// Save failures are logged and swallowed, so a logging problem never fails the sync
			// itself.
			taskService.saveHistTask(taskLog);
			log.info("保存任务日志成功：dealSomethingHandler");
		} catch (Exception e1) {
			log.error("保存文件处理日志出错："+ e1.getMessage());
			e1.printStackTrace();
		} 
		
	}
	
	
	
	
}
