/*
 * Loads the ICCID relation files found in the local ICCID source directory. Each file whose name
 * starts with one of the two ICCID prefixes goes to a BiIccidMonthCallableService on a five-thread
 * pool, and the method then blocks until it has as many results as it submitted tasks. Only
 * matching files whose names a finished task returned are then moved to the backup directory, so
 * the callable's returned string must equal the file name for the file to be archived.
 */
package com.telnonor.iccidAndImsi.service.impl;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.common.Constants;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.iccidAndImsi.service.BiIccidMonthCallableService;
import com.telnonor.iccidAndImsi.service.CardIccidImportService;

import java.util.HashSet;
import java.util.List;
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
 * 补全量imsi ICCID关系ICCID信息文件处理service实现类
 */
@Service("cardIccidImportService")
@Transactional
public class CardIccidImportServiceImpl implements CardIccidImportService{
	
	/**日志*/
	private static final Logger logger = LoggerFactory.getLogger(CardIccidImportServiceImpl.class);

	@Autowired
	IbatisSearchService ibatisSearchService;
	

	@Override
	public void importIccidMonthInfo(){
		// 获取ICCID文件路径
		String filePath = this.getICCIDFilePath();
		logger.info("获取BI全量ICCID信息文件路径：{}",filePath);
		// 获取ICCID文件备份路径
		String fileBackupPath = this.getICCIDFileBackupPath();
		logger.info("获取BI全量ICCID信息文件备份路径：{}",fileBackupPath);

		// 列出本地磁盘目录下所有文件
		List<FileProperty> fileList = FileTools.listFile(filePath, 0);
		// An empty or missing listing ends the run before any pool is created, so nothing needs
		// shutting down on this path.
		if(CollectionUtils.isEmpty(fileList)){
			logger.warn("没有需要处理的ICCID信息文件!");
			return;
		}
		
		// 统计开始时间
		Stopwatch sw = Stopwatch.begin();
		// 文件处理线程池
		ExecutorService exec = Executors.newFixedThreadPool(5);
		// 异步执行结果容器
		CompletionService<String> serv = new ExecutorCompletionService<String>(exec);
		 // 记录线程数
		int threadCount = 0;
		// Holds the strings the callables return; the move step below archives a file only if its
		// exact name is in here.
		Set<String> doneFiles = new HashSet<String>();
		for(FileProperty fileProperty : fileList){
			// 只处理ICCID文件
			if(fileProperty.getFileName().startsWith("BI_9105_GROUP_MEM_ICCID") || fileProperty.getFileName().startsWith("BI_SN_CARD_GROUP_MEM_ICCID")){
				serv.submit(new BiIccidMonthCallableService(fileProperty,ibatisSearchService,filePath,fileBackupPath));
				// Counts submissions so the collection loop calls take() once per task and does
				// not wait for a result that will never arrive.
				threadCount++ ;
			}
		}
	            
	    for(int i = 0; i < threadCount; i++){
			try {
				// take() hands back tasks in completion order, not submission order; a task that
				// threw surfaces as ExecutionException and adds nothing to doneFiles, so its file
				// stays in the source directory.
				String doneFile = serv.take().get();
				doneFiles.add(doneFile);
				logger.info("------------" + doneFile);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
	    }
	            
		logger.info("service.shutdown()");
		// Reached only after every submitted task's result has been taken, so shutdown here just
		// releases the pool's threads.
		exec.shutdown();
		logger.info("[处理BI全量ICCID信息文件] 分析文件信息到临时表耗时 {} ms", sw.stop());


		// 迁移系列文件到备份目录
		logger.info("迁移[{}]系列数据文件到备份目录...","BI_SN_CARD_GROUP_MEM_ICCID");
		logger.info("迁移[{}]系列数据文件到备份目录...","BI_9105_GROUP_MEM_ICCID");
	    for(FileProperty fileProperty : fileList){
			if((fileProperty.getFileName().startsWith("BI_9105_GROUP_MEM_ICCID") || fileProperty.getFileName().startsWith("BI_SN_CARD_GROUP_MEM_ICCID"))
					&& doneFiles.contains(fileProperty.getFileName())){
				FileTools.moveFile(filePath, fileBackupPath, fileProperty.getFileName(), true);
			}
		}
	}
	 
	/**
	 * 获取全量ICCID信息文件本地存放路径
	 * @return
	 */
	 private String getICCIDFilePath(){
		 return Constants.ICCID_LOCAL_SRCPATH;
	 }

	/**
	 * 获取ICCID文件备份路径
	 * @return
	 */
	 private String getICCIDFileBackupPath(){
		 return Constants.ICCID_LOCAL_BACKPATH;
	 }
}
