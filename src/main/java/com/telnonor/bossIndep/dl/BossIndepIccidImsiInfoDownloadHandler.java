/*
 * Accepts ICCID/IMSI files only when the version in the file name is higher than the one stored in
 * a Redis sorted set. After a download, it saves an import task and a history copy through
 * TaskService, then stores the new version. filter and downloadSucc build the same set member from
 * the name, so the two must stay in step. If there is no member, the file is blocked until the
 * member is seeded by hand. The Redis connection is opened in init and closed in destory, and
 * filter refuses every file while the connection is null.
 */
package com.telnonor.bossIndep.dl;

import com.telnonor.base.dao.utils.UtilsEntity;
import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.redis.JredisClient;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.entity.AstTask;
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

@Component("bossIndepIccidImsiInfoDownloadHandler")
public class BossIndepIccidImsiInfoDownloadHandler extends DownloadHandler{

	/**
	 * Log output from this class appears under BossIndepOrderInfoDownloadHandler's logger name.
	 */
	private static Logger log = LoggerFactory.getLogger(BossIndepOrderInfoDownloadHandler.class);

	private static String FILE_PREFIX = "IOT_BOSS_M2M_ICCID_IMSI_"; 
	
	private Jedis jedis;
	
	@Autowired
	private TaskService taskService;
	
	@PostConstruct
	public void init(){
		jedis = JredisClient.getConn();
	}
	
	@PreDestroy
	public void destory(){
		JredisClient.closeConn(jedis);
	}

	
	@Override
	public void downloadError(FTPFile ftpFile, String errorMessage) {
		log.error("文件"+ftpFile.getName()+"下载失败！"+errorMessage);
	}

	@Override
	public void downloadSucc(FTPFile ftpFile) {
		log.debug("文件{}下载成功！",ftpFile.getName());
		log.debug("设置文件{}入库任务！",ftpFile.getName());
		String path = getLocalPatch() + ftpFile.getName();
		AstTask astTask = new AstTask();
		astTask.setTaskApplication("iccidAndImsi");//应用程序
		astTask.setTaskHandler("bossIccidAndImsiImportHandler");//处理类
		astTask.setTaskParams(path);// 路径
		astTask.setCreateDate(new Date()); // 创建日期
		astTask.setExecuteDate(new Date()); // 执行日期

		astTask.setStep(TaskConstants.TASK_STEP_DOWNLOAD);// 步骤：下载完成
		astTask.setState(TaskConstants.TASK_STATE_SUCCESS);// 成功
		//拷贝一份历史任务
		AstHistTask astHistTask = new AstHistTask();
		UtilsEntity.copyEntity(astTask, astHistTask);
		try {
			astTask=taskService.saveTask(astTask);
			// Both ids are read from the entity returned by saveTask, which links the history row
			// to the saved task.
			astHistTask.setBusinessId(astTask.getId());
			astHistTask.setOrgId(astTask.getId());
			taskService.saveHistTask(astHistTask);
		} catch (Exception e) {
			// The failure is only logged, and no version is stored, so the file passes filter again.
			log.info("保存AstTask时出错", e);
			e.printStackTrace();
			return;
		}
		// For example, IOT_BOSS_M2M_ICCID_IMSI_00000123_07.txt gives the 24-character prefix plus
		// "07", so the member is IOT_BOSS_M2M_ICCID_IMSI_07. A name shorter than 35 characters
		// throws StringIndexOutOfBoundsException.
		String filePrefix = ftpFile.getName().substring(0, 24) + ftpFile.getName().substring(33, 35);
		// The version is recorded only after the task is saved, so a failed save lets this file
		// be fetched again.
		jedis.zadd(Constants.ZKEYS_IOT_ICCID_IMSI_FILES, version(ftpFile), filePrefix);
	}
	

	@Override
	public boolean filter(FTPFile ftpFile) {
		if(!ftpFile.getName().startsWith(FILE_PREFIX)){
			return false;
		}
		if (jedis == null) {
			log.error("连接redis发生异常！");
			return false;
		}
		String filePrefix = ftpFile.getName().substring(0, 24) + ftpFile.getName().substring(33, 35);
		Double oldVersion = jedis.zscore(Constants.ZKEYS_IOT_ICCID_IMSI_FILES, filePrefix);
		if(oldVersion == null){
			log.warn("请手动初始化版本:{}",ftpFile.getName());
			return false;
		}
		Double version = version(ftpFile);
		// The comparison is strictly greater, so a file carrying the stored version is not fetched
		// again.
		if(version > oldVersion.doubleValue()){
			log.debug("通过，即将下载...");
			return true;
		}
		return false;
	}

	/**
	 * Reads the eight characters after the prefix, so 00000123 becomes 123.0. Any non-numeric
	 * character there throws NumberFormatException.
	 */
	public Double version(FTPFile ftpFile){
		String fileName = ftpFile.getName();
		return Double.parseDouble(fileName.substring(24,32));
	}
	
	@Override
	public String getLocalPatch() {
		return Constants.COMMON_ICCID_IMSI_LOCAL_SRCPATH;
	}

}
