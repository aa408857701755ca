/*
 * Loads one daily incremental member-status file into a staging table and a Redis snapshot, as a
 * Callable that returns the file name. call() opens a cluster pipeline, unpacks .gz or streams .Z
 * input, and reads line by line; convertRowToTemp turns each 12-column line, which starts with an
 * operation type, into an entity tagged with user type PN. Each parsed row is queued on the iBATIS
 * batcher for insertGroupMemberIncr and written by saveRedisShot to a per-number hash. The pl
 * field is shared with the flush callback, which replaces it after each sync, and saveFileLog
 * records the outcome as an AstHistTask.
 */
package com.telnonor.boss.service;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.DateTimeUtil;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.base.utils.Tools;
import com.telnonor.boss.entity.GroupMemberIncrTemp;
import com.telnonor.boss.util.NGBossConstants;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.utils.UncompressInputStream;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.redis.Flusher;
import com.telnonor.redisCluster.cluster.JedisClusterDataSource;
import com.telnonor.redisCluster.cluster.JedisClusterPipeline;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.service.TaskService;
import com.telnonor.task.utils.TaskConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

/**
 * 增量集团成员状态信息
 */
public class PNGroupMemberIncrCallableService implements Callable<String>{
	
	private static final Logger logger = LoggerFactory.getLogger(PNGroupMemberIncrCallableService.class);
	
	private FileProperty fileProperty; //待处理文件属性
	private IbatisSearchService ibatisSearchService;
	private TaskService taskService;
	private String filePath;
	private String fileBackupPath;
	private Map<String, String> validPkgs;//有效套餐
	
	private JedisCluster jedis;
	private JedisClusterPipeline pl;
	private Flusher flusher;

	
	public PNGroupMemberIncrCallableService(FileProperty fileProperty, 
			Map<String, String> validPkgs,
			IbatisSearchService ibatisSearchService, TaskService taskService,
			String filePath, String fileBackupPath) {
		super();
		this.fileProperty = fileProperty;
		this.validPkgs = validPkgs;
		this.ibatisSearchService = ibatisSearchService;
		this.taskService = taskService;
		this.filePath = filePath;
		this.fileBackupPath = fileBackupPath;
		// The flusher threshold here is 10000L; saveRedisShot consults it after every row.
		this.flusher = new Flusher(10000L); 
		
	}

	
	private BufferedReader br = null;
	private String rowStr = null;			// 行字符串
	private String[] rowArray = null;		// 拆分后的行数组
	Stopwatch sw = null;
		
