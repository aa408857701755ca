/*
 * Loads one monthly full member-status file into a staging table and a Redis snapshot, as a
 * Callable that returns the file name. call() opens a cluster pipeline, unpacks .gz or streams .Z
 * input, and reads the file line by line. Each line goes through convertRowToTemp, and every
 * parsed row is queued on the iBATIS batcher and also written by saveRedisShot as three hash
 * fields. The pl field is shared with the flush callback, which swaps in a fresh pipeline after
 * each sync, so the final sync and close in call() act on whichever pipeline is current.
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
import java.io.FileOutputStream;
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
 * 全量集团成员状态信息快照服务
 */
public class PNGroupMemberFullCallableService implements Callable<String>{
	
	private static final Logger logger = LoggerFactory.getLogger(PNGroupMemberFullCallableService.class);
	
	private FileProperty fileProperty; //待处理文件属性
	private IbatisSearchService ibatisSearchService;
	private TaskService taskService;
	private String filePath;
	private String fileBackupPath;
	private Map<String, String> validPkgs;//有效套餐
	
	private JedisCluster jedis;
	private JedisClusterPipeline pl;
	private Flusher flusher;

	
	public PNGroupMemberFullCallableService(FileProperty fileProperty, 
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
		// The threshold passed here is 30000L, while the incremental service passes 10000L;
		// saveRedisShot consults this flusher after every row.
		this.flusher = new Flusher(30000L); 
		
	}

	
	/**
	 * Per-run parsing state kept in instance fields rather than locals; call() and
	 * convertRowToTemp both write them.
	 */
	private BufferedReader br = null;
	private String rowStr = null;			// 行字符串
	private String[] rowArray = null;		// 拆分后的行数组
	Stopwatch sw = null;
		
