/*
 * Imports one pipe-delimited monthly group-member file into a database table and a Redis cluster
 * snapshot, then records the outcome in a task log. call() opens a Redis pipeline and a reader,
 * turns each line into a GroupMemFullTemp with convertRowToTemp, queues it in an iBatis batcher
 * and writes its Redis keys through saveRedisShot. The pipeline field pl is shared with the flush
 * callback, which syncs it and replaces it with a fresh one. After the loop the pipeline and
 * batcher are drained, and only then is a success log written; an exception writes an error log
 * instead.
 */
package com.telnonor.boss.service;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.DateTimeUtil;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.base.utils.Tools;
import com.telnonor.boss.entity.GroupMemFullTemp;
import com.telnonor.boss.util.NGBossConstants;
import com.telnonor.daq.common.Constants;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.redis.Flusher;
import com.telnonor.redisCluster.cluster.JedisClusterDataSource;
import com.telnonor.redisCluster.cluster.JedisClusterPipeline;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.service.TaskService;
import com.telnonor.task.utils.TaskConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.params.sortedset.ZAddParams;

/**
 * Returns the file name whether the file succeeds, fails or is skipped as unready, so a caller
 * collecting futures can tell which file finished.
 */
public class NBGroupMemFullCallableService implements Callable<String> {

	private static final Logger logger = LoggerFactory.getLogger(NBGroupMemFullCallableService.class);

	private FileProperty fileProperty;
	private Map<String, String> accountStatusMap;
	private IbatisSearchService ibatisSearchService;
	private TaskService taskService;
	private JedisCluster jedis;
	private JedisClusterPipeline pl;
	private Flusher flusher;
	private String filePath;
	private String fileBackupPath;
	private Map<String, String> validPkgs;
	private Map<String, String> prodApnMap;

	/**
	 * br, rowStr and rowArray are instance fields that every row overwrites, so one instance must
	 * not run call() on two threads at once.
	 */
	private BufferedReader br = null;
	private String rowStr = null;
	private String[] rowArray = null;

	Stopwatch sw = null;

	public NBGroupMemFullCallableService(FileProperty fileProperty, Map<String, String> validPkgs, Map<String, String> prodApnMap, IbatisSearchService ibatisSearchService, TaskService taskService, String filePath, String fileBackupPath) {
		this.fileProperty = fileProperty;
		this.validPkgs = validPkgs;
		this.prodApnMap = prodApnMap;
		this.ibatisSearchService = ibatisSearchService;
		this.taskService = taskService;
		this.filePath = filePath;
		this.fileBackupPath = fileBackupPath;
		flusher = new Flusher(30 * 1000L);
	}

