/*
 * Finds user-status daily increment files in the shared source directory, parses each one on a
 * ten-thread pool, then moves the finished ones to the backup directory.
 * analyseGroupMemStatusFiles lists the directory and submits one
 * BossMemStatusInsertCallableService for each file whose name starts with BOSS_M2MUSERSTATUS_ or
 * IOT_BOSS_M2MUSERSTATUS_, handing it the injected services and both paths. It then takes as many
 * results as it submitted, records the names the tasks return, shuts the pool down and moves
 * matching files. The move loop depends on the names collected in the take loop, so the take loop
 * must run first.
 */
package com.telnonor.boss.service3.impl;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.boss.service3.BossMemStatusInsertServicev3;
import com.telnonor.boss.service3.callable.BossMemStatusInsertCallableService;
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
 * * <p>Title: 物联卡用户状态日增量同步文件解析</p> * <p>Description: 处理 BOSS_M2MUSERSTATUS_ / IOT_BOSS_M2MUSERSTATUS_ 系列文件</p>
 */
@Service("bossMemStatusInsertServicev3")
@Transactional
public class BossMemStatusInsertServicev3Impl implements BossMemStatusInsertServicev3 {

    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(BossMemStatusInsertServicev3Impl.class);

    /**
     * Ibatis查询接口
     */
    @Autowired
    private IbatisSearchService ibatisSearchService;

    //  任务服务, 传给文件处理任务
    @Autowired
    TaskService taskService;

    /**
     * @see com.telnonor.boss.service3.BossMemStatusInsertServicev3#analyseGroupMemStatusFiles()
     */
    @Override
    public void analyseGroupMemStatusFiles() {
//        初始化-获取文件目录-文件路径地址
        String filePath = getNGBossFilePath();
        logger.info("获取物联卡用户状态日增量同步文件路径：{}", filePath);

//        初始化 备份路径
        String fileBackupPath = getNGBossBackupPath();
        logger.info("获取物联卡用户状态日增量同步文件备份路径：{}", fileBackupPath);

//        处理 src_path 目录
//        待处理文件 list
        List<FileProperty> fileList = FileTools.listFile(filePath, 0);

        // 文件非空 否则返回
        if (CollectionUtils.isEmpty(fileList)) {
            logger.warn("没有需要处理的物联卡用户状态日增量同步文件!");
            return;
        }

//        统计文件分析入库所用的时间
        Stopwatch sw = Stopwatch.begin();

        // 创建一个线程池
        ExecutorService exec = Executors.newFixedThreadPool(10);
        // 创建一个承接上面创建的线程池的完成服务
        CompletionService<String> serv = new ExecutorCompletionService<>(exec);

//        任务计数 代表已提交的线程任务数量
        int threadCount = 0;
        // Holds the strings returned by finished tasks; the move loop compares them to file names,
        // so a file moves only if some task returned exactly its name.
        Set<String> doneFiles = new HashSet<>();

        // Files with other prefixes get no task, so threadCount ends as the number of submissions,
        // not the list size; e.g. three files of which two match give threadCount 2.
        for (FileProperty fileProperty : fileList) {
            // 只处理用户状态文件
          if (!fileProperty.getFileName().startsWith("BOSS_M2MUSERSTATUS_")
                  && !fileProperty.getFileName().startsWith("IOT_BOSS_M2MUSERSTATUS_")) {
                continue;
            }
            // 线程创建
            serv.submit(new BossMemStatusInsertCallableService(fileProperty, ibatisSearchService, taskService, filePath, fileBackupPath));
            // 任务计数
            threadCount++;
        }

        // take() blocks until the next task ends, in completion order rather than submit order. A
        // task that throws surfaces as ExecutionException, is printed, and adds no name.
        for (int i = 0; i < threadCount; i++) {
            try {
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
        // shutdown() lets queued tasks finish but accepts no new ones; the pool is created per
        // call, so its threads end once idle.
        exec.shutdown();

        logger.info("[处理物联卡用户状态日增量同步文件] 分析文件信息到临时表耗时 {} ms", sw.stop());

        //  文件解析、处理完毕后，将完成处理的文件移至备份目录
        logger.info("迁移[{}]系列数据文件到备份目录...", "BOSS_M2MUSERSTATUS_");
        // Uses the same prefix test as the submit loop. It runs only after every task has ended,
        // so no task is still reading a file when it moves. Files whose task failed stay in
        // place.
        for (FileProperty fileProperty : fileList) {
            // Java binds && tighter than ||, so a file is skipped when it has neither prefix or no
            // task returned its name; e.g. IOT_BOSS_M2MUSERSTATUS_a returned by its task moves,
            // OTHER_a is skipped by the first half.
            if (!fileProperty.getFileName().startsWith("BOSS_M2MUSERSTATUS_")
                    && !fileProperty.getFileName().startsWith("IOT_BOSS_M2MUSERSTATUS_")
                    || !doneFiles.contains(fileProperty.getFileName())) {
                continue;
            }
            FileTools.moveFile(filePath, fileBackupPath, fileProperty.getFileName(), true);
        }
    }


    /**
     * * <p>Description: 获取NGBoss 物联卡用户状态日增量同步文件存放路径</p>
     *
     * @return NGBoss文件存放路径
     */
    private String getNGBossFilePath() {
        // GroupMemInsertServicev3Impl reads the same source and backup constants, so both services
        // list one directory and rely on name prefixes to pick their files.
        return Constants.COMMON_ORDER_REL_LOCAL_SRCPATH;
    }

    /**
     * * <p>Description: 获取NGBoss 物联卡用户状态日增量同步文件备份路径</p>
     *
     * @return NGBoss文件备份路径
     */
    private String getNGBossBackupPath() {
        return Constants.COMMON_ORDER_REL_LOCAL_BACKPATH;
    }


}
