/*
 * Reads one daily member file and inserts each valid 16-column row as a GroupMemIncrTemp, in
 * batches of 500 through insertGroupMemIncr, then records the outcome in a task log under
 * bossDayOrderInfoImportHandler. call() opens the reader, sends each line through
 * convertRowToTemp, flushes the batcher and calls saveFileLog with success or error.
 * convertRowToTemp also uses accountStatusMap to turn the account status into a run code. The
 * reader, current line and split columns are instance fields, so concurrent calls on one instance
 * would share them.
 */
package com.telnonor.boss.service2.callable;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.base.utils.Tools;
import com.telnonor.boss.entity.GroupMemIncrTemp;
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
 * 分析9105日增量成员信息文件并保存到临时表
 */
public class NBGroupMemInsertCallableService implements
		Callable<String> {
	private static final Logger logger = LoggerFactory
			.getLogger(NBGroupMemInsertCallableService.class);
	private FileProperty fileProperty;
	/** 帐号状态与成员状态(RUN_CODE)的映射关系 */
	private Map<String, String> accountStatusMap;
	/** 有效套餐（PRM_INFO_CODING表中 IS_USING=1） */
	private Map<String, String> validPkgs;
	/** 产品与APN映射信息 */
	Map<String, String> prodApn;
	private IbatisSearchService ibatisSearchService;
	private TaskService taskService;
	private String filePath;
	private String fileBackupPath;
	private BufferedReader br = null;
	private String rowStr = null; // 读取的行信息
	private String[] rowArray = null;// 读取行字符数组
	Stopwatch sw = null;// 计时
	
	/**
	 * The maps are only stored here; of them, only accountStatusMap is read during row conversion.
	 */
	public NBGroupMemInsertCallableService(FileProperty fileProperty,
			 Map<String, String> accountStatusMap,
			 Map<String, String> validPkgs,
			Map<String, String> prodApn,
			IbatisSearchService ibatisSearchService,TaskService taskService,
			String filePath,String fileBackupPath) {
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
		AstHistTask tasklog = new AstHistTask();
		tasklog.setExecuteDate(new Date());
		tasklog.setTaskHandler("bossDayOrderInfoImportHandler");
		try {
			// 按行解析文件，并保存到临时表
			br = FileTools.analyseFileToBufferedReader(fileProperty);
			// A reader that is not ready is treated as an empty file: the early return still
			// closes the reader, and no task log is written.
			if(br.ready()){
				sw = Stopwatch.begin();
				GroupMemIncrTemp temp = null;
				IbatisBatcher batcher = ibatisSearchService.getBatcher("insertGroupMemIncr", 500);
				// Rows are numbered by physical line, starting at 1, and rejected lines still
				// advance the counter.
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
				logger.info("[处理NGBOSS套餐信息文件{}] 保存到临时表 耗时 {} ms",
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
			// The success entry is written only after the reader is closed and after the loop and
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
		// file reuses that key; a failed save is only logged.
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
	 * 将指定文件中的每行信息转为日增量临时对象
	 * 
	 * @param rowStr
	 *            一行信息
	 * @param fileName
	 *            用户所在的文件名
	 * @return 转换后的对象,解析失败的返回null
	 */
	private GroupMemIncrTemp convertRowToTemp(String rowStr, String fileName) {
		if (StringUtils.isBlank(rowStr)) {
			return null;
		}
		try {
		    // Empty columns are kept as empty tokens, so blank trailing fields still count toward
		    // the required 16.
		    rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
		    if(rowArray.length!=16){
		    	logger.error(new StringBuilder("9105日增量集团成员信息文件，列数必须为16,当前列数：").append(rowArray.length).append(",当前行：").append(rowStr).toString());
		    	return null;
		    }
		    GroupMemIncrTemp returnValue = new GroupMemIncrTemp();
		    //白卡放过
		    Long msisdnLong = Long.parseLong(rowArray[3].trim());
		    // Numbers of 11 characters or fewer pass. Longer ones pass only inside the 13-digit
		    // range 1064713390000 to 1064713399999, so 1064713391234 is kept while 1064713400000
		    // and every 12-digit number are dropped.
		    if(!(rowArray[3].trim().length() <= 11)){
		    	if(!(msisdnLong>=1064713390000L&&msisdnLong<=1064713399999L)){
		    		//不是白卡，不能处理，直接返回
					return null;
		    	}
		    }
			returnValue.setOprType(rowArray[0].trim());
			
			returnValue.setEcCode(rowArray[1].trim());
			returnValue.setProductCode(rowArray[2].trim());
			returnValue.setMsisdn(rowArray[3].trim());
			returnValue.setIpAddress(rowArray[4].trim());
			
			if(StringUtils.isNotBlank(rowArray[5])){
				Date addTime = Tools.stringToDate(rowArray[5].trim(), "yyyyMMddHHmmss");
				returnValue.setAddTime(addTime);
			}
			
			// Column 7 is skipped; the package code and name come from columns 8 and 9.
			returnValue.setPackageType(rowArray[6].trim());
			returnValue.setPackageCode(rowArray[8].trim());
			returnValue.setPackageName(rowArray[9].trim());
			
			if(StringUtils.isNotBlank(rowArray[10])){
				Date startDate = Tools.stringToDate(rowArray[10].trim(), "yyyyMMddHHmmss");
				returnValue.setStartDate(startDate);
			}
			if(StringUtils.isNotBlank(rowArray[11])){
				Date endDate = Tools.stringToDate(rowArray[11].trim(), "yyyyMMddHHmmss");
				returnValue.setEndDate(endDate);
			}
			
			// Unlike the monthly file, the status code is stored as given, without mapping.
			returnValue.setStatus(rowArray[12].trim());
			// Column 13 is the account status, turned into a run code through accountStatusMap. A
			// blank status or one with no blank-free mapping is logged and falls back to US10, so
			// the row is still kept.
			if(StringUtils.isNotBlank(rowArray[13])&&StringUtils.isNotBlank(accountStatusMap.get(rowArray[13].trim()))){
				returnValue.setRunCode(accountStatusMap.get(rowArray[13].trim()));
			}else{
				logger.error("成员号码：{} 状态为：{} 没有对应的RUN_CODE！", rowArray[3],rowArray[13]);
				returnValue.setRunCode("US10");
			}
			returnValue.setBrand(rowArray[14].trim());
			// Column 15 is never read; every row is tagged as type 9105 with its source file name.
			returnValue.setUserType("9105");
			returnValue.setDataSource(fileName);
			
			return returnValue;
		} catch (Exception e) {
			logger.error("9105日增量集团成员信息文件，解析行信息出错：{}",rowStr);
			e.printStackTrace();
		}
		return null;
	}


}
