package com.telnonor.boss.dl.handler;

import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.redis.JredisClient;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.service.TaskService;
import com.telnonor.task.utils.TaskConstants;

import java.util.Date;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

/**
 文件名称：
 用户状态变更文件(BOSS_M2MUSERSTATUS)：BOSS_M2MUSERSTATUS_YYYYMMDD_XX.txt
 BOSS_M2MUSERSTATUS_YYYYMM_XX.txt
 版本取自YYYYMMDD或YYYYMM部分，版本记录的键为去掉该部分后的文件名（BOSS_M2MUSERSTATUS_XX，月文件为BOSS_M2MUSERSTATUS_M_XX）
 */
@Component("bossPNUserStatusDayInfoDownloadHandler")
public class BossPNUserStatusDayInfoDownloadHandler extends DownloadHandler{
	
	private static Logger log = LoggerFactory.getLogger(BossPNUserStatusDayInfoDownloadHandler.class);
	
	private static String FILE_PREFIX = "BOSS_M2MUSERSTATUS_";
	
	private Jedis jedis;
	
	@Autowired
	private TaskService taskService;
	
	@PostConstruct
	public void init() {
		jedis = JredisClient.getConn();
	}
	
	@PreDestroy
	public void destory() {
		JredisClient.closeConn(jedis);
	}
	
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
		// Recorded as a successful download step for bossDayOrderInfoImportHandler, with the file
		// name as parameter.
		astHistTask.setTaskHandler("bossDayOrderInfoImportHandler");
		astHistTask.setTaskParams(file.getName());
		astHistTask.setCreateDate(new Date());
		astHistTask.setExecuteDate(new Date());
		astHistTask.setStep(TaskConstants.TASK_STEP_DOWNLOAD);
		astHistTask.setState(TaskConstants.TASK_STATE_SUCCESS);
		try {
			// The version is written only after this save. A failed save is logged, no version is
			// written, and the file is fetched again.
			taskService.saveHistTask(astHistTask);
		} catch (Exception e) {
			log.info("保存AstHistTask时出错", e);
			e.printStackTrace();
			return;
		}
		//8.记录版本
		String filePrefix = getFilePrefix(file.getName());
		// Stored under getFilePrefix, not under the name up to the last "_", so every day for one
		// XX shares a single entry, and every month another.
		jedis.zadd(Constants.ZKEYS_BOSS_ORDER_REL_FILES, version(file),filePrefix);
	}

	@Override
	public boolean filter(FTPFile file) {
		//1、判断文件名称是否符合规则
		if(!file.getName().startsWith(FILE_PREFIX)) {
			return false;
		}
		
		//2、查看对应文件的持久化版本是多少
		if (jedis == null) {
			log.error("连接redis发生异常！");
			return false;
		}
		// The key leaves out the date, so the daily files of each XX are compared against one stored
		// version, and the monthly files against another.
		String filePrefix = getFilePrefix(file.getName());

		Double oldVersion = jedis.zscore(Constants.ZKEYS_BOSS_ORDER_REL_FILES, filePrefix);
		if (oldVersion == null) {
			log.warn("请手动初始化版本:{}", file.getName());
			return false;
		}
		
		//3、判断待筛选版本是否大于已持久化版本
		Double version = version(file);
		// Dates equal to or earlier than the last one recorded for this XX are rejected.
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
	 * Cuts off "_XX.txt", then takes the segment after the remaining last "_".
	 * "BOSS_M2MUSERSTATUS_20170112_GZ.txt" gives 20170112.0, and a monthly name gives six digits,
	 * such as 201701.0.
	 */
	public Double version(FTPFile file) {
		String str = file.getName().substring(0,file.getName().lastIndexOf("_"));
		return Double.parseDouble(str.substring(str.lastIndexOf("_") + 1, str.length()));
	}
	
	/**
	 * Drops the date segment and appends the part between the last "_" and ".".
	 * "BOSS_M2MUSERSTATUS_20170112_GZ.txt" gives "BOSS_M2MUSERSTATUS_GZ", and a monthly name gives
	 * "BOSS_M2MUSERSTATUS_M_GZ": its six-digit version is kept apart, as it is always below a daily
	 * one. The name needs two "_" with a "." after the last one, otherwise substring throws.
	 */
	private String getFilePrefix(String fileName) {
		String filePrefix = fileName.substring(0,fileName.lastIndexOf("_"));
		String month = filePrefix.length() - filePrefix.lastIndexOf("_") == 7 ? "_M" : "";
		filePrefix = filePrefix.substring(0,filePrefix.lastIndexOf("_")) + month;
		filePrefix = filePrefix + "_" + fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf("."));
		 return filePrefix;
	}
	
	public static void main(String[] args) {
		String fileName = "BOSS_M2MUSERSTATUS_YYYYMMDD_GZ.txt";
		
		 String filePrefix = fileName.substring(0,fileName.lastIndexOf("_"));
		 filePrefix = filePrefix.substring(0,filePrefix.lastIndexOf("_"));
		 filePrefix = filePrefix + "_" + fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf("."));
		 System.out.println(filePrefix);
		 
		 String k = fileName.substring(0,fileName.lastIndexOf("_"));
		 System.out.println(k.substring(k.lastIndexOf("_") + 1, k.length()));
	}
}