	@Override
	public String call() throws Exception {
		logger.info("开始处理专网专号成员状态信息文件：{}", fileProperty.getFileName());
		boolean saveFlag = false;
		AstHistTask tasklog = new AstHistTask();
		tasklog.setExecuteDate(new Date());
		tasklog.setTaskHandler("bossDayOrderInfoImportHandler");
		try {
			jedis = JedisClusterDataSource.getJedisClusterConnections();
			pl = JedisClusterPipeline.pipelined(jedis);
			
			//解压
			boolean isGZ = fileProperty.getFileName().indexOf(".gz") > -1;
			File _f = new File(fileProperty.getAbsolutePath());			
			// Only a non-empty .gz file is unpacked; its path then loses the .gz suffix, for
			// example d.txt.gz becomes d.txt, and that is the path opened below.
			if(isGZ && _f.length() > 0) {
				//解压
				Tools.unGZ(fileProperty.getAbsolutePath());
				_f.deleteOnExit();
				
				fileProperty.setAbsolutePath(fileProperty
						.getAbsolutePath().replace(".gz", ""));
			} 
			
			// The .Z test uses the file name; such input is decompressed as a stream.
			if(fileProperty.getFileName().indexOf(".Z") > -1) {
				br = new BufferedReader(new InputStreamReader(
						new UncompressInputStream(new FileInputStream(fileProperty.getAbsolutePath())), "UTF-8")); 
			} else {
				br = new BufferedReader(new InputStreamReader(
						new FileInputStream(fileProperty.getAbsolutePath()), "UTF-8")); 
			}
			
			// With nothing ready to read, the method returns early and no task log is saved; the
			// finally block still closes resources.
			if(!br.ready()) {
				return fileProperty.getFileName();
			}
							
			sw = Stopwatch.begin();
			final IbatisBatcher batcher = ibatisSearchService.getBatcher("insertGroupMemberIncr", 500);
			// rowIndex counts every line, including skipped ones, so rowNum equals the line's
			// position in the file.
			long rowIndex = 1;	
			while ((rowStr = br.readLine()) != null) {
				//解析行信息
				GroupMemberIncrTemp temp = convertRowToTemp(rowStr,fileProperty.getFileName());
				if (temp != null) {
					temp.setRowNum(rowIndex);
					//保存到临时表
					batcher.update (temp);
					//保存到Redis
					saveRedisShot(temp);
				}
				rowIndex += 1;
						
					
			}
			logger.info("[专网专号成员状态文件相关快照{}] 补入redis管道剩余数据");
			// Commands still queued since the last flush are sent here; a failure skips the final
			// batcher submit and is recorded as an error.
			pl.sync();
			//保存到临时表
			batcher.update();
			// Set only after the pipeline sync and the final batch submit both succeed.
			saveFlag = true;
			logger.info("[处理专网专号成员状态信息文件{}] 保存到临时表及redis快照  耗时 {} ms", fileProperty.getFileName(), sw.stop());

		} catch (Exception e) {
			// The error is logged and saved but not rethrown, so the file name is still returned.
			logger.error("分析专网专号成员状态信息文件时发生错误：" + fileProperty.getAbsolutePath(), e);
			saveFileLog(fileProperty.getFileName(), "error", e.getMessage(), tasklog);
		} finally {
		    if (br != null) {
		        try {
		          br.close();
		        } catch (IOException e) {
		          br = null;
		        }
		    }
		    // Closes the current pipeline, which may be one created by the flush callback.
		    if (pl != null) {
		        pl.close();
		    }
		}
		
		if(saveFlag) {
			saveFileLog(fileProperty.getFileName(), "success", "", tasklog);
		}

		return fileProperty.getFileName();
	}
	
	/**
	 * Exceptions are caught and only logged, so a failed log save never escapes call(); the file
	 * name is the key passed to saveOrUpdateByTaskParams.
	 */
	private void saveFileLog(String taskParams, String state, String error, AstHistTask taskLog) {
        try{
            taskLog.setState(state);
            taskLog.setStep("process");  
            taskLog.setEndDate(new Date());
            taskLog.setTaskParams(taskParams);
            taskLog.setReason(error);
            taskLog.setTaskApplication(TaskConstants.ORDEREL_TASK);//可在订单日志同类型
			logger.info("保存文件处理日志：" + taskParams);
            taskService.saveOrUpdateByTaskParams(taskParams, taskLog); //保存日志
        } catch (Exception e) {
			logger.error("保存文件处理日志出错："+e.getMessage());
            e.printStackTrace();
        }
	}
	
