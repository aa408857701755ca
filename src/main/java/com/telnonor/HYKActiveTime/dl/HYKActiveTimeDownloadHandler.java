/*
 * Decides which HYKActiveTime files to download and, after each download, queues an import task
 * handled by hYKActiveTimeImportHandler. filter lets a file through only when the version embedded
 * in its name is higher than the version stored in a Redis sorted set for that name's key.
 * downloadSucc saves the task and its history row, then writes the new version so later polls skip
 * this file. A single Jedis connection, opened in init and closed in destory, serves both methods.
 */
package com.telnonor.HYKActiveTime.dl;

import com.telnonor.base.dao.utils.UtilsEntity;
import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.redis.JredisClient;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;
import com.telnonor.task.utils.TaskConstants;

import java.util.Date;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

/**
 * HYKActiveTime标识文件版本-下载
 */
@Component(value = "hYKActiveTimeDownloadHandler")
public class HYKActiveTimeDownloadHandler extends DownloadHandler {

    private static Logger log = LoggerFactory.getLogger(HYKActiveTimeDownloadHandler.class);
    /**
     * 22 characters long, so the version is characters 22 to 29, and the Redis member is this
     * prefix plus characters 31 and 32; names shorter than 33 characters make substring throw.
     */
    private static String FILE_PREFIX = "CRM2WLY_HYKActiveTime_";

    /**
     * Shared by filter and downloadSucc for the bean's lifetime; a null connection makes filter
     * reject every file.
     */
    private Jedis jedis;
    
    @Autowired
    private TaskService taskService;

    /**
     * 初始化
     */
    @PostConstruct
    public void init() {
        jedis = JredisClient.getConn();
    }

    @PreDestroy
    public void destory() {
        JredisClient.closeConn(jedis);
    }

    public void downloadError(FTPFile file, String reason) {
        System.out.println("downloadError");
    }
    @Override
    public void downloadSucc(FTPFile file) {
        log.debug("动力100行业卡激活时间同步文件{}下载成功！", file.getName());
        
        log.debug("动力100行业卡激活时间同步文件{}入库任务！", file.getName());
        String path = getLocalPatch() + file.getName();
        
        AstTask astTask = new AstTask();
        astTask.setTaskApplication("HYKActiveTime"); 
        // The import side finds its work through this handler name and the local path stored as
        // task params.
        astTask.setTaskHandler("hYKActiveTimeImportHandler");
        astTask.setTaskParams(path); 
        astTask.setCreateDate(new Date());
        astTask.setExecuteDate(new Date());
        astTask.setStep(TaskConstants.TASK_STEP_DOWNLOAD);
        astTask.setState(TaskConstants.TASK_STATE_SUCCESS);

        AstHistTask astHistTask = new AstHistTask();
        UtilsEntity.copyEntity(astTask, astHistTask);
        
        try {
			astTask = taskService.saveTask(astTask);
			astHistTask.setBusinessId(astTask.getId());
	        astHistTask.setOrgId(astTask.getId());
	        
			taskService.saveHistTask(astHistTask);
		} catch (Exception e) {
			log.info("保存AstTask时出错", e);
			e.printStackTrace();
			return;
		}
        // For example, a name with version digits 12345678 is stored as score 1.2345678E7 under
        // this member, and zadd overwrites the previous score.
        String filePrefix = file.getName().substring(0, 22) + file.getName().substring(31, 33);
        // The version is stored only after the task is saved. If the save fails, filter lets
        // this version be downloaded again.
        jedis.zadd(Constants.HYK_ACT_TIME_FILES, version(file), filePrefix);

    }

    @Override
    public boolean filter(FTPFile file) {
        if (!file.getName().startsWith(FILE_PREFIX)) {
            return false;
        }
        if (jedis == null) {
            log.error("连接redis发生异常！");
            return false;
        }
        
        // 与downloadSucc写入的版本键保持一致
        String filePrefix = file.getName().substring(0, 22) + file.getName().substring(31, 33);
        Double oldVersion = jedis.zscore(Constants.HYK_ACT_TIME_FILES, filePrefix);
        // A key with no stored version is never downloaded, so each key has to be seeded in Redis
        // by hand first.
        if (oldVersion == null) {
            log.warn("请手动初始化版本:{}", file.getName());
            return false;
        }
        Double version = version(file);
        // Only a strictly higher version passes; a file whose version equals the stored one is
        // ignored.
        if (version > oldVersion) {
            log.debug("通过，即将下载...");
            return true;
        }
        return false;
    }

    @Override
    public String getLocalPatch() {
        return Constants.HYK_ACT_TIME_LOCAL_SRCPATH;
    }

    /**
     * 计算版本
     */
    public Double version(FTPFile file) {
        String fileName = file.getName();
        // Parses the eight version characters as a double; non-numeric characters there throw
        // NumberFormatException.
        return Double.parseDouble(fileName.substring(22, 30));
    }

}
