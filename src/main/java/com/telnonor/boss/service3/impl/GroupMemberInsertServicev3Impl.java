/*
 * Loads member and personal-info data files from a shared source directory into the database in
 * parallel, then moves each handled file to a backup directory. Each of the three public methods
 * runs the same sequence. It resolves both directories from Constants and lists the source
 * directory. It submits one callable per file whose name has the method's prefix to a ten-thread
 * pool and calls take() once per submitted task. It then shuts the pool down and moves only files
 * whose names came back from a task. The incremental and 9105 tasks get an account-status map; the
 * full-load tasks get a package-code-to-name map.
 */
package com.telnonor.boss.service3.impl;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.boss.service2.callable.PNGroupMemberFullInsertCallableService;
import com.telnonor.boss.service3.GroupMemberInsertServicev3;
import com.telnonor.boss.service3.callable.NBGroupMemberInsertCallableService;
import com.telnonor.boss.service3.callable.PNPersonMemberInsertCallableService;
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
 * [描述] 构造集团成员数据入库服务实现类
 *
 */
@Service("groupMemberInsertServicev3")
@Transactional
public class GroupMemberInsertServicev3Impl implements
        GroupMemberInsertServicev3 {
    // 日志记录
    private static final Logger logger = LoggerFactory
            .getLogger(GroupMemberInsertServicev3Impl.class);

    // Ibatis数据库搜索服务类
    @Autowired
    private IbatisSearchService ibatisSearchService;

    /**
     * 任务服务接口
     */
    @Autowired
    TaskService taskService;

    /**
     * [描述] 处理集团成员信息
     */
    @Override
    public void analyseGroupMemberFiles() {
        String filePath = getNGBossFilePath();
        logger.info("获取9105集团成员状态信息文件路径：{}", filePath);

        String fileBackupPath = getNGBossBackupPath();
        logger.info("获取9105集团成员状态信息文件备份路径：{}", fileBackupPath);

        // 初始化账户状态 key值：账户状态，value状态编码
        Map<String, String> accountStatusMap = getAccountStatusMap();

        // 构造当前文件
        List<FileProperty> fileList = FileTools.listFile(filePath, 0);

        // 如果当前目录不存在系列数据文件
        if (CollectionUtils.isEmpty(fileList)) {
            // An empty listing returns before any pool is created, so no threads start and nothing
            // is moved.
            logger.warn("没有需要处理的9105集团成员状态信息文件!");
            return;
        }
        // Timing starts here, so the logged duration covers the package query, task submission and
        // the wait for every task, but not the listing or the account-status query.
        Stopwatch sw = Stopwatch.begin();
        // 构造服务编排线程池
        ExecutorService exec = Executors.newFixedThreadPool(10);
        // The completion service hands back tasks in finish order rather than submit order, so one
        // slow file does not delay recording the ones already done.
        CompletionService<String> serv = new ExecutorCompletionService<String>(
                exec);
        // 已提交的任务数
        int threadCount = 0;
        // Holds the strings returned by finished tasks; the backup loop compares them with file
        // names, so a file is moved only if its task returns exactly that file's name.
        Set<String> doneFiles = new HashSet<>();

        // 套餐编码映射
        getValidPackageMap();
        // The prefix QUERY_GRPPERSON has the same value as
        // NGBossConstants.NGBOSS_QUERY_GRPPERSON_REFIX; with more matching files than ten threads,
        // the extra tasks wait in the pool's queue.
        for (FileProperty fileProperty : fileList) {
            // 判断是否为系列文件
            if (fileProperty.getFileName().startsWith("QUERY_GRPPERSON")) {
                // Every task receives the same accountStatusMap instance and both directory paths.
                serv.submit(new NBGroupMemberInsertCallableService(
                        fileProperty, accountStatusMap,
                        ibatisSearchService, taskService, filePath, fileBackupPath
                ));
                threadCount++;
            }
        }
        // take() blocks until a task ends, so this must run exactly threadCount times; one extra
        // pass would wait forever. A task that throws surfaces as ExecutionException and is
        // printed, and the loop goes on; that task's file is not moved below.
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
        // shutdown() only refuses new submissions and lets running tasks finish; it does not wait
        // for them.
        exec.shutdown();
        logger.info("[处理9105集团成员状态信息文件] 分析文件信息到临时表耗时 {} ms",
                sw.stop());
        logger.info("迁移[{}]系列数据文件到备份目录...",
                "QUERY_GRPPERSON");
        // Runs only after every task has returned. The prefix test must stay identical to the one
        // in the submit loop, so only files handed to tasks, and whose task returned, are moved.
        for (FileProperty fileProperty : fileList) {
            // 判断当前文件是否为系列文件
            if (fileProperty.getFileName().startsWith("QUERY_GRPPERSON") && doneFiles.contains(fileProperty.getFileName())) {
                // 将已处理的文件移动至备份目录
                FileTools.moveFile(filePath, fileBackupPath,
                        fileProperty.getFileName(), true);
            }
        }
        return;
    }

    /**
     * [描述] 处理完整量文件
     */
    @Override
    public void analyseGroupMemberFullFiles() {
        String filePath = getNGBossFilePath();
        logger.info("获取全量专网专号个人信息文件路径：{}", filePath);

        String fileBackupPath = getNGBossBackupPath();
        logger.info("获取全量专网专号个人信息文件备份路径：{}", fileBackupPath);

        // 构造当前文件
        List<FileProperty> fileList = FileTools.listFile(filePath, 0);

        // 如果当前目录不存在系列数据文件
        if (CollectionUtils.isEmpty(fileList)) {
            logger.warn("没有需要处理的全量专网专号个人信息文件!");
            return;
        }
        Stopwatch sw = Stopwatch.begin();
        // 构造服务编排线程池
        ExecutorService exec = Executors.newFixedThreadPool(10);
        CompletionService<String> serv = new ExecutorCompletionService<String>(
                exec);
        // 已提交的任务数
        int threadCount = 0;
        Set<String> doneFiles = new HashSet<>();

        // 套餐编码映射
        Map<String, String> validPkgs = getValidPackageMap();
        // Matches M2MALL_PERSON_, the value of NGBossConstants.NGBOSS_PER_ALL_GRPMEM_PREFIX;
        // unlike the other two methods, the tasks get the package map instead of the
        // account-status map.
        for (FileProperty fileProperty : fileList) {
            if (fileProperty.getFileName().startsWith("M2MALL_PERSON_")) {
                // validPkgs is built once before the loop from the findAllPersonalPkgs query and
                // the same instance is shared by every task.
                serv.submit(new PNGroupMemberFullInsertCallableService(fileProperty, validPkgs, ibatisSearchService, taskService, filePath, fileBackupPath));
                threadCount++;
            }
        }
        
        // Same collection rule as above: exactly threadCount take() calls, and a task that throws
        // leaves its file in the source directory, where the next call will list it again.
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
        exec.shutdown();
        logger.info("[处理NGBOSS成员状态信息文件] 分析文件信息到临时表耗时 {} ms",
                sw.stop());
        logger.info("迁移[{}]系列数据文件到备份目录...",
                "M2MALL_PERSON_");
        // The prefix here has to stay identical to the submit test above so that only files given
        // to a task are candidates for moving.
        for (FileProperty fileProperty : fileList) {
            // 判断当前文件是否为系列文件
            if (fileProperty.getFileName().startsWith(
            		"M2MALL_PERSON_") && doneFiles.contains(fileProperty.getFileName())) {
                // 将已处理的文件移动至备份目录
                FileTools.moveFile(filePath, fileBackupPath,
                        fileProperty.getFileName(), true);
            }
        }
        return;
    }

    /**
     * [描述] 处理专网专号个人信息增量文件
     */
    @Override
    public void analysePNPersonIncrFiles() {
        String filePath = getNGBossFilePath();
        logger.info("获取专网专号个人信息文件路径：{}", filePath);

        String fileBackupPath = getNGBossBackupPath();
        logger.info("获取专网专号个人信息文件备份路径：{}", fileBackupPath);

        // Built before the listing, so the dictionary query runs even when the directory turns out
        // to be empty.
        Map<String, String> accountStatusMap = getAccountStatusMap();

        // 构造当前文件
        List<FileProperty> fileList = FileTools.listFile(filePath, 0);

        // 如果当前目录不存在系列数据文件
        if (CollectionUtils.isEmpty(fileList)) {
            logger.warn("没有需要处理的专网专号个人信息文件!");
            return;
        }
        Stopwatch sw = Stopwatch.begin();
        // 构造服务编排线程池
        ExecutorService exec = Executors.newFixedThreadPool(10);
        CompletionService<String> serv = new ExecutorCompletionService<String>(
                exec);
        // 已提交的任务数
        int threadCount = 0;
        Set<String> doneFiles = new HashSet<>();

        // 套餐编码映射
        getValidPackageMap();
        // Two prefixes are accepted, matching BOSS_SN_CARD_GROUP_MEMBER_PREFIX and
        // INDEP_BOSS_SN_CARD_GROUP_MEMBER_PREFIX. A full-load file such as M2MALL_PERSON_x is not
        // picked up here, because its fourth character is A, not _.
        for (FileProperty fileProperty : fileList) {
            // 判断是否为系列文件
            if (fileProperty.getFileName().startsWith("M2M_PERSON_")
            		|| fileProperty.getFileName().startsWith("IOT_M2M_PERSON_GD_")) {
                serv.submit(new PNPersonMemberInsertCallableService(
                        fileProperty, accountStatusMap, 
                        ibatisSearchService, taskService, filePath,fileBackupPath));
                threadCount++;
            }
        }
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
        exec.shutdown();
        logger.info("[处理专网专号个人信息文件] 分析文件信息到临时表耗时 {} ms",
                sw.stop());
        
        // The log names only M2M_PERSON_, but the loop below also moves IOT_M2M_PERSON_GD_ files.
        logger.info("迁移[{}]系列数据文件到备份目录...",
        		"M2M_PERSON_");
        // Uses the same two prefixes as the submit test, combined with the doneFiles check.
        for (FileProperty fileProperty : fileList) {
            // 判断当前文件是否为系列文件
            if ((fileProperty.getFileName().startsWith("M2M_PERSON_")
            		|| fileProperty.getFileName().startsWith("IOT_M2M_PERSON_GD_"))
                    && doneFiles.contains(fileProperty.getFileName())) {
                // 将已处理的文件移动至备份目录
                FileTools.moveFile(filePath, fileBackupPath,
                        fileProperty.getFileName(), true);
            }
        }
        return;
    }
    
    /**
     * 获取数据文件目录
     * @return
     */
    private String getNGBossFilePath(){
    	// Both directories come from fixed constants, so all three methods read from and move into
    	// the same pair of directories and tell their files apart only by name prefix.
    	return Constants.COMMON_ORDER_REL_LOCAL_SRCPATH;
    }
    
    /**
     * 获取备份目录
     * @return
     */
    private String getNGBossBackupPath(){
    	return Constants.COMMON_ORDER_REL_LOCAL_BACKPATH;
    }
    
    /**
     * 账户状态映射
     * <账户状态名称 > 账户状态编码映射
     * @return
     */
    private Map<String, String> getAccountStatusMap(){
    	// 初始化账户状态 key值：账户状态，value状态编码
        Map<String, Object> param = new HashMap<>();
        // Rows of dictionary type ACCOUNT_STATUS become name-to-code entries; if two rows share a
        // DICT_DATA_NAME, the later row's code overwrites the earlier one.
        param.put("dictTypeCode", "ACCOUNT_STATUS");
        List list = ibatisSearchService.find("getDictDataAsMap", param);
        // 构造新账户状态
        Map<String, String> newAccountStatusMap = new HashMap<>();
    	for(Object obj : list){
    		// Each row must be a Map; any other element type throws ClassCastException here.
    		Map<String, String> map = (Map<String, String>) obj;
    		newAccountStatusMap.put(map.get("DICT_DATA_NAME")
        			, map.get("DICT_DATA_CODE"));
    	}
    	return newAccountStatusMap;
    }
    
    /**
     * 获取个人套餐编码映射
     * <套餐编码，套餐名称 >映射
     * @return
     */
    private Map<String, String> getValidPackageMap(){
    	Map<String, String> returnValue = new HashMap<String, String>();
    	// The query takes a null parameter. Each PACKAGE_CODE and PACKAGE_NAME is converted with
    	// toString(), so a row with either column null throws NullPointerException and no map is
    	// returned. A repeated code keeps the last name read.
    	List<Object> allPersonalPkgs = ibatisSearchService.find("findAllPersonalPkgs", null);
    	for(Object obj : allPersonalPkgs){
    		Map<String,Object> m = (Map<String,Object>)obj;
    		returnValue.put(m.get("PACKAGE_CODE").toString()
    				, m.get("PACKAGE_NAME").toString());
    	}
    	return returnValue;
    }
}
