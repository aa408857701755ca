/*
 * Picks product-change files out of an FTP listing by five name formats. Each completed download
 * is recorded in a Redis sorted set shared with the life-cycle, product-order and
 * member-management handlers, so a name recorded by any of them is not fetched again. filter
 * matches the name and passes it only when its key has no score. downloadSucc adds the key with
 * the score from version, and getLocalPatch names the local directory. Unlike the other handlers,
 * version reads its number from a different part of GroupMemberMgrMod_ names. One Jedis
 * connection, opened in init and closed in destory, serves every call.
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
 * 下载产品变更属性数据文件handler
 *
 */
@Component("aloneBossProdChgDownloadHandler")
public class AloneBossProdChgDownloadHandler extends DownloadHandler{
	
	private static Logger log = LoggerFactory.getLogger(AloneBossProdChgDownloadHandler.class);

	// bsacADC_BatProdChgForText_20171107161900_1.DA
	private static Pattern filePattern1 = Pattern.compile("bsacADC_BatProdChgForText_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}");

	// bsacADC_CSBatchProductAttrChange_20171107102242_1.DA
	private static Pattern filePattern2 = Pattern.compile("bsacADC_CSBatchProductAttrChange_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}");

	// bsacADC_CSBatchM2MServiceChange_20171206091507_1.DA
	private static Pattern filePattern3 = Pattern.compile("bsacADC_CSBatchM2MServiceChange_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}");

	// 成员管理文件名   GroupMemberMgrMod_20171108115356_0.AP
	private static Pattern filePattern4 = Pattern.compile("GroupMemberMgrMod_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}");

	// bsacADC_CSBatchM2MPeriodChange_20180424150357_0.DA
	private static Pattern filePattern5 = Pattern.compile("bsacADC_CSBatchM2MPeriodChange_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}");

	/**
	 * Shared by filter and downloadSucc for the bean's lifetime; filter treats null as a failed
	 * connection and rejects all files.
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
		jedis.zadd(Constants.ZKEYS_IOT_PRODCHG_FILES, version(file), filePrefix);
	}

	@Override
	public boolean filter(FTPFile file) {
		if (filePattern1.matcher(file.getName()).matches() || 
			filePattern2.matcher(file.getName()).matches() ||
			filePattern3.matcher(file.getName()).matches() || 
			filePattern4.matcher(file.getName()).matches() ||
			filePattern5.matcher(file.getName()).matches()) {
			if (jedis == null) {
				log.error("连接redis发生异常！");
				return false;
			}
			
			// e.g. ALONEBOSS_bsacADC_CSBatchProductAttrChange_20171107102242_1, matching the
			// member downloadSucc stores.
			String filePrefix = "ALONEBOSS_" + file.getName().substring(0,file.getName().indexOf("."));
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
		// For GroupMemberMgrMod_20171108115356_0.AP the substring runs to the last dot, giving
		// 20171108115356_0. The return line parses what follows its underscore, so the score is
		// the sequence number 0.0 rather than the timestamp.
		if(filePattern4.matcher(fileName).matches()) {

			fileName = fileName.substring(fileName.indexOf("_")+1, fileName.lastIndexOf("."));
		}else {
			// For bsacADC_CSBatchProductAttrChange_20171107102242_1.DA this keeps
			// CSBatchProductAttrChange_20171107102242, and the return line parses 20171107102242.
			fileName = fileName.substring(fileName.indexOf("_")+1, fileName.lastIndexOf("_"));
		}
		return Double.parseDouble(fileName.substring(fileName.indexOf("_")+1, fileName.length()));
	}

}
