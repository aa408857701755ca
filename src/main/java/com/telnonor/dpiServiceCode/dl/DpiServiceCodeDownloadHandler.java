/*
 * Decides which FTP files to fetch by comparing the date in the file name with a version stored in
 * a Redis sorted set. After a download it saves an import task and a history record for
 * dpiServiceCodeImportHandler, then stores the new version. One Jedis connection is opened after
 * construction and closed before destruction, and filter and downloadSucc share it. A prefix with
 * no stored version is refused until it is set in Redis by hand.
 */
package com.telnonor.dpiServiceCode.dl;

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

@Component("dpiServiceCodeDownloadHandler")
public class DpiServiceCodeDownloadHandler extends DownloadHandler{
	private static final Logger log = LoggerFactory.getLogger(DpiServiceCodeDownloadHandler.class);
	private static String FILE_PREFIX = "IOT_DPISERVCODE_";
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
	 * 过滤文件
	 * 
	 * 根据文件名可获取前缀IOT_DPISERVCODE和版本(更新时间)yyyyMMdd
	 * 
	 * 1.记录前缀查询Redis返回的版本号
	 * 	1.1)返回null说明此前缀尚未初始化版本，需手动初始化
	 * 	1.2)比较当前文件的版本号是否大于Redis中存放的版本号，是则允许下载，否拒绝
	 */
	@Override
	public boolean filter(FTPFile ftpFile) {
		if(!ftpFile.getName().startsWith(FILE_PREFIX)){
			return false;
		}
		if(jedis == null){
			log.error("连接redis发生异常！");
			return false;
		}
		// The prefix constant is 16 characters long, so the first 15 give the prefix without its
		// trailing underscore, and that is used as the sorted-set member.
		String filePrefix = ftpFile.getName().substring(0, 15);
		Double oldVersion = jedis.zscore(Constants.ZKEYS_IOT_DPISERVCODE_FILES, filePrefix);
		if(oldVersion == null){
			log.warn("请手动初始化版本:{}",ftpFile.getName());
			return false;
		}else{
			Double version = version(ftpFile);
			// Only a strictly newer version passes, so a file whose date equals the stored one,
			// such as the same file seen again, is refused.
			if(version > oldVersion){//文件版本比redis中存储的大
				log.debug("通过，即将下载...");
				return true;
			}
		}
		return false;
	}

	/**
	 * 设置导入
	 */
	@Override
	public void downloadSucc(FTPFile ftpFile)  throws Exception{
		log.debug("策略局数据文件{}下载成功！",ftpFile.getName());
		
		/**
		 * 创建导入任务
		 */
		log.debug("设置策略局数据文件{}入库任务！",ftpFile.getName());
		// The task parameter is the local directory plus the file name, and the import handler
		// opens this as its file path.
		String path = getLocalPatch() + ftpFile.getName();
		AstTask astTask = new AstTask();
		astTask.setTaskApplication("dpiServiceCode");
		astTask.setTaskHandler("dpiServiceCodeImportHandler");
		astTask.setTaskParams(path);
		astTask.setCreateDate(new Date());
		astTask.setExecuteDate(new Date());
		astTask.setStep(TaskConstants.TASK_STEP_DOWNLOAD);
		astTask.setState(TaskConstants.TASK_STATE_SUCCESS);
		
		AstHistTask astHistTask = new AstHistTask();
		// The history copy is taken before saving, then given the saved task's id as both business
		// id and org id.
		UtilsEntity.copyEntity(astTask, astHistTask);
		
		try {
			astTask = taskService.saveTask(astTask);
			astHistTask.setBusinessId(astTask.getId());
			astHistTask.setOrgId(astTask.getId());
			taskService.saveHistTask(astHistTask);
		} catch (Exception e) {
			log.info("保存AstTask时出错",e);
			e.printStackTrace();
			return;
		}	
		/**
		 * 设置版本号到redis
		 */
		String filePrefix = ftpFile.getName().substring(0, 15);
		// The version is stored only after the task is saved, so a failed save is only logged
		// and the file is fetched again.
		jedis.zadd(Constants.ZKEYS_IOT_DPISERVCODE_FILES, version(ftpFile), filePrefix);
	}
	
	@Override
	public void downloadError(FTPFile ftpFile, String errorMessage) {
		log.error("downloadError");
	}

	@Override
	public String getLocalPatch() {
		return Constants.DPI_SERVICECODE_LOCAL_SRCPATH;
	}

	public Double version(FTPFile file){
		String fileName = file.getName();
		// Characters 16 to 23 follow the prefix, so a name such as IOT_DPISERVCODE_20160226.txt
		// yields the score 20160226.0, and a name shorter than 24 characters throws.
		return Double.parseDouble(fileName.substring(16, 24));
	}

}
