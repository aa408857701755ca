/*
 * Loads one pipe-delimited group-member package file into a database table through a batched
 * insert, and writes three kinds of Redis snapshot entries for each valid row. It runs as a
 * Callable that returns the file name. call() opens a cluster pipeline, unpacks a .gz file or
 * streams a .Z file, and parses each line with convertRowToTemp. Each non-null row goes to the
 * batcher and to saveRedisShot, then remaining pipeline and batch data are flushed at the end. The
 * reader, current row and pipeline live in instance fields shared by call and the flush callback,
 * so one instance handles one call at a time. The result is recorded through saveFileLog as
 * success or error.
 */
package com.telnonor.boss.service;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.DateTimeUtil;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.base.utils.Tools;
import com.telnonor.boss.entity.GroupMemFullTemp;
import com.telnonor.boss.util.NGBossConstants;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.utils.UncompressInputStream;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.redis.Flusher;
import com.telnonor.redisCluster.cluster.JedisClusterDataSource;
import com.telnonor.redisCluster.cluster.JedisClusterPipeline;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.service.TaskService;
import com.telnonor.task.utils.TaskConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.params.sortedset.ZAddParams;

public class PNGroupMemFullCallableService implements Callable<String> {

    private static final Logger logger = LoggerFactory.getLogger(PNGroupMemFullCallableService.class);
    private FileProperty fileProperty = null;
    private IbatisSearchService ibatisSearchService = null;
    private TaskService taskService = null;
    private String filePath = null;
    private String fileBackupPath = null;    
    private JedisCluster jedis;
    private JedisClusterPipeline pl;
    private Flusher flusher;
    
    private BufferedReader br = null;

    private String rowStr = null;
    private String[] rowArray = null;

    Stopwatch sw = null;

    Map<String, String> validPkgs = null;

    public PNGroupMemFullCallableService(FileProperty fileProperty 
    		, Map<String, String> validPkgs
            , IbatisSearchService ibatisSearchService
            , TaskService taskService
            , String filePath
            , String fileBackupPath
    )
    {
        this.fileProperty = fileProperty;

        this.validPkgs = validPkgs;

        this.ibatisSearchService = ibatisSearchService;
        this.taskService = taskService;
        this.filePath = filePath;
        this.fileBackupPath = fileBackupPath;
        
        flusher = new Flusher(30000);

    }

    @Override
    public String call() throws Exception {
        logger.info("开始处理专网专号：全量套餐信息文件：{}", fileProperty.getFileName());
        boolean saveFlag = false;
        AstHistTask tasklog = new AstHistTask();
        tasklog.setExecuteDate(new Date());
        tasklog.setTaskHandler("bossMonthOrderInfoImportHandler");
        try {
        	//连接redis
        	jedis=JedisClusterDataSource.getJedisClusterConnections();
        	// The pipeline must exist before any row is read, because saveRedisShot and its flush
        	// callback write through pl.
        	pl = JedisClusterPipeline.pipelined(jedis);
            //解压缩
            boolean isGZ = fileProperty.getFileName().indexOf(".gz") > -1;
            
            File _f = new File(fileProperty.getAbsolutePath());

            // A non-empty .gz file is unpacked and the path then points at the name without ".gz",
            // e.g. "x.txt.gz" becomes "x.txt". The packed original is only deleted when the JVM
            // exits. An empty .gz file is not unpacked and is read as it is.
            if (isGZ && _f.length() > 0) {
                Tools.unGZ(fileProperty.getAbsolutePath());
                _f.deleteOnExit();
                fileProperty.setAbsolutePath(fileProperty.getAbsolutePath().replace(".gz", ""));
            }
            
            if (fileProperty.getFileName().indexOf(".Z") > -1) {
                br = new BufferedReader(new InputStreamReader(new UncompressInputStream(new FileInputStream(fileProperty.getAbsolutePath())), "UTF-8"));
            } else {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(fileProperty.getAbsolutePath()), "UTF-8"));
            }

            // An empty stream returns without any task log, but the finally block still closes the
            // reader and the pipeline.
            if (!br.ready()) {
                return fileProperty.getFileName();
            }

