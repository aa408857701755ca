/*
 * Reads one pipe-delimited group member package file line by line, turns each accepted line into a
 * GroupMemIncrTemp, queues it for batched insert through the "insertGroupMemIncr" statement, and
 * mirrors it into Redis Cluster through a pipeline. call() drives the run: it opens the Redis
 * connection and pipeline, passes each row through convertRowToTemp and then saveRedisShot, syncs
 * the pipeline, flushes the batcher, and finally records a success or error entry with
 * saveFileLog. The reader, current row, split array and pipeline are instance fields shared by
 * these methods, so one instance handles one file on one thread. The Flusher callback in
 * saveRedisShot may replace the pipeline while the loop runs.
 */
package com.telnonor.boss.service;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.DateTimeUtil;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.base.utils.Tools;
import com.telnonor.boss.entity.GroupMemIncrTemp;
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
 * 集团成员套餐信息文件分析业务
 * 
 */
public class NBGroupMemIncrCallableService implements Callable<String>{
	
	private static final Logger logger = LoggerFactory
			.getLogger(NBGroupMemIncrCallableService.class);
	
	private FileProperty fileProperty;

	/**
	 * Maps the raw status in column 13 to a run code; a missing mapping does not drop the row.
	 */
	private Map<String, String> accountStatusMap;
	
	private Map<String, String> validPkgs;
	
	/**
	 * Product code to APN name; a product with no entry gets no APN set write.
	 */
	Map<String, String> prodApn;
	
	private IbatisSearchService ibatisSearchService;
	
	private TaskService taskService;
	
	private String filePath;

	private String fileBackupPath;
	
	private JedisCluster jedis;
	private JedisClusterPipeline pl;
	private Flusher flusher;
	
	public NBGroupMemIncrCallableService(FileProperty fileProperty,
			Map<String, String> accountStatusMap, Map<String, String> validPkgs, Map<String, String> prodApn,
			IbatisSearchService ibatisSearchService, TaskService taskService, String filePath, String fileBackupPath) {
		super();
		this.fileProperty = fileProperty;
		this.accountStatusMap = accountStatusMap;
		this.ibatisSearchService = ibatisSearchService;
		this.taskService = taskService;
		this.validPkgs = validPkgs;
		this.prodApn = prodApn;
		this.filePath = filePath;
		this.fileBackupPath = fileBackupPath;
		
		// One Flusher per instance, consulted once after every accepted row in saveRedisShot.
		this.flusher = new Flusher(10 * 1000L);
	}

	/**
	 * 分行所需变量
	 */
	private BufferedReader br = null;
	/**
	 * Reused for every row and overwritten on each read, so one instance must not run call() on
	 * two threads at once.
	 */
	private String rowStr = null;
	private String[] rowArray = null;
	Stopwatch sw = null;
	
