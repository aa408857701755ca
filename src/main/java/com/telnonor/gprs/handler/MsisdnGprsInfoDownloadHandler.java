/*
 * Download handler for the two BOSS GPRS status file feeds. filter admits files by name prefix,
 * successes and failures are logged, and getLocalPatch names the local directory for the files.
 * MsisdnGprsInfoImportHandler later moves imported files out of that same directory. A Redis
 * connection is opened after bean construction and closed before destruction.
 */
package com.telnonor.gprs.handler;

import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.redis.JredisClient;
import com.telnonor.task.service.TaskService;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

/**
 * @ClassName: com.telnonor.gprs.handler.MsisdnGprsInfoDownloadHandler
 * @Description: 下载主类，消息处理器,处理主要文件下载
 */
@Component("MsisdnGprsInfoDownloadHandler")
public class MsisdnGprsInfoDownloadHandler extends DownloadHandler {
    private static Logger log = LoggerFactory.getLogger(MsisdnGprsInfoDownloadHandler.class);
    private static String FILE_PREFIX1="BOSS_M2MGPRSSTATUS_";//物联卡用户GPRS状态日增量同步文件接口文件名：BOSS_M2MGPRSSTATUS_YYYYMMDDHH24MISS.txt
    private static String FILE_PREFIX2="BOSS_IOTGPRSSTATUS_";//专网专号GPRS、策略属性状态日增量同步文件接口文件名：BOSS_IOTGPRSSTATUS_YYYYMMDDHH24MISS.txt
    private Jedis jedis;
    @Autowired
    private TaskService taskService;

    @PostConstruct
    public void init(){
        jedis = JredisClient.getConn();
    }

    @PreDestroy
    public void destory(){
        JredisClient.closeConn(jedis);
    }

    public void downloadError(FTPFile file, String reason) {
        log.error("文件" + file.getName() + "下载失败：" + reason);
    }

    public void downloadSucc(FTPFile file) {
        log.info("文件{}下载成功！", file.getName());
    }

    /**
     * Case-sensitive prefix match: a file passes if its name begins with either
     * BOSS_M2MGPRSSTATUS_ or BOSS_IOTGPRSSTATUS_. For example,
     * BOSS_IOTGPRSSTATUS_20160202120000.txt passes, and the same name in lower case does not.
     */
    public boolean filter(FTPFile file) {
        if (!file.getName().startsWith(FILE_PREFIX1) && !file.getName().startsWith(FILE_PREFIX2)) {
            return false;
        }
        return true;
    }

    public String getLocalPatch() {
        return Constants.MSISDN_GPRS_LOCAL_SRCPATH;
    }

}
