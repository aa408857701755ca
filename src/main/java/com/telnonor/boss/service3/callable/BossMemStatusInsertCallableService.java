/*
 * Reads a pipe-delimited member-status file line by line, turns each usable line into a
 * BossMemStatusIncrTemp and writes it in batches to the incremental table. It also writes a copy
 * to a per-month table, named from month digits in the file name. call drives the whole run: it
 * opens the reader, asks isExist whether the monthly table already holds rows for this file name,
 * picks one of two row parsers by the file name, and records a success or error task log through
 * saveFileLog. The parsers and call share the fields rowStr and rowArray, which every line
 * overwrites.
 */
package com.telnonor.boss.service3.callable;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.base.utils.Tools;
import com.telnonor.boss.entity3.BossMemStatusIncrTemp;
import com.telnonor.boss.util.NGBossConstants;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.service.TaskService;
import com.telnonor.task.utils.TaskConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理物联卡用户(NGBOSS)成员状态日增量同步信息
 *
 * 数据同时分拆写入按月分表
 */
public class BossMemStatusInsertCallableService implements Callable<String> {
	
	private static final Logger logger = LoggerFactory.getLogger(BossMemStatusInsertCallableService.class);

	private FileProperty fileProperty;
	
	private IbatisSearchService ibatisSearchService;

	private TaskService taskService;
	
	private String filePath;
	
	private String fileBackupPath;
	
	private BufferedReader br = null;
	
	/**
	 * Holds only the last line read; call's loop and the parsers overwrite it, together with
	 * rowArray, for every line.
	 */
	private String rowStr = null; 
	
	private String[] rowArray = null;
	
	Stopwatch sw = null;
	
	public BossMemStatusInsertCallableService(FileProperty fileProperty, IbatisSearchService ibatisSearchService, TaskService taskService,String filePath, String fileBackupPath) {
		super();
		this.fileProperty = fileProperty;
		this.ibatisSearchService = ibatisSearchService;
		this.taskService = taskService;
		this.filePath = filePath;
		this.fileBackupPath = fileBackupPath;
	}

