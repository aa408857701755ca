/*
 * Imports BOSS group-customer and group-package files from a local drop directory into staging
 * tables, and creates portal accounts for groups not seen before. Each analyse method lists the
 * source directory and keeps only file names with its own prefix. It splits each non-blank line on
 * '|', checks the column count, maps the row to an entity and queues it on an iBATIS batcher. It
 * then records a per-file task log through saveFileLog and afterwards moves every matching file to
 * the backup directory. The EC-info methods return the group codes missing from the existing-group
 * map, which callers can hand to createNewUsers.
 */
package com.telnonor.boss.service2.impl;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.AESUtil;
import com.telnonor.base.utils.DateTimeUtil;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.base.utils.Tools;
import com.telnonor.boss.entity.Areas;
import com.telnonor.boss.entity.Company;
import com.telnonor.boss.entity.EcOrderInfo;
import com.telnonor.boss.entity.EnterpriseCustomer;
import com.telnonor.boss.entity.GroupIncrTemp;
import com.telnonor.boss.entity.SmsNotify;
import com.telnonor.boss.service2.GroupInsertService;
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

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring wraps every public method in a transaction, so the staging inserts, task logs and account
 * rows of one call commit or roll back together; file moves made in the same call are filesystem
 * operations and are not undone by a rollback.
 */
@Service(value = "groupInsertService")
@Transactional
public class GroupInsertServiceImpl implements GroupInsertService {

	private static final Logger logger = LoggerFactory.getLogger(GroupInsertServiceImpl.class);
	
	@Autowired 
	IbatisSearchService ibatisSearchService;
	
	@Autowired
	private TaskService taskService;
	
	/**
	 * The open reader, the current line and its split columns are kept in fields rather than
	 * locals, so all four analyse methods and closeBufferedReader share this one reader and
	 * overwrite these values per file and per row.
	 */
	private BufferedReader br = null;
	private String rowStr = null;
	private String[] rowArray = null;
	
