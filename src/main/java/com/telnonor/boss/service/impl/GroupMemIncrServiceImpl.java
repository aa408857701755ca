/*
 * Runs two batch jobs over group member package files in the shared source directory. The
 * incremental job sends QUERY_GRPMEM files to NBGroupMemIncrCallableService and M2M_GRPMEM_ files
 * to PNGroupMemIncrCallableService. The full job sends 9105ALL_GRPMEMPERSON_ and
 * M2MALL_GRPMEMPERSON_ files to the NB and PN full-load tasks. Each job first loads the lookup
 * maps it needs once: account status codes from a dictionary query, package codes from a package
 * query, and product-to-APN pairs from a Redis hash. The same map instances go to every task.
 * Tasks run on a ten-thread pool, and only files whose name a task returned are moved to backup.
 */
package com.telnonor.boss.service.impl;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.boss.service.GroupMemIncrService;
import com.telnonor.boss.service.NBGroupMemFullCallableService;
import com.telnonor.boss.service.NBGroupMemIncrCallableService;
import com.telnonor.boss.service.PNGroupMemFullCallableService;
import com.telnonor.boss.service.PNGroupMemIncrCallableService;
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

@Service("groupMemIncrService")
@Transactional
public class GroupMemIncrServiceImpl implements GroupMemIncrService {
    private final static Logger logger = LoggerFactory.getLogger(GroupMemIncrServiceImpl.class);
    @Autowired
    IbatisSearchService ibatisSearchService;
    @Autowired
    TaskService taskService;

