/*
 * Copies pool member relations for the current month from three database queries into Redis
 * cluster hashes, then records the run in the task history. Three row handlers share one pipeline
 * and run in order: member snapshot writes, then deletes for members who quit, then writes for
 * members who changed pool. Each handler flushes on its own schedule. The remainder is synced at
 * the end, the pipeline is closed whatever happens, and the task log is saved last.
 */
package com.telnonor.pool.exe.handler;

import com.telnonor.base.utils.DateUtils;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.dao.IbatisSearchDao;
import com.telnonor.pool.exe.handler.rowHandler.FluxPoolMemShareChangeRowHandler;
import com.telnonor.pool.exe.handler.rowHandler.FluxPoolMemShareQuitRowHandler;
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
 * 流量池组池成员关系快照同步到redis
 * 
 */
@Component("fluxPoolSyncMemSnapShootToRedisHandler")
@Scope("prototype")
public class FluxPoolSyncMemSnapShootToRedisHandler extends
		AbstractDispatchHandler {
	private static Logger log = LoggerFactory
			.getLogger(FluxPoolSyncMemSnapShootToRedisHandler.class);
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
	public void process() throws Exception{
		// All three handlers queue on this one pipeline, so unflushed commands carry over from one
		// query to the next.
		JedisCluster jedis = JedisClusterDataSource.getJedisClusterConnections();
		JedisClusterPipeline p = JedisClusterPipeline.pipelined(jedis);
		// Built before the try so that both the success path and the error path can record into
		// it.
		AstHistTask tasklog=new AstHistTask();
		tasklog.setCreateDate(new Date());
		tasklog.setExecuteDate(new Date());
		try {
			Map<String, Object> param = new HashMap<String, Object>();
			// Each query gets this month as a four-digit year, a hyphen and a two-digit month.
			String statMonth = DateUtils.format(new Date(), "yyyy-MM");
			param.put("statMonth", statMonth);
			FluxPoolMemSnapShootRowHandler rh = new FluxPoolMemSnapShootRowHandler(
					p, "Redis流量池组池成员关系快照");
			ibatisSearchDao.queryWithRowHandler("queryFluxPoolMemSnapShoot",
					param, rh);
			FluxPoolMemShareQuitRowHandler qrh = new FluxPoolMemShareQuitRowHandler(
					p, "Redis流量池退池成员关系删除redis");
			ibatisSearchDao.queryWithRowHandler("queryFluxPoolMemShareQuit",
					param, qrh);
			FluxPoolMemShareChangeRowHandler crh = new FluxPoolMemShareChangeRowHandler(
					p, "Redis流量池换池成员关系新增redis");
			ibatisSearchDao.queryWithRowHandler("queryFluxPoolMemShareChange",
					param, crh);
			Stopwatch sw = Stopwatch.begin();
            // Sends what the handlers queued after their last flush; without it the last rows
            // would never reach Redis.
            p.sync();
            log.info(new StringBuilder("【Redis流量池成员关系快照】[集团编码、产品编码、生效时间、失效时间、月份] redis last pipelined sync in ").append(sw.stop()).append("ms").toString());
            
            // Reached only if all three queries and the final sync ran without an exception.
            tasklog.setState("success");
		} catch (Exception e) {
			log.error("【Redis流量池成员关系快照】 Oracle导出[集团编码、产品编码、生效时间、失效时间、月份]到Redis出错！");
			e.printStackTrace();
			
			tasklog.setState("error");
			tasklog.setReason(e.getMessage());
		}finally{
			// If close throws, the exception leaves process and the task log below is not saved.
			p.close();
		}
		saveTaskLog(tasklog);
    }
	
	 /**
     * 保存任务日志
     * @param taskLog
     */
    private void saveTaskLog(AstHistTask taskLog){
        // Errors here are logged and swallowed, so a failed log save never makes process fail.
        try{
            taskLog.setStep("process");
            taskLog.setEndDate(new Date());
            taskLog.setTaskApplication("sync");
            taskLog.setTaskHandler("fluxPoolSyncMemSnapShootToRedisHandler");
            taskService.saveHistTask(taskLog);
            log.info("保存任务日志成功：fluxPoolSyncMemSnapShootToRedisHandler");
        }catch(Exception e1){
            log.error("保存文件处理日志出错："+e1.getMessage());
            e1.printStackTrace();
        }
    }
	
}
