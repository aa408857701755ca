/*
 * Downloads voice status files over FTP, using one Redis connection opened after construction and
 * closed before destruction. The filter passes a file only when its name has the voice status
 * prefix and its version is greater than the score stored for the name's key in a Redis sorted
 * set. After a download, a task pointing the import handler at the local file is saved with its
 * history record, and only then is the new version written as the key's score.
 */
package com.telnonor.voiceStatus.dl;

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

@Component("voiceStatusDownloadHandler")
public class VoiceStatusDownloadHandler extends DownloadHandler {

	private static Logger log = LoggerFactory.getLogger(VoiceStatusDownloadHandler.class);
	private static String FILE_PREFIX = "IOT_M2M_VoiceStatus_";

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
	public void downloadError(FTPFile file, String error) {
		System.out.println("downloadError");
	}

	@Override
	public void downloadSucc(FTPFile file) {
		log.debug("语音状态文件{}下载成功！", file.getName());
		log.debug("语音状态文件{}入库任务！", file.getName());

		// The configured directory is joined directly with the file name, and the result becomes
		// the import task's parameter.
		String path = getLocalPatch() + file.getName();

		AstTask astTask = new AstTask();
		astTask.setTaskApplication("voiceStatus");
		astTask.setTaskHandler("voiceStatusImportHandler");
		astTask.setTaskParams(path);
		astTask.setCreateDate(new Date());
		astTask.setExecuteDate(new Date());
		astTask.setStep(TaskConstants.TASK_STEP_DOWNLOAD);
		astTask.setState(TaskConstants.TASK_STATE_SUCCESS);
		AstHistTask astHistTask = new AstHistTask();
		UtilsEntity.copyEntity(astTask, astHistTask);
		try {
			astTask = taskService.saveTask(astTask);
			astHistTask.setBusinessId(astTask.getId());
			astHistTask.setOrgId(astTask.getId());
			taskService.saveHistTask(astHistTask);
		} catch (Exception e) {
			log.info("保存AstTask时出错", e);
			e.printStackTrace();
			return;
		}
		// The key joins the 20-character prefix with the characters at positions 29 and 30. For
		// IOT_M2M_VoiceStatus_12345678_AB.txt it is IOT_M2M_VoiceStatus_AB, so files that differ
		// only in version share one entry.
		String filePrefix = file.getName().substring(0, 20) + file.getName().substring(29, 31);
		// The version is recorded only after the task is saved, so if the save fails the file is
		// downloaded again.
		jedis.zadd(Constants.IOT_M2M_VOICE_STATUS_FILES, version(file), filePrefix);
	}

	@Override
	public boolean filter(FTPFile file) {
		if (!file.getName().startsWith(FILE_PREFIX)) {
			return false;
		} else {
			if (jedis == null) {
				log.error("连接redis发生异常！");
				return false;
			}
			// Names passing the prefix check must be at least 31 characters long for these
			// substrings.
			String filePrefix = file.getName().substring(0, 20)+file.getName().substring(29, 31);
			Double oldVersion = jedis.zscore(Constants.IOT_M2M_VOICE_STATUS_FILES, filePrefix);
			// A key with no score is never downloaded, so its first version must be put into the
			// sorted set by hand.
			if (oldVersion == null) {
				log.warn("请手动初始化版本:{}", file.getName());
				return false;
			}
			Double version = version(file);
			// Only a strictly greater version passes, so a file is not fetched again at the
			// version already recorded.
			if (version > oldVersion) {
				log.debug("通过，即将下载...");
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	public String getLocalPatch() {
		return Constants.VOICE_STATUS_LOCAL_SRCPATH;
	}

	/**
	 * Parses the eight characters after the prefix as a number, for example 12345678 from the name
	 * above; non-numeric text throws NumberFormatException.
	 */
	public Double version(FTPFile file) {
		String fileName = file.getName();
		return Double.parseDouble(fileName.substring(20, 28));
	}

}