    @Override
    public void analyseGroupMemFiles(){
        String filePath = getNGBossFilePath();
        logger.info("获取NGBOSS成员套餐信息文件路径：{}", filePath);
        String fileBackupPath = getNGBossBackupPath();
        logger.info("获取NGBOSS成员套餐信息文件备份路径：{}", fileBackupPath);

        // These maps are built before the empty-directory check, so the dictionary query, package
        // query and Redis read all run even when there are no files.
        Map<String,String> accountStatusMap = getAccountStatusMap();
        Map<String,String> validPkgs = getValidPackageMap();
        // If the Redis read fails, this is an empty map and the run continues, so NB tasks then
        // receive no product-APN pairs.
        Map<String,String> prodApn = getProdApnMap();

        List<FileProperty> fileList = FileTools.listFile(filePath,0);

        if(CollectionUtils.isEmpty(fileList)){
            logger.warn("没有需要处理的NGBOSS成员套餐信息文件!");
            return;
        }
        Stopwatch sw = Stopwatch.begin();

        //创建一个线程池
        final ExecutorService exec = Executors.newFixedThreadPool(10);
        final CompletionService<String> serv = new ExecutorCompletionService<String>(exec);
        int threadCount = 0;
        Set<String> doneFiles = new HashSet<String>();
        for(FileProperty fileProperty : fileList){
            if(fileProperty.getFileName().startsWith("QUERY_GRPMEM")) {
                // Only QUERY_GRPMEM files get the account status and APN maps; the PN task below
                // receives just the package map.
                serv.submit(new NBGroupMemIncrCallableService(fileProperty,
                        accountStatusMap,
                        validPkgs,
                        prodApn,
                        ibatisSearchService,taskService,filePath,fileBackupPath));
            } else if (fileProperty.getFileName().startsWith("M2M_GRPMEM_")) {
                serv.submit(new PNGroupMemIncrCallableService(fileProperty,
                        validPkgs,
                        ibatisSearchService,taskService,filePath,fileBackupPath));
            }else {
                // Non-matching files skip the counter, so threadCount equals the number of
                // submitted tasks. For example, six files with two QUERY_GRPMEM and one
                // M2M_GRPMEM_ give threadCount 3.
                continue;
            }
            threadCount++;
        }
        for (int i = 0; i < threadCount; i++) {
            try {
                // Blocks for the next finished task in completion order. The returned string must
                // equal a listed file name for that file to be moved below.
                String doneFile = serv.take().get();
                doneFiles.add(doneFile);
                logger.info("------------"+doneFile);
            } catch (InterruptedException e) {
                // An interrupted take or a failed task is printed and the loop moves on, so one
                // bad file does not stop the others from being collected.
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        logger.info("service.shutdown()");
        // shutdown() accepts no new tasks but lets any still running finish. Each call builds and
        // drops its own pool.
        exec.shutdown();
        logger.info("[处理NGBOSS套餐信息文件] 分析文件信息到临时表耗时 {} ms",sw.stop());

        logger.info("迁移[{}]系列数据文件到备份目录...","QUERY_GRPMEM");
        // Moves both prefixes handled above, though the log line names only QUERY_GRPMEM. Runs
        // after every task has returned or failed; files whose task failed stay in place.
        for (FileProperty fileProperty : fileList) {
            if ((fileProperty.getFileName().startsWith("QUERY_GRPMEM") || fileProperty.getFileName().startsWith("M2M_GRPMEM_"))
                    && doneFiles.contains(fileProperty.getFileName())) {
                FileTools.moveFile(filePath,fileBackupPath,fileProperty.getFileName(),true);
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
     * Builds a reverse lookup from dictionary display name to code for ACCOUNT_STATUS rows. If two
     * rows share a name, the code of the row read last wins. Rows come back as maps and are cast
     * unchecked.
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
     * Maps package code to package name for every row of findAllPersonalPkgs. Both columns must be
     * non-null, since toString is called on each. A repeated code keeps the last name read.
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

        /* 全量处理部分 */

    @Override
    public void analyseGroupMemFullFiles(){
        // The full job loads no account status map. NB full tasks get packages and APN pairs,
        // while PN full tasks get packages only.
        String filePath = getNGBossFilePath();
        logger.info("获取NGBOSS成员套餐信息文件路径：{}", filePath);
        String fileBackupPath = getNGBossBackupPath();
        logger.info("获取NGBOSS成员套餐信息文件备份路径：{}", fileBackupPath);


        Map<String,String> validPkgs = getValidPackageMap();
        Map<String,String> prodApn = getProdApnMap();

        List<FileProperty> fileList = FileTools.listFile(filePath,0);

        if(CollectionUtils.isEmpty(fileList)){
            logger.warn("没有需要处理的NGBOSS成员套餐信息文件!");
            return;
        }
        Stopwatch sw = Stopwatch.begin();

        //创建一个线程池
        final ExecutorService exec = Executors.newFixedThreadPool(10);
        final CompletionService<String> serv = new ExecutorCompletionService<String>(exec);
        int threadCount = 0;
        Set<String> doneFiles = new HashSet<String>();
        for(FileProperty fileProperty : fileList){
            // Files matching neither full prefix are skipped before the counter, so threadCount
            // counts only these two kinds.
            if(fileProperty.getFileName().startsWith("9105ALL_GRPMEMPERSON_")) {
                serv.submit(new NBGroupMemFullCallableService(fileProperty,
                        validPkgs,
                        prodApn,
                        ibatisSearchService,taskService,filePath,fileBackupPath));
            } else if (fileProperty.getFileName().startsWith("M2MALL_GRPMEMPERSON_")) {
                serv.submit(new PNGroupMemFullCallableService(fileProperty,
                        validPkgs,
                        ibatisSearchService,taskService,filePath,fileBackupPath));
            }else {
                continue;
            }
            threadCount++;
        }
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
        exec.shutdown();
        logger.info("[处理NGBOSS套餐信息文件] 分析文件信息到临时表耗时 {} ms",sw.stop());

        logger.info("迁移[{}]系列数据文件到备份目录...","9105ALL_GRPMEMPERSON_");
        // Moves either full prefix, but only names present in doneFiles, after every task has
        // returned or failed.
        for (FileProperty fileProperty : fileList) {
            if ((fileProperty.getFileName().startsWith("9105ALL_GRPMEMPERSON_") || fileProperty.getFileName().startsWith("M2MALL_GRPMEMPERSON_"))
                    && doneFiles.contains(fileProperty.getFileName())) {
                FileTools.moveFile(filePath,fileBackupPath,fileProperty.getFileName(),true);
            }
        }
    }


    /**
     * Reads the whole Redis hash under KEYS_PRODUCT_APN_REL in one hgetAll. Any exception while
     * connecting or reading logs an error and yields the empty map created above, so callers get
     * an empty map instead of an exception. The finally block calls closeConn on both paths, even
     * when getConn threw and jedis is still null.
     */
    private Map<String,String> getProdApnMap(){
        Jedis jedis = null;
        Map<String,String> returnValue = new HashMap<String,String>();
        try {
            jedis = JredisClient.getConn();
            returnValue = jedis.hgetAll(Constants.KEYS_PRODUCT_APN_REL);
        } catch(Exception e) {
            logger.error("处理NGBOSS套餐信息文件，获取产品-apn快照出错，无法产生号码-apn快照！");
            return returnValue;
        }finally{
            JredisClient.closeConn(jedis);
        }
        return returnValue;
    }

}
