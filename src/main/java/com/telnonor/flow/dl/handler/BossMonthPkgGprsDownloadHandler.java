/*
 * Decides which FTP files to fetch by comparing a version parsed from each file name with the
 * score stored in one Redis sorted set. In that set, each member is a file-name prefix and its
 * score is the last downloaded version. The framework calls init first; filter then runs for each
 * candidate file and downloadSucc after each fetched one, and destory runs last. filter and
 * downloadSucc share the one Jedis connection that init opens and destory releases. A file's
 * version is written back only after its import task and history row are saved.
 */
package com.telnonor.flow.dl.handler;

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

/**
 * Downloads only files whose name starts with WLW_TC_FLOW and whose version is higher than the one
 * stored in Redis for the same name prefix. After each download it records the import task and its
 * history entry, and stores the new version.
 */
@Component("bossMonthPkgGprsDownloadHandler")
public class BossMonthPkgGprsDownloadHandler  extends DownloadHandler {

	private static Logger log = LoggerFactory.getLogger(BossMonthPkgGprsDownloadHandler.class);
	
	private static String FILE_PREFIX = "WLW_TC_FLOW";
	
	/**
	 * Single connection shared by filter and downloadSucc; when it is null, filter rejects every
	 * file.
	 */
	private Jedis jedis;
	@Autowired
	private TaskService taskService;
	
	@PostConstruct
	public void init() {
		jedis = JredisClient.getConn();
	}

	@PreDestroy
	public void destory() {
		log.info("释放redis资源");
		JredisClient.closeConn(jedis);
	}

	@Override
	public void downloadError(FTPFile file, String errorMessage) {
		log.error("文件：{} 下载失败！失败原因：{}", file.getName(),errorMessage);
	}

	@Override
	public void downloadSucc(FTPFile file) throws Exception {
		log.info("文件{}下载成功！", file.getName());
		String path = getLocalPatch() + file.getName();
		AstTask astTask = new AstTask();
		astTask.setTaskApplication("flow");
		astTask.setTaskHandler("bossMonthPkGprsImportHandler");
		astTask.setTaskParams(path);
		astTask.setCreateDate(new Date());
		astTask.setExecuteDate(new Date());
		astTask.setStep(TaskConstants.TASK_STEP_DOWNLOAD);
		astTask.setState(TaskConstants.TASK_STATE_SUCCESS);
		AstHistTask astHistTask = new AstHistTask();
		UtilsEntity.copyEntity(astTask, astHistTask);
		try {
			astTask = taskService.saveTask(astTask);
			// The history row is copied from the task before saving and then linked to the saved
			// task through its id as the org id.
			astHistTask.setOrgId(astTask.getId()); 
			taskService.saveHistTask(astHistTask);
		} catch (Exception e) {
			log.info("保存AstTask时出错", e);
			e.printStackTrace();
			// Returning here skips the Redis update, so the stored version stays lower and filter
			// accepts the same file again on a later run.
			return;
		}
		String filePrefix = filePrefix(file);
		// zadd overwrites the score of an existing member, so the prefix's stored version becomes
		// this file's version.
		jedis.zadd(Constants.ZKEYS_IOT_FLOW_FILES, version(file), filePrefix);
	}

	@Override
	public boolean filter(FTPFile file) {
		if(!file.getName().startsWith(FILE_PREFIX)) {
			return false;
		}
		if(this.jedis == null) {
			log.error("连接redis发生异常！");
			return false;
		}
		String filePrefix = filePrefix(file);
		 Double oldVersion = jedis.zscore(Constants.ZKEYS_IOT_FLOW_FILES, filePrefix);
		 // A prefix with no score has never been recorded; the file is let through and its
		 // download then seeds the version.
		 if( oldVersion == null) {
			 log.warn("请初始化版本！！！");
			 return true;
		 }
		 Double version = version(file);
		// The comparison is strict, so a file whose version equals the stored one is skipped.
		if(version > oldVersion) {
			log.debug("通过，即将下载...");
			return true;
		}
		return false;
	}

	@Override
	public String getLocalPatch() {
		return Constants.BOSS_PACKAGE_FLOW_LOCAL_SRCPATH;
	}
	
	/**
	 * Parses the text between the last '_' and ".unl"; for WLW_TC_FLOW_769_20200303000.unl.gz this
	 * gives 20200303000. Without ".unl" in the name, substring receives -1 and throws.
	 */
	public Double version(FTPFile file) {
		String fileName = file.getName();
		return Double.parseDouble(fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf(".unl")));
	}
	
	/**
	 * Keeps everything before the last '_', e.g. WLW_TC_FLOW_769; filter passes only names that
	 * contain '_'.
	 */
	public String filePrefix(FTPFile file) {
		String fileName = file.getName();
		return fileName.substring(0, fileName.lastIndexOf("_"));
	}
	
	/**
	 * Prints the prefix and the version parsed from a sample name, using the same rules as
	 * filePrefix and version.
	 */
	public static void main(String[] args) {
		String fileName = "WLW_TC_FLOW_769_20200303000.unl.gz";
		String prefix = fileName.substring(0, fileName.lastIndexOf("_"));
		String version = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf(".unl"));
		System.out.println(prefix);
		System.out.println(version);
	}

}
