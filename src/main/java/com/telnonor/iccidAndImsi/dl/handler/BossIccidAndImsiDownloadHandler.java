/*
 * Picks which BOSS ICCID/IMSI files on the FTP server get downloaded, and queues an import task
 * for each one that arrives. A shared Redis sorted set keeps, for each file family, the date of
 * the newest file already handled. filter lets a file through only if its family is in the set and
 * its date is newer than the stored one. downloadSucc saves a task and a history row for the
 * import handler, then raises that date. One Jedis connection, opened at startup and closed at
 * shutdown, serves both methods.
 */
package com.telnonor.iccidAndImsi.dl.handler;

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

@Component("bossIccidAndImsiDownloadHandler")
public class BossIccidAndImsiDownloadHandler extends DownloadHandler{
	private static Logger log = LoggerFactory.getLogger(BossIccidAndImsiDownloadHandler.class);
	private static String FILE_PREFIX1 = "BOSS_M2M_ICCID_IMSI_";
	/**
	 * Opened in init after injection and closed in destory. filter treats a null connection as a
	 * reason to reject every file.
	 */
	private Jedis jedis;
	
	@Autowired
	private TaskService taskService;
	
	@PostConstruct
	public void init(){
		jedis = JredisClient.getConn();
	}
	
	@PreDestroy
	public void destory(){
		JredisClient.closeConn(jedis);
	}
	
	@Override
	public void downloadError(FTPFile file,String errorType) {
		System.out.println("downloadError");
	}

	@Override
	public void downloadSucc(FTPFile file) {
		log.debug("文件{}下载成功！", file.getName());
		
		//生成任务
		log.debug("设置文件{}入库任务！", file.getName());
		// The import handler opens the file at this full local path, which it reads back from the
		// task params.
		String path = getLocalPatch()+file.getName();
		AstTask astTask = new AstTask();
		astTask.setTaskApplication("iccidAndImsi");
		astTask.setTaskHandler("bossIccidAndImsiImportHandler");
		astTask.setTaskParams(path);
		astTask.setCreateDate(new Date());
		astTask.setExecuteDate(new Date());
		astTask.setStep(TaskConstants.TASK_STEP_DOWNLOAD);
		astTask.setState(TaskConstants.TASK_STATE_SUCCESS);

		// The history row is copied before saving, so it does not get the generated id from
		// copyEntity. The id is set on it afterwards, as business and org id.
		AstHistTask astHistTask = new AstHistTask();
		UtilsEntity.copyEntity(astTask, astHistTask);
		try {
			astTask = taskService.saveTask(astTask);
			astHistTask.setBusinessId(astTask.getId());
			astHistTask.setOrgId(astTask.getId());
			taskService.saveHistTask(astHistTask);
		} catch (Exception e) {
			log.info("保存AstTask时出错",e);
			e.printStackTrace();
			return;
		}
 		// Same key as in filter, for example "BOSS_M2M_ICCID_IMSI_20180925_GD.txt" gives
 		// "BOSS_M2M_ICCID_IMSI_GD".
 		String filePrefix = file.getName().substring(0, 20)+file.getName().substring(29, 31);
 		
		// Storing the file's date as the new score makes filter reject this date and older ones.
		// This happens only after the task is saved, so a failed save allows a re-download.
		jedis.zadd(Constants.ZKEYS_IOT_ICCID_IMSI_FILES, version(file), filePrefix);
	}
 
	@Override
	public boolean filter(FTPFile file) {
		
		 if (!file.getName().startsWith(FILE_PREFIX1)) // 无效过滤
	            return false;

	        if (jedis == null) {
	            log.error("连接redis发生异常！");
	            return false;
	        }
	        
	        // The key is the 20-character prefix plus the two characters after the date and its
	        // underscore. A name shorter than 31 characters makes substring throw.
	        String filePrefix = file.getName().substring(0, 20)+file.getName().substring(29, 31);
	        Double oldVersion = jedis.zscore(Constants.ZKEYS_IOT_ICCID_IMSI_FILES, filePrefix);
	        // A family with no stored score is never downloaded, so each family must be seeded in
	        // the set by hand first.
	        if (oldVersion == null) {
	            log.warn("请手动初始化版本:{}",file.getName());
	            return false;
	        }
	        
	        Double version = version(file);
	        // The comparison is strict, so a file dated the same as the stored score is rejected
	        // and an already-imported date is not fetched again.
	        if(version > oldVersion){
	        	log.debug("通过，即将下载...");
	        	return true;
	        }else{
	        	return false;
	        }
	}

	@Override
	public String getLocalPatch() {
		return Constants.COMMON_ICCID_IMSI_LOCAL_SRCPATH;
	}

	/**
     * 取出文件名中的日期版本，如 BOSS_M2M_ICCID_IMSI_YYYYMMDD_XX.txt 返回 YYYYMMDD
     */
    public Double version(FTPFile file) {
        String fileName = file.getName();
       
        // For example "BOSS_M2M_ICCID_IMSI_20180925_GD.txt" gives 20180925.0, so later dates give
        // larger scores. Non-digit characters here throw NumberFormatException.
        return Double.parseDouble(fileName.substring(20, 28));
    }
    
    /**
     * Prints the Redis key and the date version for a sample name, using the same offsets as
     * filter.
     */
    public static void main(String[] args) {
        String fileName = "BOSS_M2M_ICCID_IMSI_YYYYMMDD_XX.txt";
        System.out.println(fileName.substring(0, 20)+fileName.substring(29, 31));
        System.out.println(fileName.substring(20, 28));
	}
}
