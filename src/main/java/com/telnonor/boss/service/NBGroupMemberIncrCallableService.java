/*
 * Loads one pipe-delimited member status file: each line with nine columns and a mappable status
 * becomes a GroupMemberIncrTemp, is queued for batched insert through "insertGroupMemberIncr", and
 * has its open time, activation time and run code written into the member's Redis hash through a
 * cluster pipeline. call() opens the Redis connection and pipeline, passes each row through
 * convertRowToTemp and then saveRedisShot, syncs the pipeline, flushes the batcher and records a
 * success or error task log. Reader, row, split array and pipeline live in instance fields shared
 * by these methods, so an instance serves one file on one thread. The Flusher callback may replace
 * the pipeline during the loop.
 */
package com.telnonor.boss.service;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.DateTimeUtil;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.base.utils.Tools;
import com.telnonor.boss.entity.GroupMemberIncrTemp;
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

/**
 * <p>
 * 9105日增量集团成员状态信息文件
 * 
 */
public class NBGroupMemberIncrCallableService implements Callable<String>{
	
	private static final Logger logger = LoggerFactory
			.getLogger(NBGroupMemberIncrCallableService.class);
	
	private FileProperty fileProperty;

	/**
	 * Maps the column 6 status to a run code; rows whose status has no mapping are dropped.
	 */
	private Map<String, String> accountStatusMap;
	
	private IbatisSearchService ibatisSearchService;
	
	private TaskService taskService;
	
	private JedisCluster jedis;
	private JedisClusterPipeline pl;
	private Flusher flusher;
	
	private String filePath;

	private String fileBackupPath;
	
	public NBGroupMemberIncrCallableService(FileProperty fileProperty,
			Map<String, String> accountStatusMap,
			IbatisSearchService ibatisSearchService, TaskService taskService, String filePath, String fileBackupPath) {
		super();
		this.fileProperty = fileProperty;
		this.accountStatusMap = accountStatusMap;
		this.ibatisSearchService = ibatisSearchService;
		this.taskService = taskService;
		this.filePath = filePath;
		this.fileBackupPath = fileBackupPath;
		
		this.flusher = new Flusher(10 * 1000L);
	}

	/**
	 * 分行所需变量
	 */
	private BufferedReader br = null;
	/**
	 * Reused for every row, so one instance must not run call() on two threads at once.
	 */
	private String rowStr = null;
	private String[] rowArray = null;
	Stopwatch sw = null;
	
	@Override
	public String call() throws Exception {

		logger.info("开始处理9105成员状态信息文件：{}", fileProperty.getFileName());
		
		boolean saveFlag = false;
		AstHistTask tasklog = new AstHistTask();
		tasklog.setExecuteDate(new java.util.Date());
		tasklog.setTaskHandler("bossDayOrderInfoImportHandler");
		try {
			jedis = JedisClusterDataSource.getJedisClusterConnections();
			pl = JedisClusterPipeline.pipelined(jedis);

			br = FileTools.analyseFileToBufferedReader(fileProperty);
			// A stream that is not ready returns at once, with no task log of either kind; finally
			// still closes the reader and pipeline.
			if (!br.ready()) {
				return fileProperty.getFileName();
			}

			sw = Stopwatch.begin();
			// batcher
			IbatisBatcher batcher = ibatisSearchService.getBatcher("insertGroupMemberIncr", 500);
			//初始化行计数器
			long rowIndex = 1;
			// rowIndex advances for every physical line, skipped ones included, so row numbers
			// match positions in the file.
			while ((rowStr = br.readLine()) != null) {
				// 将该行转化为记录，并将记录保存到 DB
				GroupMemberIncrTemp temp = convertRowToTemp(rowStr, fileProperty.getFileName());
				if (null!=temp) {
					temp.setRowNum(rowIndex);
					// Queued for the DB batch before the Redis writes, so a Redis failure still
					// leaves earlier queued rows in the batcher while the file is logged as an
					// error.
					batcher.update(temp);
					//保存redis快照
					saveRedisShot(temp);
				}
				rowIndex++;
			}
			
			logger.info("[9105成员状态文件相关快照] 补入redis管道剩余数据");
			// Pushes the writes queued since the last flush; this must come before finally closes
			// the pipeline.
			pl.sync();
			
			batcher.update();
			
			// Set only after the sync and the final batcher call both succeed; the success log is
			// written after finally has closed the reader and pipeline.
			saveFlag = true;
			logger.info("[处理9105成员状态信息文件{}] 保存到临时表及redis快照 耗时 {} ms",
					new Object[] { fileProperty.getFileName(), sw.stop() });
		} catch (Exception e) {
			logger.error("分析9105成员状态信息文件时发生错误："
					+ fileProperty.getAbsolutePath(), e);
			// The exception message becomes the log reason; saveFileLog swallows its own failures,
			// so call() still returns the file name.
			saveFileLog(fileProperty.getFileName(), "error", e.getMessage(), tasklog);
		} finally {
			// 关闭读取流
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					br = null;
				}
			}
			
