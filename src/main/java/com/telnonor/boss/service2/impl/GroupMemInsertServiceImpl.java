/*
 * Imports group-member package files in two modes, incremental and full, and both modes follow one
 * pattern. Each first loads lookup maps that are shared by all tasks of the run: package code to
 * name from the database, product to APN from a Redis hash, and, for incremental runs only, a
 * status-name to code dictionary. It then lists the source directory and dispatches files by name
 * prefix to one of two callable types on a ten-thread pool. It waits for every submitted task.
 * Finally it moves to the backup directory only the files whose names came back from a task.
 */
package com.telnonor.boss.service2.impl;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.boss.service2.GroupMemInsertService;
import com.telnonor.boss.service2.callable.NBGroupMemFullInsertCallableService;
import com.telnonor.boss.service2.callable.NBGroupMemInsertCallableService;
import com.telnonor.boss.service2.callable.PNGroupMemFullInsertCallableService;
import com.telnonor.boss.service2.callable.PNGroupMemInsertCallableService;
import com.telnonor.daq.common.Constants;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.redis.JredisClient;
import com.telnonor.task.service.TaskService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import redis.clients.jedis.Jedis;

@Service("groupMemInsertService")
@Transactional
public class GroupMemInsertServiceImpl implements GroupMemInsertService {
	
	private static final Logger logger = LoggerFactory.getLogger(GroupMemInsertServiceImpl.class);
	
	/**
	 * This service serves both the lookup queries in this class and every submitted task.
	 */
	@Autowired
	IbatisSearchService ibatisSearchService;
	
	@Autowired
	TaskService taskService;
	
