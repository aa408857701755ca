/*
 * Refreshes number-package data in the Redis cluster in two ordered passes over one shared
 * pipeline, then asks the calculation services to run. The first pass streams
 * querySeparateDisFlowInfo rows into an RmDisPkgSeparateRowHandler, which also receives the DAO,
 * and then syncs. The second pass streams querySeparateIncrM2mGrpmemInfo rows into an
 * M2mPkgSeparateRowHandler and syncs again. Only after both flushes does process send the HTTP
 * notifications. Any exception along the way is stored on the task history entry rather than
 * thrown.
 */
package com.telnonor.rel.exe.handler_separate;

import com.telnonor.base.utils.DateUtils;
import com.telnonor.base.utils.HttpUtils;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.dao.IbatisSearchDao;
import com.telnonor.redisCluster.cluster.JedisClusterDataSource;
import com.telnonor.redisCluster.cluster.JedisClusterPipeline;
import com.telnonor.rel.exe.rowHandler_separate.M2mPkgSeparateRowHandler;
import com.telnonor.rel.exe.rowHandler_separate.RmDisPkgSeparateRowHandler;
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

@Component(value = "incrSyncM2mPkgToRedisSeparateHandler")
@Scope(value = "prototype")
/**
 * 
 * M2M网关 分表分库 同步过期失效及近7天有变化的号码套餐列表到Redis
 */
public class IncrSyncM2mPkgToRedisSeparateHandler extends AbstractDispatchHandler {
	private static Logger log = LoggerFactory.getLogger(IncrSyncM2mPkgToRedisSeparateHandler.class);
	private Map<String, String> params;

	@Autowired
	IbatisSearchDao ibatisSearchDao;

	@Autowired
	private TaskService taskService;

	@Override
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	@SuppressWarnings("resource")
	@Override
	public void process() throws Exception {
		// 加载Redis连接对象
		JedisCluster jedis = JedisClusterDataSource.getJedisClusterConnections();
		JedisClusterPipeline p = JedisClusterPipeline.pipelined(jedis);

		AstHistTask tasklog = new AstHistTask();
		tasklog.setCreateDate(new Date());//创建日期
		tasklog.setExecuteDate(new Date());//执行日期

		try {
			// 【分表分库Redis快照-过期失效】号码-个人和成员套餐列表
			RmDisPkgSeparateRowHandler disrh = new RmDisPkgSeparateRowHandler(p, "分表分库Redis快照 -过期失效", ibatisSearchDao);
			ibatisSearchDao.queryWithRowHandler("querySeparateDisFlowInfo", null, disrh);
			Stopwatch sw0 = Stopwatch.begin();
			// Flushing here sends the first pass's queued commands before the second query starts,
			// and times them apart from the second pass.
			p.sync();
			log.info(new StringBuilder("【分表分库Redis快照 -过期失效】[号码-个人和成员套餐、号码-APN、号码-个人和成员套餐列表] redis last pipelined sync in ").append(sw0.stop()).append("ms").toString());
			
			
			
			
			
			// 【分表分库Redis快照-近7天】号码-个人和成员套餐列表
			M2mPkgSeparateRowHandler rh = new M2mPkgSeparateRowHandler(p, "分表分库Redis快照-近7天");
			// This pass reuses the same pipeline p, which stays open until the finally block.
			ibatisSearchDao.queryWithRowHandler("querySeparateIncrM2mGrpmemInfo", null, rh);

			Stopwatch sw1 = Stopwatch.begin();
			p.sync();
			log.info(new StringBuilder("【分表分库Redis快照-近7天】[号码-个人和成员套餐、号码-APN、号码-个人和成员成员套餐列表] redis last pipelined sync in ").append(sw1.stop()).append("ms").toString());
			
			// Success is set before the notifications, so if one of the GET calls throws, the
			// catch overwrites the state with error and the exception message.
			tasklog.setState("success");// 执行成功
			
			ReqExterLinksByCalulate();// 通知计算节点进行流量、用量计算
		} catch (Exception e) {
			log.error("【Redis快照-近7天】 OraclbossDayOrderRelImportHandlerve导出[号码-成员套餐、号码-APN、号码-个人和成员套餐列表]到Redis出错！");
			e.printStackTrace();
			tasklog.setState("error");// 执行失败
			tasklog.setReason(e.getMessage());// 失败原因
		} finally {
			// This close also waits for the notifications, since they sit inside the same try.
			p.close();
		}
		saveTaskLog(tasklog);
	}
	
	/*
	 * 通过 Http Get 请求各计算节点上的调度服务，进行流量、用量计算。
	 */
	private void ReqExterLinksByCalulate() {
		log.info("汕头容灾 Http Get请求流量、用量计算");
		// The stamp has minute precision, 12 digits in yyyyMMddHHmm order. It is the same for
		// every call below, so all services receive one shared cur_min value.
		String dateStr = DateUtils.format(new Date(), "yyyyMMddHHmm");
		String urlParam = "?cur_min=" + dateStr;
        // Eleven GET requests are sent one after another in this fixed order. A throw from any of
        // them stops the remaining ones and propagates to process.
        HttpUtils.doGet(Constants.FLOW_CALCULATE_URL_1 + urlParam);
        HttpUtils.doGet(Constants.FLOW_CALCULATE_URL_2 + urlParam);
        HttpUtils.doGet(Constants.FLOW_CALCULATE_URL_3 + urlParam);
        HttpUtils.doGet(Constants.FLOW_CALCULATE_URL_4 + urlParam);
        HttpUtils.doGet(Constants.FLOW_CALCULATE_URL_5 + urlParam);
        HttpUtils.doGet(Constants.FLOW_CALCULATE_URL_6 + urlParam);
        HttpUtils.doGet(Constants.ROAM_CALCULATE_URL + urlParam);
        HttpUtils.doGet(Constants.VOICE_CALCULATE_URL + urlParam);
        HttpUtils.doGet(Constants.SMS_CALCULATE_URL + urlParam);
        HttpUtils.doGet(Constants.FLOW_CALCULATE_9105_URL_1 + urlParam);
        HttpUtils.doGet(Constants.FLOW_CALCULATE_9105_URL_2 + urlParam);
	}

	/*
	 * 保存 task 日志
	 */
	private void saveTaskLog(AstHistTask taskLog) {
		// Fills the fields common to every run, then saves. A save failure is only logged, so
		// process still returns normally.
		try {
			taskLog.setStep("process");// 数据处理步骤
			taskLog.setEndDate(new Date());// 结束日期
			taskLog.setTaskApplication("sync");// 任务所属应用
			taskLog.setTaskHandler("incrSyncM2mPkgToRedisSeparateHandler");// 所属handler
			taskService.saveHistTask(taskLog);
			log.info("保存任务日志成功：incrSyncM2mPkgToRedisSeparateHandler");
		} catch (Exception e1) {
			log.error(new StringBuilder("保存文件处理日志出错：").append(e1.getMessage()).toString());
			e1.printStackTrace();
		}
	}
}