	@Override
	public String call() throws Exception {

		logger.info("开始处理NGBOSS套餐信息文件：{}", fileProperty.getFileName());
		
		boolean saveFlag = false;
		AstHistTask tasklog = new AstHistTask();
		tasklog.setExecuteDate(new java.util.Date());
		tasklog.setTaskHandler("bossDayOrderInfoImportHandler");
		try {
			jedis = JedisClusterDataSource.getJedisClusterConnections();
			pl = JedisClusterPipeline.pipelined(jedis);

			br = FileTools.analyseFileToBufferedReader(fileProperty);
			// A stream that is not ready ends the run early: neither a success nor an error log is
			// saved, but finally still closes the reader and pipeline.
			if (!br.ready()) {
				return fileProperty.getFileName();
			}

			sw = Stopwatch.begin();
			// batcher
			IbatisBatcher batcher = ibatisSearchService.getBatcher("insertGroupMemIncr", 500);
			//初始化行计数器
			long rowIndex = 1;
			// rowIndex counts every physical line, blank or rejected ones included, so the stored
			// row number is the 1-based line position; a valid third line gets 3 even if line two
			// was skipped.
			while ((rowStr = br.readLine()) != null) {
				// 将该行转化为记录，并将记录保存到 DB
				GroupMemIncrTemp temp = convertRowToTemp(rowStr, fileProperty.getFileName());
				if (null!=temp) {
					temp.setRowNum(rowIndex);
					// The row is queued for the DB batch before the Redis writes; a non-numeric
					// msisdn makes parseDouble in saveRedisShot throw, which ends the loop and
					// sends the file to the error path.
					batcher.update(temp);
					saveRedisShot(temp);
				}
				rowIndex++;
			}
	
			logger.info("[NGBOSS套餐文件相关快照{}] 补入redis管道剩余数据");
			// Sends whatever the Flusher has not yet synced; this has to happen before finally
			// closes the pipeline.
			pl.sync();
			
			batcher.update();
			
			// Reached only when reading, batching and syncing all succeeded; the success log is
			// written after finally, once the reader and pipeline are closed.
			saveFlag = true;
			logger.info("[处理NGBOSS套餐信息文件{}] 保存到临时表及redis快照 耗时 {} ms",
					new Object[] { fileProperty.getFileName(), sw.stop() });
		} catch (Exception e) {
			logger.error("分析NGBOSS卡套餐信息文件时发生错误："
					+ fileProperty.getAbsolutePath(), e);
			// saveFileLog catches its own failures, so call() still returns the file name instead
			// of throwing.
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
	 * Fills the task log with end time, state and reason and passes the file name both as the task
	 * params and as the lookup argument to saveOrUpdateByTaskParams; any failure is only logged.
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
	private void saveRedisShot(GroupMemIncrTemp temp) {
		// The member zset is touched only when both msisdn and EC code are present; otherwise only
		// the package hash, run code and APN writes below can happen.
		if(StringUtils.isNotBlank(temp.getMsisdn()) && StringUtils.isNotBlank(temp.getEcCode()))
		{
			//集团下成员有序集合：key 由前缀和EC_CODE组成，member 为 msisdn:产品代码，score 为 msisdn
			String key = Constants.ZKEYS_EC_MSISDN_REL+temp.getEcCode();
			//获取member
			String member = temp.getMsisdn()+":"+temp.getProductCode();
			// The score is the numeric msisdn, so members sort by number: msisdn "13800000000"
			// with product "P1" gives member "13800000000:P1" and score 1.38E10. Operation type
			// "D" removes that member, and any other type adds it or updates its score.
			double score = Double.parseDouble(temp.getMsisdn());
			if("D".equals(temp.getOprType())){
				pl.zrem(key, member);
			}else{
				pl.zadd(key, score, member);
			}
		}
		
		// The field joins package code and start time, so the same package with two different
		// start times keeps two entries, while a repeated start time overwrites the earlier value.
		if (StringUtils.isNotBlank(temp.getPackageCode())) {
			//该key专用于存放该产品下成员的所有命中的套餐
			//key 由前缀、msisdn 和产品代码组成
			String key = Constants.HKEYS_MSISDN_PACKAGES_REL + temp.getMsisdn()+":"+temp.getProductCode();
			//field，由套餐代码和开始时间组成
			String field = temp.getPackageCode()
					+ DateTimeUtil.format(temp.getStartDate(),
							"yyyyMMddHHmmss");
			
			// Status "D" is stored as 失效 (inactive); every other status value is stored as 生效
			// (active).
			String status = "D".equals(temp.getStatus())?"失效":"生效";
			
			//value 由套餐代码|套餐名称|状态|开始时间|结束时间组成
			String pkgInfoStr = temp.getPackageCode() + "|" + temp.getPackageName() + "|" + status + "|" + 
								DateTimeUtil.format(temp.getStartDate(),"yyyyMMddHHmmss") +
								"|" + DateTimeUtil.format(temp.getEndDate(),"yyyyMMddHHmmss");
			pl.hset(key, field, pkgInfoStr);
		}
		
		// Written for every accepted row, whatever the checks above decided, and it overwrites the
		// run code previously stored for this msisdn.
		pl.hset(Constants.HKEYS_MSISDN_INFO
				+ temp.getMsisdn(), "runCode",
				temp.getRunCode());
		
		//将该成员的APN列表放入Redis中
		String apnName = prodApn.get(temp.getProductCode());
		// NX only adds members that are missing, so repeated rows for the same product leave the
		// APN set and its 0 scores unchanged.
		if(StringUtils.isNotBlank(apnName)){
			String apnKey = Constants.ZKEYS_MSISDN_APNS_REL+temp.getMsisdn();
			//同一产品有多个成员加入APN，ZSET去重
			pl.zadd(apnKey, 0, apnName, ZAddParams.zAddParams().nx());
		}
		
		
		
		// The callback syncs the pipeline and then replaces pl with a new one, so pl must not be
		// held in a local across this call. Sync errors are logged and rethrown, so the file is
		// recorded as an error.
		flusher.flushIfNeed(new Flusher.FlushCallback() {
			@Override
			public void doFlush() {
				// flush Pipeline
				Stopwatch sw = Stopwatch.begin();
				try {
					pl.sync();
				} catch (Exception e) {
					logger.error(e.toString());
					throw new RuntimeException(e);
				}

				logger.info("[9105套餐文件相关快照{}] [" + Thread.currentThread()
						+ "]redis pipelined sync in " + sw.stop() + "ms");

				// new a pipeline
				pl = JedisClusterPipeline.pipelined(jedis);
			}
		});
		
	}
	
	
	/**
	 * <p>
	 * 将一行数据转换为集团成员套餐记录
	 * @param rowStr 行数据内容
	 * @param fileName
	 */
	private GroupMemIncrTemp convertRowToTemp(String rowStr, String fileName) {
		// Blank lines return null without a log entry; the caller still advances rowIndex.
		if (StringUtils.isBlank(rowStr)) {
			return null;
		}
		
		try {
			// 将记录按照 "|" 拆分成行数据
			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
			
			// splitPreserveAllTokens keeps empty fields between adjacent separators, so a valid
			// line has exactly 15 '|' separators; "a||b" counts as three columns, not two.
			if (rowArray.length != 16) {
				logger.error("9105日增量集团成员信息文件，列数必须为16,当前列数："
						+ rowArray.length + ",当前行：" + rowStr);
				return null;
			}
			
			GroupMemIncrTemp returnValue = new GroupMemIncrTemp();
			
			//MSISDN校验：电话号码位数大于11的不保存
			if (rowArray[3].trim().length()>11) {
				return null;
			}
			returnValue.setOprType(rowArray[0].trim());
			returnValue.setEcCode(rowArray[1].trim());
			returnValue.setProductCode(rowArray[2].trim());
			returnValue.setMsisdn(rowArray[3].trim());
			returnValue.setIpAddress(rowArray[4].trim());
			// A blank date column leaves that date null instead of rejecting the row.
			if (StringUtils.isNotBlank(rowArray[5])) {
				Date openTime = Tools.stringToDate(rowArray[5].trim(),
						"yyyyMMddHHmmss");
				returnValue.setAddTime(openTime);
			}
			returnValue.setPackageType(rowArray[6].trim());
			returnValue.setPackageCode(rowArray[8].trim());
			returnValue.setPackageName(rowArray[9].trim());
			if (StringUtils.isNotBlank(rowArray[10])) {
				Date startDate = Tools.stringToDate(rowArray[10].trim(),
						"yyyyMMddHHmmss");
				returnValue.setStartDate(startDate);
			}
			if (StringUtils.isNotBlank(rowArray[11])) {
				Date endDate = Tools.stringToDate(rowArray[11].trim(),
						"yyyyMMddHHmmss");
				returnValue.setEndDate(endDate);
			}
			returnValue.setStatus(rowArray[12].trim());
			if (StringUtils.isNotBlank(rowArray[13])&&StringUtils.isNotBlank(accountStatusMap.get(rowArray[13].trim()))) {
				returnValue.setRunCode(accountStatusMap.get(rowArray[13].trim()));
			} else {
				logger.error("成员号码：{} 状态为：{} 没有对应的RUN_CODE！", rowArray[3], rowArray[13]);
				// A blank or unmapped status still keeps the row, with run code "US10", unlike the
				// member status file, which drops such rows.
				returnValue.setRunCode("US10");
			}
			returnValue.setBrand(rowArray[14].trim());
			returnValue.setUserType("-1");
			returnValue.setDataSource(fileName);
			return returnValue;
		} catch (Exception e) {
			// Any exception while building the record is logged and turned into null, so one bad
			// line skips only itself and the file carries on.
			logger.error("9105日增量集团成员信息文件，解析行信息出错：{}", rowStr);
			e.printStackTrace();
		}
		return null;
	}

}