	@Override
	public void analyseGroupMemFiles() {
		String filePath = getNGBossFilePath();
		logger.info("获取NGBOSS成员套餐信息文件路径：{}", filePath);
		
		String fileBackupPath = getNGBossBackupPath();
		logger.info("获取NGBOSS成员套餐信息文件备份路径：{}", fileBackupPath);
		
		//获取状态字典映射关系
		Map<String, String> accountStatusMap = getAccountStatusMap();
		
		//获取个人套餐编码与名称的映射
		Map<String, String> validPkgs = getValidPackageMap();
		
		//获取产品与APN的对应关系
		Map<String, String> prodApn = getProdApnMap();
		
		//文件信息列表
		List<FileProperty> fileList = FileTools.listFile(filePath, 0);
		// The lookups above run before this check, so the database and Redis are queried even when
		// no file is waiting.
		if (CollectionUtils.isEmpty(fileList)) {
			logger.warn("没有需要处理的NGBOSS成员套餐信息文件!");
			return;
		}
		
		/** 开始时间 */
		Stopwatch sw = Stopwatch.begin();
		
		// Ten threads bound concurrency; further tasks queue until a thread frees up.
		ExecutorService exec = Executors.newFixedThreadPool(10);
		CompletionService<String> serv = new ExecutorCompletionService<String>(exec);
		int threadCount = 0;
		Set<String> doneFiles = new HashSet<String>();
		for (FileProperty fileProperty : fileList) {
			// The prefix picks the task class. QUERY_GRPMEM files get the status, package and APN
			// maps, while M2M_GRPMEM_ files get only the package map. Names matching neither
			// prefix are not submitted or counted, and they stay in the source directory.
			if (fileProperty.getFileName().startsWith("QUERY_GRPMEM")) {
				//调用线程处理文件
				serv.submit(new NBGroupMemInsertCallableService(fileProperty, accountStatusMap, validPkgs, prodApn, ibatisSearchService, 
						taskService, filePath, fileBackupPath));
				threadCount++;
			}
			else if (fileProperty.getFileName().startsWith("M2M_GRPMEM_")){
				//调用线程处理文件
				serv.submit(new PNGroupMemInsertCallableService(fileProperty, validPkgs, ibatisSearchService, taskService, 
						filePath, fileBackupPath));
				threadCount++;
			}
		}
		
		for (int i = 0; i < threadCount; i++) {
			 try {
				// Results arrive in completion order. A task that threw surfaces as
				// ExecutionException, so its file name is never recorded and its file is not
				// moved.
				String doneFile = serv.take().get();
				doneFiles.add(doneFile);
				logger.info((new StringBuilder("------------").append(doneFile).toString()));
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
		logger.info("service.shutdown()");
		// By this point all counted results have been taken, so shutting down only stops new
		// submissions.
		exec.shutdown();
		
		/** 结束时间 */
		logger.info("[处理NGBOSS套餐信息文件] 分析文件信息到临时表耗时 {} ms", sw.stop());
		
		
		/** 移动文件 */
		logger.info("迁移[{}]系列数据文件到备份目录...", "QUERY_GRPMEM");
		for (FileProperty fileProperty : fileList) {
			// The log line names only one prefix, but files of both prefixes are moved, except
			// those whose task failed.
			if ((fileProperty.getFileName().startsWith("QUERY_GRPMEM") || fileProperty.getFileName().startsWith("M2M_GRPMEM_"))
					&& doneFiles.contains(fileProperty.getFileName())) {
				FileTools.moveFile(filePath, fileBackupPath,
						fileProperty.getFileName(), true);
			}
		}
	}
	
	/**
	 * This is the full-snapshot counterpart of analyseGroupMemFiles. It loads no status map and
	 * uses the prefixes 9105ALL_GRPMEMPERSON_ and M2MALL_GRPMEMPERSON_; otherwise the flow is
	 * identical. Because both modes read the same directory, each leaves the other's files
	 * untouched.
	 */
	@Override
	public void analyseGroupMemFullFiles() {
		String filePath = getNGBossFilePath();
		logger.info("获取NGBOSS成员套餐信息文件路径：{}", filePath);
		
		String fileBackupPath = getNGBossBackupPath();
		logger.info("获取NGBOSS成员套餐信息文件备份路径：{}", fileBackupPath);
		
		//获取个人套餐编码与名称的映射
		Map<String, String> validPkgs = getValidPackageMap();
		
		//获取产品与APN的对应关系
		Map<String, String> prodApn = getProdApnMap();
		
		//文件信息列表
		List<FileProperty> fileList = FileTools.listFile(filePath, 0);
		if (CollectionUtils.isEmpty(fileList)) {
			logger.warn("没有需要处理的NGBOSS成员套餐信息文件!");
			return;
		}
		
		/** 开始时间 */
		Stopwatch sw = Stopwatch.begin();
		
		ExecutorService exec = Executors.newFixedThreadPool(10);
		CompletionService<String> serv = new ExecutorCompletionService<String>(exec);
		int threadCount = 0;
		Set<String> doneFiles = new HashSet<String>();
		for (FileProperty fileProperty : fileList) {
			// 9105ALL_GRPMEMPERSON_ files receive the package and APN maps, while
			// M2MALL_GRPMEMPERSON_ files receive only the package map.
			if (fileProperty.getFileName().startsWith("9105ALL_GRPMEMPERSON_")) {
				//调用线程处理文件
				serv.submit(new NBGroupMemFullInsertCallableService(fileProperty, validPkgs, prodApn, ibatisSearchService, 
						taskService, filePath, fileBackupPath));
				threadCount++;
			}
			else if (fileProperty.getFileName().startsWith("M2MALL_GRPMEMPERSON_")){
				//调用线程处理文件
				serv.submit(new PNGroupMemFullInsertCallableService(fileProperty, validPkgs, ibatisSearchService, taskService, 
						filePath, fileBackupPath));
				threadCount++;
			}
		}
		
		for (int i = 0; i < threadCount; i++) {
			 try {
				// One successful take per counted task. For example, with 4 submitted files where
				// one throws, 3 names reach doneFiles.
				String doneFile = serv.take().get();
				doneFiles.add(doneFile);
				logger.info((new StringBuilder("------------").append(doneFile).toString()));
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
		logger.info("service.shutdown()");
		exec.shutdown();
		
		/** 结束时间 */
		logger.info("[处理NGBOSS套餐信息文件] 分析文件信息到临时表耗时 {} ms", sw.stop());
		
		
		/** 移动文件 */
		logger.info("迁移[{}]系列数据文件到备份目录...", "9105ALL_GRPMEMPERSON_");
		for (FileProperty fileProperty : fileList) {
			// A file with either full-snapshot prefix is moved only when a task returned its exact
			// name.
			if ((fileProperty.getFileName().startsWith("9105ALL_GRPMEMPERSON_") 
					|| fileProperty.getFileName().startsWith("M2MALL_GRPMEMPERSON_"))
					&& doneFiles.contains(fileProperty.getFileName())) {
				FileTools.moveFile(filePath, fileBackupPath,
						fileProperty.getFileName(), true);
			}
		}
	}
	
	private String getNGBossFilePath() {
		return Constants.COMMON_ORDER_REL_LOCAL_SRCPATH;
	}

	private String getNGBossBackupPath() {
		return Constants.COMMON_ORDER_REL_LOCAL_BACKPATH;
	}
	
	/**
	 * Builds a reverse dictionary keyed by DICT_DATA_NAME with DICT_DATA_CODE as the value, from
	 * ACCOUNT_STATUS rows. For example, a row with name A and code 1 yields A -> 1. If two rows
	 * share a name, the later row's code wins.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private Map<String, String> getAccountStatusMap() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("dictTypeCode", "ACCOUNT_STATUS");
		List list = ibatisSearchService.find("getDictDataAsMap", param);
		Map<String, String> newAccountStatusMap = new HashMap<String, String>();
		for (Object obj : list) {
			Map<String, String> map = (Map<String, String>) obj;
			newAccountStatusMap.put(map.get("DICT_DATA_NAME"), map.get("DICT_DATA_CODE"));
		}
		return newAccountStatusMap;
	}
	
	/**
	 * Maps PACKAGE_CODE to PACKAGE_NAME for every row of findAllPersonalPkgs, which is queried
	 * with no parameters. Each row must carry both columns, because both are converted with
	 * toString. A duplicate code keeps the last name.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String> getValidPackageMap() {
		Map<String, String> returnValue = new HashMap<String, String>();
		//查询所有个人套餐
		List<Object> allPersonalPkgs = ibatisSearchService.find(
				"findAllPersonalPkgs", null);
		for (Object obj : allPersonalPkgs) {
			Map<String, Object> m = (Map<String, Object>) obj;
			returnValue.put(m.get("PACKAGE_CODE").toString(), m.get("PACKAGE_NAME").toString()); 
		}
		
		return returnValue;
	}
	
	/**
	 * Reads the whole Redis hash at KEYS_PRODUCT_APN_REL as a field-to-value map. Any exception is
	 * logged and the empty map created up front is returned, so the import continues without
	 * product-APN entries instead of failing. The connection is released in finally on both paths.
	 */
	private Map<String, String> getProdApnMap() {
		Jedis jedis = null;
        Map<String, String> returnValue = new HashMap<>();
        try {
            jedis = JredisClient.getConn();
            returnValue = jedis.hgetAll(Constants.KEYS_PRODUCT_APN_REL);
        } catch (Exception e) {
            logger.error("处理NGBOSS套餐信息文件，获取产品-apn快照出错，无法产生号码-apn快照！");
        } finally {
        	JredisClient.closeConn(jedis);
        }
        
        return returnValue;
	}

}
