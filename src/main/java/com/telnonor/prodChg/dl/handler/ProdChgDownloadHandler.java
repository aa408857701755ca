/*
 * Decides which files from the FTP listing to download, and records each downloaded file in a
 * Redis sorted set so it is not fetched again. filter accepts a name only when it matches one of
 * five name patterns and its prefix (the text before the first dot) has no score in the set.
 * downloadSucc then adds that prefix with the score computed by version. The Redis connection is
 * opened in init and released in destory, and filter refuses every file while it is null.
 */
package com.telnonor.prodChg.dl.handler;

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
 * 服务开通工单 报告 下载
 *
 */
@Component("prodChgDownloadHandler")
public class ProdChgDownloadHandler extends DownloadHandler{

	private static Logger log = LoggerFactory.getLogger(ProdChgDownloadHandler.class);
	
	/*bsacADC_BatProdChgForText_20170216144445_49962*/
	private static Pattern filePattern1 = Pattern.compile("bsacADC_BatProdChgForText_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}");
	
	/*bsacADC_CSBatchProductAttrChange_20170216000002_00002*/
	private static Pattern filePattern2 = Pattern.compile("bsacADC_CSBatchProductAttrChange_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}");
	
	/*bsacADC_CSBatchM2MServiceChange_20170217000001_00001.SH*/
	private static Pattern filePattern3 = Pattern.compile("bsacADC_CSBatchM2MServiceChange_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}");
	
	/**
	 * Names of this kind have one fewer underscore than the other four patterns, which is why
	 * version handles them separately.
	 */
	private static Pattern filePattern4 = Pattern.compile("GroupMemberMgrMod_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}");
	
	/*计费组修改  bsacADC_CSBatchM2MPeriodChange_20170118000001_00001.BG*/
	private static Pattern filePattern5 = Pattern.compile("bsacADC_CSBatchM2MPeriodChange_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}");
	
	/**
	 * 连接Jedis
	 */
	private Jedis jedis;
	
	/**
	 * 调用任务服务
	 */
	@Autowired
	private TaskService taskService;
	
	@PostConstruct
	public void init(){
		// Opened once when the bean is created; filter and downloadSucc both use this single
		// connection.
		jedis = JredisClient.getConn();
	}
	
	@PreDestroy
	public void destory(){
		JredisClient.closeConn(jedis);
	}
	
	@Override
	public void downloadError(FTPFile file, String downloadDirectory) {
		// Nothing is written to Redis here, so a file that failed to download still passes filter
		// on a later listing.
		System.out.println("downloadError");
		
	}

	@Override
	public void downloadSucc(FTPFile file) {
		log.debug("文件{}下载成功！",file.getName());
		// Only the part before the extension is stored, so a later file with the same prefix but a
		// different two-letter extension is refused by filter.
		String filePrefix = file.getName().substring(0, file.getName().indexOf("."));
		jedis.zadd(Constants.ZKEYS_IOT_PRODCHG_FILES, version(file), filePrefix);
	}

	@Override
	public boolean filter(FTPFile file) {
		if(filePattern1.matcher(file.getName()).matches() 
				|| filePattern2.matcher(file.getName()).matches()
				|| filePattern3.matcher(file.getName()).matches()
				|| filePattern4.matcher(file.getName()).matches()
				|| filePattern5.matcher(file.getName()).matches()){
			if(null == jedis){
				log.error("连接redis发生异常！");
				return false;
			}
			Double oldVersion = 0D;
			String filePrefix = file.getName().substring(0, file.getName().indexOf("."));
			// A score for this prefix means downloadSucc already ran for it; only a missing score
			// lets the download go ahead.
			oldVersion = jedis.zscore(Constants.ZKEYS_IOT_PRODCHG_FILES, filePrefix);
			if(null==oldVersion){
				log.debug("通过，即将下载...");
				return true;
			}
			if(oldVersion != null){
				return false;
			}
		}else{
			log.debug("文件：{} 格式不正确！",file.getName());
		}
		return false;
	}

	@Override
	public String getLocalPatch() {
		log.info("==========="+Constants.PRODCHG_BUSINESS_LOCAL_SRCPATH);
		return Constants.PRODCHG_BUSINESS_LOCAL_SRCPATH;
	}
	
	
	/**
	 * For GroupMemberMgrMod names the score is the trailing sequence number:
	 * GroupMemberMgrMod_20170216000001_00001.SH becomes 20170216000001_00001, then 00001, which
	 * parses to 1.0. For the other patterns it is the timestamp:
	 * bsacADC_BatProdChgForText_20170216144445_49962.FS becomes BatProdChgForText_20170216144445,
	 * then 20170216144445 as a double.
	 */
	public  Double version(FTPFile file){
		String fileName = file.getName();
		if(filePattern4.matcher(fileName).matches()){
			fileName = fileName.substring(fileName.indexOf("_") + 1, fileName.lastIndexOf("."));
		}else 
		{ 
			fileName = fileName.substring(fileName.indexOf("_") + 1, fileName.lastIndexOf("_"));
		} 
		return Double.parseDouble(fileName.substring(fileName.indexOf("_") + 1, fileName.length()));
	}
	
	/**
	 * Prints what the non-GroupMemberMgrMod branch of version extracts, 20170216000001 for this
	 * sample name.
	 */
	public static void main(String[] args) {
		String fileName = "bsacADC_BatProdChgForText_20170216000001_00001.FS";
		
		fileName = fileName.substring(fileName.indexOf("_") + 1, fileName.lastIndexOf("_"));
		System.out.println(fileName.substring(fileName.indexOf("_") + 1, fileName.length()));
	}

}
