/*
 * Applies account cancellations to two Redis clusters and then runs the cancelMsisdnUpdate
 * procedure for the split tables. process opens a pipeline on each cluster, streams
 * queryCancelMsisdn with the params through a CancellationCodeSeparateRowHandler holding both
 * pipelines, syncs both, and only then calls the procedure. The outcome is recorded as an
 * AstHistTask through saveTaskLog.
 */
package com.telnonor.rel.exe.handler_separate;

import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.dao.IbatisSearchDao;
import com.telnonor.redisCluster.cluster.JedisClusterDataSource;
import com.telnonor.redisCluster.cluster.JedisClusterPipeline;
import com.telnonor.rel.exe.rowHandler_separate.CancellationCodeSeparateRowHandler;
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

@Component("cancellationCodeSeparateHandler")
@Scope("prototype")
public class CancellationCodeSeparateHandler extends AbstractDispatchHandler{

    private static final Logger logger = LoggerFactory.getLogger(CancellationCodeSeparateHandler.class);

    private Map<String, String> params;
    @Autowired
    private IbatisSearchDao ibatisSearchDao;

    @Autowired
    private TaskService taskService;

    @Override
    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public void process() throws Exception {
    	// Opened outside the try, so a failure here propagates and no task log is written.
    	JedisCluster jedis600x = JedisClusterDataSource.getJedisClusterConnections();//获取600X集群的对象
		final JedisClusterPipeline p600x = JedisClusterPipeline.pipelined(jedis600x);
		// Stays null until the second cluster is reached inside the try, which lets the finally
		// block tell whether there is a second pipeline to close.
		JedisClusterPipeline p700x = null;
		AstHistTask tasklog = new AstHistTask();//用来保存任务日志
		tasklog.setCreateDate(new Date());//任务创建时间
		try {
	    	JedisCluster jeds700x = JedisClusterDataSource.getJedisClusterConnectionsByFlow();//获取700X集群的对象
			p700x = JedisClusterPipeline.pipelined(jeds700x);
        	logger.info("【销户数据处理】 CancellationCodeSeparateHandler 数据处理 sync begin");
			Stopwatch sw = Stopwatch.begin();
			CancellationCodeSeparateRowHandler rh = new CancellationCodeSeparateRowHandler(p600x,p700x);
			// Passes the map last given to setParams as the statement's parameter object.
			ibatisSearchDao.queryWithRowHandler("queryCancelMsisdn", params, rh);
			// Both syncs run before the procedure, so it starts only after both have returned; if
			// either throws, the procedure is skipped.
			p600x.sync();
			p700x.sync();
			logger.info("【销户数据处理】 CancellationCodeSeparateHandler 数据处理 sync handler spend time is {}ms",sw.stop());
			//调用存储过程
           	callDBProcedure("cancelMsisdnUpdate"); 
            tasklog.setState("success");//处理成功的日志
		} catch (Exception e) {
			// Errors from the query, either sync or the procedure all end here and mark the run
			// error with the exception message.
			logger.error("【销户数据处理】 CancellationCodeSeparateHandler 数据处理出错！");
			e.printStackTrace();
			tasklog.setState("error");//处理错误的日志
			tasklog.setReason(e.getMessage());
		}finally{
			// Both pipelines, once opened, are closed on every path, before the task log is saved.
			p600x.close();
			if (p700x != null) {
				p700x.close();
			}
		}
		saveTaskLog(tasklog);
    }
    /**
     * 调用存储过程“销户号码处理”（cancelMsisdnUpdate）
     * @param sqlName 存储过程对应的语句名
     */
    private void callDBProcedure(String sqlName){
        logger.info("销户分表分库数据修复，开始调用存储过程：CANCEL_MSISDN_UPDATE");
        Stopwatch sw = Stopwatch.begin();
    	// Called only for its effect: no parameter object is given and the returned value is
    	// discarded; the logged time covers just this call.
    	ibatisSearchDao.queryForObject(sqlName, null);
        logger.info("销户分表分库数据修复，耗时 {} ms", sw.stop());
    }
    /**
     * Completes the shared log fields with this handler's component name and saves; a failure is
     * logged and swallowed, so process does not throw from here.
     */
    private void saveTaskLog(AstHistTask taskLog) {
		try {
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());//结束时间
			
			taskLog.setTaskApplication("sync");
			taskLog.setTaskHandler("cancellationCodeSeparateHandler");
			taskService.saveHistTask(taskLog);
			logger.info("保存任务日志成功：cancellationCodeSeparateHandler");
		} catch (Exception e1) {
			logger.error("保存文件处理日志出错："+e1.getMessage());
			e1.printStackTrace();
		}
	}
}
