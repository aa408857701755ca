/*
 * Loads one member status file in a worker task. Each valid 4-column row becomes a
 * BossMemStatusIncrTemp, which is queued on a database batcher and also sent to a Redis cluster
 * pipeline as the runCode field of a per-msisdn hash. A Flusher decides when the pipeline is
 * synced during the file. After the loop the pipeline is synced, the batcher writes the rest, and
 * an AstHistTask created at the start is saved as success. If any step throws, that record is
 * saved as error instead. call returns the file name whether the load succeeds or fails.
 */
package com.telnonor.boss.service;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.base.utils.Tools;
import com.telnonor.boss.entity.BossMemStatusIncrTemp;
import com.telnonor.daq.common.Constants;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.redis.Flusher;
import com.telnonor.redisCluster.cluster.JedisClusterDataSource;
import com.telnonor.redisCluster.cluster.JedisClusterPipeline;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.service.TaskService;
import com.telnonor.task.utils.TaskConstants;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

/**
 * Reader, pipeline, flusher and stopwatch are per-file fields, so an instance is built for one
 * file and one call.
 */
public class BossMemStatusIncrCallableService implements  Callable<String>{
    private static final Logger logger = LoggerFactory.getLogger(BossMemStatusIncrCallableService.class);

    private FileProperty fileProperty;
    private IbatisSearchService ibatisSearchService;
    private TaskService taskService;
    private String filePath;
    private String fileBackupPath;

    private JedisCluster jedis;
    /**
     * doFlush swaps this for a new pipeline, so later hset calls, the final sync and close in call
     * all act on whatever pipeline is current.
     */
    private JedisClusterPipeline pl;
    private Flusher flusher;

    private BufferedReader br = null;
    private String rowStr = null;
    private String[] rowArray = null;

    Stopwatch sw = null;

    public BossMemStatusIncrCallableService(FileProperty fileProperty,
            IbatisSearchService ibatisSearchService, TaskService taskService,
            String filePath, String fileBackupPath) {
        this.fileProperty = fileProperty;
        this.ibatisSearchService = ibatisSearchService;
        this.taskService = taskService;
        this.filePath = filePath;
        this.fileBackupPath = fileBackupPath;
        
        // The flusher is created per instance, so each file tracks its own flush timing from the
        // value 10000L.
        flusher = new Flusher(10000L);
    }

