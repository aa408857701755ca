/*
 * Imports daily card-IMEI relation files by parsing them in parallel and then moving the files
 * that were handled to a backup directory. Files whose names start with BI_WLW_IMEI_RELAT each get
 * one BiCardImeiCallableService task, submitted to a five-thread pool through a CompletionService.
 * The method waits for as many results as it submitted and collects each returned string as a file
 * name. The move loop then checks both the prefix and that set. An empty source listing returns
 * before the pool is created.
 */
package com.telnonor.imei.service.impl;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.common.Constants;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.imei.service.BiCardImeiCallableService;
import com.telnonor.imei.service.CardImeiImportService;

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

/**
 * 卡与IMEI关系数据接收入库
 */
@Service("cardImeiImportService")
public class CardImeiImportServiceImpl implements CardImeiImportService {
    private static final Logger logger = LoggerFactory.getLogger(CardImeiImportServiceImpl.class);
    @Autowired
    IbatisSearchService ibatisSearchService;

    @Override
    public void importImeiDayInfo() {
        //获取IMEI信息文件路径
        String filePath = getImeiFilePath();
        logger.info("获取BI每日IMEI信息文件路径：{}", filePath);
        //获取IMEI信息文件备份路径
        String fileBackupPath = getImeiFileBackupPath();
        logger.info("获取BI每日IMEI信息文件备份路径：{}", fileBackupPath);
        List<FileProperty> fileList = FileTools.listFile(filePath, 0);
        if (CollectionUtils.isEmpty(fileList)) {
            logger.warn("没有需要处理的IMEI信息文件!");
            return;
        }
        Stopwatch sw = Stopwatch.begin();
        // The fixed pool caps concurrent file parsing at five. Any further tasks queue until a
        // thread is free.
        ExecutorService exec = Executors.newFixedThreadPool(5);
        //1. 把多线程结果集封装在CompletionService中
        CompletionService<String> serv = new ExecutorCompletionService<String>(exec);
        //线程数
        int threadCount = 0;
        // Only names returned by tasks that finished normally land here. A task that throws adds
        // nothing, so its file is not moved below.
        Set<String> doneFiles = new HashSet<String>();
        //循环处理需要处理的文件
        for (FileProperty fileProperty : fileList) {
            //只处理以BI_WLW_IMEI_RELAT开头的文件
            if(fileProperty.getFileName().startsWith("BI_WLW_IMEI_RELAT")) {
                serv.submit(new BiCardImeiCallableService(fileProperty, ibatisSearchService,filePath,fileBackupPath));
                // The count of submissions tells the result loop exactly how many completions to
                // wait for. Taking more would block forever, and taking fewer would leave results
                // unread.
                threadCount++;
            }
        }
        //2.获取results中多线程执行的结果~
        for (int i = 0; i < threadCount ; i++) {
            try {
                // take() blocks until any task finishes, so results arrive in completion order,
                // not submission order. get() rethrows a task failure as ExecutionException, which
                // is caught so the loop still takes the remaining results.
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
        // The pool is shut down only after every submitted result has been taken, so no task is
        // cut off.
        exec.shutdown();
        logger.info("[处理BI每日IMEI信息文件] 分析文件信息到临时表耗时 {} ms", sw.stop());

        //移动到备份目录
        logger.info("迁移[{}]系列数据文件到备份目录...", "BI_WLW_IMEI_RELAT");
        // The move runs only after the result loop. Files whose task failed stay in the source
        // directory.
        for (FileProperty fileProperty : fileList) {
            // The returned string must equal the listed file name exactly. For example, with three
            // matching files where one task fails, only the two returned names are moved.
            if(fileProperty.getFileName().startsWith("BI_WLW_IMEI_RELAT") && doneFiles.contains(fileProperty.getFileName())) {
                FileTools.moveFile(filePath, fileBackupPath, fileProperty.getFileName(), true);
            }
        }
    }

    /**
     * 获取卡与IMEI关系数据文件本地路径
     *
     * @return
     */
    private String getImeiFilePath() {
        return Constants.COMMON_IMEI_LOCAL_SRCPATH;
    }

    /**
     * 获取卡与IMEI关系数据文件备份路径
     *
     * @return
     */
    private String getImeiFileBackupPath() {
        return Constants.COMMON_IMEI_LOCAL_BACKPATH;
    }

}