	/**
	 * Stores openTime, activateDate (both as yyyyMMddHHmmss) and runCode under HKEYS_MSISDN_INFO
	 * plus the number; each row overwrites earlier values for that number, whatever its operation
	 * type.
	 */
	private void saveRedisShot(GroupMemberIncrTemp temp) {
		pl.hset(Constants.HKEYS_MSISDN_INFO + temp.getMsisdn(), "openTime", DateTimeUtil.format(temp.getOpenTime(), "yyyyMMddHHmmss"));
		pl.hset(Constants.HKEYS_MSISDN_INFO + temp.getMsisdn(), "activateDate", DateTimeUtil.format(temp.getActivateDate(), "yyyyMMddHHmmss"));
		pl.hset(Constants.HKEYS_MSISDN_INFO + temp.getMsisdn(), "runCode", temp.getRunCode());
		// On a flush the queued commands are synced and a new pipeline replaces the old one. A
		// sync error is logged and rethrown, so the file is logged as an error.
		flusher.flushIfNeed(new Flusher.FlushCallback() {
			public void doFlush() {
				Stopwatch sw = Stopwatch.begin();
				try {
					pl.sync();
				} catch (Exception e) {
					logger.error(e.toString());
					throw new RuntimeException(e);
				}
				logger.info("专网专号成员状态文件相关快照{}] [" + Thread.currentThread() + "]redis pipelined sync in " + sw.stop() + "ms");
				pl = JedisClusterPipeline.pipelined(jedis);
			}
		});
	}
	
	//解析行信息，转换为实体对象
	private GroupMemberIncrTemp convertRowToTemp(String rowStr,String fileName) {
		// Blank lines return null and are skipped by the caller.
		if (StringUtils.isBlank(rowStr)) {
			return null;
		}
		
		try {
			//2.1对行字符进行 |  拆分		
			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
			// Empty fields are kept, so 12 tokens means 11 separators; indices 0 to 10 are read
			// and the last token is ignored.
			if (rowArray.length != 12) {
				logger.error("专网专号日增量个人号码信息，列数必须为12,当前列数：" + rowArray.length + ",当前行：" + rowStr);
				return null;
			}
			
			//2.2填充实体
			GroupMemberIncrTemp returnValue = new GroupMemberIncrTemp();
			// Column 0 is the operation type, so every later column sits one position right of the
			// full-file layout.
			returnValue.setOptType(rowArray[0].trim()); //操作类型
			// A row with a blank number is dropped before it reaches the table or Redis.
			if(StringUtils.isBlank(rowArray[1].trim()))return null; //无效
			returnValue.setMsisdn(rowArray[1].trim()); //号码
			returnValue.setApnName(rowArray[2].trim());
			returnValue.setPackageCode(rowArray[3].trim());
			returnValue.setPackageName(rowArray[4].trim());
			if(null != rowArray[5] && StringUtils.isNotBlank(rowArray[5])){
				Date startDate = Tools.stringToDate(rowArray[5].trim(), "yyyyMMddHHmmss");//成员生效时间
				returnValue.setStartDate(startDate);
			}
			if(null != rowArray[6] && StringUtils.isNotBlank(rowArray[6])){
				Date endDate = Tools.stringToDate(rowArray[6].trim(), "yyyyMMddHHmmss");//成员失效时间
				returnValue.setEndDate(endDate);
			}
			// The status code is translated through PKG_STATUS_MAPPING; blank date columns above
			// and below stay unset.
			returnValue.setStatus(NGBossConstants.PKG_STATUS_MAPPING.get(rowArray[7].trim()));//成员状态
			if(null != rowArray[8] && StringUtils.isNotBlank(rowArray[8])){
				Date openTime = Tools.stringToDate(rowArray[8].trim(), "yyyyMMddHHmmss");//建档时间
				returnValue.setOpenTime(openTime);
			}
			if(null != rowArray[9] && StringUtils.isNotBlank(rowArray[9])){
				Date activateDate = Tools.stringToDate(rowArray[9].trim(), "yyyyMMddHHmmss");//成员激活时间
				returnValue.setActivateDate(activateDate);
			}
			returnValue.setRunCode(rowArray[10].trim());//成员状态类型
			// Every row from this file is marked with user type PN.
			returnValue.setUserType("PN");//号码属性
			returnValue.setDataSource(fileName);//数据来源

			return returnValue;
			
		} catch (Exception e) {
			// Any parse exception drops just this row, and reading continues.
			logger.error("专网专号日增量个人号码信息，解析行信息出错：{}", rowStr);
			e.printStackTrace();
			return null;
		}
		
	}
	

}
