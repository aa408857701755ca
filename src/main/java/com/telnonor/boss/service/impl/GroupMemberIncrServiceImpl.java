/*
 * Parses group member personal status files in two jobs. The incremental job hands QUERY_GRPPERSON
 * files, with an account status lookup, to NBGroupMemberIncrCallableService. It hands M2M_PERSON_
 * files, with a package lookup, to PNGroupMemberIncrCallableService. The full job hands
 * M2MALL_PERSON_ files to PNGroupMemberFullCallableService. Lookups are read from the database
 * once per run and shared by every task of that run. Each job runs on its own ten-thread pool, and
 * a file leaves the shared source directory only when a task returns its name.
 */
package com.telnonor.boss.service.impl;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.boss.service.GroupMemberIncrService;
import com.telnonor.boss.service.NBGroupMemberIncrCallableService;
import com.telnonor.boss.service.PNGroupMemberFullCallableService;
import com.telnonor.boss.service.PNGroupMemberIncrCallableService;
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
 * Dispatches NGBOSS member personal status files by name prefix, one task per file. It waits for
 * all of them, then moves the files whose task returned to the backup directory.
 */
@Service("groupMemberIncrService")
@Transactional
public class GroupMemberIncrServiceImpl implements GroupMemberIncrService {
    private final static Logger logger = LoggerFactory.getLogger(GroupMemberIncrServiceImpl.class);
    @Autowired
    private IbatisSearchService ibatisSearchService;
    @Autowired
    TaskService taskService;

