/*
 * Reads one monthly full member file and inserts each valid 14-column row as a GroupMemFullTemp,
 * in batches of 500 through insertGroup9105MemFull, then records the outcome in a task log under
 * bossMonthOrderInfoImportHandler. call() opens the reader, sends each line through
 * convertRowToTemp, flushes the batcher and calls saveFileLog with success or error. The reader,
 * current line and split columns are instance fields, so concurrent calls on one instance would
 * share them.
 */
package com.telnonor.boss.service2.callable;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.base.utils.Tools;
import com.telnonor.boss.entity.GroupMemFullTemp;
import com.telnonor.boss.util.NGBossConstants;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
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

/**
 * 分析9105月全量成员信息文件并保存到临时表
 */
public class NBGroupMemFullInsertCallableService implements
		Callable<String> {
	private static final Logger logger = LoggerFactory
			.getLogger(NBGroupMemFullInsertCallableService.class);
	private FileProperty fileProperty;
	private Map<String, String> accountStatusMap;
	/** 有效套餐（PRM_INFO_CODING表中 IS_USING=1） */
	private Map<String, String> validPkgs;
	/** 产品与APN映射信息 */
	private Map<String, String> prodApnMap;
	private IbatisSearchService ibatisSearchService;
	private TaskService taskService;
	private String filePath;
	private String fileBackupPath;
	private BufferedReader br = null;
	private String rowStr = null; // 读取的行信息
	private String[] rowArray = null;// 读取行字符数组
	Stopwatch sw = null;// 计时
	
	public NBGroupMemFullInsertCallableService(FileProperty fileProperty,
			 Map<String, String> validPkgs,
			 Map<String, String> prodApnMap,
			IbatisSearchService ibatisSearchService,TaskService taskService,
			String filePath,String fileBackupPath) {
		this.fileProperty = fileProperty;
		this.validPkgs = validPkgs;
		this.prodApnMap = prodApnMap;
		this.ibatisSearchService = ibatisSearchService;
		this.taskService = taskService;
		this.filePath = filePath;
		this.fileBackupPath = fileBackupPath;
	}

	@Override
	public String call() throws Exception {
		logger.info("开始处理NGBOSS月全量套餐信息文件：{}", fileProperty.getFileName());
		boolean saveFlag = false;
		AstHistTask tasklog = new AstHistTask();
		tasklog.setExecuteDate(new Date());
		tasklog.setTaskHandler("bossMonthOrderInfoImportHandler");
		try {
			// 按行解析文件，并保存到临时表
			br = FileTools.toBufferedReaderByFileCode(fileProperty);
			// A reader that is not ready is treated as an empty file: the early return still
			// closes the reader in finally, and no task log is written because saveFlag stays
			// false.
			if(br.ready()){
				sw = Stopwatch.begin();
				GroupMemFullTemp temp = null;
				IbatisBatcher batcher = ibatisSearchService.getBatcher("insertGroup9105MemFull", 500);
				// Rows are numbered by physical line, starting at 1, and rejected lines still
				// advance the counter, so gaps in stored row numbers point to dropped lines.
				long rowIndex = 1;
				while ((rowStr = br.readLine()) != null) {
					temp = convertRowToTemp(rowStr,fileProperty.getFileName());
					if (temp != null) {
						temp.setRowNum(rowIndex);
						batcher.update(temp);
					}
					rowIndex ++;
				}
				// Sends the rows still held below the batch size of 500, so the last rows of the
				// file are written too.
				batcher.update();// 执行结束整理batcher
				saveFlag = true;//保存到临时表成功
				logger.info("[处理NGBOSS套餐信息文件] 保存到临时表 {} 耗时 {} ms",
						fileProperty.getFileName(), sw.stop());
			}else{
				return fileProperty.getFileName();
			}
		} catch (Exception e) {
			logger.error("分析NGBOSS卡套餐信息文件时发生错误："
					+ fileProperty.getAbsolutePath(), e);
			saveFileLog(fileProperty.getFileName(), "error", e.getMessage(), tasklog);
		} finally {
			// 关闭文件
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					br = null;
				}
			}
			// Success is logged only after the reader is closed and only when the whole loop and
			// flush finished.
			if(saveFlag){
				saveFileLog(fileProperty.getFileName(), "success","",tasklog);
			}
		}
		return fileProperty.getFileName();
	}

	/**
	 * 保存处理文件日志
	 * @param taskParams
	 * @param state
	 * @param error
	 * @param taskLog
	 */
	private void saveFileLog(String taskParams,String state,String error,AstHistTask taskLog){
		// Fills in the task log and saves it keyed by the file name, so a second run on the same
		// file reuses that key; a failed save is only logged and does not change what call()
		// returns.
		try {
			
			taskLog.setState(state);
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());
			taskLog.setTaskParams(taskParams);
			taskLog.setReason(error);
			taskLog.setTaskApplication(TaskConstants.ORDEREL_TASK);
			logger.info(new StringBuilder("保存文件处理日志：").append(taskParams).toString());
			taskService.saveOrUpdateByTaskParams(taskParams,taskLog);
		} catch (Exception e1) {
			logger.error(new StringBuilder("保存文件处理日志出错：").append(e1.getMessage()).toString());
			e1.printStackTrace();
		}
		
	}
	
	/**
	 * 将指定文件中的每行信息转为月全量临时对象
	 * 
	 * @param rowStr
	 *            一行信息
	 * @param fileName
	 *            用户所在的文件名
	 * @return 转换后的对象,解析失败的返回null
	 */
	private GroupMemFullTemp convertRowToTemp(String rowStr, String fileName) {
		if (StringUtils.isBlank(rowStr)) {
			return null;
		}
		try {
		    // Empty columns are kept as empty tokens, so a row with 13 separators gives exactly 14
		    // columns even when trailing fields are empty.
		    rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
		    if(rowArray.length!=14){
		    	logger.error(new StringBuilder("9105月全量集团成员信息文件，列数必须为14,当前列数：").append(rowArray.length).append(",当前行：").append(rowStr).toString());
		    	return null;
		    }
		    // Numbers longer than 11 characters after trimming are dropped silently; a 13-digit
		    // number is rejected with no log message.
		    if(!(rowArray[2].trim().length() <= 11)){
		    		//不符合要求的不能处理，直接返回
					return null;
		    }
		    GroupMemFullTemp returnValue = new GroupMemFullTemp();
			returnValue.setEcCode(rowArray[0].trim());
			returnValue.setProductCode(rowArray[1].trim());
			returnValue.setMsisdn(rowArray[2].trim());
			returnValue.setIpAddress(rowArray[3].trim());
			
			// Each time column is optional and read as yyyyMMddHHmmss; a blank value leaves the
			// field unset, and a parse exception drops the whole row through the catch below.
			if(StringUtils.isNotBlank(rowArray[4])){
				Date addTime = Tools.stringToDate(rowArray[4].trim(), "yyyyMMddHHmmss");
				returnValue.setAddTime(addTime);
			}
			returnValue.setPackageCode(rowArray[5].trim());
			returnValue.setPackageName(rowArray[6].trim());
			
			if(StringUtils.isNotBlank(rowArray[7])){
				Date startDate = Tools.stringToDate(rowArray[7].trim(), "yyyyMMddHHmmss");
				returnValue.setStartDate(startDate);
			}
			
			if(StringUtils.isNotBlank(rowArray[8])){
				Date endDate = Tools.stringToDate(rowArray[8].trim(), "yyyyMMddHHmmss");
				returnValue.setEndDate(endDate);
			}
			
			// Stores the mapped status rather than the raw code from column 9.
			returnValue.setStatus(NGBossConstants.PKG_STATUS_MAPPING.get(rowArray[9].trim()));
			
			if(StringUtils.isNotBlank(rowArray[10])){
				Date openTime = Tools.stringToDate(rowArray[10].trim(), "yyyyMMddHHmmss");
				returnValue.setOpenTime(openTime);
			}

			if(StringUtils.isNotBlank(rowArray[11])){
				Date activateDate = Tools.stringToDate(rowArray[11].trim(), "yyyyMMddHHmmss");
				returnValue.setActivateDate(activateDate);
			}
			// A blank run code defaults to US10; column 13 is never read.
			if(StringUtils.isNotBlank(rowArray[12])){
				returnValue.setRunCode(rowArray[12].trim());
			}else{
				returnValue.setRunCode("US10");
			}
			// Every row from this file is tagged as type 9105 and carries the source file name.
			returnValue.setUserType("9105");
			returnValue.setDataSource(fileName);
			
			return returnValue;
		} catch (Exception e) {
			logger.error("9105月全量集团成员信息:解析行信息出错："+rowStr);
			e.printStackTrace();
		}
		return null;
	}


}
