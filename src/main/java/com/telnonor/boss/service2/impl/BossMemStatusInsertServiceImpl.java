/*
 * Imports incremental user-status files in parallel and then archives them. Files in the source
 * directory whose names start with BOSS_M2MUSERSTATUS_ are each handed to a
 * BossMemStatusInsertCallableService task on a ten-thread pool. The task receives the shared
 * search and task services plus both directory paths. The method waits for exactly as many results
 * as it submitted, collects the returned names, and only then moves the matching files to the
 * backup directory.
 */
package com.telnonor.boss.service2.impl;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.boss.service2.BossMemStatusInsertService;
import com.telnonor.boss.service2.callable.BossMemStatusInsertCallableService;
import com.telnonor.daq.common.Constants;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.task.service.TaskService;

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

@Service("bossMemStatusInsertService")
@Transactional
public class BossMemStatusInsertServiceImpl implements BossMemStatusInsertService {

    private static final Logger logger = LoggerFactory.getLogger(BossMemStatusInsertServiceImpl.class);

    @Autowired
    private IbatisSearchService ibatisSearchService;

    @Autowired
    TaskService taskService;

    @Override
    public void analyseGroupMemStatusFiles() {
        String filePath = getNGBossFilePath();
        logger.info("获取物联卡用户状态日增量同步文件路径：{}", filePath);

        String fileBackupPath = getNGBossBackupPath();
        logger.info("获取物联卡用户状态日增量同步文件备份路径：{}", fileBackupPath);

        List<FileProperty> fileList = FileTools.listFile(filePath, 0);
        // An empty or missing listing ends the run before any pool exists, so no threads start and
        // nothing is moved.
        if (CollectionUtils.isEmpty(fileList)) {
            logger.warn("没有需要处理的物联卡用户状态日增量同步文件!");
            return;
        }

        /** 开始时间 */
        Stopwatch sw = Stopwatch.begin();

        // Ten threads cap concurrency: with 25 matching files, 10 run at once and 15 wait in the
        // pool's queue.
        ExecutorService exec = Executors.newFixedThreadPool(10);
        CompletionService<String> serv = new ExecutorCompletionService<String>(exec);
        // Counts only the submitted tasks, so the result loop below takes exactly one result per
        // task and never blocks forever on a missing one.
        int threadCount = 0;
        Set<String> doneFiles = new HashSet<String>();
        for (FileProperty fileProperty : fileList) {
            if (fileProperty.getFileName().startsWith("BOSS_M2MUSERSTATUS_")) {
                //调用线程处理文件
                serv.submit(new BossMemStatusInsertCallableService(fileProperty, ibatisSearchService, taskService,
                        filePath, fileBackupPath));
                threadCount++;
            }
        }

        for (int i = 0; i < threadCount; i++) {
            try {
                // take returns tasks in completion order, not submission order. If a task threw,
                // get raises ExecutionException and the add is skipped. For example, with 3 files
                // and one failing task, doneFiles ends with 2 names.
                String doneFile = serv.take().get();
                doneFiles.add(doneFile);
                logger.info(new StringBuilder("------------").append(doneFile).toString());
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        logger.info("service.shutdown()");
        // Called after every result has been taken, so no submitted work is left when the pool
        // stops accepting tasks.
        exec.shutdown();

        /** 结束时间 */
        logger.info("[处理物联卡用户状态日增量同步文件] 分析文件信息到临时表耗时 {} ms", sw.stop());


        /** 移动文件 */
        logger.info("迁移[{}]系列数据文件到备份目录...", "BOSS_M2MUSERSTATUS_");
        // Files are moved only after the result loop, and files whose task failed stay in place.
        for (FileProperty fileProperty : fileList) {
            // Matching uses the exact string each task returned, so a task that returns anything
            // other than its file's name leaves that file in the source directory.
            if (fileProperty.getFileName().startsWith("BOSS_M2MUSERSTATUS_") && doneFiles.contains(fileProperty.getFileName())) {
                FileTools.moveFile(filePath, fileBackupPath,
                        fileProperty.getFileName(), true);
            }
        }
    }

    /**
     * This is the same source directory that GroupMemInsertServiceImpl reads, which is why each
     * service filters by its own name prefixes.
     */
    private String getNGBossFilePath() {
        return Constants.COMMON_ORDER_REL_LOCAL_SRCPATH;
    }

    private String getNGBossBackupPath() {
        return Constants.COMMON_ORDER_REL_LOCAL_BACKPATH;
    }
}
