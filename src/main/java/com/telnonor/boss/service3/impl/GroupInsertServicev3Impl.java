/*
 * Loads pipe-delimited group-customer and group-package files from one shared source directory
 * into the database, then moves them to a backup directory. Each parse method picks its files by
 * name prefix and splits each line on "|". It checks the column count and turns each row into a
 * record queued to a temp-table batcher. For incremental files not yet recorded in their monthly
 * table, it also queues a copy for that table. A task record is saved per file. The customer
 * parsers return EC codes not in the database snapshot, which createNewUsers uses to create
 * accounts and queue SMS notices.
 */
package com.telnonor.boss.service3.impl;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.AESUtil;
import com.telnonor.base.utils.DateTimeUtil;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.base.utils.Tools;
import com.telnonor.boss.entity3.Areas;
import com.telnonor.boss.entity3.Company;
import com.telnonor.boss.entity3.EcOrderInfo;
import com.telnonor.boss.entity3.EnterpriseCustomer;
import com.telnonor.boss.entity3.GroupIncrTemp;
import com.telnonor.boss.entity3.SmsNotify;
import com.telnonor.boss.service3.GroupInsertServicev3;
import com.telnonor.boss.util.NGBossConstants;
import com.telnonor.daq.common.Constants;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.service.TaskService;
import com.telnonor.task.utils.TaskConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 集团信息录入实现类
 */
@Service("groupInsertServicev3")
@Transactional
public class GroupInsertServicev3Impl implements GroupInsertServicev3 {

	private static final Logger logger = LoggerFactory.getLogger(GroupInsertServicev3Impl.class);
	/**
	 * Runs every query, single insert and batcher here; the mapped statement name passed to it
	 * selects the SQL.
	 */
	@Autowired
	IbatisSearchService ibatisSearchService;
	/**
	 * Saves one task record per processed file through saveOrUpdateByTaskParams, with the file
	 * name as the task parameter.
	 */
	@Autowired
	private TaskService taskService;

	/**
	 * Reader for the file being parsed, kept as an instance field and reused by every parse
	 * method. Each method assigns it before its read loop and closes it through
	 * closeBufferedReader in a finally block.
	 */
	private BufferedReader br = null;
	/**
	 * Current raw line, set by the read loops and reused in their per-row error logs.
	 */
	private String rowStr = null;
	/**
	 * Current line split with splitPreserveAllTokens, so empty fields between delimiters stay as
	 * empty strings and the exact column-count checks hold; "a||b" gives three tokens, not two.
	 */
	private String[] rowArray = null;
	
