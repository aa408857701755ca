/*
 * Selects which M2MALL_GROUP_ files to download and records what was fetched, using one Redis
 * sorted set as the version store. Each name is split into a prefix (the member) and a number (the
 * score). filter passes a file only when its prefix already has a score and the file's number is
 * higher. downloadSucc then writes that number as the new score, so the same file or an older one
 * no longer passes. Both methods use the single Jedis connection opened in init.
 */
package com.telnonor.boss.dl;

import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.redis.JredisClient;
import com.telnonor.task.service.TaskService;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

@Component("bossEcOrderDownloadHandler")
public class BossEcOrderDownloadHandler extends DownloadHandler{
	
	private static Logger log = LoggerFactory.getLogger(BossEcOrderDownloadHandler.class);
	
	private static String FILE_PREFIX = "M2MALL_GROUP_";
	
	@Autowired
	private TaskService taskService;
	
	private Jedis jedis;
	
	List<Object> ecList = null;
	
	@PostConstruct
	public void init() {
		jedis = JredisClient.getConn();
	}
	
	@PreDestroy
	public void destory() {
		JredisClient.closeConn(jedis);
	}

	@Override
	public void downloadError(FTPFile file, String reason) {
		log.error(new StringBuilder("文件").append(file.getName()).append("下载失败！").append(reason).toString());
	}

	@Override
	public void downloadSucc(FTPFile file) {
		log.debug("文件{}下载成功！", file.getName());

		String filePrefix = getFilePrefix(file);
		// zadd replaces the member's score, so after M2MALL_GROUP_XX_20170113.0000 the entry
		// M2MALL_GROUP_XX holds 20170113.0.
		jedis.zadd(Constants.ZKEYS_IOT_EC_ORDER_FILES, version(file),filePrefix);
	}

	@Override
	public boolean filter(FTPFile file) {
		//1、判断文件名称是否符合规则
		if(!file.getName().startsWith(FILE_PREFIX)) {
			return false;
		}
		
		//2、查看对应文件的持久化版本是多少
		if (jedis == null) {
			log.error("连接redis发生异常！");
			return false;
		}
		String filePrefix = getFilePrefix(file);
		// A null score means this prefix was never seeded in the set, and its files are held back
		// until a version is added by hand.
		Double oldVersion = jedis.zscore(Constants.ZKEYS_IOT_EC_ORDER_FILES, filePrefix);
		if (oldVersion == null) {
			log.warn("请手动初始化版本:{}", file.getName());
			return false;
		}

		//3、判断待筛选版本是否大于已持久化版本
		Double version = version(file);
		if (version > oldVersion) {
			log.debug("通过，即将下载...");
			return true;
		}
		return false;
	}

	@Override
	public String getLocalPatch() {
		return Constants.COMMON_ORDER_REL_LOCAL_DOWNPATH;
	}
	
	/**
	 * Parses the text between the last "_" and the last "." as a double, so
	 * "M2MALL_GROUP_XX_20170112.0000" gives 20170112.0. A name with no "." or with non-digits
	 * there throws.
	 */
	public Double version(FTPFile file) {
		String str = file.getName();
		return Double.parseDouble(str.substring(str.lastIndexOf("_") + 1, str.lastIndexOf(".")));
	}
	
	/**
	 * Keeps the name up to the last "_", the key shared by every version of one file. The example
	 * above gives M2MALL_GROUP_XX.
	 */
	public String getFilePrefix(FTPFile fileName) {
		String str = fileName.getName();
		return str.substring(0, str.lastIndexOf("_"));
	}
	
	/**
	 * Prints the prefix and the unparsed version text for a sample name.
	 */
	public static void main(String[] args) {
		String fs = "M2MALL_GROUP_XX_YYYYMMDD.NNNN";
		System.out.println(fs.substring(0, fs.lastIndexOf("_")));
		System.out.println(fs.substring(fs.lastIndexOf("_")+1, fs.lastIndexOf(".")));
	}
}
