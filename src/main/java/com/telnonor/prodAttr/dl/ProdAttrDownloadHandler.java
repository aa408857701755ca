/*
 * Decides which remote product-attribute files to download and, after a download, hands each one
 * on for import. filter accepts a file only when its name starts with the fixed prefix and its
 * 14-character version field is larger than the score Redis holds for that file's key.
 * downloadSucc saves an import task and a history record, then raises that score to the file's
 * version. The single Redis connection is opened in init, closed in destory, and shared by filter
 * and downloadSucc.
 */
package com.telnonor.prodAttr.dl;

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
 * 套餐订购附加属性更新-下载
 * 
 *
 */
@Component("prodAttrDownloadHandler")
public class ProdAttrDownloadHandler extends DownloadHandler {
	private static Logger log = LoggerFactory.getLogger(ProdAttrDownloadHandler.class);

	private static String FILE_PREFIX = "IOT_M2M_DAYPRODATTR_";
	private Jedis jedis ;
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

	/* (non-Javadoc)
	 * @see com.telnonor.ftp.handler.DownloadHandler#downloadError(org.apache.commons.net.ftp.FTPFile, java.lang.String)
	 */
	@Override
	public void downloadError(FTPFile ftpFile, String errorMessage) {
		System.out.println("downloadError");
	}
	
	/* (non-Javadoc)
	 * @see com.telnonor.ftp.handler.DownloadHandler#downloadSucc(org.apache.commons.net.ftp.FTPFile)
	 */
	@Override
	public void downloadSucc(FTPFile file) {
		log.debug("套餐订购附加属性日增量文件{}下载成功！", file.getName());

		log.debug("套餐订购附加属性日增量文件{}入库任务！", file.getName());
		// The task stores this local path, and ProdAttrImportHandler.prepare reads the task params
		// back as the file to import.
		String path = getLocalPatch() + file.getName();
		// 生成入库任务，出错时只记录日志
		AstTask astTask = new AstTask();
		astTask.setTaskApplication("prodAttr"); 
		astTask.setTaskHandler("prodAttrImportHandler"); 
		astTask.setTaskParams(path);
		astTask.setCreateDate(new Date());
		astTask.setExecuteDate(new Date());
		astTask.setStep(TaskConstants.TASK_STEP_DOWNLOAD);
		astTask.setState(TaskConstants.TASK_STATE_SUCCESS);
		AstHistTask astHistTask = new AstHistTask();
		UtilsEntity.copyEntity(astTask, astHistTask);
		try {
			// The saved task's id is needed here, because the history record is linked to it
			// through businessId and orgId.
			astTask = taskService.saveTask(astTask);
			astHistTask.setBusinessId(astTask.getId());
			astHistTask.setOrgId(astTask.getId());
			taskService.saveHistTask(astHistTask); 
		} catch (Exception e) {
			log.info("保存AstTask时出错", e);
            e.printStackTrace();
			return;
		}
		// 在redis中记录当前文件的版本
		String filePrefix = file.getName().substring(0, 20) + file.getName().substring(35, 37); 
		// zadd overwrites the score, so this version becomes the bar in filter. It is written
		// only after the task is saved, so a failed save lets the file be downloaded again.
		jedis.zadd(Constants.ZKEYS_IOT_PRODATTR_FILES, version(file), filePrefix);
	}
	
	/**
	 * 获取版本号
	 * @param file
	 * @return
	 */
	public Double version(FTPFile file) {
		// Characters 20 to 33 of the name are parsed as the version; a non-numeric character there
		// makes parseDouble throw NumberFormatException.
		String fileName = file.getName();
		return Double.parseDouble(fileName.substring(20, 34));
	}

	/* (non-Javadoc)
	 * @see com.telnonor.ftp.handler.DownloadHandler#filter(org.apache.commons.net.ftp.FTPFile)
	 */
	@Override
	public boolean filter(FTPFile file) {
		// 不符合文件命名规范前缀则不下载
		if (!file.getName().startsWith(FILE_PREFIX)) {
			return false;
		}
		// Without a connection from init, nothing is downloaded.
		if(jedis == null) {
			log.error("连接redis发生异常！");
			return false;
		}
		// 当前版本不存在则不下载，需手动初始化版本
		String filePrefix = file.getName().substring(0, 20) + file.getName().substring(35, 37); 
		Double oldVersion = jedis.zscore(Constants.ZKEYS_IOT_PRODATTR_FILES, filePrefix);
		// A key with no score is never downloaded, so each key needs a score in Redis before its
		// first file is accepted.
		if (oldVersion == null) {
			log.warn("请手动初始化版本:{}", file.getName());
			return false;
		}
		// 获取文件版本号如果比redis记录的版本号大的话，则下载
		Double version = version(file);
		// Strictly greater: with a stored score of 5, a version of 6 passes and a version of 5 is
		// skipped.
		if (version > oldVersion) {
			log.debug("通过，即将下载...");
			return true;
		}
		return false;
	}
	/* (non-Javadoc)
	 * @see com.telnonor.ftp.handler.DownloadHandler#getLocalPatch()
	 */
	@Override
	public String getLocalPatch() {
		return Constants.PROD_ATTR_LOCAL_SRCPATH;
	}

}
