/*
 * Parses group-member package files from the shared source directory in two modes, each on a
 * ten-thread pool, then moves files whose task returned their name to the backup directory. Before
 * listing files, analyseGroupMemFiles loads an account-status name-to-code map from the dictionary
 * table, a package code-to-name map from the database and a product-to-APN map from Redis. It
 * hands QUERY_GRPMEM files to NBGroupMemInsertCallableService and M2M_GRPMEM_ files to
 * PNGroupMemInsertCallableService. analyseGroupMemFullFiles loads only the package and APN maps
 * and routes 9105ALL_GRPMEMPERSON_ and M2MALL_GRPMEMPERSON_ files to the full-load tasks. Both
 * methods submit, take one result per task, shut the pool down, then move.
 */
package com.telnonor.boss.service3.impl;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.boss.service2.callable.NBGroupMemFullInsertCallableService;
import com.telnonor.boss.service2.callable.PNGroupMemFullInsertCallableService;
import com.telnonor.boss.service3.GroupMemInsertServicev3;
import com.telnonor.boss.service3.callable.NBGroupMemInsertCallableService;
import com.telnonor.boss.service3.callable.PNGroupMemInsertCallableService;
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

/**
 * * <p>Title: 解析NGBOSS成员套餐信息数据文件</p>
 */
@Service("groupMemInsertServicev3")
@Transactional
public class GroupMemInsertServicev3Impl implements GroupMemInsertServicev3 {

    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(GroupMemInsertServicev3Impl.class);

    /**
     * Ibatis查询接口
     */
    @Autowired
    IbatisSearchService ibatisSearchService;

//  任务服务, 传给文件处理任务

    @Autowired
    TaskService taskService;


