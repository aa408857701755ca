/*
 * Downloads stop/start batch files from FTP and uses a Redis sorted set as the record of files
 * already fetched. filter accepts a name only if it matches the single pattern and its key is
 * absent from the set. downloadSucc adds the key with the timestamp from the name as the score.
 * One Jedis connection, opened in init and closed in destory, serves both methods.
 */
package com.telnonor.aloneBoss.dl.handler;

import com.telnonor.daq.common.Constants;
import com.telnonor.ftp.handler.DownloadHandler;
import com.telnonor.redis.JredisClient;
import com.telnonor.task.service.TaskService;

import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

/**
 * @Description: 停开机文件下载处理类<br>
 */
@Component("aloneBossStopStartDownloadHandler")
public class AloneBossStopStartDownloadHandler extends DownloadHandler {

    //日志工具类
    private static Logger log = LoggerFactory.getLogger(AloneBossStopStartDownloadHandler.class);

    //正则匹配文件
    private static Pattern filePattern =
            Pattern
                    .compile("M2MBatch_OpenandStop_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}");
    //初始化时从连接池中获取到的jedis对象
    private Jedis jedis;

    @Autowired
    private TaskService taskService;

    /**
     * One connection is held for the bean's life and shared by filter and downloadSucc.
     */
    @PostConstruct
    public void init() {
        jedis = JredisClient.getConn();
    }

    @PreDestroy
    public void destory() {
        JredisClient.closeConn(jedis);
    }

    public void downloadError(FTPFile pftpFile, String downloadErrorResult) {
        System.out.println("downloadError");
    }

    public void downloadSucc(FTPFile pftpFile) {
        //停开机文件同步到redis中
        log.debug("停开机文件{}下载成功！", pftpFile.getName());
        // The key is "ALONEBOSS_" plus the name up to the first "." and must be built exactly as
        // in filter.
        String fileKey = new StringBuilder("ALONEBOSS_")
                .append(pftpFile.getName().substring(0, pftpFile.getName().indexOf("."))).toString();
        // The member is the key and the score is the timestamp; re-adding an existing key only
        // replaces its score.
        jedis.zadd(Constants.ZKEYS_IOT_OFFON_FILES, version(pftpFile), fileKey);
    }

    /**
     * Accepts only well-formed names with no record in the set, so each file is downloaded at most
     * once.
     */
    public boolean filter(FTPFile pftpFile) {
        //0.检查文件名是否合格
        if (!filePattern.matcher(pftpFile.getName()).matches()) {
            log.debug("文件：{} 格式不正确！", pftpFile.getName());
            return false;
        }
        //1.校验redis链接状态
        if (jedis == null) {
            log.error("连接redis发生异常！");
            return false;
        }

        //2.检查维护在redis中的历史记录
        String fileKey = new StringBuilder("ALONEBOSS_")
                .append(pftpFile.getName().substring(0, pftpFile.getName().indexOf("."))).toString();
        // Only presence is checked; a non-null score means the file is skipped.
        Double version = jedis.zscore(Constants.ZKEYS_IOT_OFFON_FILES, fileKey);
        if (version == null) {
            //未下载过的文件，从ftp服务器下载
            log.debug("通过，即将下载...");
            return true;
        } else if (version != null) {
            //已经下载过的文件，不再进行任何处理
            return false;
        }
        return false;
    }

    public String getLocalPatch() {
        log.info("===========" + Constants.OFFON_BUSINESS_LOCAL_SRCPATH);
        return Constants.OFFON_BUSINESS_LOCAL_SRCPATH;
    }

    /**
     * For "M2MBatch_OpenandStop_<ts>_7.AB", the first cut yields "OpenandStop_<ts>" and the second
     * yields "<ts>", which is parsed as a double.
     */
    public Double version(FTPFile pftpFile) {
        String pftpNameTemp = pftpFile.getName();
        pftpNameTemp = pftpNameTemp.substring(pftpNameTemp.indexOf("_") + 1, pftpNameTemp.lastIndexOf("_"));
        return Double.parseDouble(pftpNameTemp.substring(pftpNameTemp.indexOf("_") + 1, pftpNameTemp.length()));
    }

}
