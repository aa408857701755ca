/*
 * Decides which files in an FTP listing to download and, once one is downloaded, queues an import
 * task for it. filter accepts a file only if its name has one of two fixed prefixes and its
 * version (the number between the first and last dot) is above the version stored in a Redis
 * sorted set under the name's prefix. downloadSucc saves an import task for
 * cdrSmsVoiceImportHandler and then stores the new version. One Redis connection is opened at bean
 * start-up, closed at shutdown and shared by every call.
 */
package com.telnonor.cdr.dl.handler;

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

@Component("biSmsVoiceDownloadHandler")
public class BiSmsVoiceDownloadHandler extends DownloadHandler {
	
	private static Logger log = LoggerFactory.getLogger(BiSmsVoiceDownloadHandler.class);
	private static String FILE_PREFIX1= "BI_SN_CARD_GROUP_MEM_SMS_";
	private static String FILE_PREFIX2= "BI_9105_GROUP_MEM_SMS_";
	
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

	/**
	 * Only prints a message; no task is created and the stored version is left unchanged.
	 */
	public void downloadError(FTPFile file,String reason) {
		System.out.println("downloadError");
		
	}

	public void downloadSucc(FTPFile file) {
		log.debug("文件{}下载成功！", file.getName());
        log.debug("设置文件{}入库任务！", file.getName() );
		// The file name is appended directly to the directory constant, with no separator added.
		String path = getLocalPatch() + file.getName();
        AstTask astTask = new AstTask();
		astTask.setTaskApplication("cdr");
		astTask.setTaskHandler("cdrSmsVoiceImportHandler");
		astTask.setTaskParams(path);
		astTask.setCreateDate(new Date());
		astTask.setExecuteDate(new Date());
		// The task is saved as already at the download step with success state, under the cdr
		// application.
		astTask.setStep(TaskConstants.TASK_STEP_DOWNLOAD);
		astTask.setState(TaskConstants.TASK_STATE_SUCCESS);
		AstHistTask astHistTask=new AstHistTask();
		UtilsEntity.copyEntity(astTask, astHistTask);
		
		try {
			astTask=taskService.saveTask(astTask);
			astHistTask.setBusinessId(astTask.getId());
			astHistTask.setOrgId(astTask.getId());
			taskService.saveHistTask(astHistTask);
		} catch (Exception e) {
			log.info("保存AstTask时出错",e); 
			e.printStackTrace();
			return;
		}
		String filePrefix = getFilePrefix(file);
        // The new version is recorded only after the task is saved. If saving the task fails,
        // nothing is recorded and a later filter call lets this version through again.
        jedis.zadd(Constants.ZKEYS_IOT_CDR_FILES, version(file), filePrefix);
	}

	public boolean filter(FTPFile file) {
		if (!file.getName().startsWith(FILE_PREFIX1) && !file.getName().startsWith(FILE_PREFIX2)) {
			return false;
		}
		if(jedis == null){
			log.error("连接redis发生异常！");
			return false;
		}
		String filePrefix = getFilePrefix(file);
		//获取旧版本
		Double oldVersion = jedis.zscore(Constants.ZKEYS_IOT_CDR_FILES, filePrefix);
		// A prefix with no stored score is never downloaded; its score must first be seeded in
		// Redis.
		if(oldVersion == null){
			log.warn("请手动初始化版本:{}",file.getName());
			return false;
		}
		Double version = version(file);
		// The comparison is strict, so a file whose version equals the stored one is skipped.
		if(version > oldVersion){
			log.debug("通过，即将下载...");
			return true;
		}
		return false;
	}

	public String getLocalPatch() {
        return Constants.COMMON_MONTH_CDR_LOCAL_SRCPATH;
	}
	
	/**
	 * Returns the text before the first dot, so "ABC.123.Z" gives "ABC". A name with no dot throws
	 * StringIndexOutOfBoundsException.
	 */
	private String getFilePrefix(FTPFile file){
		String fileName = file.getName();
		return fileName.substring(0, fileName.indexOf("."));
	}
	
	/**
	 * Parses the text between the first and last dot as a double, so "ABC.123.Z" gives 123.0. A
	 * name with fewer than two dots makes substring throw, and a non-numeric middle throws
	 * NumberFormatException.
	 */
	public Double version(FTPFile file){
		String fileName = file.getName();
		return Double.parseDouble(fileName.substring(fileName.indexOf(".") + 1 , fileName.lastIndexOf(".")));
	}
	
	public static void main(String[] args) {
		final String fileName="BI_SN_CARD_GROUP_MEM_SMS_CZ.201706.Z";
		System.out.println(fileName.substring(0, fileName.indexOf(".")));
		System.out.println(fileName.substring(fileName.indexOf(".") + 1 , fileName.lastIndexOf(".")));
		 
	}

}