	public String call() throws Exception {
		logger.info("开始处理NGBOSS月全量套餐信息文件：{}", fileProperty.getFileName());

		boolean saveFlag = false;
		AstHistTask tasklog = new AstHistTask();
		tasklog.setExecuteDate(new Date());
		tasklog.setTaskHandler("bossMonthOrderInfoImportHandler");
		try {
			jedis = JedisClusterDataSource.getJedisClusterConnections();
			pl = JedisClusterPipeline.pipelined(jedis);
			br = FileTools.toBufferedReaderByFileCode(fileProperty);
			// If ready() reports false the method returns before any task log is saved, so neither
			// success nor error is recorded, though the finally block still closes the reader and
			// pipeline.
			if (!br.ready()) return fileProperty.getFileName();
			sw = Stopwatch.begin();

			IbatisBatcher batcher = ibatisSearchService.getBatcher("insertGroup9105MemFull", 500);

			long rowIndex = 1L;
			while((rowStr = br.readLine()) != null) {
				GroupMemFullTemp temp = convertRowToTemp(rowStr, fileProperty.getFileName());
				if (temp != null) {
					temp.setRowNum(rowIndex);
					batcher.update(temp);
					saveRedisShot(temp);
				}
				rowIndex++;
			}

			logger.info("9105全量套餐信息快照, 补充管道最后剩余数据");
			// saveFlag is set only after this sync and the batcher's final update both return, so
			// a failure in either is logged as an error rather than a success.
			pl.sync();
			batcher.update();
			saveFlag = true;

			logger.info("[处理NGBOSS套餐信息文件] 保存到临时表 {} 耗时 {} ms", fileProperty.getFileName(), sw.stop());
		} catch (Exception e) {
			logger.error("分析NGBOSS卡套餐信息文件时发生错误：" + fileProperty.getAbsolutePath(), e);
			saveFileLog(fileProperty.getFileName(), "error", e.getMessage(), tasklog);
		} finally {
			if(br != null) {
				try {
					br.close();
				} catch (IOException e) {
					// A close failure is swallowed and does not affect the success or error log.
					br = null;
				}
			}
			if (pl != null) pl.close();
		}
		// Kept outside the try so only a completed loop and drain lead here; saveFileLog catches
		// its own failures.
		if (saveFlag) {
			saveFileLog(fileProperty.getFileName(), "success", "", tasklog);
		}
		return fileProperty.getFileName();
	}
	private void saveRedisShot(GroupMemFullTemp temp) {
		// 集团成员
		if (StringUtils.isNotBlank(temp.getEcCode()) && StringUtils.isNotBlank(temp.getMsisdn())) {
			// One sorted set per enterprise code; the score is the number itself, so members sort
			// numerically, and appending the product code keeps one member per number and product.
			// A non-numeric number makes parseDouble throw, which aborts the whole file as an
			// error.
			String key = Constants.ZKEYS_EC_MSISDN_REL + temp.getEcCode();
			String member = temp.getMsisdn() + ":" + temp.getProductCode();
			Double score = Double.parseDouble(temp.getMsisdn());
			pl.zadd(key, score, member);
		}

		// 套餐信息
		if (StringUtils.isNotBlank(temp.getPackageCode())) {
			// The field joins package code and start time, so the same package with two start
			// times gives two fields, while a repeated row overwrites its field.
			String key = Constants.HKEYS_MSISDN_PACKAGES_REL + temp.getMsisdn() + ":" + temp.getProductCode();
			String field = temp.getPackageCode() + DateTimeUtil.format(temp.getStartDate(), "yyyyMMddHHmmss");
			// Status comes from PKG_STATUS_MAPPING, so an unmapped code gives null and is stored
			// as active; only "D" is stored as inactive.
			String status = "D".equals(temp.getStatus()) ? "失效" : "生效";
			String pkgInfoStr = temp.getPackageCode()  + "|" +
				 temp.getPackageName()  + "|" +
				 status  + "|" +
				 DateTimeUtil.format(temp.getStartDate(), "yyyyMMddHHmmss") + "|" +
				 DateTimeUtil.format(temp.getEndDate(), "yyyyMMddHHmmss");

			pl.hset(key, field, pkgInfoStr);
		}
		//开户时间、激活时间、入网渠道编码
		pl.hset(Constants.HKEYS_MSISDN_INFO + temp.getMsisdn(), "openTime", DateTimeUtil.format(temp.getOpenTime(), "yyyyMMddHHmmss"));
		// These writes run for every parsed row, even when the group-member block above was
		// skipped for a blank code or number.
		pl.hset(Constants.HKEYS_MSISDN_INFO + temp.getMsisdn(), "activateDate", DateTimeUtil.format(temp.getActivateDate(), "yyyyMMddHHmmss"));
		pl.hset(Constants.HKEYS_MSISDN_INFO + temp.getMsisdn(), "runCode", temp.getRunCode());

		//apn
		String apnName = prodApnMap.get(temp.getProductCode());
		// nx adds the APN only if absent, and with every score at 0 Redis orders the members
		// lexicographically.
		if(StringUtils.isNotBlank(apnName))
			pl.zadd(Constants.ZKEYS_MSISDN_APNS_REL + temp.getMsisdn(), 0, apnName, ZAddParams.zAddParams().nx());

		// Syncs at most once per interval given to the Flusher; a failed sync is logged and
		// rethrown, so the file is logged as an error.
		flusher.flushIfNeed(new Flusher.FlushCallback() {
			public void doFlush() {
				Stopwatch sw = Stopwatch.begin();
				try {
					pl.sync();
				} catch (Exception e) {
					logger.error(e.toString());
					throw new RuntimeException(e);
				}
				logger.info("9105全量套餐信息快照 [" + Thread.currentThread() + "]redis pipelined sync in " + sw.stop() + "ms");
				// A fresh pipeline is stored in pl so the commands queued after this flush go to
				// the new one.
				pl = JedisClusterPipeline.pipelined(jedis);
			}
		});
	}
	
