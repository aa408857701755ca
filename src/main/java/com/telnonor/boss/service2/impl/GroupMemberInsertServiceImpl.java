/*
 * Turns group member and personal data files into database rows by running one parsing task per
 * file, then moves each file whose task reported success into a backup directory. Each public
 * method follows the same order: load a lookup map, list the source directory, submit a task for
 * each file name with its prefix to a ten-thread pool, wait for every result, shut the pool down,
 * then move files. The three methods share one source and one backup directory and pick files
 * apart only by name prefix. The search service serves both lookup helpers and is also handed to
 * each task.
 */
package com.telnonor.boss.service2.impl;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.boss.service2.GroupMemberInsertService;
import com.telnonor.boss.service2.callable.NBGroupMemberInsertCallableService;
import com.telnonor.boss.service2.callable.PNGroupMemberFullInsertCallableService;
import com.telnonor.boss.service2.callable.PNPersonMemberInsertCallableService;
import com.telnonor.daq.common.Constants;
import com.telnonor.ibatis.service.IbatisSearchService;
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

/**
 * Parses group member data files into temporary tables, one task per file,
 * then moves the processed files to the backup directory.
 */
@Service("groupMemberInsertService")
@Transactional
public class GroupMemberInsertServiceImpl implements GroupMemberInsertService {

	private static final Logger logger = LoggerFactory
			.getLogger(GroupMemberInsertServiceImpl.class);

	@Autowired
	private IbatisSearchService ibatisSearchService;

	@Autowired
	TaskService taskService;