			if (pl != null) {
				pl.close();
			}
		}
		
		if(saveFlag){
			saveFileLog(fileProperty.getFileName(), "success", "", tasklog);
		}
		return fileProperty.getFileName();
	}
	
	/**
	 * Fills the task log with end time, state and reason and passes the file name as both task
	 * params and lookup argument to saveOrUpdateByTaskParams; errors are only logged.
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
	
	/**
	 * 保存redis快照
	 * 
	 * @param temp
	 */
	private void saveRedisShot(GroupMemberIncrTemp temp) {
		//保存开通时间
		pl.hset(Constants.HKEYS_MSISDN_INFO
				+ temp.getMsisdn(), "openTime",
				DateTimeUtil.format(temp.getOpenTime(), "yyyyMMddHHmmss"));
		//保存激活时间
		pl.hset(Constants.HKEYS_MSISDN_INFO
				+ temp.getMsisdn(), "activateDate",
				DateTimeUtil.format(temp.getActivateDate(), "yyyyMMddHHmmss"));
		//保存当前状态
		pl.hset(Constants.HKEYS_MSISDN_INFO
				+ temp.getMsisdn(), "runCode",
				temp.getRunCode());
		
		// The callback syncs and then replaces pl, so pl must not be held in a local across this
		// call. A failed sync is logged and rethrown, so the run is logged as an error.
		flusher.flushIfNeed(new Flusher.FlushCallback() {
			// Runs only when flushIfNeed decides to flush; its stopwatch is local and separate
			// from the field sw that times the whole file.
			@Override
			public void doFlush() {
				// flush Pipeline
				Stopwatch sw = Stopwatch.begin();
				try {
					pl.sync();
				} catch (Exception e) {
					logger.error(e.toString());
					throw new IllegalStateException("redis pipelined sync failed", e);
				}

				logger.info("[9105成员状态文件相关快照] [{}]redis pipelined sync in {}ms",
						new Object[] { Thread.currentThread(), sw.stop() });

				// new a pipeline
				pl = JedisClusterPipeline.pipelined(jedis);
			}
		});
		
	}
	
	
	/**
	 * <p>
	 * 将一行数据转换为成员状态记录，状态没有对应RUN_CODE的不保存
	 * @param rowStr 行数据内容
	 * @param fileName
	 */
	private GroupMemberIncrTemp convertRowToTemp(String rowStr, String fileName) {
		// Blank lines yield null silently, and the caller still counts them in rowIndex.
		if (StringUtils.isBlank(rowStr)) {
			return null;
		}
		
		try {
			// 将记录按照 "|" 拆分成行数据
			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
			
			// Empty fields are kept, so a valid line has exactly 8 '|' separators; one more or one
			// less rejects the line.
			if (rowArray.length != 9) {
				logger.error("9105日增量成员个人状态信息，列数必须为9,当前列数："
						+ rowArray.length + ",当前行：" + rowStr);
				return null;
			}
			
			GroupMemberIncrTemp returnValue = new GroupMemberIncrTemp();
			returnValue.setEcCode(rowArray[0].trim());
			returnValue.setProductCode(rowArray[1].trim());
			returnValue.setMsisdn(rowArray[2].trim());
			returnValue.setBrand(rowArray[3].trim());
			// Blank date columns leave the date null instead of rejecting the row.
			if (StringUtils.isNotBlank(rowArray[4])) {
				Date openTime = Tools.stringToDate(rowArray[4].trim(),
						"yyyyMMddHHmmss");
				returnValue.setOpenTime(openTime);
			}
			if (StringUtils.isNotBlank(rowArray[5])) {
				Date activateDate = Tools.stringToDate(rowArray[5].trim(),
						"yyyyMMddHHmmss");
				returnValue.setActivateDate(activateDate);
			}
			// A missing or unmapped status drops the row entirely, with no DB insert and no Redis
			// write, so the runCode stored earlier for that msisdn stays as it was.
			if (StringUtils.isNotBlank(rowArray[6])&&StringUtils.isNotBlank(accountStatusMap.get(rowArray[6].trim()))) {
				returnValue.setRunCode(accountStatusMap.get(rowArray[6].trim()));
			} else {
				logger.error("成员号码：{} 状态为：{} 没有对应的RUN_CODE！", rowArray[2], rowArray[6]);
				return null;
			}
			// Column 7 is the time of the run code; when it is blank, runCodeTime stays null.
			if (StringUtils.isNotBlank(rowArray[7])) {
				Date runCodeTime = Tools.stringToDate(rowArray[7].trim(),
						"yyyyMMddHHmmss");
				returnValue.setRunCodeTime(runCodeTime);
			}
			returnValue.setUserType("-1");
			returnValue.setDataSource(fileName);
			return returnValue;
		} catch (Exception e) {
			// Any exception while building the record is logged and returns null, so only this
			// line is skipped and processing continues.
			logger.error("9105日增量成员个人状态信息，解析行信息出错：{}", rowStr);
			e.printStackTrace();
		}
		return null;
	}

}
