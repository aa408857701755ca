/*
 * Decides which files on the FTP server are worth fetching and, once one arrives, queues it for
 * import. filter accepts only names starting with one of two prefixes whose numeric version, the
 * text between the first and last dot, is strictly above the score kept for that prefix in a Redis
 * sorted set. downloadSucc then saves a pool task and its history copy pointing at the local file,
 * and raises that score. One Jedis connection, opened in init and closed in destory, serves both
 * calls, so init must run before any filtering.
 */
package com.telnonor.pool.dl.handler;

import com.telnonor.base.dao.utils.UtilsEntity;
import com.telnonor.base.utils.DateUtils;
import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.redis.JredisClient;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;
import com.telnonor.task.utils.TaskConstants;

import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.httpclient.util.DateParseException;
import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

@Component("biFluxPoolDownloadHandler")
public class BiFluxPoolDownloadHandler extends DownloadHandler {
	private static Logger log = LoggerFactory.getLogger(BiFluxPoolDownloadHandler.class);

	//流量池全量文件
	private static String FILE_PREFIX1="BI_SN_CARD_CORP_FLUXPOOL."; 
	//流量池成员信息文件
	private static String FILE_PREFIX2="BI_SN_CARD_CORP_FLUXPOOL_MEM."; 
	
	/**
	 * Shared by filter and downloadSucc; if getConn leaves it null, filter rejects every file that
	 * passes the prefix check.
	 */
	private Jedis jedis;
	@Autowired
	private TaskService taskService;
	
	List<Object> ecList=null;
	
	@PostConstruct
	public void init(){
		jedis = JredisClient.getConn();
	}
	
	@PreDestroy
	public void destory(){
		JredisClient.closeConn(jedis);
	}
	@Override
	public void downloadError(FTPFile file, String error) {
		System.out.println("downloadError");
	}

	@Override
	public void downloadSucc(FTPFile file) {
		log.debug("文件{}下载成功！", file.getName());
		//创建入库任务
		log.debug("设置文件{}入库任务！", file.getName());
		String path = this.getLocalPatch() + file.getName();
		AstTask astTask = new AstTask();
		astTask.setTaskApplication("pool");
		astTask.setTaskParams(path);
		astTask.setCreateDate(new Date());
		astTask.setExecuteDate(DateUtils.parseDate("29991231", "yyyyMMdd"));
		astTask.setStep(TaskConstants.TASK_STEP_DOWNLOAD);
		astTask.setState(TaskConstants.TASK_STATE_SUCCESS);
		//执行任务 handler
		if(file.getName().startsWith(FILE_PREFIX2)){
			//流量池用户信息
			astTask.setTaskHandler("biFluxPoolMemImportHandler");
		}else{
			//流量池信息
			astTask.setTaskHandler("biFluxPoolImportHandler");
		}
		// The history copy is taken before saving, so its id fields come only from the saved task
		// afterwards, set as both business id and org id.
		AstHistTask astHistTask = new AstHistTask();
		UtilsEntity.copyEntity(astTask, astHistTask);
		try {
			astTask = this.taskService.saveTask(astTask);
			astHistTask.setBusinessId(astTask.getId());
			astHistTask.setOrgId(astTask.getId());
			this.taskService.saveHistTask(astHistTask);
		} catch (Exception e) {
			log.info("保存AstTask时出错", e);
			e.printStackTrace();
			// Returning here skips the version bump, so the stored score stays lower and the same
			// file passes filter again on a later scan.
			return;
		}
		//更新该文件类型的版本号
		String filePrefix=file.getName().substring(0, file.getName().indexOf("."));
		// The key is the name up to the first dot, e.g. BI_SN_CARD_CORP_FLUXPOOL_MEM.7.Z stores
		// score 7.0 under BI_SN_CARD_CORP_FLUXPOOL_MEM, so each prefix keeps its own version.
		jedis.zadd(Constants.ZKEYS_IOT_POOL_FILES,version(file),filePrefix);
	}
	
	@Override
	public boolean filter(FTPFile file) {
		log.debug("正在过滤文件：{}",file.getName());
		if(!file.getName().startsWith(FILE_PREFIX1) && !file.getName().startsWith(FILE_PREFIX2)){
			log.debug("文件：{} 格式不正确！",file.getName());
			return false;
		}
		if(jedis==null){
			log.error("连接redis发生异常！");
			return false;
		}
		String filePrefix=file.getName().substring(0, file.getName().indexOf("."));
		Double oldVersion=jedis.zscore(Constants.ZKEYS_IOT_POOL_FILES, filePrefix);
		//版本需要提前在redis中手动初始化
		if(oldVersion==null){
			log.warn("请手动初始化版本:{}",file.getName());
			return false;
		}
		Double version=version(file);
		// Strictly greater: with 7.0 stored, a file at version 8 is downloaded but one at 7 is
		// rejected.
		if (version > oldVersion) {
			log.debug("通过，即将下载...");
			return true;
		} else {
			log.debug("已过期，无需下载！");
			return false;
		}
	}

	@Override
	public String getLocalPatch() {
		return Constants.BI_FLUXPOOL_MEM_LOCAL_SRCPATH;
	}

	/**
	 * Reads the text between the first and last dot, so A.12.5.Z gives 12.5; a name with only one
	 * dot gives an empty string, which parseDouble rejects with NumberFormatException.
	 */
	public Double version(FTPFile file){
		 String fileName=file.getName();
		// 获取文件的版本号
		return Double.parseDouble(fileName.substring(fileName.indexOf(".")+1,fileName.lastIndexOf(".")));
	}
	
	
	public static void main(String[] args) throws DateParseException{
		Date date=DateUtils.parseDate("29991231", "yyyyMMdd");
        System.out.println(DateUtils.format(date, "yyyyMMdd"));
	}
}