	/**
	 * Handles daily incremental 9105 files of 17 columns, where column 0 is the operation type and
	 * the group code sits in column 1. It returns an empty list when the directory listing is
	 * empty, otherwise the codes of rows whose group is not in the existing-group map.
	 */
	@Override
	public List<String> analyseNGBOSSEcInfoFiles() {
		
		String custFilePath = getNGBossFilePath();
		logger.info("获取集团文件路径：{}", custFilePath);
		String custFileBackupPath = getNGBossBackupPath();
		logger.info("获取集团信息文件备份路径：{}", custFileBackupPath);
		List<FileProperty> custFileList = FileTools.listFile(custFilePath, 0);
		if (CollectionUtils.isEmpty(custFileList)) {
			logger.warn("没有需要处理的集团信息文件!");
			return new ArrayList<String>();
		}
		// Areas, company ids, the default company and existing groups are each loaded once per
		// call and reused for every row of every file, so rows never query the database for
		// lookups.
		Map<String, Long> companyCodAndIdMap =findCompanyCodeAndIds();
		Map<String, Areas> dbAreaMap = findAllAreas();
		Company defaultCompany = getDefaultCompany();
		Map<String, EnterpriseCustomer> oldEcMap = findAllEcs();
		List<String> ecCodeList = new ArrayList<String>();
		// One batcher for statement insertIncrEcInfo, with 500 passed as its size, serves all
		// files of this call; rows are queued with update(entity) and the no-argument update after
		// each file's loop pushes the rest.
		IbatisBatcher batcher = ibatisSearchService.getBatcher("insertIncrEcInfo", 500);
		
		for (FileProperty fileProperty : custFileList) {
			// Stays false unless the whole file is read and its batch pushed; it decides whether a
			// success task log is written after the finally block.
			boolean saveFlag = false;
			AstHistTask tasklog = new AstHistTask();
			tasklog.setExecuteDate(new Date());
			tasklog.setTaskHandler("bossDayOrderInfoImportHandler");
			try {
				Stopwatch sw = Stopwatch.begin();
				
				// 判断是否以集团信息文件名关键字开头，若不是，则继续处理下一个文件
				if (!fileProperty.getFileName().startsWith("QUERY_GRPSUBS")) {
					// This continue sits inside the try, so the finally still runs and closes
					// whatever reader an earlier file left in br; closing an already closed
					// BufferedReader has no effect.
					continue;
				}
				
				logger.info("开始处理集团信息文件：{}", fileProperty.getFileName());

				br = FileTools.toBufferedReaderByFileCode(fileProperty);
				while ((rowStr = br.readLine()) != null) {
					try {
						if(StringUtils.isBlank(rowStr)) {
							continue;
						}
						
						GroupIncrTemp gt = new GroupIncrTemp();
						
						// splitPreserveAllTokens keeps empty fields, so "A||B" gives three columns
						// and a trailing "|" adds an empty last column; a valid row therefore has
						// exactly 16 separators.
						rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");

						// 判断列数是否为17
						if (rowArray.length != 17) {
							logger.error("9105日增量集团信息文件，列数必须为17,当前列数："+rowArray.length+",当前行："+rowStr);
							continue;
						}

						gt.setOprType(rowArray[0].trim());
						gt.setEcCode(rowArray[1].trim());
						// A code missing from the map is added once per row, so a new group on
						// three rows appears three times; the list is not de-duplicated here.
						EnterpriseCustomer ec=oldEcMap.get(rowArray[1].trim());
						if(ec==null){
							ecCodeList.add(rowArray[1].trim());
						}
						// The group name is AES-encrypted before staging, so the staging column
						// never holds the plain name.
						gt.setEcName(AESUtil.Encrypt16(rowArray[2].trim(), Constants.AES_KEY));
						gt.setEcLevel(rowArray[3].trim());
						
						String areaId = rowArray[4].trim();
						if (StringUtils.isBlank(areaId)) {
							logger.warn("集团信息：所属区域为空。行内容：{}", rowStr);
							// The prefix has no trailing underscore, so one extra character is
							// skipped: "QUERY_GRPSUBS" has length 13, giving startIndex 14, and
							// characters 14 to 16 of the file name become the area id. A name
							// shorter than 17 characters throws, and the row is dropped by the
							// row-level catch.
							int startIndex = "QUERY_GRPSUBS".length() + 1;
							areaId = fileProperty.getFileName().substring(startIndex, startIndex + 3);
						}
						// The file's area id is mapped to an area code and then to a database
						// area; if either lookup finds nothing, areas is null, getAreaId throws,
						// and the row is logged and skipped.
						String areaCode = NGBossConstants.AREA_MAPPING.get(areaId);
						Areas areas = dbAreaMap.get(areaCode);
						gt.setAreaId(areas.getAreaId());
						gt.setTradeName(rowArray[5].trim());
						gt.setProductCode(rowArray[6].trim());
						gt.setProductName(rowArray[7].trim());
						gt.setApnId(rowArray[8].trim());
						gt.setApnName(rowArray[9].trim());
						gt.setIpDstrb(rowArray[10].trim());
						gt.setEffDate(Tools.stringToDate(rowArray[11].trim(), "yyyyMMddHHmmss"));
						gt.setStartDate(Tools.stringToDate(rowArray[12].trim(), "yyyyMMddHHmmss"));
						gt.setEndDate(Tools.stringToDate(rowArray[13].trim(), "yyyyMMddHHmmss"));
						// Company is chosen by the mapped area code; areas without their own
						// company entry fall back to the default company loaded before the loop.
						if (companyCodAndIdMap.containsKey(areaCode)) {
							gt.setCompanyId(companyCodAndIdMap.get(areaCode));
						}else{
							gt.setCompanyId(defaultCompany.getCompanyId());
						}
						gt.setDataSource(fileProperty.getFileName());
						batcher.update(gt);
					} catch (Exception e) {
						logger.error("9105日增量集团信息文件，解析行信息出错，行内容：{}", rowStr);
						e.printStackTrace();
					}
				}
				batcher.update();
				saveFlag = true;
				logger.info("[处理9105集团信息文件{}] 保存到临时表 耗时 {} ms", new Object[] { fileProperty.getFileName(), sw.stop() });
			} catch (Exception e) {
				logger.error(new StringBuilder("分析集团信息文件时发生错误：").append(fileProperty.getAbsolutePath()).toString(), e);
				saveFileLog(fileProperty.getFileName(), "error", e.getMessage(), tasklog);
			} finally {
				closeBufferedReader();
			}
			if (saveFlag) {
				saveFileLog(fileProperty.getFileName(), "success", "", tasklog);
			}
		}

		/*
		 * 第二次遍历，将已处理的文件移动到备份目录
		 */
		for (FileProperty fileProperty : custFileList) {
			// Every file with the prefix is moved, whether its task log says success or error, so
			// a failed file is no longer in the source directory on the next run.
			if (fileProperty.getFileName().startsWith("QUERY_GRPSUBS")) {
				FileTools.moveFile(custFilePath, custFileBackupPath, fileProperty.getFileName(), true);
			}
		}
		//返回用户表中没有的企业
		return ecCodeList;
	
	}