            sw = Stopwatch.begin();
            
            IbatisBatcher batcher = ibatisSearchService.getBatcher("insertGroupPNMemFull",500);

            // The counter grows for every line, including blank and rejected ones, so rowNum stays
            // equal to the line's position in the file.
            long rowIndex = 1;
            while ((rowStr = br.readLine()) != null) {
                GroupMemFullTemp temp = convertRowToTemp(rowStr, fileProperty.getFileName());
                if(temp!=null) {
                	temp.setRowNum(rowIndex);
                	batcher.update(temp);
                	// Rows are sent to the database batch before the Redis writes. An exception
                	// thrown by either one aborts the rest of the file.
                	saveRedisShot(temp);
                }
                rowIndex++;
            }
            
            logger.info("专网专号全量套餐信息快照, 补充管道最后剩余数据");
            // Order matters here: buffered Redis commands are synced, then update() with no row
            // flushes the rows still held by the batcher. saveFlag is set only after both succeed.
            pl.sync();
            batcher.update();
            saveFlag = true;
            logger.info("[处理NGBOSS套餐信息文件] 保存到临时表 {} 耗时 {} ms", fileProperty.getFileName(), sw.stop());
        } catch (Exception e) {
            logger.error("分析专网专号卡套餐信息文件时发生错误：" + fileProperty.getAbsolutePath(), e);
            saveFileLog(fileProperty.getFileName(), "error", e.getMessage(), tasklog);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // A failed close only drops the reference; the file result is unchanged.
                    br = null;
                }
            }
           
            if (pl != null) {
                pl.close();
            }
        }
        // The success log is written after the finally block has released the reader and the
        // pipeline.
        if (saveFlag) {
            saveFileLog(fileProperty.getFileName(), "success", "", tasklog);
        }
        return fileProperty.getFileName();
    }

    private void saveRedisShot(GroupMemFullTemp temp) {
    	 // Sorted set per group code whose members are "msisdn:productCode", scored by the numeric
    	 // msisdn so members sort by number. A msisdn that is not numeric makes parseDouble throw,
    	 // which fails the whole file in call().
    	 if(StringUtils.isNotBlank(temp.getEcCode()) && StringUtils.isNotBlank(temp.getMsisdn())) {
 			String key = Constants.ZKEYS_EC_MSISDN_REL+temp.getEcCode();
 			String member= temp.getMsisdn()+":"+temp.getProductCode();
 			Double score = Double.parseDouble(temp.getMsisdn());
 			pl.zadd(key, score, member);
 		}
 		
 		if(StringUtils.isNotBlank(temp.getPackageCode())) {
 			// Hash keyed by "msisdn:productCode". Its field joins the package code with the start
 			// time, so the same package with two start times gives two fields, and a re-import of
 			// the same pair overwrites one field.
 			String key = Constants.HKEYS_MSISDN_PACKAGES_REL+temp.getMsisdn()+":"+temp.getProductCode();
 			String field = temp.getPackageCode()+DateTimeUtil.format(temp.getStartDate(), "yyyyMMddHHmmss");
 			// Only the mapped status "D" shows as 失效. Any other value, including null from an
 			// unmapped code, shows as 生效.
 			String status = "D".equals(temp.getStatus())?"失效":"生效";
 			String pkgInfoStr = temp.getPackageCode()+"|"+temp.getPackageName()+"|"+status+"|"+DateTimeUtil.format(temp.getStartDate(), "yyyyMMddHHmmss")+"|"+DateTimeUtil.format(temp.getEndDate(), "yyyyMMddHHmmss");
 			pl.hset(key, field, pkgInfoStr);
 		}
 		
 		if( StringUtils.isNotBlank(temp.getApnName()) ) {
 			// NX only adds an APN that is missing, so existing members keep their score. All
 			// scores are 0, so members order by name.
 			pl.zadd(Constants.ZKEYS_MSISDN_APNS_REL+temp.getMsisdn(), 0, temp.getApnName(), ZAddParams.zAddParams().nx());
 		}
         
            // After each sync a fresh pipeline replaces pl. A failed sync is logged and rethrown,
            // so the file is logged as an error.
            flusher.flushIfNeed(new Flusher.FlushCallback() {
                @Override
                public void doFlush() {
                    // This local stopwatch shadows the field sw, so the file-level timing in
                    // call() is not reset.
                    Stopwatch sw = Stopwatch.begin();//统计管道同步耗时
                    try {
                		pl.sync();
                	} catch (Exception e) {
                		logger.error(e.toString());
                		throw new RuntimeException(e);
                	}
                	logger.info("专网专号全量套餐信息快照 ["+Thread.currentThread()+"]redis pipelined sync in "+sw.stop()+"ms");
                    pl = JedisClusterPipeline.pipelined(jedis);
                }
            });
	}

	/**
	 * Fills the task log and saves it keyed by the file name. Exceptions are logged and swallowed,
	 * so a logging failure never changes what call() returns.
	 */
	private void saveFileLog(String taskParams, String state, String error, AstHistTask taskLog) {
        try {
            taskLog.setState(state);
            taskLog.setStep("process");
            taskLog.setEndDate(new Date());
            taskLog.setTaskParams(taskParams);
            taskLog.setReason(error);
            taskLog.setTaskApplication(TaskConstants.ORDEREL_TASK);
            logger.info("保存文件处理日志：" + taskParams);
            taskService.saveOrUpdateByTaskParams(taskParams, taskLog);
        } catch (Exception e1) {
            logger.error("保存文件处理日志出错：" + e1.getMessage());
            e1.printStackTrace();
        }
    }

    private GroupMemFullTemp convertRowToTemp(String rowStr, String fileName) {
        // Blank lines return null, and call() skips them.
        if (StringUtils.isBlank(rowStr)) {
            return null;
        }
        try {
            // splitPreserveAllTokens keeps empty fields, so "a||b" yields three tokens. A row
            // needs exactly ten separators to give the eleven columns required below.
            rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
            if (rowArray.length != 11) {
                logger.error("专网专号月全量集团成员信息文件，列数必须为11,当前列数："+rowArray.length+",当前行："+rowStr);
                return null;
            }
            GroupMemFullTemp returnValue = new GroupMemFullTemp();
            //集团编码
            returnValue.setEcCode(rowArray[0].trim());
            //服务编码
            returnValue.setProductCode(rowArray[1].trim());
            //用户号码
            returnValue.setMsisdn(rowArray[2].trim());
            //APN
            returnValue.setApnName(rowArray[3].trim());
            //加入日期
            if (StringUtils.isNotBlank(rowArray[4])) {
            	// Dates must match yyyyMMddHHmmss. A parse failure is caught below, and the whole
            	// row is dropped.
            	Date addTime = Tools.stringToDate(rowArray[4].trim(), "yyyyMMddHHmmss");
            	returnValue.setAddTime(addTime);
            }
            //产品编码
            returnValue.setPackageCode(rowArray[5].trim());
            //产品名称
            returnValue.setPackageName(rowArray[6].trim());
            //开始日期
            if (StringUtils.isNotBlank(rowArray[7])) {
            	Date startDate = Tools.stringToDate(rowArray[7].trim(), "yyyyMMddHHmmss");
            	returnValue.setStartDate(startDate);
            }
            //终止日期
            if (StringUtils.isNotBlank(rowArray[8])) {
            	Date endtDate = Tools.stringToDate(rowArray[8].trim(), "yyyyMMddHHmmss");
            	returnValue.setEndDate(endtDate);
			}
            //有效状态
            returnValue.setStatus(NGBossConstants.PKG_STATUS_MAPPING.get(rowArray[9].trim()));
			
			//run_code
			returnValue.setRunCode("US10");
			//数据来源
			returnValue.setDataSource(fileName);
			//用户类型
            returnValue.setUserType("PN");

            return returnValue;
        } catch (Exception e) {
            logger.error("专网专号月全量集团成员信息:解析行信息出错：" + rowStr);
            e.printStackTrace();
            return null;
        }
    }

}