    @Override
    public void analyseGroupMemberFiles(){
        String filePath = getNGBossFilePath();
        logger.info("获取NGBOSS成员个人状态信息文件路径：{}", filePath);
        String fileBackupPath = getNGBossBackupPath();
        logger.info("获取NGBOSS成员个人状态信息文件备份路径：{}", fileBackupPath);
        // Loaded before the empty check, so the dictionary query runs even on an empty directory;
        // the package map is loaded only after files are found.
        Map<String,String> accountStatusMap = getAccountStatusMap();
        List<FileProperty> fileList = FileTools.listFile(filePath,0);

        if(CollectionUtils.isEmpty(fileList)){
            logger.warn("没有需要处理的NGBOSS成员状态信息文件!");
            return;
        }
        Stopwatch sw = Stopwatch.begin();

        //创建一个线程池
        final ExecutorService exec = Executors.newFixedThreadPool(10);
        final CompletionService<String> serv = new ExecutorCompletionService<String>(exec);
        int threadCount = 0;
        Set<String> doneFiles = new HashSet<String>();
        // The package map is queried once here, and the same instance goes to every PN task.
        Map<String,String> validPkgs = getValidPackageMap();
        for(FileProperty fileProperty : fileList){
            if(fileProperty.getFileName().startsWith("QUERY_GRPPERSON")) {
                // Only the NB task gets the account status map; the PN task gets the package map
                // instead.
                serv.submit(new NBGroupMemberIncrCallableService(fileProperty,accountStatusMap,ibatisSearchService,taskService,filePath,fileBackupPath));
            } else if (fileProperty.getFileName().startsWith("M2M_PERSON_")) {
                serv.submit(new PNGroupMemberIncrCallableService(fileProperty,validPkgs,ibatisSearchService,taskService,filePath,fileBackupPath));
            } else
                continue;

            // threadCount counts submissions only. For example, five files with one
            // QUERY_GRPPERSON and two M2M_PERSON_ give threadCount 3 and three takes below.
            threadCount++;
        }
        // Each take() blocks until another task completes. A task that threw is printed, its file
        // is not moved, and the remaining results are still awaited.
        for (int i = 0; i < threadCount; i++) {
            try {
                String doneFile = serv.take().get();
                doneFiles.add(doneFile);
                logger.info("------------"+doneFile);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        logger.info("service.shutdown()");
        // shutdown() accepts no new work and lets running tasks finish; the pool is local to this
        // call.
        exec.shutdown();
        logger.info("[处理NGBOSS成员状态信息文件] 分析文件信息到临时表耗时 {} ms",sw.stop());

        logger.info("迁移[{}]系列数据文件到备份目录...","QUERY_GRPPERSON");
        // Moves both prefixes, though the log names only QUERY_GRPPERSON. Files whose task failed
        // stay in place.
        for (FileProperty fileProperty : fileList) {
            if ((fileProperty.getFileName().startsWith("QUERY_GRPPERSON") || fileProperty.getFileName().startsWith("M2M_PERSON_"))
                    && doneFiles.contains(fileProperty.getFileName())) {
                FileTools.moveFile(filePath, fileBackupPath, fileProperty.getFileName(),true);
            }
        }
    }

    private String getNGBossFilePath(){
        return Constants.COMMON_ORDER_REL_LOCAL_SRCPATH;
    }

    private String getNGBossBackupPath(){
        return Constants.COMMON_ORDER_REL_LOCAL_BACKPATH;
    }

    /**
     * Maps dictionary display name to code for ACCOUNT_STATUS rows; a repeated name keeps the code
     * from the last row read.
     */
    private Map<String,String> getAccountStatusMap(){
        Map<String,Object> param = new HashMap<String,Object>();
        param.put("dictTypeCode","ACCOUNT_STATUS");
        List list = ibatisSearchService.find("getDictDataAsMap",param);
        Map<String,String> newAccountStatusMap = new HashMap<String,String>();
        for(Object obj:list){
            Map<String,String> map = (Map<String,String>)obj;
            newAccountStatusMap.put(map.get("DICT_DATA_NAME"),map.get("DICT_DATA_CODE"));
        }
        return newAccountStatusMap;
    }


    /**
     * Maps package code to name. Both columns must be non-null because toString is called on each,
     * and a repeated code keeps the last name.
     */
    private Map<String,String> getValidPackageMap(){
        Map<String,String> returnValue = new HashMap<String,String>();
        List<Object> allPersonalPkgs = ibatisSearchService.find("findAllPersonalPkgs", null);
        for (Object obj : allPersonalPkgs) {
            Map<String,Object> m = (Map<String,Object>)obj;
            returnValue.put(m.get("PACKAGE_CODE").toString(), m.get("PACKAGE_NAME").toString());

        }
        return returnValue;
    }

    /*全量处理部分*/

    @Override
    public void analyseGroupMemberFullFiles(){
        // The full job handles only the M2MALL_PERSON_ prefix and needs no account status lookup,
        // so no dictionary query runs here.
        String filePath = getNGBossFilePath();
        logger.info("获取全量专网专号个人信息文件路径：{}", filePath);
        String fileBackupPath = getNGBossBackupPath();
        logger.info("获取全量专网专号个人信息文件备份路径：{}", fileBackupPath);

        List<FileProperty> fileList = FileTools.listFile(filePath,0);

        if(CollectionUtils.isEmpty(fileList)){
            logger.warn("没有需要处理的全量专网专号个人信息文件!");
            return;
        }
        Stopwatch sw = Stopwatch.begin();

        //创建一个线程池
        final ExecutorService exec = Executors.newFixedThreadPool(10);
        final CompletionService<String> serv = new ExecutorCompletionService<String>(exec);
        int threadCount = 0;
        Set<String> doneFiles = new HashSet<String>();
        // Queried after the empty check, unlike the account map in the incremental job.
        Map<String,String> validPkgs = getValidPackageMap();
        for(FileProperty fileProperty : fileList){
            if (fileProperty.getFileName().startsWith("M2MALL_PERSON_")) {
                serv.submit(new PNGroupMemberFullCallableService(fileProperty,validPkgs,ibatisSearchService,taskService,filePath,fileBackupPath));
            } else {
                continue;
            }

            threadCount++;
        }
        for (int i = 0; i < threadCount; i++) {
            try {
                // Same collection rule as the incremental job: failures and interrupts are
                // printed, and only returned names reach doneFiles.
                String doneFile = serv.take().get();
                doneFiles.add(doneFile);
                logger.info("------------"+doneFile);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        logger.info("service.shutdown()");
        exec.shutdown();
        // The time covers submission through the last take; the moves below are excluded.
        logger.info("[处理NGBOSS成员状态信息文件] 分析文件信息到临时表耗时 {} ms",sw.stop());

        logger.info("迁移[{}]系列数据文件到备份目录...","M2MALL_PERSON_");
        for (FileProperty fileProperty : fileList) {
            // A file whose task failed stays in the source directory and is listed again by the
            // next call.
            if (fileProperty.getFileName().startsWith("M2MALL_PERSON_") && doneFiles.contains(fileProperty.getFileName())) {
                FileTools.moveFile(filePath, fileBackupPath, fileProperty.getFileName(),true);
            }
        }
    }

}