	@Override
	public String call() throws Exception {
		logger.info("开始处理物联卡用户状态日增量同步文件：{}",fileProperty.getFileName());
		// 日志信息
		boolean saveFlag = false;//true：处理成功，保存成功日志
		AstHistTask tasklog = new AstHistTask();
		tasklog.setExecuteDate(new Date());
		tasklog.setTaskHandler("bossDayOrderInfoImportHandler");
		// Counts only rows also queued for the monthly table, so it stays 0 when the file was
		// already loaded; this is the number written into the success log.
		int count=0;
		try {
			// 获取文件输入流
			br = FileTools.toBufferedReaderByFileCode(fileProperty);
			// When the reader reports nothing ready, the method returns at once and saves no task
			// log, success or error; the finally block still closes the reader.
			if (!br.ready()) {
				return fileProperty.getFileName();
			}

			// 使用秒表记录
			sw = Stopwatch.begin();

			// Both batchers use 500 as batch size; the first takes every parsed row, the second
			// only rows queued while canInsert holds.
			IbatisBatcher batcher = ibatisSearchService.getBatcher("insertBossMemStatusIncr", 500);
			IbatisBatcher batcher2 = ibatisSearchService.getBatcher("inertM2mUserStatus", 500);

			// Grows for every line, blank or rejected ones included, so rowNum is the line's
			// 1-based position in the file.
			long rowIndex = 1;
			
			boolean canInsert = true;
			//拼接表名：FILE_M2MUSERSTATUS_ + 文件名中的月份
			String month = fileProperty.getFileName().replaceFirst(".*?_\\d{4}(\\d{2})\\d{2}.*", "$1");
			String tableName = "FILE_M2MUSERSTATUS_"+month;
			//判断当前文件的数据是否已经入库
			boolean isExist = isExist(fileProperty.getFileName(),tableName);
			if(isExist){
				canInsert = false;
				logger.info("{} 该文件已录入相关数据到数据库，请核查或清理数据再录入！", fileProperty.getFileName());
			}

			while ((rowStr = br.readLine()) != null) {
				BossMemStatusIncrTemp temp;
				
				// Names containing "_GD" take the area code from the row's fourth column; all
				// other names take it from the file name.
				if(fileProperty.getFileName().contains("_GD")){//独立BOSS文件
					 temp = convertIndepRowToTemp(rowStr, fileProperty.getFileName());
				}else{
					 temp = convertRowToTemp(rowStr, fileProperty.getFileName());
				}
				if (temp != null) {
					temp.setRowNum(rowIndex);
					batcher.update(temp);
					if(canInsert){
						separateAddIotBossM2mUserStatusInfo(temp,batcher2,tableName,fileProperty.getFileName());
						count++;
					}
				}
				rowIndex++;
			}

			// The no-argument calls send the rows still held below the 500-row threshold, which is
			// why they follow the loop.
			batcher.update();
			batcher2.update();//写入剩余数据

			saveFlag = true;
			logger.info("[处理NGBOSS成员状态信息文件] 保存到临时表 {} 耗时 {} ms", fileProperty.getFileName(), sw.stop());
			
		} catch (Exception e) {
			// Any failure here, such as a database error in isExist or a batcher, skips the
			// success log because saveFlag stays false; rows from batches already sent are not
			// rolled back here.
			logger.error("分析NGBOSS成员状态信息文件时发生错误：" + fileProperty.getAbsolutePath(), e);
			//保存错误日志
			saveFileLog(fileProperty.getFileName(),"error",e.getMessage(),tasklog);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					br = null;
				}
			}
		}
		// 保存成功日志
		if(saveFlag){
			saveFileLog(fileProperty.getFileName(),"success","插入数据"+count+"条！",tasklog);
		}
		return fileProperty.getFileName();
	}
	
	/**
	 * 保存处理紀錄日誌
	 *
	 */
	private void saveFileLog(String taskParams,String state,String error,AstHistTask taskLog) {
		try {
		taskLog.setState(state);
		taskLog.setStep("process");
		taskLog.setEndDate(new Date());
		taskLog.setTaskParams(taskParams);
		taskLog.setReason(error);
		taskLog.setTaskApplication(TaskConstants.ORDEREL_TASK);
		logger.info("保存文件处理日志："+taskParams);
		taskService.saveOrUpdateByTaskParams(taskParams,taskLog);
		} catch (Exception e1) {
			logger.error("保存文件处理日志出错："+e1.getMessage());
			e1.printStackTrace();
		}
	}

	/**
	 * 转化行信息为物联卡用户状态信息对象，地区编码取自文件名
	 * 
	 * @param rowStr
	 * @param fileName
	 * @return temp
	 */
	private BossMemStatusIncrTemp convertRowToTemp(String rowStr, String fileName) {
		if (StringUtils.isBlank(rowStr)) {
			return null;
		}

		try {
			BossMemStatusIncrTemp returnValue = new BossMemStatusIncrTemp();

			// Empty fields are kept, so "a|b||" gives four columns and its blank third column
			// leaves runCodeTime unset.
			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");

			if (rowArray.length < 4) {
				logger.error("物联卡用户状态信息，列数必须大于3,当前列数：" + rowArray.length + ",当前行：" + rowStr);
				return null;
			}

			if(StringUtils.isBlank(rowArray[0]) || StringUtils.isBlank(rowArray[1])){
				return null;
			}
			String[] fileNameStr = fileName.split("_");
			String areaCode = fileNameStr[3].substring(0,2);
			returnValue.setAreaCode(areaCode);
			returnValue.setMsisdn(rowArray[0].trim());
			returnValue.setRunCode(rowArray[1].trim());
			
			if (StringUtils.isNotBlank(rowArray[2])) {
				Date runCodeTime = Tools.stringToDate(rowArray[2].trim(), "yyyyMMddHHmmss");
				returnValue.setRunCodeTime(runCodeTime);
			}
			
			returnValue.setDataSource(fileName);
			
			return returnValue;
		} catch (Exception e) {
			logger.error("物联卡用户状态信息，解析行信息出错：{}", rowStr);
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * 转化行信息为物联卡用户状态信息对象（独立BOSS），地区编码由行内地区ID映射
	 * 
	 * @param rowStr
	 * @param fileName
	 * @return temp
	 */
	private BossMemStatusIncrTemp convertIndepRowToTemp(String rowStr, String fileName) {
		if (StringUtils.isBlank(rowStr)) {
			return null;
		}

		try {
			BossMemStatusIncrTemp returnValue = new BossMemStatusIncrTemp();

			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");

			if (rowArray.length < 4) {
				logger.error("独立BOSS物联卡用户状态信息，列数必须大于4,当前列数：" + rowArray.length + ",当前行：" + rowStr);
				return null;
			}

			if(StringUtils.isBlank(rowArray[0]) || StringUtils.isBlank(rowArray[1])){
				return null;
			}
			
			returnValue.setMsisdn(rowArray[0].trim());
			returnValue.setRunCode(rowArray[1].trim());
			
			if (StringUtils.isNotBlank(rowArray[2])) {
				Date runCodeTime = Tools.stringToDate(rowArray[2].trim(), "yyyyMMddHHmmss");
				returnValue.setRunCodeTime(runCodeTime);
			}
			
			String areaId = rowArray[3].trim();
			String areaCode = NGBossConstants.AREA_MAPPING.get(areaId);
			
			returnValue.setAreaCode(areaCode);
			returnValue.setDataSource(fileName);
			
			return returnValue;
		} catch (Exception e) {
			logger.error("独立BOSS物联卡用户状态信息，解析行信息出错：{}", rowStr);
			e.printStackTrace();
		}

		return null;
	}
	
	//判断当前文件的数据是否已经入库
	private Boolean isExist (String dataSource,String tableNmae){
		HashMap<String, Object> map = new HashMap<>();
		map.put("dataSource", dataSource);
		map.put("tableName", tableNmae);
		List<Object> list = ibatisSearchService.find("isExistInTable",map);
		if(list.size()>0){
			return true;
		}
		return false;
	}
	
	//拆分插入同步数据信息到按月分表
	private void separateAddIotBossM2mUserStatusInfo(BossMemStatusIncrTemp temp,IbatisBatcher batcher,String tableName,String fileName){
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("MSISDN", temp.getMsisdn());
		map.put("RUN_CODE", temp.getRunCode());
		map.put("RUN_CODE_TIME", temp.getRunCodeTime());
		map.put("AREA_CODE", temp.getAreaCode());
		String uuid = UUID.randomUUID().toString().replace("-", "");
		map.put("ID", uuid);
		map.put("DATA_SOURCE", fileName);
		map.put("tableName", tableName);
		
		batcher.update(map);
	}
	
	/**
	 * Prints the area code the non-GD parser would derive from the sample name, here "GZ".
	 */
	public static void main(String[] args) {
		String fileName = "BOSS_M2MUSERSTATUS_YYYYMMDD_GZ.txt";//BOSS_M2MUSERSTATUS_19700000_SJ.txt
		
		String[] fileNameStr = fileName.split("_");
		String areaCode = fileNameStr[3].substring(0,2);
		
		System.out.println(areaCode);
	}
}