	/**
	 * Any failure while saving is caught and logged, so logging never changes what call() returns.
	 */
	private void saveFileLog(String taskParams, String state, String error, AstHistTask taskLog) {
		try {
			taskLog.setState(state);
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());
			taskLog.setTaskParams(taskParams);
			taskLog.setReason(error);
			taskLog.setTaskApplication(TaskConstants.ORDEREL_TASK);

			logger.info("保存文件处理日志：" + taskParams);
			taskService.saveOrUpdateByTaskParams(taskParams, taskLog);
		} catch (Exception e1) {
			logger.error("保存文件处理日志出错：" + e1.getMessage());
			e1.printStackTrace();
		}
	}
	
	private GroupMemFullTemp convertRowToTemp(String rowStr, String fileName) {
		if (StringUtils.isBlank(rowStr)) return null;
		GroupMemFullTemp returnValue = null;
		try {
			// splitPreserveAllTokens keeps empty fields, so "a||b" yields three tokens; 14 columns
			// means exactly 13 pipes, and index 13 is never read.
			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
			if (rowArray.length != 14) {
				logger.error("9105月全量集团成员信息文件，列数必须为14,当前列数：" + rowArray.length + ",当前行：" + rowStr);
				return null;
			}
			// A number longer than 11 characters after trimming is dropped without a log message.
			if(rowArray[2].trim().length()>11){
				return null;
			}
			returnValue = new GroupMemFullTemp();
			
			returnValue.setEcCode(rowArray[0].trim());//集团编码
			returnValue.setProductCode(rowArray[1].trim());//集团产品编码
			returnValue.setMsisdn(rowArray[2].trim());//用户号码
			returnValue.setIpAddress(rowArray[3].trim());//IP地址串
			
			if(StringUtils.isNotBlank(rowArray[4])){
				Date addTime = Tools.stringToDate(rowArray[4].trim(),"yyyyMMddHHmmss");//计费受理时间
				returnValue.setAddTime(addTime);
			}
				
			returnValue.setPackageCode(rowArray[5].trim());//套餐编码
			returnValue.setPackageName(rowArray[6].trim());//套餐名称
			if(StringUtils.isNotBlank(rowArray[7])){
				Date startDate = Tools.stringToDate(rowArray[7].trim(),"yyyyMMddHHmmss");//生效时间
				returnValue.setStartDate(startDate);
			}
			if(StringUtils.isNotBlank(rowArray[8])){	
				Date endDate = Tools.stringToDate(rowArray[8].trim(),"yyyyMMddHHmmss");//失效时间
				returnValue.setEndDate(endDate);
			}
			// An unmapped status code leaves status null, which saveRedisShot treats as active.
			returnValue.setStatus(NGBossConstants.PKG_STATUS_MAPPING.get(rowArray[9].trim()));//套餐状态(D失效 A生效)
			
			//集团成员信息
			if(StringUtils.isNotBlank(rowArray[10])){
				Date openTime = Tools.stringToDate(rowArray[10].trim(),"yyyyMMddHHmmss");//开户时间
				returnValue.setOpenTime(openTime);
			}
			if(StringUtils.isNotBlank(rowArray[11])){
				Date activateDate = Tools.stringToDate(rowArray[11].trim(),"yyyyMMddHHmmss");//激活时间
				returnValue.setActivateDate(activateDate);
			}
			// A blank run code defaults to "US10", so the runCode hash field always gets a value.
			if(StringUtils.isNotBlank(rowArray[12]))
				returnValue.setRunCode(rowArray[12].trim());//品牌ID
			else
				returnValue.setRunCode("US10"); //集团全量数据未提供runcode
			//返回字段根据集团成员与其他表都不相同，确认为移动用户
			returnValue.setUserType("-1");
			
			returnValue.setDataSource(fileName);

		} catch (Exception e) {
			// Any parse error, such as a bad date, drops only this row; the loop in call() goes on
			// with the next line.
			logger.error("9105月全量集团成员信息:解析行信息出错：" + rowStr);
			e.printStackTrace();
			return null;
		}
		return returnValue;
	}

}
