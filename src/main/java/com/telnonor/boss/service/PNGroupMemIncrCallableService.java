/*
 * Reads one pipe-delimited group-member text file, which may be gzip- or .Z-compressed, and turns
 * each valid 12-column row into a GroupMemIncrTemp. Each record is buffered into an iBATIS batch
 * insert and also mirrored into Redis cluster keys through a pipeline. The pipeline field is
 * replaced after every flush by the Flusher callback, so all Redis writes go through whichever
 * pipeline is current. The file name is the result, and a task log is saved as success or error,
 * except when the reader reports nothing ready at the start.
 */
package com.telnonor.boss.service;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.DateTimeUtil;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.base.utils.Tools;
import com.telnonor.boss.entity.GroupMemIncrTemp;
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

/**
 * 专网专号套餐信息文件多线程，解析报文中集团成员信息保存到临时表中
 */
public class PNGroupMemIncrCallableService implements Callable<String> {
    private static final Logger logger = LoggerFactory.getLogger(PNGroupMemIncrCallableService.class);

    private FileProperty fileProperty;
    private IbatisSearchService ibatisSearchService;
    private TaskService taskService;
    private JedisCluster jedis;
    /**
     * Current Redis pipeline; the flush callback in saveRedisShot swaps in a new one, so never
     * cache it in a local variable across rows.
     */
    private JedisClusterPipeline pl;
    private Flusher flusher;

    private BufferedReader br = null;        //批量读取文本文件时使用
    private String rowStr = null;            //批量读取文本文件时使用
    private String[] rowArray = null;        //批量读取文本文件时使用
    private String filePath;
    private String fileBackupPath;
    Map<String, String> validPkgs;

    /**
     * Times the whole file; the flush callback uses its own local stopwatch so this one is not
     * reset mid-file.
     */
    Stopwatch sw = null;

    public PNGroupMemIncrCallableService(FileProperty fileProperty, Map<String, String> validPkgs,
                                         IbatisSearchService ibatisSearchService,
                                         TaskService taskService,
                                         String filePath, String fileBackupPath) {
        this.fileProperty = fileProperty;
        this.validPkgs = validPkgs;
        this.ibatisSearchService = ibatisSearchService;
        this.taskService = taskService;
        this.filePath = filePath;
        this.fileBackupPath = fileBackupPath;
        // Each instance owns its own Flusher, so flush pacing is per file, not shared across
        // files.
        flusher = new Flusher(10000L);
    }

    @Override
    public String call() throws Exception {
        logger.info("开始处理专网专号：套餐信息文件：{}", fileProperty.getFileName());
        boolean saveFlag = false;
        AstHistTask tasklog = new AstHistTask();
        tasklog.setExecuteDate(new Date());
        tasklog.setTaskHandler("bossDayOrderInfoImportHandler");
        try {
            // The cluster connection and first pipeline must exist before any row is read, because
            // saveRedisShot writes to pl unconditionally.
            jedis = JedisClusterDataSource.getJedisClusterConnections();
            pl = JedisClusterPipeline.pipelined(jedis);

            // Matches ".gz" anywhere in the name, not only as a suffix; a zero-length .gz is not
            // unpacked and is read as-is.
            boolean isGZ = fileProperty.getFileName().indexOf(".gz") > -1;
            File file = new File(fileProperty.getAbsolutePath());
            if (isGZ && file.length() > 0) {
                Tools.unGZ(fileProperty.getAbsolutePath());
                file.deleteOnExit();
                // From here the path points to the unpacked file, while getFileName() still
                // carries ".gz", so the .Z test and the dataSource value below still see the
                // original name.
                fileProperty.setAbsolutePath(fileProperty.getAbsolutePath().replace(".gz", ""));
            }

            if (fileProperty.getFileName().indexOf(".Z") > -1) {
                br = new BufferedReader(new InputStreamReader(new UncompressInputStream(new FileInputStream(fileProperty.getAbsolutePath())), "UTF-8"));
            } else {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(fileProperty.getAbsolutePath()), "UTF-8"));
            }

            // Returns before any task log is written, so such a file leaves neither a success nor
            // an error entry.
            if (!br.ready()) {
                return fileProperty.getFileName();
            }

            sw = Stopwatch.begin();

