/*
 * Chooses which remote operating-mode files to download and, after each download, registers an
 * import task for it. filter accepts a file only when its name has the expected prefix, a Redis
 * connection exists, a version is already stored for the file's key in a sorted set, and the
 * version in the name is greater. downloadSucc saves a task for the importer plus a history copy,
 * and only then writes the new version as the key's score. One Jedis connection, opened at init
 * and closed at destroy, is shared by both.
 */
package com.telnonor.MOUBSMode.dl;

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

@Component("mOUBSModeDownloadHandler")
public class MOUBSModeDownloadHandler extends DownloadHandler {

	private static Logger log = LoggerFactory.getLogger(MOUBSModeDownloadHandler.class);
	/**
	 * The prefix is 18 characters long, which is why the key and version cuts below start at index
	 * 18.
	 */
	private static String FILE_PREFIX = "IOT_M2M_MOUBSMode_";

	private Jedis jedis;

	@Autowired
	private TaskService taskService;

	@PostConstruct
	public void init() {
		// filter rejects every file while this connection is null.
		this.jedis = JredisClient.getConn();
	}

	@PreDestroy
	public void destory() {
		JredisClient.closeConn(jedis);
	}

	/**
	 * No task is saved and Redis is untouched, so the file can pass filter again.
	 */
	public void downloadError(FTPFile file, String errorMessage) {
		System.out.println("downloadError");
	}

	public void downloadSucc(FTPFile file) {

		log.debug("运营模式月全量文件{}下载成功！", file.getName());
		
		log.debug("运营模式月全量文件{}入库任务！", file.getName());
		// No separator is added, so the directory constant must end with one.
		String path = this.getLocalPatch() + file.getName();

		// 生产任务，录入数据库
		AstTask astTask = new AstTask();
		astTask.setTaskApplication("MOUBSMode");
		// The importer bean named here reads the task parameter as the file path.
		astTask.setTaskHandler("mOUBSModeImportHandler");
		astTask.setTaskParams(path);
		astTask.setCreateDate(new Date());
		astTask.setExecuteDate(new Date());
		astTask.setStep(TaskConstants.TASK_STEP_DOWNLOAD);
		astTask.setState(TaskConstants.TASK_STATE_SUCCESS);

		AstHistTask astHistTask = new AstHistTask();
		// The history copy is taken before saving and then gets the saved task's id as both
		// business and org id.
		UtilsEntity.copyEntity(astTask, astHistTask);
		try {
			astTask = this.taskService.saveTask(astTask);

			astHistTask.setBusinessId(astTask.getId());
			astHistTask.setOrgId(astTask.getId());
			this.taskService.saveHistTask(astHistTask);
		} catch (Exception e) {
			log.info("保存AstTask时出错", e);
			e.printStackTrace();
			return;
		}
		// 存储版本
		// 格式：IOT_M2M_MOU_BSMODE_FILES 及其版本
		String filePrefix = file.getName().substring(0, 18) + file.getName().substring(25, 27);
		// The score is overwritten with the new version only after the task is saved. If saving
		// fails, nothing is stored, so this file can pass filter again.
		this.jedis.zadd(Constants.IOT_M2M_MOU_BSMODE_FILES, version(file), filePrefix);

	}

	public boolean filter(FTPFile file) {

		// 1:文件名前缀校验
		if (!file.getName().startsWith(FILE_PREFIX)) {
			return false;
		}

		// 2:本地redis服务异常
		if (jedis == null) {
			log.error("连接redis发生异常！");
			return false;
		}

		// 3:文件过滤校验
		// 1):不存在已存储的version，则退出
		String filePrefix = file.getName().substring(0, 18) + file.getName().substring(25, 27);
		// For "IOT_M2M_MOUBSMode_202405_01.txt" the key is "IOT_M2M_MOUBSMode_01" (characters 0–17
		// plus 25–26); a name shorter than 27 characters makes substring throw. zscore returns
		// null for an unseeded key, so such files are refused until a version is stored by hand.
		Double oldVersion = this.jedis.zscore(Constants.IOT_M2M_MOU_BSMODE_FILES, filePrefix);
		if (oldVersion == null) {
			log.warn("请手动初始化版本:{}", file.getName());
			return false;
		}

		// With a stored 202404.0 and a file holding 202405 the file passes; an equal version is
		// refused, so a file already recorded is not downloaded again.
		Double version = this.version(file);

		// 2):通过文件版本校验
		if (version > oldVersion) {
			log.debug("通过，即将下载...");
			return true;
		}

		return false;
	}

	public String getLocalPatch() {
		return Constants.MOUBSMODE_LOCAL_SRCPATH;
	}

	/**
	 * Characters 18–23 are parsed, e.g. "202405" gives 202405.0; non-numeric text throws
	 * NumberFormatException.
	 */
	public Double version(FTPFile file) {

		String fileName = file.getName();
		// 文件名第18至24位为版本号
		return Double.parseDouble(fileName.substring(18, 24));
	}

}
