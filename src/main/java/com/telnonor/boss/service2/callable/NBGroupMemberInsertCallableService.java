/*
 * Loads a pipe-delimited file of group member status rows into a temporary table. call() opens the
 * file and reads it line by line. convertRowToTemp turns each nine-column row into a
 * GroupMemberIncrTemp, using accountStatusMap to set its run code. Accepted records go to a
 * batcher for statement "insertGroup9105MemberIncr". After a run that reads the file, one task log
 * entry keyed by the file name is written through saveFileLog, marked "success" or "error". The
 * reader, current line, split columns and stopwatch are instance fields, so they hold the working
 * state of the current call.
 */
package com.telnonor.boss.service2.callable;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.base.utils.Tools;
import com.telnonor.boss.entity.GroupMemberIncrTemp;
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
 * 9105集团子成员状态基本信息入临时表
 */
public class NBGroupMemberInsertCallableService implements Callable<String> {

	private static final Logger logger = LoggerFactory.getLogger(NBGroupMemberInsertCallableService.class);

	private FileProperty fileProperty;

	private Map<String, String> accountStatusMap;

	private IbatisSearchService ibatisSearchService;

	private TaskService taskService;

	private String filePath;

	private String fileBackupPath;

	private BufferedReader br = null;

	private String rowStr = null;

	private String[] rowArray = null;

	Stopwatch sw = null;

	/**
	 * @param fileProperty
	 * @param accountStatusMap
	 * @param ibatisSearchService
	 * @param taskService
	 * @param filePath
	 * @param fileBackupPath
	 */
	public NBGroupMemberInsertCallableService(FileProperty fileProperty,
											  Map<String, String> accountStatusMap,IbatisSearchService ibatisSearchService,
											  TaskService taskService, String filePath,
											  String fileBackupPath) {
		super();
		this.fileProperty = fileProperty;
		this.accountStatusMap = accountStatusMap;
		this.ibatisSearchService = ibatisSearchService;
		this.taskService = taskService;
		this.filePath = filePath;
		this.fileBackupPath = fileBackupPath;
	}

	@Override
	public String call() throws Exception {
		logger.info("开始处理9105集团成员状态信息文件：{}",this.fileProperty.getFileName());
		// 标识日志是否需要入库
		boolean saveFlag = false;
		AstHistTask tasklog = new AstHistTask();
		tasklog.setExecuteDate(new Date());
		tasklog.setTaskHandler("bossDayOrderInfoImportHandler");

		try {
			br = FileTools.analyseFileToBufferedReader(this.fileProperty);
			// If the reader is not ready, call returns the file name at once. No batcher is opened
			// and no task log entry is written.
			if (!br.ready()) {
				return this.fileProperty.getFileName();
			}
			sw = Stopwatch.begin();
			// The batcher is requested for the named statement with 500 as its size argument.
			IbatisBatcher batcher = ibatisSearchService.getBatcher("insertGroup9105MemberIncr",500);
			long rowIndex = 1;

			// 按行读取并保存值到集团成员状态信息临时表
			while ((rowStr = br.readLine()) != null) {
				GroupMemberIncrTemp temp = convertRowToTemp(rowStr,this.fileProperty.getFileName());
				if(null!=temp) {
					temp.setRowNum(rowIndex);
					batcher.update(temp);
				}
				rowIndex++;
			}
			// The final no-argument update runs once, after every record has been passed to
			// update(temp). saveFlag becomes true only if this returns without throwing.
			batcher.update();
			saveFlag = true;
			logger.info("[处理9105集团成员状态信息文件{}] 保存到临时表 耗时 {} ms",this.fileProperty.getFileName(), sw.stop());
		} catch (Exception e) {
			logger.error("分析9105集团成员状态信息文件时发生错误："+this.fileProperty.getAbsolutePath(), e);
			// 日志保存至task表
			saveFileLog(this.fileProperty.getFileName(), "error", e.getMessage(), tasklog);
		} finally {
			// This runs on every exit, including the early return for an unready reader. An
			// IOException on close is swallowed and only clears the reference.
			if(br!=null) {
				try {
					br.close();
				} catch (IOException e) {
					br = null;
				}
			}
		}
		// 是否存入task表
		if(saveFlag){
			// The success entry is written after the reader is closed. Because saveFileLog catches
			// its own exceptions, a failed log write does not change what call returns.
			saveFileLog(this.fileProperty.getFileName(), "success", "", tasklog);
		}
		return this.fileProperty.getFileName();
	}

