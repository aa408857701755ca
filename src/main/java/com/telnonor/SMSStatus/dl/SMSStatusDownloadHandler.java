/*
 * Picks which files starting with IOT_M2M_SMSStatus_ to download and records each successful
 * download. It follows the same version scheme as the MOUDUTYUSER download handler but uses an
 * 18-character prefix and an eight-character version. filter compares the version parsed from the
 * file name with the score stored for its name key in a Redis sorted set. downloadSucc saves a
 * task for the sMSStatusImportHandler bean and then stores the new score. One Jedis connection
 * from init is shared by both methods until destory closes it.
 */
package com.telnonor.SMSStatus.dl;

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

@Component("sMSStatusDownloadHandler")
public class SMSStatusDownloadHandler extends DownloadHandler{
	private static Logger log = LoggerFactory.getLogger(SMSStatusDownloadHandler.class);
	private static String FILE_PREFIX = "IOT_M2M_SMSStatus_";
	/**
	 * Shared by filter and downloadSucc; filter rejects every file while it is null.
	 */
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
	public void downloadError(FTPFile file, String errorMessage) {
		System.out.println("downloadError");
	}

	@Override
	public void downloadSucc(FTPFile file) {
		log.debug("短信状态文件{}下载成功！", file.getName());
		log.debug("短信状态文件{}入库任务！", file.getName());
		//创建任务
		String path = getLocalPatch()+file.getName();
		// The task params hold the full local path, local directory plus file name, for the import
		// handler to read.
		AstTask astTask = new AstTask();
		//任务应用
		astTask.setTaskApplication("SMSStatus");
		//任务处理器
		astTask.setTaskHandler("sMSStatusImportHandler");
		//任务参数
		astTask.setTaskParams(path);
		//创建日期
		astTask.setCreateDate(new Date());
		//执行日期
		astTask.setExecuteDate(new Date());
		//任务所处步骤
		astTask.setStep(TaskConstants.TASK_STEP_DOWNLOAD);			
		//任务状态
		astTask.setState(TaskConstants.TASK_STATE_SUCCESS);
		
		//创建历史任务
		AstHistTask astHistTask = new AstHistTask();
		UtilsEntity.copyEntity(astTask, astHistTask);
		try {
			//保存任务
			astTask = taskService.saveTask(astTask);
			//保存历史任务
			astHistTask.setBusinessId(astTask.getId());
			// Business id and org id of the history row both take the id of the task returned by
			// saveTask.
			astHistTask.setOrgId(astTask.getId());
			taskService.saveHistTask(astHistTask);
		} catch (Exception e1) {
			log.info("保存AstTask时出错", e1);
			e1.printStackTrace();
			return;
		}
		//加入版本队列
		String filePrefix = file.getName().substring(0, 18) + file.getName().substring(27, 29);
		// The version is recorded only after the task is saved, so a failed save lets this
		// version pass filter again.
		jedis.zadd(Constants.IOT_M2M_SMSS_STATUS_FILES, version(file), filePrefix);
	}

	@Override
	public boolean filter(FTPFile file) {
		//判断是否为该文件
		if(!file.getName().startsWith(FILE_PREFIX)){
			return false;
		}
		//判断redisConn是否链接正常
		if(jedis==null){
			log.error("连接redis发生异常！");
			return false;
		}
		//前缀还不一样，短信状态文件名特别，所以这里特殊处理。IOT_M2M_SMSStatus_ 长度18位
		String filePrefix = file.getName().substring(0, 18) + file.getName().substring(27, 29);
		//redis中获取已有文件版本信息
		Double oldVersion = jedis.zscore(Constants.IOT_M2M_SMSS_STATUS_FILES, filePrefix);
			if(oldVersion==null){
				//如果oldVersion为空则值得注意
				log.warn("请手动初始化版本:{}",file.getName());
				// Until a score is seeded by hand for this key, every file with this key is
				// rejected.
				return false;
			}
		//获取版本信息，Double类型
		Double version = version(file);
		// Strictly greater, so an equal version is skipped and each version is fetched at most
		// once after a successful save.
		if(version>oldVersion){
			log.debug("通过，即将下载...");
			return true;
		}
		return false;
	}

	@Override
	public String getLocalPatch() {
		return Constants.SMSS_STATUS_LOCAL_SRCPATH;
	}
	

	@Override
	public Double version(FTPFile file) {
		// Characters 18–25 (12345678.0 in the example above); a non-numeric slice throws
		// NumberFormatException.
		String fileName = file.getName();
		//时间戳
		return Double.parseDouble(fileName.substring(18, 26));
	}


}
