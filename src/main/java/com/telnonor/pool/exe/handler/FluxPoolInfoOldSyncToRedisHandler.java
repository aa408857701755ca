/*
 * Copies the current month's flux pool group snapshot rows from the database into a Redis cluster.
 * Rows from queryFluxPoolInfoOld are passed one by one to FluxPoolInfoOldRowHandler, which
 * receives a pipeline on the cluster connection. The pipeline is synced at the end and closed in
 * every case. The outcome is recorded as a success or error history entry, and process rethrows
 * neither a query or sync failure nor a failed log save.
 */
package com.telnonor.pool.exe.handler;

import com.telnonor.base.utils.DateUtils;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.dao.IbatisSearchDao;
import com.telnonor.pool.exe.handler.rowHandler.FluxPoolInfoOldRowHandler;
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
 * 【集团流量池集团关系快照】同步Oracle数据到Redis
 * 
 */
@Component("fluxPoolInfoOldSyncToRedisHandler")
@Scope("prototype")
public class FluxPoolInfoOldSyncToRedisHandler extends AbstractDispatchHandler {

	private static Logger log = LoggerFactory.getLogger(FluxPoolInfoOldSyncToRedisHandler.class);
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
		JedisCluster jedis = JedisClusterDataSource.getJedisClusterConnections();
		JedisClusterPipeline p = JedisClusterPipeline.pipelined(jedis);
		AstHistTask tasklog = new AstHistTask();
		tasklog.setCreateDate(new Date());
		tasklog.setExecuteDate(new Date());
		try{
			FluxPoolInfoOldRowHandler rh = new FluxPoolInfoOldRowHandler(p, "Redis流量池集团关系快照");
			Map<String, Object> param = new HashMap<>();
			// statMonth uses the same yyyy-MM form as the procedure handler's inStatMonth, so both
			// select the month in which the job runs.
			String statMonth = DateUtils.format(new Date(), "yyyy-MM");//格式：yyyy-MM
			param.put("statMonth", statMonth);

			ibatisSearchDao.queryWithRowHandler("queryFluxPoolInfoOld", param, rh);	
			// The timer starts after the query has finished, so the logged time covers only the
			// final sync.
			Stopwatch sw = Stopwatch.begin();
			p.sync();
			log.info("【Redis流量池集团关系快照】[集团编码、产品编码、通用扩容包、专用扩容包、总流量、月份] redis last pipelined sync in " + sw.stop() + "ms");
			tasklog.setState("success");
		}catch(Exception e){
			log.error("【Redis流量池集团关系快照】 Oracle导出[集团编码、产品编码、通用扩容包、专用扩容包、总流量、月份]到Redis出错！");
			e.printStackTrace();
			// A failure from the query or the sync is recorded on the history entry, with the
			// exception message as its reason, and is not rethrown, so the task log is still saved
			// afterwards.
			tasklog.setState("error");
			tasklog.setReason(e.getMessage());
		}finally{
			p.close();
		}
		// The log is saved after the pipeline is closed, in both the success and the error
		// outcome.
		saveTaskLog(tasklog);
	}
	
	/**
	 * 保存任务日志
	 * @param taskLog
	 */
    private void saveTaskLog(AstHistTask taskLog) {
        try {
            // The step, end time, application and handler name are filled here, so every history
            // entry from this handler carries them; a failed save is only logged.
            taskLog.setStep("process");
            taskLog.setEndDate(new Date());
            // 任务相关涉及其它内容
            taskLog.setTaskApplication("sync");
            taskLog.setTaskHandler("fluxPoolInfoOldSyncToRedisHandler");
            taskService.saveHistTask(taskLog);
            log.info("保存任务日志成功：fluxPoolInfoOldSyncToRedisHandler");
            
        } catch (Exception e1) {
        	log.error("保存文件处理日志出错："+ e1.getMessage());
            e1.printStackTrace();
        }
    }

}
