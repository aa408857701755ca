/*
 * Handles the daily QUERY_GRPSUBS_, QUERY_GRPMEM_ and QUERY_GRPPERSON_ files, and keeps one
 * version per name prefix in the sorted set ZKEYS_BOSS_ORDER_REL_FILES through the JredisClient
 * helpers. filter lets a file through only when its prefix has a stored version and the timestamp
 * in the name is greater. After a download, downloadSucc saves an AstHistTask at the download
 * step, with bossDayOrderInfoImportHandler as the handler and the file name as the parameter. It
 * then records the file's version under the same prefix.
 */
package com.telnonor.boss.dl.handler;

import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.redis.JredisClient;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.service.TaskService;
import com.telnonor.task.utils.TaskConstants;

import java.util.Date;

import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 文件名称：
 9105政企客户群日全量成员信息查询结果集(EC.GRPMEM)：QUERY_GRPMEM_XX_YYYYMMDDHHMISS.NNNN
 9105政企客户群日全量号码信息查询结果集(EC.GRPSUBS)：QUERY_GRPSUBS_XX_YYYYMMDDHHMISS.NNNN
 9105政企客户群账户信息查询结果集(EC.GRPPERSON)：QUERY_GRPPERSON_XX_YYYYMMDDHHMISS.NNNN
 */
@Component("boss9105DayGroupInfoDownloadHandler")
public class Boss9105DayGroupInfoDownloadHandler extends DownloadHandler{
	
	private static Logger log = LoggerFactory.getLogger(Boss9105DayGroupInfoDownloadHandler.class);
	
	private static String FILE_PREFIX1 = "QUERY_GRPSUBS_";
	private static String FILE_PREFIX2 = "QUERY_GRPMEM_";
	private static String FILE_PREFIX3 = "QUERY_GRPPERSON_";
	
	@Autowired
	private TaskService taskService;
	
	@Override
	public void downloadError(FTPFile file, String reason) {
		log.error(new StringBuilder("文件").append(file.getName()).append("下载失败：").append(reason).toString());
	}

	@Override
	public void downloadSucc(FTPFile file) {
		log.debug("文件{}下载成功！", file.getName());
		
		//9.增加下载任务
		log.debug("记录文件{}下载日志！",file.getName());
		AstHistTask astHistTask = new AstHistTask();
		astHistTask.setTaskApplication(TaskConstants.ORDEREL_TASK);
		astHistTask.setTaskHandler("bossDayOrderInfoImportHandler");
		astHistTask.setTaskParams(file.getName());
		astHistTask.setCreateDate(new Date());
		astHistTask.setExecuteDate(new Date());
		astHistTask.setStep(TaskConstants.TASK_STEP_DOWNLOAD);
		astHistTask.setState(TaskConstants.TASK_STATE_SUCCESS);
		// The version is written only after this save. If the save fails, the error is logged, no
		// version is written and filter passes this file again.
		try {
			taskService.saveHistTask(astHistTask);
		} catch (Exception e) {
			log.info("保存AstHistTask时出错", e);
			e.printStackTrace();
			return;
		}
		//8.记录版本
		String filePrefix = file.getName().substring(0, file.getName().lastIndexOf("_"));
		JredisClient.addVersion(Constants.ZKEYS_BOSS_ORDER_REL_FILES, version(file), filePrefix);
	}

	@Override
	public boolean filter(FTPFile file) {
		//1、判断文件名称是否符合规则
		if(!file.getName().startsWith(FILE_PREFIX1) && !file.getName().startsWith(FILE_PREFIX2) && !file.getName().startsWith(FILE_PREFIX3)) {
			return false;
		}
		
		//2、查看对应文件的持久化版本是多少
		String filePrefix = file.getName().substring(0, file.getName().lastIndexOf("_"));
		// Null means the prefix has no stored version yet, so its files are skipped until one is
		// set by hand.
		Double oldVersion = JredisClient.getOldVersion(Constants.ZKEYS_BOSS_ORDER_REL_FILES, filePrefix);
		if (oldVersion == null) {
			log.warn("请手动初始化版本:{}", file.getName());
			return false;
		}
		
		//3、判断待筛选版本是否大于已持久化版本
		Double version = version(file);
		// Timestamps compare as numbers: 20170112155918 passes over a stored 20170111235959. An
		// equal value fails, so the file that was last recorded is not fetched again.
		if (version > oldVersion) {
			log.debug("通过，即将下载...");
			return true;
		}
		return false;
	}

	@Override
	public String getLocalPatch() {
		return Constants.COMMON_ORDER_REL_LOCAL_DOWNPATH;
	}
	
	/**
	 * Takes the text between the last "_" and the last "." as a double. A 14-digit timestamp is
	 * held exactly, because doubles represent whole numbers exactly up to 2^53. A name with no "."
	 * or with non-digits there throws.
	 */
	public Double version(FTPFile file) {
		String str = file.getName();
		return Double.parseDouble(str.substring(str.lastIndexOf("_") + 1, str.lastIndexOf(".")));
	}
	
	/**
	 * Prints "M2M_GRPSUBS_759", then 2.0170112155918E13, which is how Double prints
	 * 20170112155918.0.
	 */
	public static void main(String[] args) {
		String fileName = "M2M_GRPSUBS_759_20170112155918.0000";
		System.out.println(fileName.substring(0, fileName.lastIndexOf("_")));
		System.out.println(Double.parseDouble(fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf("."))));
	}
}