	@Override
	public String call() throws Exception {
		logger.info("开始处理全量专网专号个人信息文件：{}", fileProperty.getFileName());
		boolean saveFlag = false;
		AstHistTask tasklog = new AstHistTask();
		tasklog.setExecuteDate(new Date());
		tasklog.setTaskHandler("bossMonthOrderInfoImportHandler");
		try {
			jedis = JedisClusterDataSource.getJedisClusterConnections();
			pl = JedisClusterPipeline.pipelined(jedis);
			
			//解压
			boolean isGZ = fileProperty.getFileName().indexOf(".gz") > -1;
			File _f = new File(fileProperty.getAbsolutePath());			
			// Only a non-empty .gz file is unpacked; the path is then rewritten to drop the suffix
			// (for example a.dat.gz becomes a.dat), and that rewritten path is what gets opened
			// below. An empty .gz keeps its original path.
			if(isGZ && _f.length() > 0) {
				//解压
				Tools.unGZ(fileProperty.getAbsolutePath());
				// The compressed file is only marked for deletion when the JVM exits, not removed
				// now.
				_f.deleteOnExit();
				
				fileProperty.setAbsolutePath(fileProperty
						.getAbsolutePath().replace(".gz", ""));
			} 
			
			// The .Z test looks at the file name, not the rewritten path, and such files are
			// decompressed as a stream without writing a temporary file.
			if(fileProperty.getFileName().indexOf(".Z") > -1) {
				br = new BufferedReader(new InputStreamReader(
						new UncompressInputStream(new FileInputStream(fileProperty.getAbsolutePath())), "UTF-8")); 
			} else {
				br = new BufferedReader(new InputStreamReader(
						new FileInputStream(fileProperty.getAbsolutePath()), "UTF-8")); 
			}
			
			// If the reader reports nothing ready, the method returns at once without saving any
			// task log; the finally block still closes the reader and pipeline.
			if(!br.ready()) {
				return fileProperty.getFileName();
			}
							
			sw = Stopwatch.begin();
			// Rows for the insertGroupMemberFull statement are collected in batches of 500.
			final IbatisBatcher batcher = ibatisSearchService.getBatcher("insertGroupMemberFull", 500);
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
			logger.info("全量集团成员状态信息快照, 补充管道最后剩余数据");
			// The Redis sync runs before the last batcher submit; if it throws, the rows still
			// held in the batcher are not submitted and the catch records an error.
			pl.sync();
			//保存到临时表
			batcher.update();
			// saveFlag becomes true only after both final writes succeed, and the success log is
			// written after the finally block has closed the resources.
			saveFlag = true;
			logger.info("[处理专网专号成员状态信息文件{}] 保存到临时表 耗时 {} ms", fileProperty.getFileName(), sw.stop());

		} catch (Exception e) {
			// The exception is logged and stored in the task log but not rethrown, so the caller
			// still receives the file name.
			logger.error("分析专网专号成员状态信息文件时发生错误：" + fileProperty.getAbsolutePath(), e);
			saveFileLog(fileProperty.getFileName(), "error", e.getMessage(), tasklog);
		} finally {
		    // A failure while closing the reader is swallowed.
		    if (br != null) {
		        try {
		          br.close();
		        } catch (IOException e) {
		          br = null;
		        }
		    }
		    // pl may be a replacement pipeline created by the flush callback rather than the one
		    // opened at the start.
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
	 * Writes openTime, activateDate and runCode into the hash keyed by HKEYS_MSISDN_INFO plus the
	 * number, with dates formatted as yyyyMMddHHmmss; a later line with the same number overwrites
	 * these fields.
	 */
	private void saveRedisShot(GroupMemberIncrTemp temp) {
		pl.hset(Constants.HKEYS_MSISDN_INFO + temp.getMsisdn(), "openTime", DateTimeUtil.format(temp.getOpenTime(), "yyyyMMddHHmmss"));
		pl.hset(Constants.HKEYS_MSISDN_INFO + temp.getMsisdn(), "activateDate", DateTimeUtil.format(temp.getActivateDate(), "yyyyMMddHHmmss"));
		pl.hset(Constants.HKEYS_MSISDN_INFO + temp.getMsisdn(), "runCode", temp.getRunCode());
		// When the flusher fires, queued commands are synced and a new pipeline is opened on the
		// same cluster connection. A sync failure is logged and rethrown, so the file is logged as
		// an error.
		flusher.flushIfNeed(new Flusher.FlushCallback() {
			public void doFlush() {
				Stopwatch sw = Stopwatch.begin();
				try {
					pl.sync();
				} catch (Exception e) {
					logger.error(e.toString());
					throw new RuntimeException(e);
				}
				logger.info("全量集团成员状态信息快照 [" + Thread.currentThread() + "]redis pipelined sync in " + sw.stop() + "ms");
				pl = JedisClusterPipeline.pipelined(jedis);
			}
		});
	}
	
	
	
	/**
	 * Every exception is caught here, so failing to save the log never escapes call(); the file
	 * name is passed as the task-params key to saveOrUpdateByTaskParams.
	 */
	private void saveFileLog(String taskParams, String state, String error, AstHistTask taskLog) {
        try{
            taskLog.setState(state);
            taskLog.setStep("process");  
            taskLog.setEndDate(new Date());
            taskLog.setTaskParams(taskParams);
            taskLog.setReason(error);
            taskLog.setTaskApplication(TaskConstants.ORDEREL_TASK);//全量日志归入订单日志同类型
			logger.info("保存文件处理日志：" + taskParams);
            taskService.saveOrUpdateByTaskParams(taskParams, taskLog); //保存日志
        } catch (Exception e) {
			logger.error("保存文件处理日志出错："+e.getMessage());
            e.printStackTrace();
        }
	}
	
	
	//解析行信息，转换为实体对象
	private GroupMemberIncrTemp convertRowToTemp(String rowStr, String fileName){
		// Blank lines yield null and are skipped by the caller without being counted as errors.
		if (StringUtils.isBlank(rowStr)) {
			return null;
		}
		
		try {
			//2.1对文件字符进行 |  拆分		
			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
			// splitPreserveAllTokens keeps empty fields, so 11 tokens means exactly 10 separators;
			// a line of ten values ending in "|" gives 11 tokens with an empty last one. Only
			// indices 0 to 9 are read.
			if (rowArray.length != 11) {
				logger.error("专网专号月全量个人信息文件，列数必须为11,当前列数：" + rowArray.length + ",当前行：" + rowStr);
				return null;
			}
			
			//2.2填充实体
			GroupMemberIncrTemp returnValue = new GroupMemberIncrTemp();
			returnValue.setMsisdn(rowArray[0].trim()); //成员号码
			returnValue.setApnName(rowArray[1].trim());//集团标识
			returnValue.setPackageCode(rowArray[2].trim());//产品标识
			returnValue.setPackageName(rowArray[3].trim());//产品名称
			// A blank date column leaves that date unset; a parse failure throws into the catch
			// below, which drops the whole row.
			if(null != rowArray[4] && StringUtils.isNotBlank(rowArray[4])){
				Date startDate = Tools.stringToDate(rowArray[4].trim(), "yyyyMMddHHmmss");//成员生效时间
				returnValue.setStartDate(startDate);
			}
			if(null != rowArray[5] && StringUtils.isNotBlank(rowArray[5])){
				Date endDate = Tools.stringToDate(rowArray[5].trim(), "yyyyMMddHHmmss");//成员失效时间
				returnValue.setEndDate(endDate);
			}
			// The raw status code is translated through PKG_STATUS_MAPPING instead of being stored
			// as is.
			returnValue.setStatus(NGBossConstants.PKG_STATUS_MAPPING.get(rowArray[6].trim()));//成员状态
			if(null != rowArray[7] && StringUtils.isNotBlank(rowArray[7])){
				Date openTime = Tools.stringToDate(rowArray[7].trim(), "yyyyMMddHHmmss");//建档时间
				returnValue.setOpenTime(openTime);
			}
			if(null != rowArray[8] && StringUtils.isNotBlank(rowArray[8])){
				Date activateDate = Tools.stringToDate(rowArray[8].trim(), "yyyyMMddHHmmss");//成员激活时间
				returnValue.setActivateDate(activateDate);
			}
			returnValue.setRunCode(rowArray[9].trim());//成员状态类型
			returnValue.setDataSource(fileName);//数据来源

			return returnValue;
			
		} catch (Exception e) {
			// Any exception drops only this row; the read loop in call() continues with the next
			// line.
			logger.error("专网专号月全量个人信息:解析行信息出错：" + rowStr);
			e.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * For each comma-separated name, writes two insert statements and a commit to an output file;
	 * call() does not rely on it.
	 */
	public static void main(String[] args) throws Exception{
		FileOutputStream out1 = null;
		out1 = new FileOutputStream(new File("D:/DATA/insert_bill_task.txt"));
		String fileNames="PN_ITMMS_MONTHFEE_GZ.20170305162701,PN_ITMMS_MONTHFEE_HY.20170305050155,PN_ITMMS_MONTHFEE_HY.20170305050648,PN_ITMMS_MONTHFEE_HZ.20170305050452,PN_ITMMS_MONTHFEE_GZ.20170305062228,PN_ITMMS_MONTHFEE_HZ.20170305055147";
		String [] fileName=fileNames.split(",");
		
		System.out.println("fileName.length:"+fileName.length);
		for(String namestr:fileName){
			String insert1 = "insert into ast_task(id,task_application,task_handler,task_params,create_date,execute_date,step) values(S_AST_TASK.NEXTVAL,'bill','biCardBillImportHandler','/opt2/analysis/MonthFee/data/"+namestr+"',sysdate,sysdate,'download');"+"\r\n";
			String insert2 = "insert into ast_hist_task(id,task_application,task_handler,task_params,business_id,create_date,execute_date,org_id,step) values(S_AST_HIST_TASK.NEXTVAL,'bill','biCardBillImportHandler','/opt2/analysis/MonthFee/data/"+namestr+"',S_AST_TASK.CURRVAL,sysdate,sysdate,S_AST_TASK.CURRVAL,'download');"+"\r\n";
			String insert3 = "commit;"+"\r\n";
			 
			out1.write(insert1.getBytes());
			out1.write(insert2.getBytes());
			out1.write(insert3.getBytes());
		}
		out1.close();
		
	}


}