    @Override
    public String call() throws Exception {
        logger.info("开始处理物联卡用户状态日增量同步文件：{}", fileProperty.getFileName());
        boolean saveFlag=false;
        // The record is created before any work so that both the error and the success path save
        // the same object with its execute date.
        AstHistTask tasklog =new AstHistTask();
        tasklog.setExecuteDate(new Date());
        tasklog.setTaskHandler("bossDayOrderInfoImportHandler");
        try {
            jedis = JedisClusterDataSource.getJedisClusterConnections();
            pl = JedisClusterPipeline.pipelined(jedis);
            br = new BufferedReader(new InputStreamReader(new FileInputStream(
                    fileProperty.getAbsolutePath()), "UTF-8"));
            // When the reader reports nothing ready, as for an empty file, the method returns at
            // once, and no task record is saved for that file.
            if(!br.ready()) {
                return fileProperty.getFileName();
            }
            
            sw = Stopwatch.begin();
            IbatisBatcher batcher = ibatisSearchService.getBatcher(
                    "insertBossMemStatusIncr", 500);
            
            long rowIndex = 1;
            while ((rowStr = br.readLine()) != null) { //分析每一行
                BossMemStatusIncrTemp temp = convertRowToTemp(rowStr, fileProperty.getFileName());
                if( temp != null ) {
                    temp.setRowNum(rowIndex);
                    batcher.update(temp); // 加入批处理

                    
                    // 保存到redis 管道
                    saveRedisShot(temp);

                }
                rowIndex++;
            } // END while

            logger.info("[NGBOSS成员状态文件相关快照] 补入redis管道剩余数据");
            // Redis is synced before the final database write, so an error in batcher.update
            // leaves the Redis values written while the task is logged as error.
            pl.sync();
            
            // 保存到数据库
            batcher.update();
            // saveFlag is set only after both the pipeline sync and the final batch write
            // complete, which decides whether the success record is saved below.
            saveFlag=true;
            logger.info("[处理NGBOSS成员状态信息文件] 保存到临时表及redis快照 {} 耗时 {} ms", 
                    fileProperty.getFileName(), sw.stop());
        } catch (Exception e) {
            logger.error(new StringBuilder("分析NGBOSS成员状态信息文件时发生错误：")
                    .append(fileProperty.getAbsolutePath()).toString(), e);
            saveFileLog(fileProperty.getFileName(), "error", e.getMessage(), tasklog);
        } finally {
            if(br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    br = null;
                }
            } //END if

            // The pipeline is closed on every path, including the early return for an empty file.
            if (pl != null) {
                pl.close();
            }
        }
        if(saveFlag){
            saveFileLog(fileProperty.getFileName(), "success","",tasklog);
        }
        return fileProperty.getFileName();
    }

    /**
     * Fills state, reason and end date on the record created in call and saves it through
     * saveOrUpdateByTaskParams, with the file name passed as taskParams. Exceptions are logged and
     * swallowed.
     */
    private void saveFileLog(String taskParams, String state, String error,
            AstHistTask taskLog) {
        try {
            taskLog.setState(state);
            taskLog.setStep("process");
            taskLog.setEndDate(new Date());
            taskLog.setTaskParams(taskParams);
            taskLog.setReason(error);
            taskLog.setTaskApplication(TaskConstants.ORDEREL_TASK);
            logger.info(new StringBuilder("保存文件处理日志：").append(taskParams).toString());
            taskService.saveOrUpdateByTaskParams(taskParams, taskLog);
        } catch (Exception e1) {
            logger.error(new StringBuilder("保存文件处理日志出错：").append(e1.getMessage()).toString());
            e1.printStackTrace();
        }
    }

    private void saveRedisShot(BossMemStatusIncrTemp temp) {
        // The hash key is String.valueOf(HKEYS_MSISDN_INFO) followed by the msisdn, so each number
        // has its own hash whose runCode field is overwritten by later rows for the same number.
        pl.hset(
                new StringBuilder(String.valueOf(Constants.HKEYS_MSISDN_INFO)).append(temp.getMsisdn()).toString(), 
                "runCode", 
                temp.getRunCode()
                );
        
        flusher.flushIfNeed(new Flusher.FlushCallback() {
            @Override
            public void doFlush() {
                Stopwatch sw = Stopwatch.begin();
                try {
                    // A sync error is logged and rethrown, so the file is not reported as a
                    // success.
                    pl.sync();
                } catch(Exception e) {
                    logger.error(e.toString());
                    // Wrapping in RuntimeException lets the error escape flushIfNeed and
                    // saveRedisShot into the catch in call.
                    throw new RuntimeException(e);
                }
                logger.info(new StringBuilder("[NGBOSS成员状态文件相关快照] ")
                        .append("[").append(Thread.currentThread()).append("]redis pipelined sync in ")
                        .append(sw.stop()).append("ms").toString());
                // The new pipeline is built from the same cluster connection taken at the start of
                // call.
                pl = JedisClusterPipeline.pipelined(jedis);
            }
        });
    }

    // 对每一行多个字段进行转换
    private BossMemStatusIncrTemp convertRowToTemp(String rowStr, String fileName) {
        // Returns null for a blank line, a column count other than 4, a blank msisdn or run code,
        // or any exception while building the object. Callers treat null as a skipped row. For
        // example "A|1||" splits into ["A","1","",""] and is accepted with no runCodeTime.
        if(StringUtils.isBlank(rowStr)) {
            return null;
        }
        
        try {
            BossMemStatusIncrTemp returnValue = new BossMemStatusIncrTemp();
            rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
            if (rowArray.length != 4) {
                logger.error(new StringBuilder("物联卡用户状态信息，列数必须为4,当前列数：").append(rowArray.length).append(",当前行：").append(rowStr).toString());
                return null;
            }
            
            // 检查必须字段
            if(StringUtils.isBlank(rowArray[0]) || StringUtils.isBlank(rowArray[1])) {
                return null;
            }
            
            //1|电话号码
            returnValue.setMsisdn( rowArray[0].trim() );
            //2|用户状态
            returnValue.setRunCode( rowArray[1].trim() );
            //3|状态修改时间
            if(StringUtils.isNotBlank(rowArray[2])) {
                // The status time is optional and parsed only when non-blank; the fourth column is
                // never read.
                Date runCodeTime = Tools.stringToDate( rowArray[2].trim(), "yyyyMMddHHmmss");
                returnValue.setRunCodeTime(runCodeTime);
            }
            
            // Unlike the group info handler, dataSource here is the full file name.
            returnValue.setDataSource(fileName);
            
            return returnValue;
        } catch (Exception e) {
            // Every exception in conversion is caught, so a bad row is only logged and skipped and
            // never aborts the file.
            logger.error("物联卡用户状态信息，解析行信息出错：{}", rowStr);
            e.printStackTrace();
        }
        
        return null;
    }
}