    /**
     * @see com.telnonor.boss.service3.GroupMemInsertServicev3#analyseGroupMemFiles()
     */
    @Override
    public void analyseGroupMemFiles() {
//        初始化-获取文件目录-文件路径地址
        String filePath = getNGBossFilePath();
        logger.info("获取NGBOSS成员套餐信息文件路径：{}", filePath);

//        初始化 备份路径
        String fileBackupPath = getNGBossBackupPath();
        logger.info("获取NGBOSS成员套餐信息文件备份路径：{}", fileBackupPath);

        // 初始化 用户状态文件映射表(从数据库字典表获取)
        Map<String, String> accountStatusMap = getAccountStatusMap();
        // Added after the dictionary load, so it replaces any dictionary row with the same name.
        // Only the incremental NB tasks receive this map.
        accountStatusMap.put("沉默期待激活", "US41");

        // 初始化 有效产品映射(从数据库获取)
        Map<String, String> validPkgs = getValidPackageMap();

        //初始化 产品apn映射列表 (从redis获取)
        Map<String, String> prodApn = getProdApnMap();

//        处理 src_path 目录
//        待处理文件 list
        List<FileProperty> fileList = FileTools.listFile(filePath, 0);

        // 文件非空 否则返回
        if (CollectionUtils.isEmpty(fileList)) {
            logger.warn("没有需要处理的NGBOSS成员套餐信息文件!");
            // The three lookups above have already run by this point, even when there is no file
            // to process.
            return;
        }

        //  统计文件分析入库所用的时间
        Stopwatch sw = Stopwatch.begin();

        //  创建一个线程池
        ExecutorService exec = Executors.newFixedThreadPool(10);
        //  创建一个承接上面创建的线程池的完成服务
        CompletionService<String> serv = new ExecutorCompletionService<>(exec);

//        任务计数 代表已提交的线程任务数量
        int threadCount = 0;
        // Filled with each task's returned string; the move loop compares these by exact string to
        // file names.
        Set<String> doneFiles = new HashSet<>();

        // Only QUERY_GRPMEM and M2M_GRPMEM_ files get a task. threadCount counts exactly those
        // submissions, and the take loop relies on it.
        for (FileProperty fileProperty : fileList) {

            //  GrpMem文件
            if (fileProperty.getFileName().startsWith("QUERY_GRPMEM")) {
                //  线程创建
                serv.submit(new NBGroupMemInsertCallableService(fileProperty, accountStatusMap, validPkgs, prodApn, ibatisSearchService, taskService,filePath,fileBackupPath));
                //  任务计数
                threadCount++;

            } else if (fileProperty.getFileName().startsWith("M2M_GRPMEM_")) {
                // PN tasks get only the package map, while the status and APN maps go to NB tasks
                // alone. The same map instances are passed to every task; nothing is copied here.
                serv.submit(new PNGroupMemInsertCallableService(fileProperty, validPkgs, ibatisSearchService, taskService, filePath, fileBackupPath));
                threadCount++;
            }
        }


        // Waits once per submitted task, in completion order; a task that throws is printed and
        // skipped, so its name never enters doneFiles.
        for (int i=0; i< threadCount; i++) {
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
        // Called only after the take loop, so the per-call pool accepts no more work and its
        // threads end once idle.
        exec.shutdown();

        logger.info("[处理NGBOSS套餐信息文件] 分析文件信息到临时表耗时 {} ms", sw.stop());


        //  文件解析、处理完毕后，将完成处理的文件移至备份目录
        logger.info("迁移[{}]系列数据文件到备份目录...","QUERY_GRPMEM");
        // Runs only after all tasks have ended, so no file is moved while a task still reads it.
        // Files whose task failed stay in the source directory.
        for (FileProperty fileProperty : fileList) {
            // Moves M2M_GRPMEM_ files as well, although the log line above names only
            // QUERY_GRPMEM. A name returned by a task but lacking both prefixes is not moved.
            if ((fileProperty.getFileName().startsWith("QUERY_GRPMEM") || fileProperty.getFileName().startsWith("M2M_GRPMEM_"))
                    && doneFiles.contains(fileProperty.getFileName())) {
                FileTools.moveFile(filePath, fileBackupPath, fileProperty.getFileName(), true);
            }
        }




    }



    /**
     * @see com.telnonor.boss.service3.GroupMemInsertServicev3#analyseGroupMemFullFiles()
     */
    @Override
    public void analyseGroupMemFullFiles() {
//        初始化-获取文件目录-文件路径地址
        String filePath = getNGBossFilePath();
        logger.info("获取NGBOSS成员套餐信息文件路径：{}", filePath);

//        初始化 备份路径
        String fileBackupPath = getNGBossBackupPath();
        logger.info("获取NGBOSS成员套餐信息文件备份路径：{}", fileBackupPath);

//      初始化 有效产品映射 (从数据库获取)
        Map<String, String> validPkgs = getValidPackageMap();

//        初始化 产品apn映射列表 (从redis获取)
        Map<String, String> prodApn = getProdApnMap();

//        处理 src_path 目录
//        待处理文件 list
        List<FileProperty> fileList = FileTools.listFile(filePath, 0);

        // 文件非空 否则返回
        if (CollectionUtils.isEmpty(fileList)) {
            logger.warn("没有需要处理的NGBOSS成员套餐信息文件!");
            return;
        }

//        统计文件分析入库所用的时间
        Stopwatch sw = Stopwatch.begin();

//        创建一个线程池
        ExecutorService exec = Executors.newFixedThreadPool(10);
//        创建一个承接上面创建的线程池的完成服务
        CompletionService<String> serv = new ExecutorCompletionService<>(exec);
//        任务计数
        int threadCount = 0;
        Set<String> doneFiles = new HashSet<>();

        // Full-load files use the service2 task classes. The incremental prefixes get no task
        // here, and no name can start with both an incremental and a full-load prefix, so the two
        // methods never claim the same file.
        for (FileProperty fileProperty : fileList) {

            //  全量GrpMem文件, 由全量任务解析入库
            if (fileProperty.getFileName().startsWith("9105ALL_GRPMEMPERSON_")) {
                serv.submit(new NBGroupMemFullInsertCallableService(fileProperty, validPkgs, prodApn, ibatisSearchService, taskService, filePath, fileBackupPath));
                //  任务计数
                threadCount++;

            } else if (fileProperty.getFileName().startsWith("M2MALL_GRPMEMPERSON_")) {
                serv.submit(new PNGroupMemFullInsertCallableService(fileProperty, validPkgs, ibatisSearchService, taskService, filePath, fileBackupPath));
                threadCount++;
            }
        }


        for (int i=0; i< threadCount; i++) {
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

        logger.info("[处理NGBOSS套餐信息文件] 分析文件信息到临时表耗时 {} ms", sw.stop());


//        文件解析、处理完毕后，将完成处理的文件移至备份目录
        logger.info("迁移[{}]系列数据文件到备份目录...","9105ALL_GRPMEMPERSON_");
        for (FileProperty fileProperty : fileList) {
            // Runs after the take loop, so a file moves only once its task has returned its name.
            // Files of failed tasks stay in the source directory and are listed again on the next
            // call.
            if ((fileProperty.getFileName().startsWith("9105ALL_GRPMEMPERSON_") || fileProperty.getFileName().startsWith("M2MALL_GRPMEMPERSON_"))
                    && doneFiles.contains(fileProperty.getFileName())) {
                FileTools.moveFile(filePath, fileBackupPath, fileProperty.getFileName(), true);
            }
        }

    }






    /*----------------------------------------------------------------
                     private methods
     ----------------------------------------------------------------*/


    /**
     * * <p>Description: 获取Boss成员文件存放路径</p>
     *
     * @return Boss文件存放路径
     */
    private String getNGBossFilePath() {
        return Constants.COMMON_ORDER_REL_LOCAL_SRCPATH;
    }


    /**
     * * <p>Description: 获取Boss文件备份路径</p>
     *
     * @return Boss文件备份路径
     */
    private String getNGBossBackupPath() {
        return Constants.COMMON_ORDER_REL_LOCAL_BACKPATH;
    }

    /**
     * * <p>Description: 查询字典表中的用户状态</p>
     *
     * @return Map<String, String> <字典名称, 字典编码>
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> getAccountStatusMap() {
        // Queries rows of dictionary type ACCOUNT_STATUS and keys them by DICT_DATA_NAME. If two
        // rows share a name, the later one in the result wins.
        Map<String, Object> param = new HashMap<>();
        param.put("dictTypeCode", "ACCOUNT_STATUS");
        List<Map<String, String>> list = ibatisSearchService.find("getDictDataAsMap", param);
        Map<String, String> newAccountStatusMap = new HashMap<>();
        for (Map<String, String> map : list) {
            newAccountStatusMap.put(map.get("DICT_DATA_NAME"), map.get("DICT_DATA_CODE"));
        }
        return newAccountStatusMap;
    }

    /**
     * * <p>Description: 查询所有个人套餐</p>
     *
     * @return Map<String, String> <套餐编码, 套餐名称>
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> getValidPackageMap() {
        Map<String, String> returnValue = new HashMap<>();
        // Passes no parameters. Values go through toString, so a row lacking PACKAGE_CODE or
        // PACKAGE_NAME throws NullPointerException out of the calling method before any file is
        // listed. With duplicate codes, the last name is kept.
        List<Map<String, Object>> allPersonalPkgs = ibatisSearchService.find("findAllPersonalPkgs", null);
        for (Map<String, Object> m : allPersonalPkgs) {
            returnValue.put(m.get("PACKAGE_CODE").toString(), m.get("PACKAGE_NAME").toString());
        }
        return returnValue;
    }



    /**
     * * <p>Description: 读取缓存中的 <产品-APN> 映射</p>
     *
     * @return Map<String, String> 出错时返回空HashMap
     */
    private Map<String, String> getProdApnMap() {
        Jedis jedis = null;
        Map<String, String> returnValue = new HashMap<>();
        try {
            // hgetAll returns every field and value of the Redis hash, or an empty map when the
            // key is absent. On any exception the initial empty map is returned, so tasks get no
            // APN entries instead of the call failing.
            jedis = JredisClient.getConn();
            returnValue = jedis.hgetAll(Constants.KEYS_PRODUCT_APN_REL);
        } catch (Exception e) {
            logger.error("处理NGBOSS套餐信息文件，获取产品-apn快照出错，无法产生号码-apn快照！");
        } finally {
            // Runs on both paths; if getConn threw, closeConn receives null.
            JredisClient.closeConn(jedis);
        }
        return returnValue;
    }


}
