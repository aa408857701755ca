/*
 * Reads a pipe-delimited group-member file, turns each line with exactly 17 columns into a
 * GroupMemIncrTemp and writes it in batches to the incremental table. It also queues a copy for a
 * per-month table whose suffix is cut from fixed positions of the file name. call opens the
 * reader, asks isExist whether the monthly table already has rows from this file, parses each line
 * with convertRowToTemp, then flushes both batchers and saves a success or error task log through
 * saveFileLog. Account status codes become run codes through the map given to the constructor.
 */
package com.telnonor.boss.service3.callable;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.base.utils.Tools;
import com.telnonor.boss.entity3.GroupMemIncrTemp;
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
 * 处理9105日增量集团成员信息文件
 *
 * 数据写入BOSS_GROUPMEM_INCR_TEMP，并分拆写入按月分表
 */
public class NBGroupMemInsertCallableService implements Callable<String> {

	private static final Logger logger = LoggerFactory.getLogger(NBGroupMemInsertCallableService.class);

	private FileProperty fileProperty;

	/**
	 * Keyed by the trimmed account status in the fourteenth column; convertRowToTemp falls back to
	 * US10 when the key is blank or maps to a blank value.
	 */
	private Map<String, String> accountStatusMap;
	
	private Map<String, String> validPkgs;
	
	Map<String, String> prodApn;
	
	private IbatisSearchService ibatisSearchService;

	private TaskService taskService;

	private String filePath;

	private String fileBackupPath;

	private BufferedReader br = null;

	/**
	 * Last line read and, in rowArray, its columns; call and convertRowToTemp overwrite both for
	 * every line.
	 */
	private String rowStr = null;

	private String[] rowArray = null;

	Stopwatch sw = null;

	public NBGroupMemInsertCallableService(FileProperty fileProperty, Map<String, String> accountStatusMap,Map<String, String> validPkgs,Map<String, String> prodApn,IbatisSearchService ibatisSearchService, TaskService taskService, String filePath, String fileBackupPath) {
		super();
		this.fileProperty = fileProperty;
		this.accountStatusMap = accountStatusMap;
		this.ibatisSearchService = ibatisSearchService;
		this.taskService = taskService;
		this.validPkgs = validPkgs;
		this.prodApn = prodApn;
		this.filePath = filePath;
		this.fileBackupPath = fileBackupPath;
	}

