/*
 * Accepts GPRS flow files by name and downloads a file only if its version is higher than the one
 * kept in Redis. After each download, it saves an import task and a history record, then stores
 * the new version. Each detail is parsed again from the file name through dateToSerialNum, which
 * splits it into date, node and serial parts. Versions are kept in one sorted set per year, with
 * the node as the member. filter therefore rejects a node until that node is seeded for that year.
 */
package com.telnonor.bossflow.dl.handler;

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

@Component("bossFlowDownloadHandler")
public class BossFlowDownloadHandler extends DownloadHandler{

	private static Logger log = LoggerFactory.getLogger(BossFlowDownloadHandler.class);
	
	/**
	 * [\\d\\D]* matches any characters, so with matches() the name only has to start with
	 * IOT_GPRS.
	 */
	private static Pattern pattern = Pattern.compile("IOT_GPRS[\\d\\D]*");
	
	private Jedis jedis;
	@Autowired
	private TaskService taskService;
	
	@PostConstruct
	public void init(){
		jedis = JredisClient.getConn();
	}
	
	@PreDestroy
	public void destroy(){
		if(jedis != null){
			jedis.close();
		}
	}
	
	@Override
	public void downloadError(FTPFile ftpFile, String errorMessage) {
		log.error("文件：{} 下载失败！失败原因：{}",ftpFile.getName(),errorMessage);
	}

	@Override
	public void downloadSucc(FTPFile ftpFile) throws Exception {
		log.debug("文件{}下载成功！",ftpFile.getName());
		createImportTask(ftpFile);
		// This runs after createImportTask, so if saving the task throws, the version stays
		// unchanged and the exception leaves downloadSucc.
		jedis.zadd(getKey(ftpFile), version(ftpFile), nodeId(ftpFile));
	}

	@Override
	public boolean filter(FTPFile ftpFile) {
		Matcher matcher = pattern.matcher(ftpFile.getName());
		if(!matcher.matches()){
			return false;
		}
		String nodeId = nodeId(ftpFile);
		Double oldVersion = jedis.zscore(getKey(ftpFile), nodeId);
		if(oldVersion == null){
			log.warn("请初始化版本！！！");
			return false;
		}
		double fileVersion = version(ftpFile);
		// The comparison is strictly greater, so a file carrying the stored version is not fetched
		// again.
		if(fileVersion > oldVersion){
			log.debug("通过，即将下载...");
			return true;
		}
		return false;
	}

	@Override
	public String getLocalPatch() {
		return Constants.COMMON_BOSS_FLOW_LOCAL_SRCPATH;
	}
	
	private String nodeId(FTPFile ftpFile) {
		String[] strs = dateToSerialNum(ftpFile);
		return strs[1];
	}

	/**
	 * Joins the date and serial parts and drops the first four characters, which hold the year.
	 * For example, date yyyy0315 with serial 07 gives 031507, parsed as 31507.0. The year is kept
	 * in the key instead.
	 */
	public Double version(FTPFile ftpFile) {
		String[] strs = dateToSerialNum(ftpFile);
		String dateAndSer = strs[0] + strs[2];
		double d = Double.parseDouble(dateAndSer.substring(4));
		return d;
	}

	private String getMonth(FTPFile ftpFile) {
		String date = dateToSerialNum(ftpFile)[0];
		return date.substring(4, 6);
	}
	
	private String getRegion(FTPFile ftpFile){
		String date = dateToSerialNum(ftpFile)[0];
		String day = date.substring(6, 8);
		int intDay = Integer.parseInt(day);
		// Days 1–10 map to 1 and days 11–20 map to 2. Day 31 gives (31-1)/10+1 = 4, which falls to
		// the default of 3.
		int intRegion = (intDay - 1) / 10 + 1;
		switch (intRegion) {
		case 1:
			return "1";
		case 2:
			return "2";
		default:
			return "3";
		}
	}
	
	
	
	private void createImportTask(FTPFile ftpFile) throws Exception{
		String path = getLocalPatch() + ftpFile.getName();
		AstTask astTask = new AstTask();
		astTask.setTaskApplication("bossflow");// 应用程序
		astTask.setTaskHandler("bossFlowImportHandler");// 处理类
		astTask.setTaskParams(path);// 路径
		astTask.setCreateDate(new Date()); // 创建日期
		astTask.setExecuteDate(new Date()); // 执行日期

		astTask.setStep(TaskConstants.TASK_STEP_DOWNLOAD);// 步骤：下载完成
		astTask.setState(TaskConstants.TASK_STATE_SUCCESS);// 成功
		// 拷贝一份历史任务
		AstHistTask astHistTask = new AstHistTask();
		UtilsEntity.copyEntity(astTask, astHistTask);
		astTask = taskService.saveTask(astTask);
		
		// Month and region are joined and then parsed, so month 03 with region 2 gives 32,
		// dropping the leading zero.
		long businessId = Long.parseLong(getMonth(ftpFile) + getRegion(ftpFile));
		log.info("文件：{}，bussinessId：{}", ftpFile.getName(), businessId);
		astHistTask.setBusinessId(businessId);
		astHistTask.setOrgId(astTask.getId());
		taskService.saveHistTask(astHistTask);
	}
	
	
	/**
	 * Cuts after the 9-character IOT_GPRS_ prefix up to the last dot and splits on underscores, so
	 * IOT_GPRS_D_N_S.ext gives [D, N, S]. A name without a dot throws here, and fewer than three
	 * parts make version fail.
	 */
	private String[] dateToSerialNum(FTPFile ftpFile) {
		String fileName = ftpFile.getName();
		return fileName.substring(9, fileName.lastIndexOf(".")).split("_");
	}
	
	private String year(FTPFile ftpFile) {
		String date = dateToSerialNum(ftpFile)[0];
		return date.substring(0, 4);
	}
	
	private String getKey(FTPFile ftpFile) {
		String year = year(ftpFile);
		return Constants.ZKEYS_IOT_BOSS_FLOW_FILES + ":" + year;
	}
	
	public static void main(String[] args) {
		String date = "20170424205925";
		System.out.println(date.substring(6,8));
	}

}