	/**
	 * 日志保存
	 *
	 * @param taskParams
	 * @param state
	 * @param error
	 * @param taskLog
	 */
	private void saveFileLog(String taskParams, String state, String error, AstHistTask taskLog) {
		// Fills the shared taskLog with the state, step "process", the end time, the file name as
		// task params, the reason and the application constant. It then saves or updates the entry
		// keyed by the file name. Exceptions are logged and swallowed.
		try {
			taskLog.setState(state);
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());
			taskLog.setTaskParams(taskParams);
			taskLog.setReason(error);
			taskLog.setTaskApplication(TaskConstants.ORDEREL_TASK);
			logger.info("保存文件处理日志："+taskParams);
			taskService.saveOrUpdateByTaskParams(taskParams, taskLog);
		} catch (Exception e1) {
			logger.error("保存文件处理日志出错："+e1.getMessage());
			e1.printStackTrace();
		}
	}

	/**
	 * 转换成临时表对象<br>
	 *
	 * @param rowStr
	 * @return
	 */
	private GroupMemberIncrTemp convertRowToTemp(String rowStr,String fileName) {
		// A null, empty or whitespace-only line yields null, and the caller skips it.
		if(StringUtils.isBlank(rowStr)) return null;
		try {
			// splitPreserveAllTokens keeps empty fields, so "a||b" gives three tokens and a
			// trailing "|" adds an empty last token. A valid row therefore has exactly eight
			// separators.
			this.rowArray = StringUtils.splitPreserveAllTokens(rowStr,
					"|");

			// Any other column count rejects the row.
			if (rowArray.length !=9) {
				logger.error("9105日增量集团成员状态信息，列数必须为9,当前列数："+rowArray.length+",当前行："+rowStr);
				return null;
			}

			GroupMemberIncrTemp returnValue = new GroupMemberIncrTemp();

			// 计费策略编码 VARCHAR2(10) N
			returnValue.setEcCode(rowArray[0].trim());
			// 产品ID VARCHAR2(10) N
			returnValue.setProductCode(rowArray[1].trim());
			// 手机号码 VARCHAR2(11) N
			returnValue.setMsisdn(rowArray[2].trim());
			// 套餐类型 VARCHAR2(4) N
			returnValue.setBrand(rowArray[3].trim());
			// 开通时间 DATE N
			if(StringUtils.isNotBlank(rowArray[4])){
				// Date columns use the 14-digit form yyyyMMddHHmmss. A blank column leaves the
				// date unset.
				Date openTime = Tools.stringToDate(rowArray[4].trim(), "yyyyMMddHHmmss");
				returnValue.setOpenTime(openTime);
			}
			// 激活时间 DATE N
			if(StringUtils.isNotBlank(rowArray[5])){
				Date activateDate = Tools.stringToDate(rowArray[5].trim(), "yyyyMMddHHmmss");
				returnValue.setActivateDate(activateDate);
			}
			// 成员状态 VARCHAR2(4) N，映射为runCode
			if(StringUtils.isNotBlank(rowArray[6]) && StringUtils.isNotBlank(accountStatusMap.get(rowArray[6].trim()))){
				returnValue.setRunCode(accountStatusMap.get(rowArray[6].trim()));
			}else{
				logger.error("成员号码：{} 状态为：{} 没有对应的RUN_CODE！",rowArray[2],rowArray[6]);
				return null;
			}
			// 状态更改时间 DATE N
			if(StringUtils.isNotBlank(rowArray[7])){
				Date runCodeTime = Tools.stringToDate(rowArray[7].trim(), "yyyyMMddHHmmss");
				returnValue.setRunCodeTime(runCodeTime);
			}
			// 用户类型，9105
			returnValue.setUserType("9105");
			// 数据来源
			returnValue.setDataSource(fileName);

			return returnValue;
		} catch (Exception e) {
			logger.error("9105日增量集团成员状态信息，解析行信息出错：{}", rowStr);
			e.printStackTrace();
		}
		return null;
	}

}
