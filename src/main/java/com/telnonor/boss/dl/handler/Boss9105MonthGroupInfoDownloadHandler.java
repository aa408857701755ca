/*
 * Handles the monthly full-table files, GRPSUBS and GRPMEMPERSON in both their 9105ALL_ and
 * M2MALL_ forms, and tracks one version per name prefix in the sorted set
 * ZKEYS_BOSS_ORDER_REL_FILES through JredisClient. filter admits a file only if its prefix already
 * has a version and the name's trailing timestamp is larger. downloadSucc records an AstHistTask
 * for bossMonthOrderInfoImportHandler with the file name as its parameter, and only then writes
 * the new version. Both methods derive the prefix identically, so they read and write the same
 * entry.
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
 9105：
 	客户群基本信息表（9105ALL_GRPSUBS）：9105ALL_GRPSUBS_XX_YYYYMMDDHHMMSS.NNNN
 	客户群成员信息表（9105ALL_GRPMEMPERSON）：9105ALL_GRPMEMPERSON_XX_YYYYMMDDHHMMSS.NNNN
 M2M：
  	客户群基本信息表（M2MALL_GRPSUBS）：M2MALL_GRPSUBS_XX_YYYYMMDDHHMMSS.NNNN
 	客户群成员信息表（M2MALL_GRPMEMPERSON）：M2MALL_GRPMEMPERSON_XX_YYYYMMDDHHMMSS.NNNN
 */
@Component("boss9105MonthGroupInfoDownloadHandler")
public class Boss9105MonthGroupInfoDownloadHandler extends DownloadHandler{
	
	private static Logger log = LoggerFactory.getLogger(Boss9105MonthGroupInfoDownloadHandler.class);
	
	private static String FILE_PREFIX1 = "9105ALL_GRPSUBS_";
	private static String FILE_PREFIX2 = "M2MALL_GRPSUBS_";
	private static String FILE_PREFIX3 = "9105ALL_GRPMEMPERSON_";
	private static String FILE_PREFIX4 = "M2MALL_GRPMEMPERSON_";
	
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
		// This handler name is the only field that differs from the daily handlers, which use
		// bossDayOrderInfoImportHandler.
		astHistTask.setTaskHandler("bossMonthOrderInfoImportHandler");
		astHistTask.setTaskParams(file.getName());
		astHistTask.setCreateDate(new Date());
		astHistTask.setExecuteDate(new Date());
		astHistTask.setStep(TaskConstants.TASK_STEP_DOWNLOAD);
		astHistTask.setState(TaskConstants.TASK_STATE_SUCCESS);
		// The version is recorded only after this save. A failed save is logged, and the
		// file is downloaded again.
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
		if(!file.getName().startsWith(FILE_PREFIX1) && !file.getName().startsWith(FILE_PREFIX2) && !file.getName().startsWith(FILE_PREFIX3) && !file.getName().startsWith(FILE_PREFIX4)) {
			return false;
		}
		
		//2、查看对应文件的持久化版本是多少
		String filePrefix = file.getName().substring(0, file.getName().lastIndexOf("_"));
		// A missing entry gives null: the prefix has never been given a starting version, and
		// nothing for it is downloaded.
		Double oldVersion = JredisClient.getOldVersion(Constants.ZKEYS_BOSS_ORDER_REL_FILES, filePrefix);
		if (oldVersion == null) {
			log.warn("请手动初始化版本:{}", file.getName());
			return false;
		}
		
		//3、判断待筛选版本是否大于已持久化版本
		Double version = version(file);
		// A strictly greater timestamp is required, so 20170228235959 passes over a stored
		// 20170131235959, while re-listing the stored file gives false.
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
	 * Converts the segment between the last "_" and the last "." to a double.
	 * "9105ALL_GRPSUBS_GZ_20170131235959.0000" gives 20170131235959.0. A missing "." or a
	 * non-numeric segment throws.
	 */
	public Double version(FTPFile file) {
		String str = file.getName();
		return Double.parseDouble(str.substring(str.lastIndexOf("_") + 1, str.lastIndexOf(".")));
	}
	
	/**
	 * Prints "9105ALL_GRPMEMPERSON_XX" and the raw text "YYYYMMDDHHMMSS", without parsing it.
	 */
	public static void main(String[] args) {
		String fileName = "9105ALL_GRPMEMPERSON_XX_YYYYMMDDHHMMSS.NNNN";
		System.out.println(fileName.substring(0, fileName.lastIndexOf("_")));
		System.out.println(fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf(".")));
	}
}
