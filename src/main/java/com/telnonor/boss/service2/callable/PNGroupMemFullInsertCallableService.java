/*
 * Loads a monthly full file of PN group member package rows into a temporary table. call() opens
 * the file through toBufferedReaderByFileCode. convertRowToTemp maps each eleven-column row to a
 * GroupMemFullTemp. Accepted records go to a batcher for statement "insertGroupPNMemFull". A task
 * log entry keyed by the file name, under handler "bossMonthOrderInfoImportHandler", records
 * success or the error. The call returns the file name in every path shown. The reader, current
 * line, split columns and stopwatch are instance fields holding the current call's state.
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
 * <p/>
 * 描述:
 *  	全量PN成员信息插入临时表，任务使用Callable带返回值
 */
public class PNGroupMemFullInsertCallableService implements Callable<String> {

	private static final Logger logger = LoggerFactory
			.getLogger(PNGroupMemFullInsertCallableService.class);

	private FileProperty fileProperty;

	private IbatisSearchService ibatisSearchService;

	private TaskService taskService;

	private String filePath;

	private String fileBackupPath;

	Map<String,String> validPkgs;

	private BufferedReader br = null;

	private String rowStr = null;

	private String[] rowArray = null;

	Stopwatch sw = null;

	/**
	 * @param fileProperty
	 * @param validPkgs
	 * @param ibatisSearchService
	 * @param taskService
	 * @param filePath
	 * @param fileBackupPath
	 */
	public PNGroupMemFullInsertCallableService(FileProperty fileProperty, Map<String, String> validPkgs, IbatisSearchService ibatisSearchService,
											   TaskService taskService, String filePath,
											   String fileBackupPath) {
		super();
		this.fileProperty = fileProperty;
		this.validPkgs=validPkgs;
		this.ibatisSearchService = ibatisSearchService;
		this.taskService = taskService;
		this.filePath = filePath;
		this.fileBackupPath = fileBackupPath;
	}

	@Override
	public String call() throws Exception {
		logger.info("开始处理专网专号：全量套餐信息文件：{}", this.fileProperty.getFileName());
		boolean saveFlag = false;
		AstHistTask tasklog = new AstHistTask();
		tasklog.setExecuteDate(new Date());
		tasklog.setTaskHandler("bossMonthOrderInfoImportHandler");

		try {
			br = FileTools.toBufferedReaderByFileCode(this.fileProperty);
			// If the reader is not ready, call returns the file name at once. No batcher is opened
			// and no task log entry is written.
			if (!br.ready()) {
				return this.fileProperty.getFileName();
			}
			sw = Stopwatch.begin();
			IbatisBatcher batcher = ibatisSearchService.getBatcher("insertGroupPNMemFull", 500);
			long rowIndex = 1;

			while ((rowStr = br.readLine()) != null) {
				GroupMemFullTemp temp = convertRowToTemp(rowStr,this.fileProperty.getFileName());
				if(null!=temp) {
					temp.setRowNum(rowIndex);
						batcher.update(temp);
				}
				rowIndex++;
			}

			// The final no-argument update runs after all records have been passed in. saveFlag is
			// set only if it returns without throwing.
			batcher.update();
			saveFlag = true;
			logger.info("[处理NGBOSS套餐信息文件] 保存到临时表 {} 耗时 {} ms", this.fileProperty.getFileName(),
					sw.stop());
 		} catch (Exception e) {
			// On any failure while reading or batching, an "error" entry with the exception
			// message is written. The success entry is then skipped because saveFlag is still
			// false.
			logger.error("分析专网专号卡套餐信息文件时发生错误："+this.fileProperty.getAbsolutePath(), e);
			// 日志保存至task表
			saveFileLog(this.fileProperty.getFileName(), "error", e.getMessage(), tasklog);
		} finally {
			// This runs on every exit, including the early return. An IOException on close is
			// swallowed.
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
		// Fills the shared taskLog with the state, step "process", the end time, the file name,
		// the reason and the application constant, then saves or updates it keyed by the file
		// name. Any exception is logged and swallowed, so logging never fails call.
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
	 * <p/>
	 * 描述:转换成临时表对象<br>
	 *
	 * @param rowStr
	 * @return
	 */
	private GroupMemFullTemp convertRowToTemp(String rowStr,String fileName) {
		// A null, empty or whitespace-only line is skipped by returning null.
		if(StringUtils.isBlank(rowStr)) return null;
		try {
			// Empty fields are kept, so a row such as "a||b" splits into three columns. A valid
			// row needs exactly ten separators.
			this.rowArray = StringUtils
					.splitPreserveAllTokens(rowStr, "|");
			// Any other column count rejects the row.
			if (rowArray.length !=11) {
				logger.error("专网专号月全量集团成员信息文件，列数必须为11,当前列数："+rowArray.length+",当前行："+rowStr);
				return null;
			}

			
			GroupMemFullTemp returnValue = new GroupMemFullTemp();

			// 计费策略编码
			returnValue.setEcCode(rowArray[0].trim());

			// 产品ID
			returnValue.setProductCode(rowArray[1].trim());
			// 手机号码
			returnValue.setMsisdn(rowArray[2].trim());
			// 取值为 nb 窄带，gbGdG 通用及标准通信模块
			returnValue.setApnName(rowArray[3].trim());

			//开通时间
			if(StringUtils.isNotBlank(rowArray[4])){
				// Date columns use the 14-digit form yyyyMMddHHmmss. A blank column leaves the
				// field unset.
				Date addTime=Tools.stringToDate(rowArray[4].trim(), "yyyyMMddHHmmss");
				returnValue.setAddTime(addTime);
			}

			// 套餐类型
			returnValue.setPackageCode(rowArray[5].trim());
			// 套餐名称
			returnValue.setPackageName(rowArray[6].trim());
			// 生效时间
			if(StringUtils.isNotBlank(rowArray[7])){
				Date startDate = Tools.stringToDate(rowArray[7].trim(), "yyyyMMddHHmmss");
				returnValue.setStartDate(startDate);
			}
			// 结束时间
			if(StringUtils.isNotBlank(rowArray[8])){
				Date endDate = Tools.stringToDate(rowArray[8].trim(), "yyyyMMddHHmmss");
				returnValue.setEndDate(endDate);
			}
			// 状态
			returnValue.setStatus(NGBossConstants.PKG_STATUS_MAPPING.get(rowArray[9].trim()));
			// 运行状态
			returnValue.setRunCode("US10");
			// 用户类型
			returnValue.setUserType("PN");
			// 数据来源
			returnValue.setDataSource(fileName);

			return returnValue;
		} catch (Exception e) {
			// A row that throws while being mapped is logged and returns null. Reading continues
			// with the next line.
			logger.error("专网专号月全量集团成员信息:解析行信息出错："+rowStr);
			e.printStackTrace();
		}
		return null;
	}

}
