/*
 * Selects alarm files to download from FTP by name pattern and version. After a download it saves
 * an import task plus its history record, then records the file's version in Redis. filter and
 * downloadSucc both key the version on the name before the first dot, and both go through
 * JredisClient's static helpers rather than a held connection. A version is recorded only after
 * both task saves succeed, so a failed save leaves the file eligible on a later listing.
 */
package com.telnonor.alarm.dl.handler;

import com.telnonor.base.dao.utils.UtilsEntity;
import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.redis.JredisClient;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;
import com.telnonor.task.utils.TaskConstants;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("bossCardAlarmDownloadHandler")
public class BossCardAlarmDownloadHandler extends DownloadHandler {
    
	private static Logger log = LoggerFactory.getLogger(BossCardAlarmDownloadHandler.class);
	
	/**
	 * Four name shapes are accepted: BOSS_ and PN_ TJ alarms, and ACCT_ and PN_ GPRS alarms. Each
	 * has two uppercase letters, any single character and a 14-digit suffix starting with 20.
	 */
	public  static Pattern tjPattern = Pattern.compile("BOSS_ITMMS_TJALARM_[A-Z][A-Z].20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]");
	public  static Pattern ztjPattern = Pattern.compile("PN_ITMMS_TJALARM_[A-Z][A-Z].20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]");
	public  static Pattern gprsPattern = Pattern.compile("ACCT_ITMMS_GPRSALARM_[A-Z][A-Z].20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]");
	public  static Pattern zgprsPattern = Pattern.compile("PN_ITMMS_GPRSALARM_[A-Z][A-Z].20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]");
	
	@Autowired
	private TaskService taskService;
	
	@Override
	public void downloadSucc(FTPFile file) throws Exception {
		log.debug("文件{}下载成功！",file.getName());
		log.debug("设置文件{}入库任务！",file.getName());
		String path = getLocalPatch() + file.getName();
		
		AstTask task=new AstTask();
		task.setTaskApplication("alarm");
		// Both TJ patterns map to the TJ import handler; any other name gets the GPRS handler.
		if(tjPattern.matcher(file.getName()).matches() || ztjPattern.matcher(file.getName()).matches() ){
			task.setTaskHandler("bossCardTjAlarmImportHandler");
		}else{
			task.setTaskHandler("bossCardGprsAlarmImportHandler");
		}
		task.setTaskParams(path);
		task.setCreateDate(new Date());
		task.setExecuteDate(new Date());
		task.setStep(TaskConstants.TASK_STEP_DOWNLOAD);
		task.setState(TaskConstants.TASK_STATE_SUCCESS);
		AstHistTask taskHist=new AstHistTask();
		// Copied before saving, so the history entry only gets the saved task's id afterwards, as
		// businessId and orgId.
		UtilsEntity.copyEntity(task, taskHist);
		try {
			task=taskService.saveTask(task);
			taskHist.setBusinessId(task.getId());
			taskHist.setOrgId(task.getId());
			taskService.saveHistTask(taskHist);
		} catch (Exception e) {
			log.info("保存AstTask时出错",e);
			e.printStackTrace();
			return;
		}
		String filePrefix = file.getName().substring(0,file.getName().indexOf("."));
		JredisClient.addVersion(Constants.ZKEYS_IOT_ALARM_FILES, version(file), filePrefix);
	}
	
	@Override
	public boolean filter(FTPFile file) {
		Matcher tjMatcher = tjPattern.matcher(file.getName());
		Matcher ztjMatcher = ztjPattern.matcher(file.getName());
		Matcher gprsMatcher = gprsPattern.matcher(file.getName());
		Matcher zgprsMatcher = zgprsPattern.matcher(file.getName());
		if(!tjMatcher.matches() && !gprsMatcher.matches() && !ztjMatcher.matches() && !zgprsMatcher.matches()){
			log.debug("文件：{} 格式不正确！",file.getName());
			return false;
		}
		String filePrefix = file.getName().substring(0,file.getName().indexOf("."));
		// A missing stored version means the prefix was never seeded, and the file is refused.
		// Otherwise only a strictly larger version passes.
		Double oldVersion = JredisClient.getOldVersion(Constants.ZKEYS_IOT_ALARM_FILES,filePrefix);
		if (null == oldVersion){
			log.warn("请手动初始化版本:{}",file.getName());
			return false;
		}
		Double fileVersion = version(file);
		if (fileVersion > oldVersion) {
			log.debug("通过，即将下载...");
			return true;
		}
		return false;
	}

	@Override
	public void downloadError(FTPFile file, String errorMessage) {
		log.error("文件：{} 下载失败！失败原因：{}",file.getName(),errorMessage);
	}

	@Override
	public String getLocalPatch() {
		return Constants.COMMON_ALARM_LOCAL_SRCPATH;
	}

	@Override
	public Double version(FTPFile file) {
		String fileName = file.getName();
		// Parses the text after the first dot as a double, which holds the 14-digit suffix
		// exactly.
		return Double.parseDouble(fileName.substring(fileName.indexOf(".")+1, fileName.length()));
	}

}
