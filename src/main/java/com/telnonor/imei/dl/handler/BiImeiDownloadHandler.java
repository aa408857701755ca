/*
 * Decides which remote IMEI relation files to download and records their versions in a Redis
 * sorted set. filter accepts a file only when its name has the IMEI prefix and its version is
 * greater than the score stored for its name prefix. downloadSucc then stores the new version as
 * that score, so the same version is not fetched again.
 */
package com.telnonor.imei.dl.handler;

import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.redis.JredisClient;
import com.telnonor.task.service.TaskService;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

/**
 * @ClassName: BiImeiDownloadHandler
 * @Description: BI_IMEI 文件下载handler
 */
@Component("biImeiDownloadHandler")
public class BiImeiDownloadHandler extends DownloadHandler {
	private static Logger log = LoggerFactory.getLogger(BiImeiDownloadHandler.class);
	private static String FILE_PREFIX1 = "BI_WLW_IMEI_RELAT_";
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

	public void downloadError(FTPFile file, String reason) {
		System.out.println("downloadError");
	}

	public void downloadSucc(FTPFile file) {
		log.debug("文件{}下载成功！", file.getName());
		String filePrefix = file.getName().substring(0, file.getName().indexOf("."));
		jedis.zadd(Constants.ZKEYS_IOT_IMEI_FILES, version(file), filePrefix);
	}

	public boolean filter(FTPFile file) {
		if (!file.getName().startsWith(FILE_PREFIX1)) {
			return false;

		}
		if (jedis == null) {
			log.error("连接redis发生异常！");
			return false;
		}
		// The member is the name up to the first dot, so BI_WLW_IMEI_RELAT_A.123.Z gives member
		// BI_WLW_IMEI_RELAT_A and version 123.0.
		String filePrefix = file.getName().substring(0, file.getName().indexOf("."));
		Double oldVersion = jedis.zscore(Constants.ZKEYS_IOT_IMEI_FILES, filePrefix);
		// A prefix with no score is never downloaded; its first score has to be put into the set
		// by hand.
		if (oldVersion == null) {
			log.warn("请手动初始化版本:{}", file.getName());
			return false;
		}
		Double version = version(file);
		if (version > oldVersion) {
			log.debug("通过，即将下载...");
			return true;
		}
		return false;

	}

	public String getLocalPatch() {
		return Constants.COMMON_IMEI_LOCAL_SRCPATH;
	}

	public Double version(FTPFile file) {
		String fileName = file.getName();

		// Takes the text between the first and last dot; a name needs at least two dots, or
		// substring throws.
		return Double.parseDouble(fileName.substring(fileName.indexOf(".") + 1, fileName.lastIndexOf(".")));
	}
}