	/**
	 * Fills the task record with state, end time and reason, and saves it keyed by the file name
	 * through saveOrUpdateByTaskParams. Any exception is logged and swallowed, so a failure while
	 * logging never breaks the caller's file loop.
	 */
	private void saveFileLog(String taskParams, String state, String error, AstHistTask taskLog) {
		try {
			taskLog.setState(state);
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());
			taskLog.setTaskParams(taskParams);
			taskLog.setReason(error);
			taskLog.setTaskApplication(TaskConstants.ORDEREL_TASK);
			logger.info(new StringBuilder("保存文件处理日志：").append(taskParams).toString());
			taskService.saveOrUpdateByTaskParams(taskParams, taskLog);
		} catch (Exception e1) {
			logger.error(new StringBuilder("保存文件处理日志出错：").append(e1.getMessage()).toString());
			e1.printStackTrace();
		}
	}

	/**
	 * Handles daily incremental private-network files of 12 columns; compared with the 9105 layout
	 * there are no APN or IP columns, so the three dates sit in columns 8 to 10. Returns an empty
	 * list when the directory is empty.
	 */
	@Override
	public List<String> analysePNEcInfoIncrFiles(){

		String custFilePath = getNGBossFilePath();
		logger.info("获取专网专号集团文件路径：{}", custFilePath);
		String custFileBackupPath = getNGBossBackupPath();
		logger.info("获取专网专号集团信息文件备份路径：{}", custFileBackupPath);
		List<FileProperty> custFileList = FileTools.listFile(custFilePath, 0);
		if (CollectionUtils.isEmpty(custFileList)) {
			logger.warn("没有需要处理的集团信息文件!");
			return new ArrayList<String>();
		}
		Map<String, Long> companyCodAndIdMap =findCompanyCodeAndIds();
		Company defaultCompany = getDefaultCompany();
		Map<String, Areas> dbAreaMap = findAllAreas();
		Map<String, EnterpriseCustomer> oldEcMap = findAllEcs();
		List<String> ecCodeList = new ArrayList<String>();
		IbatisBatcher batcher = ibatisSearchService.getBatcher("insertIncrEcInfo", 500);
		for (FileProperty fileProperty : custFileList) {
			// Here the prefix is checked before a task log is built, and the task log gets no
			// handler name.
			if (!fileProperty.getFileName().startsWith("M2M_GRPSUBS_")) {
				continue;
			}
			logger.info("开始处理集团信息文件：{}", fileProperty.getFileName());
			
			boolean saveFlag = false;
			AstHistTask tasklog = new AstHistTask();
			tasklog.setExecuteDate(new Date());
			
			try {
				Stopwatch sw = Stopwatch.begin();
				br = FileTools.toBufferedReaderByFileCode(fileProperty);
				while ((rowStr = br.readLine()) != null) {
					try {
						if(StringUtils.isBlank(rowStr)) {
							continue;
						}
						
						GroupIncrTemp gt = new GroupIncrTemp();
						
						rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");

						// 判断列数是否为12
						if (rowArray.length != 12) {
							logger.error("专网专号日增量集团信息文件，列数必须为12,当前列数："+rowArray.length+",当前行："+rowStr);
							continue;
						}

						gt.setOprType(rowArray[0].trim());
						gt.setEcCode(rowArray[1].trim());
						EnterpriseCustomer ec=oldEcMap.get(rowArray[1].trim());
						if(ec==null){
							ecCodeList.add(rowArray[1].trim());
						}
						gt.setEcName(AESUtil.Encrypt16(rowArray[2].trim(), Constants.AES_KEY));
						gt.setEcLevel(rowArray[3].trim());
						String areaId = rowArray[4].trim();
						
						//未添加企业地市时，从文件名中取地市
						if (StringUtils.isBlank(areaId)) {
							logger.warn("集团信息：所属区域为空。行内容：{}", rowStr);
							// "M2M_GRPSUBS_" already ends in an underscore and has length 12, so
							// characters 12 to 14 of the file name give the area id.
							int startIndex = "M2M_GRPSUBS_".length();
							areaId = fileProperty.getFileName().substring(startIndex, startIndex + 3);
						}
						String areaCode = NGBossConstants.AREA_MAPPING.get(areaId);
						Areas areas = dbAreaMap.get(areaCode);
						gt.setAreaId(areas.getAreaId());
						gt.setTradeName(rowArray[5].trim());
						gt.setProductCode(rowArray[6].trim());
						gt.setProductName(rowArray[7].trim());
						gt.setEffDate(Tools.stringToDate(rowArray[8].trim(), "yyyyMMddHHmmss"));
						gt.setStartDate(Tools.stringToDate(rowArray[9].trim(), "yyyyMMddHHmmss"));
						gt.setEndDate(Tools.stringToDate(rowArray[10].trim(), "yyyyMMddHHmmss"));
						
						if (companyCodAndIdMap.containsKey(areaCode)) {
							gt.setCompanyId(companyCodAndIdMap.get(areaCode));
						}else{
							gt.setCompanyId(defaultCompany.getCompanyId());
						}
						gt.setDataSource(fileProperty.getFileName());
						batcher.update(gt);
						// This timing line runs after every queued row, so each row logs the time
						// elapsed since the file was opened.
						logger.info("[处理专网专号集团信息文件{}] 保存到临时表 耗时 {} ms", new Object[] { fileProperty.getFileName(), sw.stop() });
					} catch (Exception e) {
						logger.error("专网专号日增量集团信息文件，解析行信息出错：{}", rowStr);
						e.printStackTrace();
					}
				}
				batcher.update();
				saveFlag = true;						
			} catch (Exception e) {
				logger.error(new StringBuilder("分析专网专号：集团客户及产品信息文件时发生错误：").append(fileProperty.getAbsolutePath()).toString(), e);
				saveFileLog(fileProperty.getFileName(), "error", e.getMessage(), tasklog);
			} finally {
				closeBufferedReader();
			}
			if (saveFlag) {
				saveFileLog(fileProperty.getFileName(), "success", "", tasklog);
			}
		}

		/*
		 * 第二次遍历，将已处理的文件移动到备份目录
		 */
		for (FileProperty fileProperty : custFileList) {
			if (fileProperty.getFileName().startsWith("M2M_GRPSUBS_")) {
				FileTools.moveFile(custFilePath, custFileBackupPath, fileProperty.getFileName(), true);
			}
		}		
		return ecCodeList;
	}
	
	/**
	 * Loads daily group-package order relations into the staging table through statement
	 * insertTempEcOrder. Rows missing product code, package code, subscription id, package name,
	 * start date or status are skipped; a missing or unparseable end date is only logged. Nothing
	 * is returned.
	 */
	@Override
	public void analysePNGroupPkgIncrFiles() {
		String custFilePath = getNGBossFilePath();
		logger.info("获取每日增量专网专号集团订购套餐文件路径：{}", custFilePath);
		String custFileBackupPath = getNGBossBackupPath();
		logger.info("获取每日增量专网专号集团订购套餐文件备份路径：{}", custFileBackupPath);
		List<FileProperty> custFileList = FileTools.listFile(custFilePath, 0);
		if (CollectionUtils.isEmpty(custFileList)) {
			logger.warn("没有需要处理的专网专号集团订购套餐文件!");
			return;
		}
		
		IbatisBatcher batcher = ibatisSearchService.getBatcher("insertTempEcOrder", 500);
		for (FileProperty fileProperty : custFileList) {
			if (!fileProperty.getFileName().startsWith("M2MALL_GROUP_")) {
				continue;
			}
			logger.info("开始处理专网专号集团订购套餐文件：{}", fileProperty.getFileName());
			boolean saveFlag = false;
			AstHistTask tasklog = new AstHistTask();
			tasklog.setExecuteDate(new Date());
			tasklog.setTaskHandler("bossDayOrderRelImportHandler");
			
			String fileName = fileProperty.getFileName();
			try {
				br = FileTools.toBufferedReaderByFileCode(fileProperty);
				while ((rowStr = br.readLine()) != null) {
					if (StringUtils.isBlank(rowStr)) {
						continue;
					}
					try {
						rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
						
						// Only rows shorter than seven columns are rejected; columns beyond the
						// seventh are ignored.
						if (rowArray.length < 7) {
							logger.info("BOSS集团订购关系信息：列数必须为7：{}", rowStr);
							continue;
						}
						EcOrderInfo info = new EcOrderInfo();
						
						// Each required field is checked in column order, and the first blank one
						// skips the row before anything is queued.
						String productCode = rowArray[0].trim();
						if (StringUtils.isBlank(productCode)) {
							logger.info("BOSS集团订购关系信息：集团产品编码", fileName + ":" + rowStr);
							continue;
						}
						info.setProductCode(productCode);
						
						String packageCode = rowArray[1].trim();
						if (StringUtils.isBlank(packageCode)) {
							logger.info("BOSS集团订购关系信息：套餐编码为空", fileName + ":" + rowStr);
							continue;
						}
						info.setPackageCode(packageCode);
						
						String subsprodid = rowArray[2].trim();
						if (StringUtils.isBlank(subsprodid)) {
							logger.info("BOSS集团订购关系信息：订购关系实例ID为空", fileName + ":" + rowStr);
							continue;
						}
						info.setSubsProdId(subsprodid);
						
						String packageName = rowArray[3].trim();
						if (StringUtils.isBlank(packageName)) {
							logger.info("BOSS集团订购关系信息：套餐名称为空", fileName + ":" + rowStr);
							continue;
						}
						info.setPackageName(packageName);
						
						// A null result from stringToDate is treated as a bad start date and the
						// row is skipped.
						Date startDate = Tools.stringToDate(rowArray[4].trim(), "yyyyMMddHHmmss");
						if (startDate == null) {
							logger.info("BOSS集团订购关系信息：解析套餐启用时间出错", fileName + ":" + rowStr);
							continue;
						}
						info.setStartDate(startDate);
						
						Date endDate = Tools.stringToDate(rowArray[5].trim(), "yyyyMMddHHmmss");
						if (endDate == null) {
							logger.info("BOSS集团订购关系信息：解析套餐失效时间出错", fileName + ":" + rowStr);
						}
						// The end date is stored even when null, so open-ended packages reach the
						// staging table.
						info.setEndDate(endDate);
						
						String status = rowArray[6].trim();
						if (StringUtils.isBlank(status)) {
							logger.info("BOSS集团订购关系信息：集团用户状态为空", fileName + ":" + rowStr);
							continue;
						}
						info.setStatus(status);
						
						// The source file name is stored with each row, so staged rows can be
						// traced back to their file.
						info.setData_source(fileProperty.getFileName());
						batcher.update(info);
					} catch (Exception e) {
						logger.error("BOSS集团订购关系信息：解析行信息出错，行内容：{}", rowStr);
						e.printStackTrace();
					}
				}
				batcher.update();
				saveFlag = true;
			} catch (Exception e) {
				logger.error(new StringBuilder("分析BOSS集团订购关系信息文件时发生错误：").append(fileProperty.getAbsolutePath()).toString(), e);
				saveFileLog(fileProperty.getFileName(), "error", e.getMessage(), tasklog);
			} finally {
				closeBufferedReader();
			}
			if (saveFlag) {
				saveFileLog(fileProperty.getFileName(), "success", "", tasklog);
			}
		}
		for (FileProperty fileProperty : custFileList) {
			if (fileProperty.getFileName().startsWith("M2MALL_GROUP_")) {
				FileTools.moveFile(custFilePath, custFileBackupPath, fileProperty.getFileName(), true);
			}
		}
	}

	/**
	 * Handles monthly full 9105 files of 16 columns. They have no operation-type column, so the
	 * group code is column 0 and every later field shifts left by one. Returns null, not an empty
	 * list, when the directory listing is empty.
	 */
	@Override
	public List<String> analyseNGBOSSEcInfoFullFiles() {
		String custFilePath = getNGBossFilePath();
		logger.info("获取每月全量9105集团文件路径：{}", custFilePath);
		String custFileBackupPath = getNGBossBackupPath();
		logger.info("获取每月全量9105集团信息文件备份路径：{}", custFileBackupPath);
		List<FileProperty> custFileList = FileTools.listFile(custFilePath, 0);
		if (CollectionUtils.isEmpty(custFileList)) {
			logger.warn("没有需要处理的集团信息文件!");
			return null;
		}
		Map<String, Long> companyCodAndIdMap =findCompanyCodeAndIds();
		Map<String, Areas> dbAreaMap = findAllAreas();
		Company defaultCompany = getDefaultCompany();
		Map<String, EnterpriseCustomer> oldEcMap = findAllEcs();
		List<String> ecCodeList = new ArrayList<String>();
		// Full files use statement insertFullEcInfo, while incremental files use insertIncrEcInfo.
		IbatisBatcher batcher = ibatisSearchService.getBatcher("insertFullEcInfo", 500);
		for (FileProperty fileProperty : custFileList) {
			if (!fileProperty.getFileName().startsWith("9105ALL_GRPSUBS_")) {
				continue;
			}
			logger.info("开始处理9105全量集团信息文件：{}", fileProperty.getFileName());
			
			boolean saveFlag = false;
			AstHistTask tasklog = new AstHistTask();
			tasklog.setExecuteDate(new Date());
			// Both full-file methods set the same task handler name,
			// bossMonthOrderInfoImportHandler.
			tasklog.setTaskHandler("bossMonthOrderInfoImportHandler");
			try {
				br = FileTools.toBufferedReaderByFileCode(fileProperty);
				while ((rowStr = br.readLine()) != null) {
					if(StringUtils.isBlank(rowStr)) {
						continue;
					}
					try {
						GroupIncrTemp gt = new GroupIncrTemp();
						
						rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");

						// 判断列数是否为16
						if (rowArray.length != 16) {
							logger.error("9105月全量集团信息文件，列数必须为16,当前列数："+rowArray.length+",当前行："+rowStr);
							continue;
						}

						gt.setEcCode(rowArray[0].trim());
						EnterpriseCustomer ec=oldEcMap.get(rowArray[0].trim());
						if(ec==null){
							ecCodeList.add(rowArray[0].trim());
						}
						gt.setEcName(AESUtil.Encrypt16(rowArray[1].trim(), Constants.AES_KEY));
						gt.setEcLevel(rowArray[2].trim());
						String areaId = rowArray[3].trim();
						if (StringUtils.isBlank(areaId)) {
							logger.warn("集团信息：所属区域为空。行内容：{}", rowStr);
							// "9105ALL_GRPSUBS_" has length 16, so characters 16 to 18 of the file
							// name give the area id.
							int startIndex = "9105ALL_GRPSUBS_".length();
							areaId = fileProperty.getFileName().substring(startIndex, startIndex + 3);
						}
						String areaCode = NGBossConstants.AREA_MAPPING.get(areaId);
						Areas areas = dbAreaMap.get(areaCode);
						gt.setAreaId(areas.getAreaId());
						gt.setTradeName(rowArray[4].trim());
						gt.setProductCode(rowArray[5].trim());
						gt.setProductName(rowArray[6].trim());
						gt.setApnId(rowArray[7].trim());
						gt.setApnName(rowArray[8].trim());
						gt.setIpDstrb(rowArray[9].trim());
						gt.setEffDate(Tools.stringToDate(rowArray[10].trim(), "yyyyMMddHHmmss"));
						gt.setStartDate(Tools.stringToDate(rowArray[11].trim(), "yyyyMMddHHmmss"));
						gt.setEndDate(Tools.stringToDate(rowArray[12].trim(), "yyyyMMddHHmmss"));
						// dbAreaMap is keyed by area code, so areas.getAreaCode() gives the same
						// key that the incremental methods use as areaCode.
						if (companyCodAndIdMap.containsKey(areas.getAreaCode())) {
							gt.setCompanyId(companyCodAndIdMap.get(areas.getAreaCode()));
						}else{
							gt.setCompanyId(defaultCompany.getCompanyId());
						}
						gt.setDataSource(fileProperty.getFileName());
						batcher.update(gt);
					} catch (Exception e) {
						logger.error("9105全量集团信息：解析行信息出错，行内容：{}", rowStr);
						e.printStackTrace();
					}
				}
				batcher.update();
				saveFlag = true;
			} catch (Exception e) {
				logger.error(new StringBuilder("分析全量9105集团信息文件时发生错误：").append(fileProperty.getAbsolutePath()).toString(), e);
				saveFileLog(fileProperty.getFileName(), "error", e.getMessage(), tasklog);
			} finally {
				closeBufferedReader();
			}
			if (saveFlag) {
				saveFileLog(fileProperty.getFileName(), "success", "", tasklog);
			}
		}
		for (FileProperty fileProperty : custFileList) {
			if (fileProperty.getFileName().startsWith("9105ALL_GRPSUBS_")) {
				FileTools.moveFile(custFilePath, custFileBackupPath, fileProperty.getFileName(), true);
			}
		}
		//返回用户表中没有的企业
		return ecCodeList;
	}
	
	/**
	 * Handles monthly full private-network files of 11 columns, with the group code in column 0
	 * and the dates in columns 7 to 9. Returns null when the directory listing is empty.
	 */
	@Override
	public List<String> analysePNEcInfoFullFiles() {

		String custFilePath = getNGBossFilePath();
		logger.info("获取每月专网专号全量集团文件路径：{}", custFilePath);
		String custFileBackupPath = getNGBossBackupPath();
		logger.info("获取每月专网专号全量集团信息文件备份路径：{}", custFileBackupPath);
		List<FileProperty> custFileList = FileTools.listFile(custFilePath, 0);
		if (CollectionUtils.isEmpty(custFileList)) {
			logger.warn("没有需要处理的集团信息文件!");
			return null;
		}
		Map<String, Long> companyCodAndIdMap =findCompanyCodeAndIds();
		Map<String, Areas> dbAreaMap = findAllAreas();
		Company defaultCompany = getDefaultCompany();
		Map<String, EnterpriseCustomer> oldEcMap = findAllEcs();
		List<String> ecCodeList = new ArrayList<String>();
		IbatisBatcher batcher = ibatisSearchService.getBatcher("insertFullEcInfo", 500);
		for (FileProperty fileProperty : custFileList) {
			// The task record is built for every listed file, but it is only used for names with
			// the prefix.
			boolean saveFlag = false;
			AstHistTask tasklog = new AstHistTask();
			tasklog.setExecuteDate(new Date());
			tasklog.setTaskHandler("bossMonthOrderInfoImportHandler");
			if (!fileProperty.getFileName().startsWith("M2MALL_GRPSUBS_")) {
				continue;
			}
			logger.info("开始处理专网专号全量集团信息文件：{}", fileProperty.getFileName());
			try {
				br = FileTools.toBufferedReaderByFileCode(fileProperty);
				while ((rowStr = br.readLine()) != null) {
					if(StringUtils.isBlank(rowStr)) {
						continue;
					}
					try {
						GroupIncrTemp gt = new GroupIncrTemp();
						rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
						if (rowArray.length != 11) {
							logger.error("专网专号月全量集团信息文件，列数必须为11,当前列数："+rowArray.length+",当前行："+rowStr);
							continue;
						}
						gt.setEcCode(rowArray[0].trim());
						EnterpriseCustomer ec=oldEcMap.get(rowArray[0].trim());
						if(ec==null){
							ecCodeList.add(rowArray[0].trim());
						}
						gt.setEcName(AESUtil.Encrypt16(rowArray[1].trim(), Constants.AES_KEY));
						gt.setEcLevel(rowArray[2].trim());
						
						//未添加地市时，从文件名中取地市
						String areaId = rowArray[3].trim();
						if (StringUtils.isBlank(areaId)) {
							logger.warn("集团信息：所属区域为空。行内容：{}", rowStr);
							// "M2MALL_GRPSUBS_" has length 15, so characters 15 to 17 of the file
							// name give the area id.
							int startIndex = "M2MALL_GRPSUBS_".length();
							areaId = fileProperty.getFileName().substring(startIndex, startIndex + 3);
						}
						
						String areaCode = NGBossConstants.AREA_MAPPING.get(areaId);
						Areas areas = dbAreaMap.get(areaCode);
						gt.setAreaId(areas.getAreaId());
						gt.setTradeName(rowArray[4].trim());
						gt.setProductCode(rowArray[5].trim());
						gt.setProductName(rowArray[6].trim());
						gt.setEffDate(Tools.stringToDate(rowArray[7].trim(), "yyyyMMddHHmmss"));
						gt.setStartDate(Tools.stringToDate(rowArray[8].trim(), "yyyyMMddHHmmss"));
						gt.setEndDate(Tools.stringToDate(rowArray[9].trim(), "yyyyMMddHHmmss"));
						if (companyCodAndIdMap.containsKey(areas.getAreaCode())) {
							gt.setCompanyId(companyCodAndIdMap.get(areas.getAreaCode()));
						}else{
							gt.setCompanyId(defaultCompany.getCompanyId());
						}
						gt.setDataSource(fileProperty.getFileName());
						batcher.update(gt);
					} catch (Exception e) {
						logger.error("专网专号全量集团信息：解析行信息出错，行内容：{}", rowStr);
						e.printStackTrace();
					}
				}
				batcher.update();
				saveFlag = true;
			} catch (Exception e) {
				logger.error(new StringBuilder("分析专网专号：全量集团客户及产品信息文件时发生错误：").append(fileProperty.getAbsolutePath()).toString(), e);
				saveFileLog(fileProperty.getFileName(), "error", e.getMessage(), tasklog);
			} finally {
				closeBufferedReader();
			}
			if (saveFlag) {
				saveFileLog(fileProperty.getFileName(), "success", "", tasklog);
			}
		}
		for (FileProperty fileProperty : custFileList) {
			if (fileProperty.getFileName().startsWith("M2MALL_GRPSUBS_")) {
				FileTools.moveFile(custFilePath, custFileBackupPath, fileProperty.getFileName(), true);
			}
		}
		//返回用户表中没有的企业
		return ecCodeList;
	
	
	}

	/**
	 * For each code, loads the group and skips it if the group is missing or already has portal
	 * users. Otherwise it inserts a user with a random password, adds the group's portal info when
	 * absent, links the role and queues an SMS with the password to the group contact. Exceptions
	 * reach the caller; Spring's default rolls back only unchecked ones.
	 */
	@Override
	public void createNewUsers(List<String> newEcCodeList) throws Exception {
		for(String ecCode:newEcCodeList){
			EnterpriseCustomer ec=findEcByEcCode(ecCode);
			if(ec==null){
				continue;
			}
			// Skipping groups that already have users keeps the method repeatable for codes listed
			// twice, provided this query sees rows inserted earlier in the same transaction.
			List userlist=ibatisSearchService.find("findProUsersbyEc",ec);
			if(userlist.size()>0){
				continue;
			}
			// Eight independent decimal digits from SecureRandom, for example "40719263"; leading
			// zeros are kept because digits are appended as text.
			StringBuilder password = new StringBuilder();
			SecureRandom random = new SecureRandom(); 
			for (int i = 0; i < 8; i++) {  
				password.append(random.nextInt(10));  
			}
			Map<String,Object> proUserMap=new HashMap<String,Object>();
			// A group with no department gets department id 0.
			proUserMap.put("deptId", ec.getDeptsId()!=null?ec.getDeptsId().longValue():0L);
			proUserMap.put("ecId", ec.getEcId());
			proUserMap.put("loginName", ec.getEcCode());
			// Only the MD5 hex of the password is stored; the plain digits survive only in the
			// local builder for the SMS below.
			proUserMap.put("password", DigestUtils.md5Hex(password.toString()));
			proUserMap.put("realName", AESUtil.Encrypt16(ec.getEcName(), Constants.AES_KEY));
			proUserMap.put("enabled", "1");
			proUserMap.put("type", "1");
			proUserMap.put("createDate", new Date());
			proUserMap.put("remark", "自动创建账户");
			ibatisSearchService.insertObject("insertProUsers", proUserMap);
			
			Map<String,Object> proEcInfoMap=new HashMap<String,Object>();
			proEcInfoMap.put("ecId", ec.getEcId());
			proEcInfoMap.put("ecCode", ec.getEcCode());
			proEcInfoMap.put("ecName", AESUtil.Encrypt16(ec.getEcName(), Constants.AES_KEY));
			proEcInfoMap.put("CustomerName", AESUtil.Encrypt16(ec.getCustomerName(), Constants.AES_KEY));
			proEcInfoMap.put("theme", "default");
			proEcInfoMap.put("createDate", new Date());
			proEcInfoMap.put("roleId", 4L);
			proEcInfoMap.put("roleEffDate", new Date());
			proEcInfoMap.put("roleExpDate", DateTimeUtil.getDate("20991231", "yyyyMMdd"));
			// The group's portal info row is inserted only when the lookup returns nothing, so
			// repeated runs do not add a second copy.
			List list=ibatisSearchService.find("findProEcInfo", proEcInfoMap);
			if(list.size()<=0){
				ibatisSearchService.insertObject("insertProEcInfo", proEcInfoMap);
			}
			Map<String,Object> userRolesMap=new HashMap<String,Object>();
			userRolesMap.put("ecId", ec.getEcId());
			userRolesMap.put("roleId", 4L);
			// The role link is inserted every time a user is created, without a prior lookup.
			ibatisSearchService.insertObject("insertProUsersRoles", userRolesMap);
			
			Map<String,Object> param = new HashMap<String,Object>();
			param.put("ecCode", ec.getEcCode());
			// The SMS is sent only when a contact row exists and its MOBILE value is non-blank.
			Map resultMap=ibatisSearchService.queryForObject("findEcContacts", param);
			if(resultMap!=null){
				//给集团企业联系人手机短信下发随机密码
				if(resultMap.get("MOBILE") != null && StringUtils.isNotBlank(resultMap.get("MOBILE").toString())){
					Date date = new Date();
					// The message carries the nickname, the group code as login and the plain
					// eight-digit password.
					String content = "尊敬的"+resultMap.get("NICK_NAME")+",您好：贵公司于物联云平台的管理员账户现已创建!"+"账户："+ resultMap.get("EC_CODE")+",密码："+password+"。";
					SmsNotify smsNotify = new SmsNotify();
					smsNotify.setMsisdn(resultMap.get("MOBILE").toString());
					smsNotify.setContent(content);
					smsNotify.setCreateDate(date);
					smsNotify.setState("NO");
					smsNotify.setNotifyDate(date);
					smsNotify.setWay("SEND");
					// Saved with state "NO" and way "SEND", with the scheduled send time three
					// seconds after creation.
					smsNotify.setTosendDate(DateTimeUtil.addSeconds(date,3));
					ibatisSearchService.insertObject("insertSmsNotify", smsNotify);
				}
			}
		}
	}

	/**
	 * 按集团编码查询集团
	 * @param ecCode
	 * @return
	 */
	private EnterpriseCustomer findEcByEcCode(String ecCode) {
		// Returns the first match from findEcByEcCode, or null when the query returns no rows.
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("ecCode", ecCode);
		List list = ibatisSearchService.find("findEcByEcCode", param);
        if(CollectionUtils.isNotEmpty(list)) {
        	return (EnterpriseCustomer)list.get(0);
        } else {
        	return null;
        }
	}

	/**
	 * Source and backup directories come from constants shared by all analyse methods, so every
	 * method lists the same directory and filters by prefix.
	 */
	private String getNGBossFilePath() {
		return Constants.COMMON_ORDER_REL_LOCAL_SRCPATH;
	}

	private String getNGBossBackupPath() {
		return Constants.COMMON_ORDER_REL_LOCAL_BACKPATH;
	}
	
	/**
	 * 取所有地市信息
	 * @return
	 */
	private Map<String,Areas> findAllAreas() {
		
		// Keys available areas by area code; on a duplicate code, the later row replaces the
		// earlier. An empty query result gives an empty map, so every area lookup misses.
		Map<String,Areas> oldAreaMap =new HashMap<String,Areas>();
		List<Object> oldAreaList = ibatisSearchService.find("findAllAvailableAreas", null);
		if(CollectionUtils.isNotEmpty(oldAreaList)) {
			for (Object obj : oldAreaList) {
				Areas area=(Areas)obj;
				oldAreaMap.put(area.getAreaCode(), area);
			}
		} else {
			return oldAreaMap;
		}
		return oldAreaMap;
	}
	
	/**
	 * 取所有公司编码与ID
	 * @return
	 */
	private Map<String,Long> findCompanyCodeAndIds() {
		
		// Maps company code to company id; the analyse methods probe it with the mapped area code.
		Map<String,Long> codeAndIdMap =new HashMap<String,Long>();
		List<Object> codeAndIdList = ibatisSearchService.find("findAllCompanyCodeAndIds", null);
		if(CollectionUtils.isNotEmpty(codeAndIdList)) {
			for (Object obj : codeAndIdList) {
				Company company = (Company)obj;
				codeAndIdMap.put(company.getCompanyCode(), company.getCompanyId());
			}
		} else {
			return codeAndIdMap;
		}
		return codeAndIdMap;
	}

	/**
	 * 取默认公司信息
	 * @return
	 */
	private Company getDefaultCompany() {
		// Looks up the company with code "200" and returns the first match, or null when none
		// exists.
		Map<String,Object> paramMap = new HashMap<String,Object>();
		paramMap.put("defaultCompanyCode", "200");
		List defaultCompanyList=ibatisSearchService.find("findCompanyByCompanyCode", paramMap);
		if(defaultCompanyList.size()>0){
			return (Company)defaultCompanyList.get(0);
		}
		return null;
	}
	
	/**
	 * 取所有集团
	 * @return
	 */
	private Map<String,EnterpriseCustomer> findAllEcs() {
		
		// Keys all existing groups by group code; the analyse methods use it only to decide which
		// codes count as new.
		Map<String,EnterpriseCustomer> oldEcMap =new HashMap<String,EnterpriseCustomer>();
		List<Object> oldEcList = ibatisSearchService.find("findAllEcs", null);
		if(CollectionUtils.isNotEmpty(oldEcList)) {
			for (Object obj : oldEcList) {
				EnterpriseCustomer ec=(EnterpriseCustomer)obj;
				oldEcMap.put(ec.getEcCode(), ec);
			}
		} else {
			return oldEcMap;
		}
		return oldEcMap;
	}
	
	/**
	 * After a successful close, br still refers to the closed reader; it is set to null only if
	 * close throws an IOException.
	 */
	private void closeBufferedReader() {
		if (br != null) {
			try {
				br.close();
			} catch (IOException e) {
				br = null;
			}
		}
	}
	
	/**
	 * Prints the text after the first underscore of a sample code; with no underscore, indexOf
	 * gives -1 and substring(0) prints the whole string.
	 */
	public static void main(String[] args) {
		String s = "DG_2001247772";
		
		System.out.println(s.substring(s.indexOf("_")+1));
	}

}