	@Override
	public void analyseGroupMemberFiles() {
		String filePath = getNGBossFilePath();
		logger.info("\u83b7\u53d69105\u96c6\u56e2\u6210\u5458\u72b6\u6001\u4fe1\u606f\u6587\u4ef6\u8def\u5f84\uff1a{}", filePath);
		String fileBackupPath = getNGBossBackupPath();
		logger.info("\u83b7\u53d69105\u96c6\u56e2\u6210\u5458\u72b6\u6001\u4fe1\u606f\u6587\u4ef6\u5907\u4efd\u8def\u5f84\uff1a{}", fileBackupPath);
		// Loaded once before any task starts, and the same map object is handed to every task of
		// this run.
		Map<String, String> accountStatusMap = getAccountStatusMap();
		List<FileProperty> fileList = FileTools.listFile(filePath, 0);
		// A null or empty listing ends the run here before any pool is created, so nothing is
		// parsed or moved.
		if (CollectionUtils.isEmpty(fileList)) {
			logger.warn("\u6ca1\u6709\u9700\u8981\u5904\u7406\u76849105\u96c6\u56e2\u6210\u5458\u72b6\u6001\u4fe1\u606f\u6587\u4ef6!");
			return;
		}
		// one task per matching file
		Stopwatch sw = Stopwatch.begin();
		// With ten threads and, say, 25 matching files, ten tasks run at once and the other
		// fifteen wait in the pool's queue.
		ExecutorService exec = Executors.newFixedThreadPool(10);
		// The completion service hands results back in the order tasks finish, not in the order
		// they were submitted.
		CompletionService<String> serv = new ExecutorCompletionService<String>(
				exec);

		// Counts submitted tasks, and sets how many results the collect loop waits for; each
		// take() blocks until one more task finishes.
		int threadCount = 0;
		Set<String> doneFiles = new HashSet<String>();
		getValidPackageMap();
		for (FileProperty fileProperty : fileList) {
			// Only names with this prefix get a task; the other two methods' prefixes never match
			// these names, so each file is parsed by at most one method.
			if (fileProperty.getFileName().startsWith(
					"QUERY_GRPPERSON")) {
				serv.submit(new NBGroupMemberInsertCallableService(fileProperty,
						accountStatusMap, ibatisSearchService, taskService,filePath,fileBackupPath));
				threadCount++;
			}
		}
		// Results are collected before any file is moved. A task that threw shows up here as
		// ExecutionException and is printed, and its file is not moved below.
		for (int i = 0; i < threadCount; i++) {
			try {
				// The returned string is later compared with file names, so a task must return
				// exactly its file's name for that file to be moved.
				String doneFile = serv.take().get();
				doneFiles.add(doneFile);
				logger.info(
						new StringBuilder("------------").append(
								doneFile).toString());
			} catch (InterruptedException e) {
				// An interrupt uses up one loop turn without a result, so one finished task's name
				// is never collected and its file stays in the source directory.
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
		logger.info("service.shutdown()");
		// Comes after the collect loop so no task is cut off; shutdown() accepts no new tasks and
		// lets the pool threads end instead of outliving the call.
		exec.shutdown();
		logger.info("[\u5904\u74069105\u96c6\u56e2\u6210\u5458\u72b6\u6001\u4fe1\u606f\u6587\u4ef6] \u5206\u6790\u6587\u4ef6\u4fe1\u606f\u5230\u4e34\u65f6\u8868\u8017\u65f6 {} ms",
				sw.stop());
		
		logger.info("\u8fc1\u79fb[{}]\u7cfb\u5217\u6570\u636e\u6587\u4ef6\u5230\u5907\u4efd\u76ee\u5f55...",
				"QUERY_GRPPERSON");
		// Uses the same prefix test as the submit loop, so only files that got a task, and whose
		// task returned, are moved.
		for (FileProperty fileProperty : fileList) {	
			if (fileProperty.getFileName().startsWith(
					"QUERY_GRPPERSON")
					&& doneFiles.contains(fileProperty.getFileName())) {
				FileTools.moveFile(filePath,
						fileBackupPath,
						fileProperty.getFileName(), true);				
			}
		}
	}

	@Override
	public void analyseGroupMemberFullFiles() {
		String filePath = getNGBossFilePath();
		logger.info("\u83b7\u53d6\u5168\u91cf\u4e13\u7f51\u4e13\u53f7\u4e2a\u4eba\u4fe1\u606f\u6587\u4ef6\u8def\u5f84\uff1a{}", filePath);
		String fileBackupPath = getNGBossBackupPath();
		logger.info("\u83b7\u53d6\u5168\u91cf\u4e13\u7f51\u4e13\u53f7\u4e2a\u4eba\u4fe1\u606f\u6587\u4ef6\u5907\u4efd\u8def\u5f84\uff1a{}", fileBackupPath);
		List<FileProperty> fileList = FileTools.listFile(filePath, 0);
		if (CollectionUtils.isEmpty(fileList)) {
			logger.warn("\u6ca1\u6709\u9700\u8981\u5904\u7406\u7684\u5168\u91cf\u4e13\u7f51\u4e13\u53f7\u4e2a\u4eba\u4fe1\u606f\u6587\u4ef6!");
			return;
		}
		// one task per matching file
		Stopwatch sw = Stopwatch.begin();
		ExecutorService exec = Executors.newFixedThreadPool(10);
		CompletionService<String> serv = new ExecutorCompletionService<String>(
				exec);

		int threadCount = 0;
		Set<String> doneFiles = new HashSet<String>();
		// Unlike the other two methods, the full-file tasks get the package map rather than the
		// account status map, shared by all tasks of the run.
		Map<String, String> validPkgs = getValidPackageMap();
		for (FileProperty fileProperty : fileList) {
			if (fileProperty.getFileName().startsWith(
					"M2MALL_PERSON_")) {
				serv.submit(new PNGroupMemberFullInsertCallableService(
						fileProperty, validPkgs, ibatisSearchService,
						taskService,filePath,fileBackupPath));
				threadCount++;
			}
			
		}
		// Same collect step as analyseGroupMemberFiles: only names returned by finished tasks end
		// up in doneFiles.
		for (int i = 0; i < threadCount; i++) {
			try {
				String doneFile = serv.take().get();
				doneFiles.add(doneFile);
				logger.info(
						new StringBuilder("------------").append(
								doneFile).toString());
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
		logger.info("service.shutdown()");
		exec.shutdown();
		logger.info("[\u5904\u7406NGBOSS\u6210\u5458\u72b6\u6001\u4fe1\u606f\u6587\u4ef6] \u5206\u6790\u6587\u4ef6\u4fe1\u606f\u5230\u4e34\u65f6\u8868\u8017\u65f6 {} ms",
				sw.stop());
		logger.info("\u8fc1\u79fb[{}]\u7cfb\u5217\u6570\u636e\u6587\u4ef6\u5230\u5907\u4efd\u76ee\u5f55...",
				"M2MALL_PERSON_");
		// Files with this prefix whose task threw or whose result was not collected stay in the
		// source directory.
		for (FileProperty fileProperty : fileList) {	
			if (fileProperty.getFileName().startsWith(
					"M2MALL_PERSON_")
					&& doneFiles.contains(fileProperty.getFileName())) {
				FileTools.moveFile(filePath,
						fileBackupPath,
						fileProperty.getFileName(), true);				
			}
		}		
	}
	
	@Override
	public void analysePNPersonIncrFiles() {
		String filePath = getNGBossFilePath();
		logger.info("\u83b7\u53d6\u4e13\u7f51\u4e13\u53f7\u4e2a\u4eba\u4fe1\u606f\u6587\u4ef6\u8def\u5f84\uff1a{}", filePath);
		String fileBackupPath = getNGBossBackupPath();
		logger.info("\u83b7\u53d6\u4e13\u7f51\u4e13\u53f7\u4e2a\u4eba\u4fe1\u606f\u6587\u4ef6\u5907\u4efd\u8def\u5f84\uff1a{}", fileBackupPath);
		// The incremental personal tasks receive the account status map, as the group member tasks
		// do.
		Map<String, String> accountStatusMap = getAccountStatusMap();
		List<FileProperty> fileList = FileTools.listFile(filePath, 0);
		if (CollectionUtils.isEmpty(fileList)) {
			logger.warn("\u6ca1\u6709\u9700\u8981\u5904\u7406\u7684\u4e13\u7f51\u4e13\u53f7\u4e2a\u4eba\u4fe1\u606f\u6587\u4ef6!");
			return;
		}
		// one task per matching file
		Stopwatch sw = Stopwatch.begin();
		ExecutorService exec = Executors.newFixedThreadPool(10);
		CompletionService<String> serv = new ExecutorCompletionService<String>(
				exec);

		int threadCount = 0;
		Set<String> doneFiles = new HashSet<String>();
		getValidPackageMap();
		for (FileProperty fileProperty : fileList) {
			if (fileProperty.getFileName().startsWith(
					"M2M_PERSON_")) {
				serv.submit(new PNPersonMemberInsertCallableService(
						fileProperty, accountStatusMap, ibatisSearchService,
						taskService,filePath,fileBackupPath));
				threadCount++;
			}
		}
		for (int i = 0; i < threadCount; i++) {
			try {
				String doneFile = serv.take().get();
				doneFiles.add(doneFile);
				logger.info(
						new StringBuilder("------------").append(
								doneFile).toString());
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
		logger.info("service.shutdown()");
		exec.shutdown();
		logger.info("[\u5904\u7406\u4e13\u7f51\u4e13\u53f7\u4e2a\u4eba\u4fe1\u606f\u6587\u4ef6] \u5206\u6790\u6587\u4ef6\u4fe1\u606f\u5230\u4e34\u65f6\u8868\u8017\u65f6 {} ms",
				sw.stop());
				
		logger.info("\u8fc1\u79fb[{}]\u7cfb\u5217\u6570\u636e\u6587\u4ef6\u5230\u5907\u4efd\u76ee\u5f55...",
				"M2M_PERSON_");
		// Only files whose task returned their exact name are moved; a file with a differing
		// returned name stays put.
		for (FileProperty fileProperty : fileList) {	
			if (fileProperty.getFileName().startsWith(
					"M2M_PERSON_")
					&& doneFiles.contains(fileProperty.getFileName())) {
				FileTools.moveFile(filePath,
						fileBackupPath,
						fileProperty.getFileName(), true);				
			}
		}		
	}
	
	// source directory of the data files
	private String getNGBossFilePath() {
		// A fixed constant, so every analysis method lists the same directory.
		return Constants.COMMON_ORDER_REL_LOCAL_SRCPATH;
	}

	// backup directory of the data files
	private String getNGBossBackupPath() {
		// A fixed constant, so files from all three prefixes land in one backup directory.
		return Constants.COMMON_ORDER_REL_LOCAL_BACKPATH;
	}

	/**
	 * Maps account status names to their dictionary codes.
	 * 
	 * @return status name to status code
	 */
	private Map<String, String> getAccountStatusMap() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("dictTypeCode", "ACCOUNT_STATUS");
		// Each row is expected as a map holding DICT_DATA_NAME and DICT_DATA_CODE, which the cast
		// below relies on.
		List<?> list = ibatisSearchService.find("getDictDataAsMap", param);

		Map<String, String> newAccountStatusMap = new HashMap<String, String>();
		for (Object obj : list) {
			Map<String, String> map = (Map<String, String>) obj;
			// Keyed by name: two rows with the same name keep only the later code, and a query
			// with no rows gives an empty map.
			newAccountStatusMap.put(map.get("DICT_DATA_NAME"),
					map.get("DICT_DATA_CODE"));
		}
		return newAccountStatusMap;
	}

	/**
	 * Maps codes of all personal packages to their names.
	 * 
	 * @return package code to package name
	 */
	private Map<String, String> getValidPackageMap() {
		Map<String, String> returnValue = new HashMap<String, String>();
		List<?> allPersonalPkgs = ibatisSearchService.find(
				"findAllPersonalPkgs", null);
		for (Object obj : allPersonalPkgs) {
			@SuppressWarnings("unchecked")
			Map<String, Object> m = (Map<String, Object>) obj;
			// toString() on both columns means a row with a null code or name throws
			// NullPointerException and the whole lookup fails; duplicate codes keep the last name
			// read.
			returnValue.put(m.get("PACKAGE_CODE").toString(), m.get(
					"PACKAGE_NAME").toString());
		}
		return returnValue;
	}

}
