/*
 * Downloads property-change batch files from FTP and uses a Redis sorted set to remember which
 * files were already fetched. filter admits only names that match one of five patterns and are not
 * yet recorded in the set. downloadSucc then records the file, with the timestamp that version
 * takes from its name as the score. filter and downloadSucc must build the key the same way so the
 * record is found on later scans. Both use the single Jedis connection that init opens and destory
 * closes.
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
 * @Description: 属性变更文件下载处理类<br>
 */
@Component("aloneBossPropertyChangeDownloadHandler")
public class AloneBossPropertyChangeDownloadHandler extends DownloadHandler {

    //日志工具类
    private static Logger log = LoggerFactory.getLogger(AloneBossPropertyChangeDownloadHandler.class);

    //正则匹配文件
    private static Pattern filePattern1 =
            Pattern
                    .compile("bsacADC_BatProdChgForText_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}");
    /**
     * Each pattern is a prefix, "_", a 14-digit block starting with "20" whose digit ranges
     * loosely bound month, day, hour, minute and second, then "_", optional digits, any one
     * character and two uppercase letters.
     */
    private static Pattern filePattern2 =
            Pattern
                    .compile("bsacADC_CSBatchProductAttrChange_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}");
    private static Pattern filePattern3 =
            Pattern
                    .compile("bsacADC_CSBatchM2MServiceChange_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}");
    /**
     * This name has no leading "bsacADC_" segment, so version reaches the timestamp by a different
     * path (see version).
     */
    private static Pattern filePattern4 =
            Pattern.compile("GroupMemberMgrMod_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}");
    private static Pattern filePattern5 =
            Pattern
                    .compile("bsacADC_CSBatchM2MPeriodChange_20[1-9][0-9][0-1][0-9][0-3][0-9][0-2][0-9][0-5][0-9][0-5][0-9]_[0-9]*.[A-Z]{2}");
    //初始化时从连接池中获取到的jedis对象
    private Jedis jedis;

    @Autowired
    private TaskService taskService;

    /**
     * The connection is taken once and kept for the bean's life; filter and downloadSucc both use
     * it.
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
        //属性变更同步到redis中
        log.debug("属性变更文件{}下载成功！", pftpFile.getName());
        // The key is "ALONEBOSS_" plus the name up to its first ".". This must match the key built
        // in filter, or downloaded files would be fetched again.
        String fileKey = new StringBuilder("ALONEBOSS_")
                .append(pftpFile.getName().substring(0, pftpFile.getName().indexOf("."))).toString();
        // The file name's timestamp is the score. A second zadd for the same key only updates the
        // score, so duplicates never pile up.
        jedis.zadd(Constants.ZKEYS_IOT_PRODCHG_FILES, version(pftpFile), fileKey);
    }

    /**
     * Returns true only for a well-formed name that has no record in the sorted set yet.
     */
    public boolean filter(FTPFile pftpFile) {
        //0.检查文件名是否合格
        if (!filePattern1.matcher(pftpFile.getName()).matches() && !filePattern2.matcher(pftpFile.getName()).matches()
                && !filePattern3.matcher(pftpFile.getName()).matches() && !filePattern4.matcher(pftpFile.getName()).matches()
                && !filePattern5.matcher(pftpFile.getName()).matches()) {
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
        // Only whether the member exists matters; the returned score is never compared.
        Double version = jedis.zscore(Constants.ZKEYS_IOT_PRODCHG_FILES, fileKey);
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

    /**
     * Logs the constant at info level on every call, then returns it unchanged.
     */
    public String getLocalPatch() {
        log.info("===========" + Constants.PRODCHG_BUSINESS_LOCAL_SRCPATH);
        return Constants.PRODCHG_BUSINESS_LOCAL_SRCPATH;
    }

    /**
     * For "bsacADC_BatProdChgForText_<ts>_7.AB", the first cut gives "BatProdChgForText_<ts>" and
     * the second gives "<ts>". For "GroupMemberMgrMod_<ts>_7.AB", the first cut is already "<ts>":
     * indexOf returns -1, so the second cut starts at 0.
     */
    public Double version(FTPFile pftpFile) {
        String pftpNameTemp = pftpFile.getName();
        pftpNameTemp = pftpNameTemp.substring(pftpNameTemp.indexOf("_") + 1, pftpNameTemp.lastIndexOf("_"));
        return Double.parseDouble(pftpNameTemp.substring(pftpNameTemp.indexOf("_") + 1, pftpNameTemp.length()));
    }

}