	@Override
	public String call() throws Exception {
		logger.info("开始处理NGBOSS套餐信息文件：{}", fileProperty.getFileName());
		boolean saveFlag = false;
		// 日志信息
		AstHistTask tasklog = new AstHistTask();
		tasklog.setExecuteDate(new Date());
		tasklog.setTaskHandler("bossDayOrderInfoImportHandler");
		// Counts only rows queued for the monthly table, so the success log reports 0 when the
		// file was already loaded.
		int count=0;
		try {
			// 获取文件输入流
			br = FileTools.analyseFileToBufferedReader(fileProperty);
			// When the reader reports nothing ready, the method returns at once with no task log
			// saved; finally still closes the reader.
			if (!br.ready()) {
				return fileProperty.getFileName();
			}

			// 使用秒表记录
			sw = Stopwatch.begin();

			IbatisBatcher batcher = ibatisSearchService.getBatcher("insertGroupMemIncr", 500);
			IbatisBatcher batcher2 = ibatisSearchService.getBatcher("insertQueryGrpmem", 500);

			// Grows for every line, including blank and rejected ones, so rowNum matches the
			// line's 1-based position.
			long rowIndex = 1;
			GroupMemIncrTemp temp;

			
			boolean canInsert = true;
			//拼接表名：FILE_QUERY_GRPMEM_ + 文件名中的月份
			String month = fileProperty.getFileName().substring(21, 23);
			String tableName = "FILE_QUERY_GRPMEM_"+month;
			//判断当前文件的数据是否已经入库
			boolean isExist = isExist(fileProperty.getFileName(),tableName);
			if(isExist){
				canInsert = false;
				logger.info("{} 该文件已录入相关数据到数据库，请核查或清理数据再录入！", fileProperty.getFileName());
			}

			while ((rowStr = br.readLine()) != null) {

				temp = convertRowToTemp(rowStr, fileProperty.getFileName());
				if (temp != null) {
					temp.setRowNum(rowIndex);
					batcher.update(temp);
					if(canInsert){
						separateAddQueryGrpmemInfo(temp, batcher2,tableName,fileProperty.getFileName());
						count++;
					}
				}
				rowIndex++;
			}

			// The no-argument calls send rows still held below the 500-row threshold, so they must
			// follow the loop.
			batcher.update();
			batcher2.update();

			saveFlag = true;
			
			logger.info("[处理NGBOSS套餐信息文件{}] 保存到临时表 耗时 {} ms", fileProperty.getFileName(), sw.stop());
		} catch (Exception e) {
			// Any failure here skips the success log since saveFlag stays false; batches already
			// sent stay written.
			logger.error("分析NGBOSS卡套餐信息文件时发生错误：" + fileProperty.getAbsolutePath(), e);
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
	 * 转化行信息为集团成员信息对象
	 * 
	 * @param rowStr
	 * @param fileName
	 * @return temp
	 */
	private GroupMemIncrTemp convertRowToTemp(String rowStr, String fileName) {
		if (StringUtils.isBlank(rowStr)) {
			return null;
		}

		try {
			// Empty fields are kept, so a valid line has 16 pipes even when its last field is
			// empty.
			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
			if (rowArray.length != 17) {
				logger.error("9105日增量集团成员信息文件，列数必须为17,当前列数：" + rowArray.length + ",当前行：" + rowStr);
				return null;
			}

			GroupMemIncrTemp returnValue = new GroupMemIncrTemp();
			
			String[] fileNameStr = fileName.split("_");
			String areaId = fileNameStr[2];
			String areaCode = NGBossConstants.AREA_MAPPING.get(areaId);
			returnValue.setAreaId(areaId);
			returnValue.setAreaCode(areaCode);
			
			// A non-numeric or over-long fourth column makes parseLong throw and the catch skips
			// the line. Numbers of 11 or fewer characters always pass; longer ones must lie in
			// 1064713390000–1064713399999, so 1064713391234 is kept and 1064800000000 dropped.
			Long msisdnLong = Long.parseLong(rowArray[3].trim());
			if(rowArray[3].trim().length()>11 && (msisdnLong<1064713390000L || msisdnLong >1064713399999L)){
				return null;
			}
			returnValue.setOprType(rowArray[0].trim());
			returnValue.setEcCode(rowArray[1].trim());
			returnValue.setProductCode(rowArray[2].trim());
			returnValue.setMsisdn(rowArray[3].trim());
			returnValue.setIpAddress(rowArray[4].trim());
			if (StringUtils.isNotBlank(rowArray[5])) {
				Date addTime = Tools.stringToDate(rowArray[5].trim(), "yyyyMMddHHmmss");
				returnValue.setAddTime(addTime);
			}

			returnValue.setPackageType(rowArray[6].trim());
			returnValue.setSubsprodid(rowArray[7].trim());
			returnValue.setPackageCode(rowArray[8].trim());
			returnValue.setPackageName(rowArray[9].trim());
			
			if (StringUtils.isNotBlank(rowArray[10])) {
				Date startDate = Tools.stringToDate(rowArray[10].trim(), "yyyyMMddHHmmss");
				returnValue.setStartDate(startDate);
			}
			
			if (StringUtils.isNotBlank(rowArray[11])) {
				Date endDate = Tools.stringToDate(rowArray[11].trim(), "yyyyMMddHHmmss");
				returnValue.setEndDate(endDate);
			}

			returnValue.setStatus(rowArray[12].trim());
			
			//根据账户状态映射RUN_CODE，无对应值时默认US10
			if (StringUtils.isNotBlank(rowArray[13])&& StringUtils.isNotBlank(accountStatusMap.get(rowArray[13].trim()))) {
				returnValue.setRunCode(accountStatusMap.get(rowArray[13].trim()));
			}else{
				logger.error("成员号码：{} 状态为：{} 没有对应的RUN_CODE！",rowArray[3],rowArray[13]);
				returnValue.setRunCode("US10");
			}
			returnValue.setBrand(rowArray[14].trim());
			if (StringUtils.isNotBlank(rowArray[15])) {
				Date recDate = Tools.stringToDate(rowArray[15].trim(), "yyyyMMddHHmmss");
				returnValue.setRecDate(recDate);
			}
			// Each row from this reader gets user type 9105 and the file name as data source; the
			// same file name is what isExist passes as dataSource.
			returnValue.setUserType("9105");
			returnValue.setDataSource(fileName);
			return returnValue;
		} catch (Exception e) {
			logger.error("9105日增量集团成员信息文件，解析行信息出错：{}", rowStr);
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
	
	//拆分插入集团成员信息到按月分表
		private boolean separateAddQueryGrpmemInfo(GroupMemIncrTemp groupMemIncrTemp,IbatisBatcher batcher,String tableName,String fileName){
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("OPR_TYPE", groupMemIncrTemp.getOprType());
				map.put("EC_CODE", groupMemIncrTemp.getEcCode());
				map.put("PRODUCT_CODE", groupMemIncrTemp.getProductCode());
				map.put("MSISDN", groupMemIncrTemp.getMsisdn());
				map.put("IP_ADDRESS", groupMemIncrTemp.getIpAddress());
				map.put("PACKAGE_TYPE", groupMemIncrTemp.getPackageType());
				map.put("SUBSPRODID", groupMemIncrTemp.getSubsprodid());
				map.put("PACKAGE_CODE", groupMemIncrTemp.getPackageCode());
				map.put("PACKAGE_NAME", groupMemIncrTemp.getPackageName());
				map.put("STATUS", groupMemIncrTemp.getStatus());
				map.put("RUN_CODE", groupMemIncrTemp.getRunCode());
				map.put("BRAND", groupMemIncrTemp.getBrand());
				map.put("ADD_TIME", groupMemIncrTemp.getAddTime());
				map.put("START_DATE", groupMemIncrTemp.getStartDate());
				map.put("END_DATE", groupMemIncrTemp.getEndDate());
				map.put("REC_DATE", groupMemIncrTemp.getRecDate());
				String uuid = UUID.randomUUID().toString().replace("-", "");
				map.put("UUID", uuid);
				map.put("DATA_SOURCE", fileName);
				map.put("tableName", tableName);
	
				batcher.update(map);
			return false;
		}
}
