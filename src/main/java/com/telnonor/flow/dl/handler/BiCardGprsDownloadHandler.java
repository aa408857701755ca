/*
 * Selects daily statistics files whose names match a fixed pattern and whose date is newer than
 * the version kept in Redis for that name's prefix. It then queues an import task for
 * biCardGprsImportHandler and stores the new version. Each prefix up to the first dot is its own
 * sorted-set member, so files with different two-letter codes advance independently. The history
 * record's business id is built from the month of the file date and a ten-day period.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

@Component("biCardGprsDownloadHandler")
public class BiCardGprsDownloadHandler extends DownloadHandler{

	private static Logger log = LoggerFactory.getLogger(BiCardGprsDownloadHandler.class);
	/**
	 * Names look like BI_ITMMS_STAT_GZ_T_N.20140726.Z: two capital letters, then a date whose year
	 * runs from 2010 to 2099.
	 */
	private static Pattern pattern = Pattern.compile("BI_ITMMS_STAT_[A-Z][A-Z]_T_N.20[1-9][0-9][0-1][0-9][0-3][0-9].Z");
	private Jedis jedis;
	@Autowired
	private TaskService taskService;
	
	@PostConstruct
	public void init(){
		jedis = JredisClient.getConn();
	}
	
	@PreDestroy
	public void destory(){
		log.info("释放redis资源");
		JredisClient.closeConn(jedis);
	}
	
	@Override
	public void downloadError(FTPFile file, String errorMessage) {
		log.error("文件：{} 下载失败！失败原因：{}",file.getName(),errorMessage);
	}

	@Override
	public void downloadSucc(FTPFile file) throws Exception {
		log.debug("文件{}下载成功！",file.getName());
		
		/**
		 * 创建导入任务
		 */
		createImportTask(file);
		
		/**
		 * 设置版本号到redis
		 */
		jedis.zadd(Constants.ZKEYS_IOT_FLOW_FILES, version(file), filePrefix(file));
	}

	private void createImportTask(FTPFile file) throws Exception{
		//生成导入任务
		String path = getLocalPatch() + file.getName();
		AstTask astTask = new AstTask();
		astTask.setTaskApplication("flow");
		astTask.setTaskHandler("biCardGprsImportHandler");
		astTask.setTaskParams(path);
		astTask.setCreateDate(new Date());
		astTask.setExecuteDate(new Date());
		astTask.setStep(TaskConstants.TASK_STEP_DOWNLOAD);
		astTask.setState(TaskConstants.TASK_STATE_SUCCESS);
		
		AstHistTask astHistTask = new AstHistTask();
		UtilsEntity.copyEntity(astTask, astHistTask);
		
			astTask = taskService.saveTask(astTask);
			
			// intValue drops the decimal part of the double, so 2.0140726E7 turns back into the
			// text 20140726.
			String version = new StringBuilder().append(version(file).intValue()).toString();  //文件名的日期 int
			
			// Joins the two-digit month and the region: 20140726 gives month 07 and region 3, so
			// "073" parses to 73.
			long businessId = Long.parseLong(new StringBuilder().append(getMonth(version)).append(getRegion(version)).toString());
			log.info("文件：{}，bussinessId：{}",file.getName(),businessId);
			astHistTask.setBusinessId(businessId);//business_id
			astHistTask.setOrgId(astTask.getId());
			taskService.saveHistTask(astHistTask);
	}
	
	@Override
	public boolean filter(FTPFile file) {
		Matcher matcher = pattern.matcher(file.getName());
		if(!matcher.matches()){  //文件名匹配正则表达式     matches—— 整个字符串与正则表达式比较  
			return false;
		} else {
			/**
			 * 版本对比
			 */
			String filePrefix = filePrefix(file);
			Double oldVersion = jedis.zscore(Constants.ZKEYS_IOT_FLOW_FILES, filePrefix);
			if(oldVersion == null){
				log.warn("请初始化版本！！！");
				return false;
			}else{
				Double fileVersion = version(file);
				// Only a strictly newer date passes, so a file that is equal or older is skipped.
				if(fileVersion > oldVersion){//文件版本比redis中存储的大
					log.debug("通过，即将下载...");
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String getLocalPatch() {
		return Constants.COMMON_DAY_FLOW_LOCAL_SRCPATH;
	}
	
	public Double version(FTPFile file){
		String fileName = file.getName();
		// Takes the text between the first and last dot, so BI_ITMMS_STAT_GZ_T_N.20140726.Z yields
		// 20140726.0.
		return Double.parseDouble(fileName.substring(fileName.indexOf(".")+1, fileName.lastIndexOf(".")));
	}
	
	private String filePrefix(FTPFile file){
		// The member name is everything before the first dot, for example BI_ITMMS_STAT_GZ_T_N.
		return file.getName().substring(0, file.getName().indexOf("."));
	}
	
	/**
	 * Mx 月，
	 * @param version
	 * @return
	 */
	private String getMonth(String version){
		return version.substring(4, 6);
	}
	
	/**
	 * 1:1~10
	 * 2:11~20
	 * 3:others
	 * @param version
	 */
	private String getRegion(String version){
		String day = version.substring(6, 8);
		int intDay = Integer.parseInt(day);
		// Day 10 gives 9/10+1 = 1 and day 11 gives 2. Days 21 to 30 give 3, and day 31 gives 4,
		// which falls to the default.
		int intRegion = (intDay - 1) / 10 + 1;  // 1：日期1~10
		
		switch (intRegion) {
		case 1:
			return "1";
		case 2:
			return "2";
		default:
			return "3";
		}
	}

	
	/**
	 * Prints the month and day cut from a sample name, followed by the number 2 twice.
	 */
	public static void main(String[] args) {
		String fileName = "BI_ITMMS_STAT_GZ_T_N.20140726.Z";
		
		String version = fileName.substring(fileName.indexOf(".")+1, fileName.lastIndexOf("."));
		String month = version.substring(4, 6);
		System.out.println(month);
		String day = version.substring(6, 8);
		System.out.println(day);
		
		System.out.println(2);
		System.out.println(2);
	}
	
}