            IbatisBatcher batcher = ibatisSearchService.getBatcher("insertGroupMemIncr", 500);
            long rowIndex = 1;
            while ((rowStr = br.readLine()) != null) {
                GroupMemIncrTemp temp = convertRowToTemp(rowStr, fileProperty.getFileName());
                if (temp != null) {
                    temp.setRowNum(rowIndex);

                    //先把数据加入缓冲区，如果够数的话提交事物
                    batcher.update(temp);
                    // Queued after the DB buffer call; a NumberFormatException from a non-numeric
                    // msisdn here aborts the rest of the file and reaches the catch below.
                    saveRedisShot(temp);
                }
                rowIndex++;
            }
            logger.info("[NGBOSS套餐文件相关快照{}] 补入redis管道剩余数据");
            // Runs before the final batch submit, so a sync failure skips that submit and the file
            // is logged as an error.
            pl.sync();//redis pipeline 提交
            //最后把缓存中剩余的提交到数据库执行
            batcher.update();

            saveFlag = true;
            logger.info("[处理专网专号卡套餐信息文件] 保存到临时表及redis快照 {} 耗时 {} ms", fileProperty.getFileName(), sw.stop());
        } catch (Exception e) {
            logger.error(new StringBuilder().append("分析专网专号卡套餐信息文件时发生错误：").append(fileProperty.getAbsolutePath()).toString(), e);
            saveFileLog(fileProperty.getFileName(), "error", e.getMessage(), tasklog);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // A close failure is swallowed; the file result is unaffected.
                    br = null;
                }
            }
            if (pl != null) {
                // Closes whichever pipeline is current, which may be one created by a flush rather
                // than the one opened above.
                pl.close(); //将redis的连接还回连接池
            }
        }
        // Written after finally so the success log is only saved once the reader and pipeline are
        // released.
        if (saveFlag) {
            saveFileLog(fileProperty.getFileName(), "success", "", tasklog);
        }
        return fileProperty.getFileName();
    }

    /**
     * The file name serves as the task params key; any failure is logged and swallowed, so logging
     * problems never change what call() returns.
     */
    private void saveFileLog(String taskParams, String state, String error, AstHistTask taskLog) {
        try {
            taskLog.setState(state);
            taskLog.setStep("process");
            taskLog.setEndDate(new Date());
            taskLog.setTaskParams(taskParams);
            taskLog.setReason(error);
            taskLog.setTaskApplication(TaskConstants.ORDEREL_TASK);

            logger.info(new StringBuilder().append("保存文件处理日志：").append(taskParams).toString());
            this.taskService.saveOrUpdateByTaskParams(taskParams, taskLog);
        } catch (Exception e1) {
            logger.error(new StringBuilder().append("保存文件处理日志出错：").append(e1.getMessage()).toString());
            e1.printStackTrace();
        }
    }

    private void saveRedisShot(GroupMemIncrTemp temp) {
        // Both msisdn and ecCode must be non-blank; ecCode stays null when its column is blank,
        // which skips this set entirely.
        if (StringUtils.isNotBlank(temp.getMsisdn()) && StringUtils.isNotBlank(temp.getEcCode())) {
            //以集团编码为key，记录号码+产品编码
            String key = new StringBuilder().append(Constants.ZKEYS_EC_MSISDN_REL).append(temp.getEcCode()).toString();
            String member = new StringBuilder().append(temp.getMsisdn()).append(":").append(temp.getProductCode()).toString();
            // The score is the number itself, e.g. "13800000000" gives 1.38E10, so members sort
            // numerically by msisdn; parsing also happens for removals.
            double score = Double.parseDouble(temp.getMsisdn());
            if ("D".equals(temp.getOprType())) {
                pl.zrem(key, member); //移除key的成员member
            } else {
                // For a member that already exists, ZADD just updates its score, so repeated
                // "A"-type rows are idempotent.
                pl.zadd(key, score, member); //key的成员member，按score分值排序，存到集合里面
            }
        }

        // Written for every operation type, including "D" rows; only the status text inside the
        // value reflects removal.
        if (StringUtils.isNotBlank(temp.getPackageCode())) {
            //保存号码+产品下的包信息，value=包编码|包名称|包有效状态|包有效开始时间|包有效结束时间
            String key = new StringBuilder().append(Constants.HKEYS_MSISDN_PACKAGES_REL).append(temp.getMsisdn()).append(":").append(temp.getProductCode()).toString();
            // Field is the package code followed by the 14-digit start time, so the same package
            // with different start times keeps separate entries.
            String field = new StringBuilder().append(temp.getPackageCode()).append(DateTimeUtil.format(temp.getStartDate(), "yyyyMMddHHmmss")).toString();
            // Status holds the mapped value from the status map; an unmapped code gives null,
            // which is not "D" and so yields 生效.
            String status = "D".equals(temp.getStatus()) ? "失效" : "生效";
            String pkgInfoStr = new StringBuilder()
                    .append(temp.getPackageCode()).append("|")
                    .append(temp.getPackageName()).append("|")
                    .append(status).append("|")
                    .append(DateTimeUtil.format(temp.getStartDate(), "yyyyMMddHHmmss")).append("|")
                    .append(DateTimeUtil.format(temp.getEndDate(), "yyyyMMddHHmmss")).toString();
            pl.hset(key, field, pkgInfoStr);
        }

        // Score is always 0.0 and NX never overwrites, so entries are only added, never removed
        // here, and equal scores make Redis order them lexicographically.
        if (StringUtils.isNotBlank(temp.getApnName())) {
            //APN只在不存在时添加
            pl.zadd(new StringBuilder().append(Constants.ZKEYS_MSISDN_APNS_REL).append(temp.getMsisdn()).toString(),
                    0.0, temp.getApnName(), ZAddParams.zAddParams().nx());
        }
        // After sync, a fresh pipeline replaces pl. A sync failure is logged and rethrown, so the
        // file is logged as an error.
        flusher.flushIfNeed(new Flusher.FlushCallback() {
            @Override
            public void doFlush() {
                // Local stopwatch shadows the field so flush timing does not affect the file-level
                // timer.
                Stopwatch sw = Stopwatch.begin();
                try {
                    pl.sync();
                } catch (Exception e) {
                    logger.error(e.toString());
                    throw new RuntimeException(e);
                }
                logger.info(new StringBuilder().append("[专网专号套餐文件相关快照] [").append(Thread.currentThread()).append("]redis pipelined sync in ").append(sw.stop()).append("ms").toString());
                pl = JedisClusterPipeline.pipelined(jedis);//redis pipeline 初始化
            }
        });
    }

    /**
     * Returns null for blank lines, wrong column counts and any parse exception; the caller skips
     * nulls but still advances the row counter.
     */
    private GroupMemIncrTemp convertRowToTemp(String rowStr, String fileName) {
        if (StringUtils.isBlank(rowStr)) {
            return null;
        }
        try {
            //1、分割字符串
            this.rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
            // Exactly 12 columns are required even though only indexes 0 to 10 are read; the last
            // column is ignored.
            if (this.rowArray.length != 12) {
                logger.error(new StringBuilder().append("专网专号日增量集团成员信息文件，列数必须为12")
                        .append(",当前列数：").append(this.rowArray.length)
                        .append(",当前行：").append(rowStr)
                        .toString());
                return null;
            }

            //创建对象实例
            GroupMemIncrTemp returnValue = new GroupMemIncrTemp();

            /**
             操作类型
             */
            returnValue.setOprType(this.rowArray[0].trim());
            /**
             集团编码
             */
            if (StringUtils.isNotBlank(this.rowArray[1])) {
                returnValue.setEcCode(this.rowArray[1].trim());
            }
            /**
             集团业务产品标识
             */
            returnValue.setProductCode(this.rowArray[2].trim());
            /**
             成员接入号码
             */
            returnValue.setMsisdn(this.rowArray[3].trim());
            /**
             企业VPDN网名称
             */
            returnValue.setApnName(this.rowArray[4].trim());
            /**
             企业VPDN网增加时间
             */
            if (StringUtils.isNotBlank(this.rowArray[5])) {
                // Start and end times use the same 14-digit pattern as the Redis hash field, and a
                // blank column leaves the date null.
                Date openTime = Tools.stringToDate(this.rowArray[5].trim(), "yyyyMMddHHmmss");
                returnValue.setAddTime(openTime);
            }
            /**
             产品包标识
             */
            returnValue.setPackageCode(this.rowArray[6].trim());
            /**
             产品包名称
             */
            returnValue.setPackageName(this.rowArray[7].trim());
            /**
             起始时间
             */
            if (StringUtils.isNotBlank(this.rowArray[8])) {
                Date startDate = Tools.stringToDate(this.rowArray[8].trim(), "yyyyMMddHHmmss");
                returnValue.setStartDate(startDate);
            }
            /**
             终止时间
             */
            if (StringUtils.isNotBlank(this.rowArray[9])) {
                Date endDate = Tools.stringToDate(this.rowArray[9].trim(), "yyyyMMddHHmmss");
                returnValue.setEndDate(endDate);
            }
            /**
             状态
             */
            returnValue.setStatus(NGBossConstants.PKG_STATUS_MAPPING.get(this.rowArray[10].trim()));

            returnValue.setRunCode("US10");
            returnValue.setUserType("PN"); //专网专号
            // Records the name as given in the file property, including any compression suffix.
            returnValue.setDataSource(fileName);

            return returnValue;
        } catch (Exception e) {
            // Any exception from parsing is contained here, so one malformed row never stops the
            // file.
            logger.error("专网专号日增量集团成员信息文件，解析行信息出错：{}", rowStr);
            e.printStackTrace();
            return null;
        }
    }

}
