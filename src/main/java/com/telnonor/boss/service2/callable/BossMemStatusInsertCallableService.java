/*
 * Reads one daily member-status file and inserts each valid pipe-separated row as a
 * BossMemStatusIncrTemp, in batches of 500 through insertBossMemStatusIncr, then records the
 * outcome in a task log. call() opens the reader, sends each line through convertRowToTemp,
 * flushes the batcher and calls saveFileLog with success or error. The reader, current line and
 * split columns are instance fields, so concurrent calls on one instance would share them.
 */
package com.telnonor.boss.service2.callable;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.base.utils.Tools;
import com.telnonor.boss.entity.BossMemStatusIncrTemp;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.service.TaskService;
import com.telnonor.task.utils.TaskConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分析物联卡用户状态日增量信息文件并保存到临时表
 */
public class BossMemStatusInsertCallableService implements
		Callable<String> {
	private static final Logger logger = LoggerFactory
			.getLogger(BossMemStatusInsertCallableService.class);
	private FileProperty fileProperty;
	private IbatisSearchService ibatisSearchService;
	private TaskService taskService;
	private String filePath;
	private String fileBackupPath;
	private BufferedReader br = null;
	private String rowStr = null; // 读取的行信息
	private String[] rowArray = null;// 读取行字符数组
	Stopwatch sw = null;// 计时
	
	public BossMemStatusInsertCallableService(FileProperty fileProperty,
			IbatisSearchService ibatisSearchService,TaskService taskService,
			String filePath,String fileBackupPath) {
		this.fileProperty = fileProperty;
		this.ibatisSearchService = ibatisSearchService;
		this.taskService = taskService;
		this.filePath = filePath;
		this.fileBackupPath = fileBackupPath;
	}

	@Override
	public String call() throws Exception {
		logger.info("开始处理物联卡用户状态日增量同步文件：{}", fileProperty.getFileName());
		boolean saveFlag = false;
		AstHistTask tasklog = new AstHistTask();
		tasklog.setExecuteDate(new Date());
		tasklog.setTaskHandler("bossDayOrderInfoImportHandler");
		try {
			// 按行解析文件，并保存到临时表
			br = FileTools.toBufferedReaderByFileCode(fileProperty);
			// A reader that is not ready is treated as an empty file: the early return still runs
			// the finally block, which closes the reader, and no task log is written because
			// saveFlag stays false.
			if(br.ready()){
				sw = Stopwatch.begin();
				BossMemStatusIncrTemp temp = null;
				IbatisBatcher batcher = ibatisSearchService.getBatcher("insertBossMemStatusIncr", 500);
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
				logger.info("[处理NGBOSS成员状态信息文件] 保存到临时表 {} 耗时 {} ms",
						fileProperty.getFileName(), sw.stop());
			}else{
				return fileProperty.getFileName();
			}
		} catch (Exception e) {
			logger.error("分析NGBOSS成员状态信息文件时发生错误："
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
			BossMemStatusIncrTemp temp  = null;
			// The success entry is written only after the reader is closed; on failure the catch
			// block has already written the error entry.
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
	 * 将指定文件中的每行信息转为临时对象
	 * 
	 * @param rowStr
	 *            一行信息
	 * @param fileName
	 *            用户所在的文件名
	 * @return 转换后的对象,解析失败的返回null
	 */
	private BossMemStatusIncrTemp convertRowToTemp(String rowStr, String fileName) {
		if (StringUtils.isBlank(rowStr)) {
			return null;
		}
		try {
			BossMemStatusIncrTemp returnValue = new BossMemStatusIncrTemp();
		    // Empty columns are kept, so "A|B||" gives four tokens and passes the count check.
		    rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
		    if(rowArray.length!=4){
		    	logger.error(new StringBuilder("物联卡用户状态信息，列数必须为4,当前列数：").append(rowArray.length).append(",当前行：").append(rowStr).toString());
		    	return null;
		    }
			
			// A row missing its number or run code is dropped without a log message; the fourth
			// column is never read.
			if(StringUtils.isBlank(rowArray[0])||StringUtils.isBlank(rowArray[1])){
				return null;
			}
			
			returnValue.setMsisdn(rowArray[0].trim());
			returnValue.setRunCode(rowArray[1].trim());
			if(StringUtils.isNotBlank(rowArray[2])){
				// The time is optional; if parsing throws, the catch below drops the whole row.
				Date runCodeTime = Tools.stringToDate(rowArray[2].trim(), "yyyyMMddHHmmss");
				returnValue.setRunCodeTime(runCodeTime);
			}
			returnValue.setDataSource(fileName);
			return returnValue;
		} catch (Exception e) {
			logger.error(
					"物联卡用户状态信息，解析行信息出错：{}", rowStr);
			e.printStackTrace();
		}
		return null;
	}


}
