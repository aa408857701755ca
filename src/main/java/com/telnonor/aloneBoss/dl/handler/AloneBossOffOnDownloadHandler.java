/*
 * Picks open-and-stop batch files out of an FTP listing and records each completed download in its
 * own Redis sorted set, separate from the one the other AloneBoss handlers share. filter checks
 * the M2MBatch_OpenandStop_ name format and lets a file through only when its key has no score
 * yet. downloadSucc then stores the key, scored by the timestamp from version. The single Jedis
 * connection comes from init and is closed in destory.
 */
package com.telnonor.aloneBoss.dl.handler;

import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.redis.JredisClient;
import com.telnonor.task.service.TaskService;

import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

/**
 * 下载开停机模板数据文件handler
 *
 */
@Component("aloneBossOffOnDownloadHandler")
public class AloneBossOffOnDownloadHandler extends DownloadHandler{
	
	private static Logger log = LoggerFactory.getLogger(AloneBossOffOnDownloadHandler.class);
	private static Pattern filePattern = Pattern.compile("M2MBatch_OpenandStop_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}");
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
	public void downloadError(FTPFile file, String errorMessage) {
		System.out.println("downloadError");
	}

	@Override
	public void downloadSucc(FTPFile file) {
		log.debug("文件{}下载成功！", file.getName());
		String filePrefix = "ALONEBOSS_" + file.getName().substring(0,file.getName().indexOf("."));
		// Writing the key here is what makes later filter calls reject this file. A file whose
		// download never reaches this method leaves no key, so filter accepts it again.
		jedis.zadd(Constants.ZKEYS_IOT_OFFON_FILES, version(file), filePrefix);
	}

	@Override
	public boolean filter(FTPFile file) {
		if (filePattern.matcher(file.getName()).matches()) {
			if (jedis == null) {
				log.error("连接redis发生异常！");
				return false;
			}
			
			String filePrefix = "ALONEBOSS_" + file.getName().substring(0,file.getName().indexOf("."));
			// Looks in the open-and-stop set, the same key downloadSucc writes; a null score means
			// not yet downloaded.
			Double oldVersion = jedis.zscore(Constants.ZKEYS_IOT_OFFON_FILES, filePrefix);
			if (oldVersion == null) {
				log.debug("通过，即将下载...");
				return true;
			} else if (oldVersion != null) {
				return false;
			}
			
			return false;
		} else {
			log.debug("文件：{} 格式不正确！", file.getName());
			return false;
		}
	}

	@Override
	public String getLocalPatch() {
		log.info("==========="+Constants.OFFON_BUSINESS_LOCAL_SRCPATH);
		return Constants.OFFON_BUSINESS_LOCAL_SRCPATH;
	}
	
	@Override
	public Double version(FTPFile file) {
		String fileName = file.getName();
		// For M2MBatch_OpenandStop_<timestamp>_<n>.DA this keeps OpenandStop_<timestamp>, and the
		// next line parses the digits after its underscore, so the score is the 14-digit
		// timestamp.
		fileName = fileName.substring(fileName.indexOf("_")+1, fileName.lastIndexOf("_"));
		return Double.parseDouble(fileName.substring(fileName.indexOf("_")+1, fileName.length()));
	}

}
