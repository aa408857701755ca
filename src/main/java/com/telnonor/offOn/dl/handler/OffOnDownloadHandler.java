/*
 * Supplies FTP download hooks for batch stop/start files. filter() accepts a name only if it
 * matches the pattern and its prefix is not yet a member of a Redis sorted set. downloadSucc()
 * then adds that prefix, scored by the timestamp in the name, so later polls skip the file. One
 * Jedis connection is opened after construction, closed on destroy, and shared by both hooks.
 * Files are saved to the same source-path constant that BatchOffOnServiceImpl reads.
 */
package com.telnonor.offOn.dl.handler;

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
 * 批量停开机文件下载
 *
 */
@Component("offOnDownloadHandler")
public class OffOnDownloadHandler extends DownloadHandler {
	private static Logger log = LoggerFactory.getLogger(OffOnDownloadHandler.class);
	/**
	 * The name is the fixed prefix, "20" plus twelve range-limited digits, an underscore, digits,
	 * any single character (the dot is unescaped), and two uppercase letters. A lowercase
	 * extension such as ".xx" does not match.
	 */
	private static Pattern filePattern = Pattern.compile("M2MBatch_OpenandStop_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}");

	private Jedis jedis;
	@Autowired
	private TaskService taskService;

	/**
	 * 获取连接
	 */
	@PostConstruct
	public void init() {
		jedis = JredisClient.getConn();
	}

	/**
	 * 关闭连接
	 */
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
		// The cache key is the name up to its first dot, so two files that differ only in
		// extension count as the same file.
		String filePrefix = file.getName().substring(0, file.getName().indexOf("."));
		//把文件名称放入缓存
		jedis.zadd(Constants.ZKEYS_IOT_OFFON_FILES, version(file), filePrefix);
	}

	@Override
	public boolean filter(FTPFile ftpFile) {
		//验证文件命名格式是否正确
		if (!filePattern.matcher(ftpFile.getName()).matches()) {
			log.debug("文件：{} 格式不正确！", ftpFile.getName());
			return false;
		}
		// This check comes after the pattern test, so misnamed files are rejected without touching
		// Redis.
		if (jedis == null) {
			log.error("连接redis发生异常！");
			return false;
		}
		String filePrefix = ftpFile.getName().substring(0, ftpFile.getName().indexOf("."));
		//如果缓存中已经存在文件则不再下载
		Double oldVersion = jedis.zscore(Constants.ZKEYS_IOT_OFFON_FILES, filePrefix);
		if (oldVersion == null) {
			log.debug("通过，即将下载...");
			return true;
		} else {
			if (oldVersion != null) {
				//有老版本
				return false;
			}
		}

		return false;
	}

	@Override
	public String getLocalPatch() {
		return Constants.OFFON_BUSINESS_LOCAL_SRCPATH;
	}

	/**
	 * 获取版本号，即文件名中的时间戳
	 * @param file
	 */
	public Double version(FTPFile file) {
		// For "M2MBatch_OpenandStop_S_N.XX", the first substring keeps "OpenandStop_S" and the
		// second keeps S. A 14-digit stamp is below 2^53, so it converts to a double without loss.
		String fileName = file.getName();//M2MBatch_OpenandStop_20170216000001_00001.xx
		fileName = fileName.substring(fileName.indexOf("_") + 1, fileName.lastIndexOf("_"));
		return Double.parseDouble(fileName.substring(fileName.indexOf("_") + 1, fileName.length()));
	}

	/**
	 * Runs the same two-step extraction on a sample name and prints the timestamp part.
	 */
	public static void main(String [] args){
		String fileName="M2MBatch_OpenandStop_20170216000001_00001.xx";
		fileName = fileName.substring(fileName.indexOf("_") + 1, fileName.lastIndexOf("_"));
		System.out.println(fileName.substring(fileName.indexOf("_") + 1, fileName.length()));
	}

}
