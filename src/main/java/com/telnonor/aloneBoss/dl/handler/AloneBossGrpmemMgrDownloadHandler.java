/*
 * Picks member-management data files out of an FTP listing and records each completed download in
 * a Redis sorted set, so a name already recorded is not fetched again. filter checks the name
 * format and looks its key up in the set. downloadSucc adds that key, scored by the timestamp that
 * version reads from the name, and getLocalPatch gives the local directory. One Jedis connection
 * is opened by init after construction, shared by every call, and closed in destory.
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
 * 下载成员管理模板数据文件handler
 *
 */
@Component("aloneBossGrpmemMgrDownloadHandler")
public class AloneBossGrpmemMgrDownloadHandler extends DownloadHandler{
	
	private static Logger log = LoggerFactory.getLogger(AloneBossGrpmemMgrDownloadHandler.class);
	/**
	 * Accepts GroupMemberMgrMod_ followed by a 14-digit timestamp with year 2010–2099, an
	 * underscore, a run of digits, any single character (the dot is unescaped) and two capital
	 * letters.
	 */
	private static Pattern filePattern = Pattern.compile("GroupMemberMgrMod_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}");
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
		log.debug("成员管理文件{}下载成功！", file.getName());
		// The member is ALONEBOSS_ plus the name up to its first dot, e.g.
		// ALONEBOSS_GroupMemberMgrMod_20171108115356_0. filter builds the same key, so the two
		// must stay in step.
		String filePrefix = "ALONEBOSS_" + file.getName().substring(0,file.getName().indexOf("."));
		jedis.zadd(Constants.ZKEYS_IOT_PRODCHG_FILES, version(file), filePrefix);
	}

	@Override
	public boolean filter(FTPFile file) {
		if (filePattern.matcher(file.getName()).matches()) {
			if (jedis == null) {
				log.error("连接redis发生异常！");
				return false;
			}
			
			String filePrefix = "ALONEBOSS_" + file.getName().substring(0,file.getName().indexOf("."));
			// A null score means the key is not in the set yet, so the file is downloaded, while
			// any stored score rejects it. This set key is also used by the product-change,
			// life-cycle and product-order handlers.
			Double oldVersion = jedis.zscore(Constants.ZKEYS_IOT_PRODCHG_FILES, filePrefix);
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
		log.info("==========="+Constants.PRODCHG_BUSINESS_LOCAL_SRCPATH);
		return Constants.PRODCHG_BUSINESS_LOCAL_SRCPATH;
	}
	
	@Override
	public Double version(FTPFile file) {
		String fileName = file.getName();
		// For GroupMemberMgrMod_20171108115356_0.AP the text between the first and last underscore
		// is 20171108115356. It has no underscore, so indexOf gives -1 and the next line parses
		// the whole string as 20171108115356.0.
		fileName = fileName.substring(fileName.indexOf("_")+1, fileName.lastIndexOf("_"));
		return Double.parseDouble(fileName.substring(fileName.indexOf("_")+1, fileName.length()));
	}

}