	/**
	 * Handles files starting with QUERY_GRPSUBS. Each 18-column row becomes a GroupIncrTemp of
	 * type 9105 queued to insertIncrEcInfo. When the file name is not yet recorded in its monthly
	 * table, the row is also queued to insertQueryGrpsubs. Returns the EC codes of rows whose code
	 * is missing from the customer snapshot, one entry per such row, so a code can repeat; returns
	 * an empty list when the directory has no files.
	 */
	@Override
	public List<String> analyseNGBOSSEcInfoFiles() {
		String custFilePath = this.getNGBossFilePath();
		logger.info("获取集团文件路径：{}",custFilePath);		
		String custFileBackupPath = this.getNGBossBackupPath();
		logger.info("获取集团信息文件备份路径：{}",custFileBackupPath);		
		// All parse methods list this same directory, so files whose prefix does not match here
		// are left in place for the method that handles them.
		List<FileProperty> custFileList = FileTools.listFile(custFilePath, 0);
		if (CollectionUtils.isEmpty(custFileList)) {
			logger.warn("没有需要处理的集团信息文件!");
			return new ArrayList<String>();
		}		
		// Lookups are loaded once per call and not refreshed while rows are read: company ids by
		// company code, areas by area code, the fallback company, and existing customers by EC
		// code.
		Map<String, Long> companyCodAndIdMap = this.findCompanyCodeAndIds();
		Map<String, Areas> dbAreaMap = this.findAllAreas();
		Company defaultCompany = this.getDefaultCompany();
		Map<String, EnterpriseCustomer> oldEcMap = this.findAllEcs();
		this.findAllApply();
		List<String> ecCodeList = new ArrayList<String>();
		// 将数据放进temp批量插入
		IbatisBatcher batcher = this.ibatisSearchService.getBatcher("insertIncrEcInfo", 500);
		
		GroupIncrTemp gt;
		EnterpriseCustomer ec;
		String areaId = "";
		String areaCode;
		String month = "";
		IbatisBatcher batcher2 = this.ibatisSearchService.getBatcher("insertQueryGrpsubs", 500);
		// Only assigned in the blank-area branch below, to the fixed offset just past the prefix
		// and its separator.
		int startIndex = 0;	
		for (FileProperty fileProperty : custFileList) {
			// Reset per file; turned off when this file name already appears in its monthly table.
			boolean canInsert = true;
			boolean saveFlag = false;	//文件读取完毕后，保存日志
			// A fresh task record per file, with its execute date set before parsing so the saved
			// record spans the whole run of that file.
			AstHistTask tasklog = new AstHistTask();
			int count = 0;//入库个数
			tasklog.setExecuteDate(new Date());
			tasklog.setTaskHandler("bossDayOrderInfoImportHandler");
			try {
				Stopwatch sw = Stopwatch.begin();
				// This continue sits inside the try, so the finally block still runs and calls
				// closeBufferedReader on the reader left from the previous file. saveFlag stays
				// false, so no task record is written for the skipped name.
				if(!fileProperty.getFileName().startsWith("QUERY_GRPSUBS")){
					continue;
				}
				String fileName = fileProperty.getFileName();
				logger.info("开始处理集团信息文件：{}",fileName);
				this.br = FileTools.toBufferedReaderByFileCode(fileProperty);				
				// The month suffix is the two characters at indexes 22 and 23 of the file name. A
				// name with "07" there targets FILE_QUERY_GRPSUBS_07. A name shorter than 24
				// characters throws here and is logged as a file error.
				month = fileName.substring(22, 24);
				String tableName = new StringBuilder("FILE_QUERY_GRPSUBS_"). append(month).toString();
				// Matches on the file name as data source, so re-running a file that was already
				// loaded skips only the monthly copy.
				boolean isExist = isExist(fileName, tableName);
				if(isExist){
					canInsert = false;
					logger.info("{}：该文件已录入相关数据到数据库，请核查或清理数据再录入！", fileName);
				}
				// The inner try makes one bad row log and continue, so a single faulty line does
				// not stop the rest of the file.
				while((rowStr = this.br.readLine()) != null){
					try{
						if (StringUtils.isBlank(rowStr)) {continue;}	
						gt = new GroupIncrTemp();
						rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
						// Rows with any other field count are logged and skipped, because every
						// later index assumes exactly 18 fields.
						if(rowArray.length!=18){
							logger.error("9105日增量集团信息文件，列数必须为18,当前列数："+rowArray.length+",当前行："+rowStr);
							continue;
						}
						gt.setOprType(rowArray[0].trim());
						gt.setEcCode(rowArray[1].trim());
						// Codes absent from the snapshot count as new. Because the snapshot is
						// never updated here, each further row with the same code adds it again.
						ec = oldEcMap.get(rowArray[1].trim());
						if(ec == null){
							ecCodeList.add(rowArray[1].trim());
						}
						// The name is encrypted before it is stored, so both the temp row and the
						// monthly copy hold only the encrypted form.
						gt.setEcName(AESUtil.Encrypt16(rowArray[2].trim(),Constants.AES_KEY));
						gt.setEcLevel(rowArray[3].trim());
						areaId = rowArray[4].trim();
						// A blank area falls back to three characters of the file name right after
						// the prefix and separator, at indexes 14 to 16. For a name beginning
						// QUERY_GRPSUBS_ABC, the area code becomes "ABC".
						if(StringUtils.isBlank(areaId)){
							logger.warn("集团信息：所属区域为空。行内容：{}", rowStr);
							startIndex = "QUERY_GRPSUBS".length() + 1;
							areaId = fileProperty.getFileName().substring(startIndex, startIndex + 3);
						}
						// A code with no mapping, or a mapped code with no available area, leaves
						// areas null. The next line then throws inside the row try, and that row
						// is logged and skipped.
						areaCode = NGBossConstants.AREA_MAPPING.get(areaId);
						Areas areas = dbAreaMap.get(areaCode);
						gt.setAreaId(areas.getAreaId());
						// Column 5 carries the trade id and name in one field; splitTrade cuts it
						// where the numeric prefix ends.
						Map<String, String> tradeMap = this.splitTrade(rowArray[5].trim());
						gt.setTradeId(tradeMap.get("tradeId"));
						gt.setTradeName(tradeMap.get("tradeName"));
						gt.setProductCode(rowArray[6].trim());
						gt.setProductName(rowArray[7].trim());
						gt.setApnId(rowArray[8].trim());
						gt.setApnName(rowArray[9].trim());
						gt.setIpDstrb(rowArray[10].trim());
						gt.setOpenDate(Tools.stringToDate(rowArray[11].trim(), "yyyyMMddHHmmss"));
						gt.setOrderDate(Tools.stringToDate(rowArray[12].trim(), "yyyyMMddHHmmss"));
						gt.setCancelDate(Tools.stringToDate(rowArray[13].trim(), "yyyyMMddHHmmss"));
						// Company is chosen by the mapped area code, with the company found by
						// getDefaultCompany used when that code has no company.
						if(companyCodAndIdMap.containsKey(areaCode)){
							gt.setCompanyId(companyCodAndIdMap.get(areaCode));
						}else{
							gt.setCompanyId(defaultCompany.getCompanyId());
						}
						gt.setThingsNetType(rowArray[14].trim());
						gt.setThingsNetApply(rowArray[15].trim());
						gt.setRecDate(Tools.stringToDate(rowArray[16].trim(), "yyyyMMddHHmmss"));
						// The file name is stored as data source, which is also the key isExist
						// searches for on a later run.
						gt.setDataSource(fileProperty.getFileName());		
						gt.setType("9105");
						batcher.update(gt);
						// count only counts monthly-table copies, so a file that was already
						// loaded reports zero inserted rows even though its temp rows were queued.
						if (canInsert) {//如果文件未被录入，则将集团信息同时录入按月分表
							separateAddQueryGrpsbusInfo(gt,batcher2, tableName,fileName);
							count++;
						} 																
					}catch (Exception e) {
						logger.error("9105日增量集团信息文件，解析行信息出错：{}", rowStr);
						e.printStackTrace();
					}
				}
				// Called once per file after its rows are queued. saveFlag is set only after both
				// calls return, so a failure here produces an error record instead of a success
				// record.
				batcher2.update();
				batcher.update();
				saveFlag = true;
				logger.info("[处理9105集团信息文件{}] 保存到临时表 耗时 {} ms",fileName,sw.stop());
			}catch(Exception e){
				logger.error("分析集团信息文件时发生错误："+fileProperty.getAbsolutePath(), e);
				saveFileLog(fileProperty.getFileName(), "error", e.getMessage(), tasklog);
			}finally{
				this.closeBufferedReader();
			}
			// Written after the finally block, so the success record is saved once the reader has
			// been closed.
			if(saveFlag){
				saveFileLog(fileProperty.getFileName(), "success","插入数据" + count + "条！", tasklog);
			}
		}		
		// Files are moved after every file has been processed, including those whose processing
		// logged an error, so none of them is read again from the source directory.
		for (FileProperty fileProperty : custFileList) {
			if (fileProperty.getFileName().startsWith("QUERY_GRPSUBS")) {
				FileTools.moveFile(custFilePath, custFileBackupPath, fileProperty.getFileName(), true);
			}
		}
		return ecCodeList;
	}
	/**
	 * 保存文件处理日志
	 * @param taskParams 文件名
	 * @param state 处理状态，如success,error
	 * @param error 处理结果或错误原因
	 * @param taskLog 任务日志
	 */
	private void saveFileLog(String taskParams,String state,String error,AstHistTask taskLog){
		// Any exception while saving is logged and swallowed, so a failed task record never
		// interrupts the loop over files.
		try {
			taskLog.setState(state);
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());
			taskLog.setTaskParams(taskParams);
			taskLog.setReason(error);
			taskLog.setTaskApplication(TaskConstants.ORDEREL_TASK);
			logger.info("保存文件处理日志："+taskParams);
			this.taskService.saveOrUpdateByTaskParams(taskParams, taskLog);
		} catch (Exception e1) {
			logger.error("保存文件处理日志出错："+e1.getMessage());
			e1.printStackTrace();
		}		
	}
	
	/**
	 * Handles files starting with M2M_GRPSUBS_ or IOT_M2M_GRPSUBS_GD_. Each 13-column row becomes
	 * a GroupIncrTemp of type PN queued to insertIncrEcInfo. For files not yet in
	 * FILE_M2M_GRPSUBS_ plus the month, the row is also queued to insertM2mGrpsubs. New EC codes
	 * are collected and returned as in the 9105 method, and the result is an empty list when the
	 * directory has no files.
	 */
	@Override
	public List<String> analysePNEcInfoIncrFiles(){
		String custFilePath = this.getNGBossFilePath();
		logger.info("获取专网专号集团文件路径：{}",custFilePath);		
		String custFileBackupPath = this.getNGBossBackupPath();
		logger.info("获取专网专号集团信息文件备份路径：{}",custFileBackupPath);
		List<FileProperty> custFileList = FileTools.listFile(custFilePath, 0);
		if (CollectionUtils.isEmpty(custFileList)) {
			logger.warn("没有需要处理的集团信息文件!");
			return new ArrayList<String>();
		}
		Map<String, Long> companyCodAndIdMap = this.findCompanyCodeAndIds();
		Company defaultCompany = this.getDefaultCompany();
		Map<String, Areas> dbAreaMap = this.findAllAreas();
		// Maps each PN trade name to its id, so this file format carries only the trade name and
		// the id is looked up by exact match.
		Map<String, String> tradeMap = this.findAllTrade("PN");
		Map<String, EnterpriseCustomer> oldEcMap = this.findAllEcs();
		List<String> ecCodeList = new ArrayList<String>();
		// 将数据放进temp批量插入
		IbatisBatcher batcher = this.ibatisSearchService.getBatcher("insertIncrEcInfo", 500);
		GroupIncrTemp gt;
		EnterpriseCustomer ec;
		String areaId;
		String areaCode;
		String month = "";
		IbatisBatcher batcher2 = this.ibatisSearchService.getBatcher("insertM2mGrpsubs", 500);
		for (FileProperty fileProperty : custFileList) {			
			// The prefix filter runs before the try, so skipped files neither touch the reader nor
			// get a task record.
			if((!fileProperty.getFileName().startsWith("M2M_GRPSUBS_")) && (!fileProperty.getFileName().startsWith("IOT_M2M_GRPSUBS_GD_"))){
				continue;
			}
			String fileName = fileProperty.getFileName();
			logger.info("开始处理集团信息文件：{}",fileProperty.getFileName());
			boolean saveFlag = false;	//文件读取完毕后，保存日志
			AstHistTask tasklog = new AstHistTask();
			tasklog.setExecuteDate(new Date());
			int count = 0;//入库个数
			try {
				Stopwatch sw = Stopwatch.begin();
				this.br = FileTools.toBufferedReaderByFileCode(fileProperty);
				boolean canInsert = true;
				// The month comes from the first underscore followed by eight digits, taking
				// digits five and six. A name containing "_00001100" gives "11". With no match,
				// replaceFirst returns the whole name, and that becomes the table suffix.
				month = fileName.replaceFirst(".*?_\\d{4}(\\d{2})\\d{2}.*", "$1");
				String tableName = new StringBuilder("FILE_M2M_GRPSUBS_"). append(month).toString();
				boolean isExist = isExist(fileName, tableName);
				if(isExist){
					canInsert = false;
					logger.info("{} 该文件已录入相关数据到数据库，请核查或清理数据再录入！", fileName);
				}
				while((rowStr = this.br.readLine()) != null){
					try{
						if (StringUtils.isBlank(rowStr)) {
							continue;
						}
						gt = new GroupIncrTemp();
						rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
						if(rowArray.length!=13){
							logger.error("专网专号日增量集团信息文件，列数必须为13,当前列数："+rowArray.length+",当前行："+rowStr);
							continue;
						}
						gt.setOprType(rowArray[0].trim());
						gt.setEcCode(rowArray[1].trim());
						ec = oldEcMap.get(rowArray[1].trim());
						if(ec == null){
							ecCodeList.add(rowArray[1].trim());
						}
						gt.setEcName(AESUtil.Encrypt16(rowArray[2].trim(),Constants.AES_KEY));
						gt.setEcLevel(rowArray[3].trim());
						areaId = rowArray[4].trim();
						if(StringUtils.isBlank(areaId)){
							logger.warn("集团信息：所属区域为空。行内容：{}", rowStr);
							// The fallback area uses a fixed offset of 12, the length of
							// M2M_GRPSUBS_, and takes characters 12 to 14 of the file name.
							int startIndex = "M2M_GRPSUBS_".length();
							areaId = fileProperty.getFileName().substring(startIndex, startIndex + 3);
						}
						areaCode = NGBossConstants.AREA_MAPPING.get(areaId);
						Areas areas = dbAreaMap.get(areaCode);
						gt.setAreaId(areas.getAreaId());
						gt.setTradeName(rowArray[5].trim());
						// An unknown trade name yields a null trade id, while the name itself is
						// still stored.
						gt.setTradeId(tradeMap.get(rowArray[5].trim()));
						gt.setProductCode(rowArray[6].trim());
						gt.setProductName(rowArray[7].trim());
						gt.setOpenDate(Tools.stringToDate(rowArray[8].trim(), "yyyyMMddHHmmss"));
						gt.setOrderDate(Tools.stringToDate(rowArray[9].trim(), "yyyyMMddHHmmss"));
						gt.setCancelDate(Tools.stringToDate(rowArray[10].trim(), "yyyyMMddHHmmss"));
						gt.setRecDate(Tools.stringToDate(rowArray[11].trim(), "yyyyMMddHHmmss"));						
						if(companyCodAndIdMap.containsKey(areaCode)){
							gt.setCompanyId(companyCodAndIdMap.get(areaCode));
						}else{
							gt.setCompanyId(defaultCompany.getCompanyId());
						}
						gt.setDataSource(fileProperty.getFileName());		
						gt.setType("PN");
						batcher.update(gt);
						if (canInsert) {
							separateAddIotM2mGrpsubsInfo(gt,batcher2,tableName, fileProperty.getFileName());
							count++;
						} 	
					}catch (Exception e) {
						logger.error("专网专号日增量集团信息文件，解析行信息出错：{}", rowStr);
						e.printStackTrace();
					}
				}
				// As in the 9105 method, both batchers are finished once per file before the
				// success flag is set.
				batcher.update();
				batcher2.update();
				saveFlag = true;
				logger.info("[处理专网专号集团信息文件{}] 保存到临时表 耗时 {} ms",fileProperty.getFileName(),sw.stop());
			}catch(Exception e){
				logger.error("分析专网专号：集团客户及产品信息文件时发生错误："+fileProperty.getAbsolutePath(), e);
				saveFileLog(fileProperty.getFileName(),"error",e.getMessage(),tasklog);
			}finally{
				this.closeBufferedReader();
			}
			if(saveFlag){
				saveFileLog(fileProperty.getFileName(),"success","插入数据" + count + "条！",tasklog);
			}
			
		}		
		for (FileProperty fileProperty : custFileList) {
			if((!fileProperty.getFileName().startsWith("M2M_GRPSUBS_")) && (!fileProperty.getFileName().startsWith("IOT_M2M_GRPSUBS_GD_"))){
				continue;
			}
			FileTools.moveFile(custFilePath, custFileBackupPath, fileProperty.getFileName(), true);
		}
		return ecCodeList;
	}
	
	/**
	 * Handles package files starting with M2MALL_GROUP_ or IOT_M2MALL_GROUP_GD_. Each row becomes
	 * an EcOrderInfo queued to insertTempEcOrder. For files not yet in FILE_M2MALL_GROUP_ plus the
	 * month, the row is also queued to insertIotM2mAllGroup. Nothing is returned.
	 */
	@Override
	public void analysePNGroupPkgIncrFiles() {
		String custFilePath = this.getNGBossFilePath();
		logger.info("获取每日增量专网专号集团订购套餐文件路径：{}",custFilePath);		
		String custFileBackupPath = this.getNGBossBackupPath();
		logger.info("获取每日增量专网专号集团订购套餐文件备份路径：{}",custFileBackupPath);
		List<FileProperty> custFileList = FileTools.listFile(custFilePath, 0);
		if(CollectionUtils.isEmpty(custFileList)){
			logger.warn("没有需要处理的专网专号集团订购套餐文件!");
			return ;
		}
		IbatisBatcher batcher = this.ibatisSearchService.getBatcher("insertTempEcOrder", 500);
		IbatisBatcher batcher2 = this.ibatisSearchService.getBatcher("insertIotM2mAllGroup", 500);
		String month = "";
		for (FileProperty fileProperty : custFileList) {			
			if((!fileProperty.getFileName().startsWith("M2MALL_GROUP_")) && (!fileProperty.getFileName().startsWith("IOT_M2MALL_GROUP_GD_"))){
				continue;
			}
			logger.info("开始处理专网专号集团订购套餐文件：{}",fileProperty.getFileName());
			boolean saveFlag = false;	//文件读取完毕后，保存日志
			AstHistTask tasklog = new AstHistTask();
			tasklog.setExecuteDate(new Date());
			tasklog.setTaskHandler("bossDayOrderRelImportHandler");
			String fileName = fileProperty.getFileName();
			boolean canInsert = true;
			month = fileName.replaceFirst(".*?_\\d{4}(\\d{2})\\d{2}.*", "$1");
			String tableName = new StringBuilder("FILE_M2MALL_GROUP_"). append(month).toString();
			// This check runs before the try, so an exception from it is not turned into a
			// per-file error record and ends the whole call.
			boolean isExist = isExist(fileName, tableName);
			int count = 0;
			if (isExist){
				canInsert = false;
				logger.info("{} 该文件已录入相关数据到数据库，请核查或清理数据再录入！", fileName);
			}else{
				canInsert = true;
			}
			try {
				this.br = FileTools.toBufferedReaderByFileCode(fileProperty);
				// Blank lines are skipped before the row try, so they are neither parsed nor
				// logged.
				while((rowStr = this.br.readLine()) != null){
					if (StringUtils.isBlank(rowStr)) {
						continue;
					}
					try{
						EcOrderInfo info;
						rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
						if(rowArray.length<7){
							logger.info("BOSS集团订购关系信息：列数必须大于7：{}", rowStr);
							continue;
						}
						info = new EcOrderInfo();
						String productCode = rowArray[0].trim();
						// Product code, package code, instance id, package name, start date and
						// status are required. A row missing any of them is skipped and not
						// queued.
						if(StringUtils.isBlank(productCode)){
							logger.info("BOSS集团订购关系信息：集团产品编码",fileName+":"+rowStr);
							continue;
						}else{
							info.setProductCode(productCode);
						}
						
						String packageCode = rowArray[1].trim();
						if(StringUtils.isBlank(packageCode)){
							logger.info("BOSS集团订购关系信息：套餐编码为空",fileName+":"+rowStr);
							continue;
						}else{
							info.setPackageCode(packageCode);
						}
						
						String subsprodid = rowArray[2].trim();
						if(StringUtils.isBlank(subsprodid)){
							logger.info("BOSS集团订购关系信息：订购关系实例ID为空",fileName+":"+rowStr);
							continue;
						}else{
							info.setSubsProdId(subsprodid);
						}
						
						String packageName = rowArray[3].trim();
						if(StringUtils.isBlank(packageName)){
							logger.info("BOSS集团订购关系信息：套餐名称为空",fileName+":"+rowStr);
							continue;
						}else{
							info.setPackageName(packageName);
						}
						
						Date startDate = Tools.stringToDate(rowArray[4].trim(), "yyyyMMddHHmmss");
						if(startDate==null){
							logger.info("BOSS集团订购关系信息：解析套餐启用时间出错",fileName+":"+rowStr);
							continue;
						}else{
							info.setStartDate(startDate);
						}
						
						// Unlike the start date, an unparsable end date is only logged, and the
						// row is kept with a null end date.
						Date endDate = Tools.stringToDate(rowArray[5].trim(), "yyyyMMddHHmmss");
						if(endDate==null){
							logger.info("BOSS集团订购关系信息：解析套餐失效时间出错",fileName+":"+rowStr);
						}
						info.setEndDate(endDate);
						
						String status = rowArray[6].trim();
						if(StringUtils.isBlank(status)){
							logger.info("BOSS集团订购关系信息：集团用户状态为空",fileName+":"+rowStr);
							continue;
						}else{
							info.setStatus(status);
						}
						// The area code is copied as given, without the area mapping the customer
						// parsers apply.
						info.setAreaCode(rowArray[7].trim());
						
						info.setData_source(fileProperty.getFileName());
						batcher.update(info);
						if(canInsert){
							separateAddIotM2mAllGroupInfo(info, batcher2, tableName, fileProperty.getFileName());
							count ++;
						}
					}catch(Exception e){
						logger.error("BOSS集团订购关系信息：解析行信息出错，行内容：{}",rowStr);
						e.printStackTrace();
					}
				}
				batcher.update();
				batcher2.update();
				saveFlag = true;
			}catch(Exception e){
				logger.error("分析BOSS集团订购关系信息文件时发生错误："+fileProperty.getAbsolutePath(), e);
				saveFileLog(fileProperty.getFileName(),"error",e.getMessage(),tasklog);
			}finally{
				this.closeBufferedReader();
			}
			if(saveFlag){
				saveFileLog(fileProperty.getFileName(),"success","插入数据" + count + "条！",tasklog);
			}
		}
		//处理完备份
		for (FileProperty fileProperty : custFileList) {
			// Every matching file is moved to backup, including one whose processing ended in an
			// error record.
			if((!fileProperty.getFileName().startsWith("M2MALL_GROUP_")) && (!fileProperty.getFileName().startsWith("IOT_M2MALL_GROUP_GD_"))){
				continue;
			}
			FileTools.moveFile(custFilePath, custFileBackupPath, fileProperty.getFileName(), true);
		}
	}
	
	/**
	 * Handles monthly full files starting with 9105ALL_GRPSUBS_. Rows must have 16 columns with no
	 * operation-type column, so every index is one lower than in the incremental format. Each row
	 * goes only to insertFullEcInfo, with the trade name stored unsplit and no monthly table or
	 * existence check. Returns the new EC codes.
	 */
	@Override
	public List<String> analyseNGBOSSEcInfoFullFiles() {
		String custFilePath = this.getNGBossFilePath();
		logger.info("获取每月全量9105集团文件路径：{}",custFilePath);		
		String custFileBackupPath = this.getNGBossBackupPath();
		logger.info("获取每月全量9105集团信息文件备份路径：{}",custFileBackupPath);				
		List<FileProperty> custFileList = FileTools.listFile(custFilePath, 0);
		if(CollectionUtils.isEmpty(custFileList)){
			logger.warn("没有需要处理的集团信息文件!");
			// Returns null, not an empty list, when the directory holds no files, so callers must
			// check for null before iterating.
			return null;
		}
		Map<String, Long> companyCodAndIdMap = this.findCompanyCodeAndIds();
		Map<String, Areas> dbAreaMap = this.findAllAreas();
		Company defaultCompany = this.getDefaultCompany();
		Map<String, EnterpriseCustomer> oldEcMap = this.findAllEcs();
		List<String> ecCodeList = new ArrayList<String>();
		//将数据放进temp批量插入
		IbatisBatcher batcher = this.ibatisSearchService.getBatcher("insertFullEcInfo", 500);
		GroupIncrTemp gt;
		EnterpriseCustomer ec;
		String areaId;
		String areaCode;
		for (FileProperty fileProperty : custFileList) {			
			if(!fileProperty.getFileName().startsWith("9105ALL_GRPSUBS_")){
				continue;
			}
			logger.info("开始处理9105全量集团信息文件：{}",fileProperty.getFileName());
			boolean saveFlag = false;	//文件读取完毕后，保存日志
			AstHistTask tasklog = new AstHistTask();
			tasklog.setExecuteDate(new Date());
			tasklog.setTaskHandler("bossMonthOrderInfoImportHandler");
			try {
				this.br = FileTools.toBufferedReaderByFileCode(fileProperty);
				while((rowStr = this.br.readLine()) != null){
					if (StringUtils.isBlank(rowStr)) {
						continue;
					}
					try{
						gt = new GroupIncrTemp();
						rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
						if(rowArray.length!=16){
							logger.error("9105月全量集团信息文件，列数必须为16,当前列数："+rowArray.length+",当前行："+rowStr);
							continue;
						}
						gt.setEcCode(rowArray[0].trim());
						ec = oldEcMap.get(rowArray[0].trim());
						if(ec == null){
							ecCodeList.add(rowArray[0].trim());
						}
						gt.setEcName(AESUtil.Encrypt16(rowArray[1].trim(),Constants.AES_KEY));
						gt.setEcLevel(rowArray[2].trim());
						areaId = rowArray[3].trim();
						if(StringUtils.isBlank(areaId)){
							logger.warn("集团信息：所属区域为空。行内容：{}", rowStr);
							// The fallback offset is 16, the length of 9105ALL_GRPSUBS_, so
							// characters 16 to 18 of the name are taken.
							int startIndex = "9105ALL_GRPSUBS_".length();
							areaId = fileProperty.getFileName().substring(startIndex, startIndex + 3);
						}
						areaCode = NGBossConstants.AREA_MAPPING.get(areaId);
						Areas areas = dbAreaMap.get(areaCode);
						gt.setAreaId(areas.getAreaId());
						gt.setTradeName(rowArray[4].trim());
						gt.setProductCode(rowArray[5].trim());
						gt.setProductName(rowArray[6].trim());
						gt.setApnId(rowArray[7].trim());
						gt.setApnName(rowArray[8].trim());
						gt.setIpDstrb(rowArray[9].trim());
						gt.setOpenDate(Tools.stringToDate(rowArray[10].trim(), "yyyyMMddHHmmss"));
						gt.setOrderDate(Tools.stringToDate(rowArray[11].trim(), "yyyyMMddHHmmss"));
						gt.setCancelDate(Tools.stringToDate(rowArray[12].trim(), "yyyyMMddHHmmss"));
						// Keys on the area record's own code, which is the same key dbAreaMap was
						// built with, so it picks the same company as the incremental methods.
						if(companyCodAndIdMap.containsKey(areas.getAreaCode())){
							gt.setCompanyId(companyCodAndIdMap.get(areas.getAreaCode()));
						}else{
							gt.setCompanyId(defaultCompany.getCompanyId());
						}
						gt.setDataSource(fileProperty.getFileName());		
						batcher.update(gt);	
					}catch (Exception e) {
						logger.error("9105全量集团信息：解析行信息出错，行内容：{}",rowStr);
						e.printStackTrace();
					}
				}
				batcher.update();
				saveFlag = true;
			}catch(Exception e){
				logger.error("分析全量9105集团信息文件时发生错误："+fileProperty.getAbsolutePath(), e);
				saveFileLog(fileProperty.getFileName(),"error",e.getMessage(),tasklog);
			}finally{
				this.closeBufferedReader();
			}
			if(saveFlag){
				// The success reason is empty because no row count is kept for full files.
				saveFileLog(fileProperty.getFileName(),"success","",tasklog);
			}
		}		
		for (FileProperty fileProperty : custFileList) {
			if(fileProperty.getFileName().startsWith("9105ALL_GRPSUBS_")){
				FileTools.moveFile(custFilePath, custFileBackupPath, fileProperty.getFileName(), true);
			}
		}
		return ecCodeList;
	}
	
	/**
	 * Handles monthly full files starting with M2MALL_GRPSUBS_, whose rows must have 11 columns.
	 * They go to the same insertFullEcInfo statement as the 9105 full files. Returns null when the
	 * directory is empty; otherwise it returns the new EC codes found.
	 */
	@Override
	public List<String> analysePNEcInfoFullFiles() {
		String custFilePath = this.getNGBossFilePath();
		logger.info("获取每月专网专号全量集团文件路径：{}",custFilePath);		
		String custFileBackupPath = this.getNGBossBackupPath();
		logger.info("获取每月专网专号全量集团信息文件备份路径：{}",custFileBackupPath);				
		List<FileProperty> custFileList = FileTools.listFile(custFilePath, 0);
		if(CollectionUtils.isEmpty(custFileList)){
			logger.warn("没有需要处理的集团信息文件!");
			return null;
		}
		Map<String, Long> companyCodAndIdMap = this.findCompanyCodeAndIds();
		Map<String, Areas> dbAreaMap = this.findAllAreas();
		Company defaultCompany = this.getDefaultCompany();
		Map<String, EnterpriseCustomer> oldEcMap = this.findAllEcs();
		List<String> ecCodeList = new ArrayList<String>();
		//将数据放进temp批量插入
		IbatisBatcher batcher = this.ibatisSearchService.getBatcher("insertFullEcInfo", 500);
		GroupIncrTemp gt;
		EnterpriseCustomer ec;
		String areaId;
		String areaCode;
		for (FileProperty fileProperty : custFileList) {	
			// The task record is created before the prefix check, so for skipped files it is
			// simply discarded.
			boolean saveFlag = false;	
			AstHistTask tasklog = new AstHistTask();
			tasklog.setExecuteDate(new Date());
			tasklog.setTaskHandler("bossMonthOrderInfoImportHandler");
			if(!fileProperty.getFileName().startsWith("M2MALL_GRPSUBS_")){
				continue;
			}
			logger.info("开始处理专网专号全量集团信息文件：{}",fileProperty.getFileName());
			try {
				this.br = FileTools.toBufferedReaderByFileCode(fileProperty);
				while((rowStr = this.br.readLine()) != null){
					if (StringUtils.isBlank(rowStr)) {
						continue;
					}
					try{
						gt = new GroupIncrTemp();
						rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
						if(rowArray.length!=11){
							logger.error("专网专号月全量集团信息文件，列数必须为11,当前列数："+rowArray.length+",当前行："+rowStr);
							continue;
						}
						gt.setEcCode(rowArray[0].trim());
						ec = oldEcMap.get(rowArray[0].trim());
						if(ec == null){
							ecCodeList.add(rowArray[0].trim());
						}
						gt.setEcName(AESUtil.Encrypt16(rowArray[1].trim(),Constants.AES_KEY));
						gt.setEcLevel(rowArray[2].trim());
						areaId = rowArray[3].trim();
						if(StringUtils.isBlank(areaId)){
							logger.warn("集团信息：所属区域为空。行内容：{}", rowStr);
							// The fallback offset is 15, the length of M2MALL_GRPSUBS_.
							int startIndex = "M2MALL_GRPSUBS_".length();
							areaId = fileProperty.getFileName().substring(startIndex, startIndex + 3);
						}
						areaCode = NGBossConstants.AREA_MAPPING.get(areaId);
						Areas areas = dbAreaMap.get(areaCode);
						gt.setAreaId(areas.getAreaId());
						gt.setTradeName(rowArray[4].trim());
						gt.setProductCode(rowArray[5].trim());
						gt.setProductName(rowArray[6].trim());
						gt.setOpenDate(Tools.stringToDate(rowArray[7].trim(), "yyyyMMddHHmmss"));
						gt.setOrderDate(Tools.stringToDate(rowArray[8].trim(), "yyyyMMddHHmmss"));
						gt.setCancelDate(Tools.stringToDate(rowArray[9].trim(), "yyyyMMddHHmmss"));
						if(companyCodAndIdMap.containsKey(areas.getAreaCode())){
							gt.setCompanyId(companyCodAndIdMap.get(areas.getAreaCode()));
						}else{
							gt.setCompanyId(defaultCompany.getCompanyId());
						}
						gt.setDataSource(fileProperty.getFileName());		
						batcher.update(gt);	
					}catch (Exception e) {
						logger.error("专网专号全量集团信息：解析行信息出错，行内容：{}",rowStr);
						e.printStackTrace();
					}
				}
				batcher.update();
				saveFlag = true;
			}catch(Exception e){
				logger.error("分析专网专号：全量集团客户及产品信息文件时发生错误："+fileProperty.getAbsolutePath(), e);
				saveFileLog(fileProperty.getFileName(),"error",e.getMessage(),tasklog);
			}finally{
				this.closeBufferedReader();
			}
			if(saveFlag){
				saveFileLog(fileProperty.getFileName(),"success","",tasklog);
			}
		}		
		for (FileProperty fileProperty : custFileList) {
			if(fileProperty.getFileName().startsWith("M2MALL_GRPSUBS_")){
				FileTools.moveFile(custFilePath, custFileBackupPath, fileProperty.getFileName(), true);
			}
		}
		return ecCodeList;
	}
	
	/**
	 * For each code, creates an account only when the customer exists and has no user yet. It also
	 * adds customer info, a role link and, when a mobile is on file, a queued SMS with the
	 * credentials. A code can appear in the list more than once; the existing-user lookup runs
	 * again for every entry.
	 */
	@Override
	public void createNewUsers(List<String> newEcCodeList) throws Exception{
		for (String ecCode : newEcCodeList) {
			EnterpriseCustomer ec = this.findEcByEcCode(ecCode);
			if(ec == null){
				continue;
			}
			// Any existing user for this customer skips all inserts and the SMS for that code.
			List userlist = ibatisSearchService.find("findProUsersbyEc", ec);
			if(userlist.size()>0){
				continue;
			}
			//密码
	    	StringBuilder password = new StringBuilder();
	    	// The password is eight random decimal digits kept as text, so leading zeros survive,
	    	// as in "04718263", giving 100,000,000 possible values.
	    	SecureRandom random = new SecureRandom();
	        for (int i = 0; i < 8; i++) {
	        	password.append(random.nextInt(10));
	        }
			Map<String, Object> proUserMap = new HashMap<String, Object>();
			// A customer without a department gets department id 0.
			proUserMap.put("deptId", ec.getDeptsId()!=null?ec.getDeptsId().longValue():0L);
			proUserMap.put("ecId", ec.getEcId());
			proUserMap.put("loginName", ec.getEcCode());
			// Only the MD5 hex digest is stored. The plain digits remain in memory for the SMS
			// text below.
			proUserMap.put("password", DigestUtils.md5Hex(password.toString())); 
			proUserMap.put("realName", AESUtil.Encrypt16(ec.getEcName(),Constants.AES_KEY)); 
			proUserMap.put("enabled", "1");
			proUserMap.put("type", "1");
			proUserMap.put("createDate",new Date());
			proUserMap.put("remark", "自动创建账户");
			ibatisSearchService.insertObject("insertProUsers",proUserMap);
			Map<String, Object> proEcInfoMap = new HashMap<String, Object>();
			proEcInfoMap.put("ecId", ec.getEcId());
			proEcInfoMap.put("ecCode", ec.getEcCode());
			proEcInfoMap.put("ecName", AESUtil.Encrypt16(ec.getEcName(),Constants.AES_KEY));
			proEcInfoMap.put("CustomerName", AESUtil.Encrypt16(ec.getCustomerName(),Constants.AES_KEY));
			proEcInfoMap.put("theme", "default");
			proEcInfoMap.put("createDate", new Date());
			proEcInfoMap.put("roleId", 4L);
			proEcInfoMap.put("roleEffDate", new Date());
			// Role validity runs from now to a fixed expiry parsed with the yyyyMMdd pattern.
			proEcInfoMap.put("roleExpDate", DateTimeUtil.getDate("20991231", "yyyyMMdd"));
			// The lookup is passed the whole map. The info row is inserted only when that lookup
			// returns no rows, while the role link below is inserted either way.
			List list = ibatisSearchService.find("findProEcInfo", proEcInfoMap);
			if(list.size()<=0){
				ibatisSearchService.insertObject("insertProEcInfo", proEcInfoMap);
			}
			Map<String, Object> userRolesMap = new HashMap<String, Object>();
			userRolesMap.put("ecId", ec.getEcId());
			userRolesMap.put("roleId", 4L);
			ibatisSearchService.insertObject("insertProUsersRoles",userRolesMap);
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("ecCode", ec.getEcCode());
			// The contact row is expected to provide MOBILE, NICK_NAME and EC_CODE keys. A missing
			// row or a blank mobile means no SMS is queued.
			Map resultMap = (Map) ibatisSearchService.queryForObject("findEcContacts", param);
			if (resultMap != null && resultMap.get("MOBILE") != null && StringUtils.isNotBlank(resultMap.get("MOBILE").toString())) {
				Date date = new Date();
				// The message carries the login name from the contact row and the generated
				// password in plain text.
				String content = "尊敬的" + resultMap.get("NICK_NAME") + ",您好："  +"贵公司于物联云平台的管理员账户现已创建!" 
						+"账户："+ resultMap.get("EC_CODE") +",密码："+ password + "。";
				SmsNotify smsNotify = new SmsNotify();
				smsNotify.setMsisdn(resultMap.get("MOBILE").toString());
				smsNotify.setContent(content);
				smsNotify.setCreateDate(date);
				// The notice is queued as not yet sent, with its send time set three seconds after
				// creation.
				smsNotify.setState("NO");
				smsNotify.setNotifyDate(date);
				smsNotify.setWay("SEND");
				smsNotify.setTosendDate(DateTimeUtil.addSeconds(date, 3));
				ibatisSearchService.insertObject("insertSmsNotify", smsNotify);
			}
		}
	}
	/**
	 * Splits a combined trade field at the first character that is neither a digit nor ".".
	 * "12.3Mining" gives tradeId "12.3" and tradeName "Mining". A field made only of digits and
	 * dots, or an empty one, returns an empty map, so both values become null. A field starting
	 * with a letter gives an empty id.
	 */
	private Map<String, String> splitTrade(String trade) {
		Map<String, String> tradeMap = new HashMap<String, String>();
		for(int x = 0; x<trade.length(); x++){
			String thisChar = trade.substring(x, x+1);						
			Pattern pattern = Pattern.compile("[0-9]*");
			Matcher isNum = pattern.matcher(thisChar);
			if (!isNum.matches() && !".".equals(thisChar)) { 					
				tradeMap.put("tradeId", trade.substring(0, x));
				tradeMap.put("tradeName", trade.substring(x, trade.length()));
				break;
			}
		}
		return tradeMap;
	}
	
	/**
	 * Returns the first customer matching the code, or null when none is found.
	 */
	private EnterpriseCustomer findEcByEcCode(String ecCode){
		Map<String, Object> param = new HashMap<String, Object>();	
		param.put("ecCode", ecCode);
		List<Object> list = ibatisSearchService.find("findEcByEcCode", param);
		if(CollectionUtils.isNotEmpty(list)){//不为空就返回这个
			return (EnterpriseCustomer) list.get(0);
		}
		return null;
	}
	
	/**
	 * Both the source and backup directories come from shared constants, so every parse method
	 * works on the same folder pair.
	 */
	private String getNGBossFilePath(){
		return Constants.COMMON_ORDER_REL_LOCAL_SRCPATH;
	}
	
	private String getNGBossBackupPath(){
		return Constants.COMMON_ORDER_REL_LOCAL_BACKPATH;
	}	
	
	/**
	 * Maps available areas by area code; if two areas share a code, the later one wins.
	 */
	private Map<String, Areas> findAllAreas(){
		Map<String, Areas> oldAreaMap = new HashMap<String, Areas>();
		Areas area;
		List<Object> oldAreaList = this.ibatisSearchService.find("findAllAvailableAreas", null);
		if(CollectionUtils.isNotEmpty(oldAreaList)){
			for (Object obj : oldAreaList) {
				area = (Areas) obj;
				oldAreaMap.put(area.getAreaCode(), area);
			}
		}else{
			return oldAreaMap;
		}
		return oldAreaMap;
	}
	
	/**
	 * Maps trade NAME to ID for the given type, so a repeated name keeps the last id read.
	 */
	private Map<String, String> findAllTrade(String type){
		Map<String, String> allTradeMap = new HashMap<String, String>();
		Map<String, String> tradeMap;
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", type);
		List<Object> tradeList = this.ibatisSearchService.find("findTradeInfoByType", params);
		if(CollectionUtils.isNotEmpty(tradeList)){
			for (Object obj : tradeList) {
				tradeMap = (Map<String, String>) obj;
				allTradeMap.put(tradeMap.get("NAME"), tradeMap.get("ID"));
			}
		}else{
			return allTradeMap;
		}
		return allTradeMap;
	}
	
	/**
	 * Maps company code to company id; the incremental parsers look it up with an area code.
	 */
	private Map<String, Long> findCompanyCodeAndIds(){
		Map<String, Long> codeAndIdMap = new HashMap<String, Long>();
		Company company;
		List<Object> codeAndIdList = this.ibatisSearchService.find("findAllCompanyCodeAndIds", null);
		if(CollectionUtils.isNotEmpty(codeAndIdList)){
			for (Object obj : codeAndIdList) {
				company = (Company) obj;
				codeAndIdMap.put(company.getCompanyCode(), company.getCompanyId());
			}
		}else{
			return codeAndIdMap;
		}
		return codeAndIdMap;
	}
	
	/**
	 * Looks up the company with code "200" and returns the first match, or null. With null, any
	 * row that needs the fallback throws and is skipped.
	 */
	private Company getDefaultCompany(){
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("defaultCompanyCode", "200");
		List defaultCompanyList = this.ibatisSearchService.find("findCompanyByCompanyCode", paramMap);
		if(defaultCompanyList.size()>0){
			return (Company) defaultCompanyList.get(0);
		}
		return null;
	}
	
	/**
	 * Snapshot of existing customers by EC code, used only to detect codes not yet in the
	 * database.
	 */
	private Map<String, EnterpriseCustomer> findAllEcs(){
		Map<String, EnterpriseCustomer> oldEcMap = new HashMap<String, EnterpriseCustomer>();
		EnterpriseCustomer ec;
		List<Object> oldEcList = this.ibatisSearchService.find("findAllEcs", null);
		if(CollectionUtils.isNotEmpty(oldEcList)){
			for (Object obj : oldEcList) {
				ec = (EnterpriseCustomer) obj;
				oldEcMap.put(ec.getEcCode(), ec);
			}
		}else{
			return oldEcMap;
		}
		return oldEcMap;
	}
	
	/**
	 * Keys are TYPE concatenated with NAME, and values are the ID converted to text.
	 */
	private Map<String, String> findAllApply(){
		Map<String, String> applyMap = new HashMap<String, String>();
		Map<String, String> map;
		List<Object> applyList = this.ibatisSearchService.find("findAllApply", null);
		if(CollectionUtils.isNotEmpty(applyList)){
			for (Object obj : applyList) {
				map = (Map<String, String>) obj;
				applyMap.put(map.get("TYPE")+map.get("NAME"), new StringBuilder(String.valueOf(map.get("ID"))).toString());
			}
		}else{
			return applyMap;
		}
		return applyMap;
	}
	
	/**
 	 * 关闭流
 	 */
 	private void closeBufferedReader(){
 		// On a successful close, br still points at the closed reader until the next parse assigns
 		// a new one; it is set to null only when close throws.
 		if(br != null){
 			try {
 			    br.close();
 			} catch (IOException e) {
 				br = null;
 			}
 		}
 	}
 	
	/**
	 * True when isExistInTable returns any row for this data source and table name.
	 */
	private Boolean isExist(String dataSource,String  tableName){
 		HashMap<String, Object> map = new HashMap<String, Object>();
 		map.put("dataSource", dataSource);
 		map.put("tableName", tableName);
        List<Object> list = this.ibatisSearchService.find("isExistInTable", map);
        if (list.size() > 0) {
			return true;
		} else {
			return false;
		}
 	}
	
	/**
	 * Builds one monthly-table row from a parsed record, with lowercase column keys. area_code
	 * receives the area id and trade the trade id. tableName tells the mapped statement which
	 * monthly table to write.
	 */
	private boolean separateAddQueryGrpsbusInfo(GroupIncrTemp groupIncrTemp,IbatisBatcher batcher, String tableName,String fileName){
		Map<String, Object> map = new HashMap<String,Object>();
		map.put("opr_type", groupIncrTemp.getOprType());
		map.put("ec_code",groupIncrTemp.getEcCode());
		map.put("ec_name",groupIncrTemp.getEcName());
		map.put("ec_level",groupIncrTemp.getEcLevel());
		map.put("area_code",groupIncrTemp.getAreaId());
		map.put("trade",groupIncrTemp.getTradeId());
		map.put("product_code",groupIncrTemp.getProductCode());
		map.put("product_name",groupIncrTemp.getProductName());
		map.put("apn_id",groupIncrTemp.getApnId());
		map.put("apn_name",groupIncrTemp.getApnName());
		map.put("apn_ip_type",groupIncrTemp.getIpDstrb());
		map.put("open_date",groupIncrTemp.getOpenDate());
		map.put("order_date",groupIncrTemp.getOrderDate());
		map.put("cancel_date",groupIncrTemp.getCancelDate());
		map.put("rec_date", groupIncrTemp.getRecDate());
		map.put("iot_type", groupIncrTemp.getThingsNetType());
		map.put("iot_apply", groupIncrTemp.getThingsNetApply());
		map.put("data_source", fileName);
		// A random UUID without its four hyphens gives a 32-character hex id for each row.
		String uuid = UUID.randomUUID().toString().replace("-", "");
		map.put("ID", uuid);
		map.put("tableName", tableName);
		batcher.update(map);
		return false;
	}
	
	/**
	 * Same role for the PN customer files, but with uppercase keys and no APN or IoT fields.
	 */
	private boolean separateAddIotM2mGrpsubsInfo(GroupIncrTemp groupIncrTemp,IbatisBatcher batcher, String tableName,String fileName) {
		Map<String, Object> map = new HashMap<String,Object>();

		map.put("OPR_TYPE", groupIncrTemp.getOprType());
		map.put("EC_CODE",groupIncrTemp.getEcCode());
		map.put("EC_NAME",groupIncrTemp.getEcName());
		map.put("EC_LEVEL",groupIncrTemp.getEcLevel());
		map.put("AREA_CODE",groupIncrTemp.getAreaId());
		map.put("TRADE",groupIncrTemp.getTradeId());
		map.put("PRODUCT_CODE",groupIncrTemp.getProductCode());
		map.put("PRODUCT_NAME",groupIncrTemp.getProductName());
	
		map.put("OPEN_DATE",groupIncrTemp.getOpenDate());
		map.put("ORDER_DATE",groupIncrTemp.getOrderDate());
		map.put("CANCEL_DATE",groupIncrTemp.getCancelDate());
		map.put("REC_DATE", groupIncrTemp.getRecDate());
		
	
		map.put("OPEN_DATE",groupIncrTemp.getOpenDate());
		map.put("ORDER_DATE",groupIncrTemp.getOrderDate());
		map.put("CANCEL_DATE",groupIncrTemp.getCancelDate());
		map.put("REC_DATE", groupIncrTemp.getRecDate());

		String uuid = UUID.randomUUID().toString().replace("-", "");
		map.put("ID", uuid);
		map.put("DATA_SOURCE", fileName);
		map.put("tableName", tableName);

		batcher.update(map);
		return false;
	}
	
	/**
	 * Builds the monthly-table row for package files, with a 32-character hex id and the same
	 * fields as the temp EcOrderInfo.
	 */
	private void separateAddIotM2mAllGroupInfo(EcOrderInfo temp,IbatisBatcher batcher, String tableName,String fileName){
		Map<String, Object> map = new HashMap<String,Object>();
		String uuid = UUID.randomUUID().toString().replace("-", "");
		map.put("id", uuid);
		map.put("product_code", temp.getProductCode());
		map.put("package_code", temp.getPackageCode());
		map.put("subsprodid", temp.getSubsProdId());
		map.put("package_name", temp.getPackageName());
		map.put("start_date", temp.getStartDate());
		map.put("end_date", temp.getEndDate());
		map.put("status", temp.getStatus());
		map.put("area_code", temp.getAreaCode());
		map.put("data_source", fileName);	
		map.put("tableName", tableName);// 保存临时表
		batcher.update(map);
	}
	
	public static void main(String[] args) {
	}
}
