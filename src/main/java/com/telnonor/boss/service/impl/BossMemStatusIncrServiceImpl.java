/*
 * Processes daily incremental user status files from a shared source directory. Each file whose
 * name starts with BOSS_M2MUSERSTATUS_ becomes a BossMemStatusIncrCallableService task on a
 * ten-thread pool. The caller waits for every task, then moves to the backup directory those files
 * whose task returned their name. Source and backup paths are the same constants the other file
 * services in this package use, so they all list one directory and each picks out its own
 * prefixes.
 */
package com.telnonor.boss.service.impl;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.boss.service.BossMemStatusIncrCallableService;
import com.telnonor.boss.service.BossMemStatusIncrService;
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

/**
 * 处理NGboss物联卡用户状态日增量同步文件
 */
@Service("bossMemStatusIncrService")
@Transactional
public class BossMemStatusIncrServiceImpl implements BossMemStatusIncrService {
    private final static Logger logger = LoggerFactory.getLogger(BossMemStatusIncrServiceImpl.class);
    @Autowired
    private IbatisSearchService ibatisSearchService;
    @Autowired
    TaskService taskService;

    @Override
    public void analyseGroupMemStatusFiles(){
        String filePath = getNGBossFilePath();
        logger.info("获取物联卡用户状态日增量同步文件路径：{}", filePath);
        String fileBackupPath = getNGBossBackupPath();
        logger.info("获取物联卡用户状态日增量同步文件备份路径：{}", fileBackupPath);
        // The listing holds files of every prefix, and filtering happens in the submit and move
        // loops. An empty or null list returns before any pool is created.
        List<FileProperty> fileList = FileTools.listFile(filePath,0);

        if(CollectionUtils.isEmpty(fileList)){
            logger.warn("没有需要处理的物联卡用户状态日增量同步文件!");
            return;
        }
        Stopwatch sw = Stopwatch.begin();
        //创建一个线程池
        final ExecutorService exec = Executors.newFixedThreadPool(10);
        final CompletionService<String> serv = new ExecutorCompletionService<String>(exec);
        int threadCount = 0;
        Set<String> doneFiles = new HashSet<String>();
        for(FileProperty fileProperty : fileList){
            if(fileProperty.getFileName().startsWith("BOSS_M2MUSERSTATUS_")) {
                serv.submit(new BossMemStatusIncrCallableService(fileProperty,ibatisSearchService,taskService,filePath,fileBackupPath));
                // threadCount counts only submitted tasks, so the wait loop below calls take()
                // exactly that many times. For example, four listed files with two matching the
                // prefix give two takes.
                threadCount++;
            }

        }
        for (int i = 0; i < threadCount; i++) {
            try {
                // take() yields tasks in completion order, not submission order. The returned
                // string is later matched against file names, so a task must return its file's
                // exact name for that file to be moved.
                String doneFile = serv.take().get();
                doneFiles.add(doneFile);
                logger.info("------------"+doneFile);
            } catch (InterruptedException e) {
                // An interrupted take or a failed task is printed and still uses up one iteration,
                // so the loop ends after threadCount passes.
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        logger.info("service.shutdown()");
        // shutdown() accepts no new work but lets anything still running finish. The pool is
        // local, so each call builds and drops its own.
        exec.shutdown();
        // The elapsed time covers submission through the last take, not the file moves below.
        logger.info("[处理物联卡用户状态日增量同步文件] 分析文件信息到临时表耗时 {} ms",sw.stop());

        logger.info("迁移[{}]系列数据文件到备份目录...","BOSS_M2MUSERSTATUS_");
        // Runs only after all tasks have completed, so no file is moved while a task still reads
        // it. Files whose task failed stay in the source directory.
        for (FileProperty fileProperty : fileList) {
            if(fileProperty.getFileName().startsWith("BOSS_M2MUSERSTATUS_") && doneFiles.contains(fileProperty.getFileName())) {
                FileTools.moveFile(filePath, fileBackupPath, fileProperty.getFileName(),true);
            }
        }
    }

    /**
     * Both path helpers return fixed constants, so listing and moving always use the same two
     * directories.
     */
    private String getNGBossFilePath(){
        return Constants.COMMON_ORDER_REL_LOCAL_SRCPATH;
    }

    private String getNGBossBackupPath(){
        return Constants.COMMON_ORDER_REL_LOCAL_BACKPATH;
    }
}
