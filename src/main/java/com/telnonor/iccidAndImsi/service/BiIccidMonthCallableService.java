/*
 * Loads one compressed, GBK-encoded file of "msisdn|iccid" rows and handles each valid row in two
 * ways. It queues the row for the batched insert "insertTempIccidInfo" and writes the ICCID into a
 * Redis cluster hash through a pipeline. The Flusher periodically syncs the pipeline and replaces
 * it. call logs errors instead of rethrowing them, then moves the file to the backup path and
 * returns its name. The one exception is the early return for an unready reader, which skips the
 * move.
 */
package com.telnonor.iccidAndImsi.service;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.utils.UncompressInputStream;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.iccidAndImsi.entity.IccidAndImsiInfo;
import com.telnonor.redis.Flusher;
import com.telnonor.redisCluster.cluster.JedisClusterDataSource;
import com.telnonor.redisCluster.cluster.JedisClusterPipeline;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.exceptions.JedisException;

public class BiIccidMonthCallableService implements Callable<String> {
	private static final Logger logger = LoggerFactory.getLogger(BiIccidMonthCallableService.class);
    /**
     * 文件对象
     */
    private FileProperty fileProperty;
    private IbatisSearchService ibatisSearchService;
    private Flusher flusher;
    private JedisCluster jedis;
    private JedisClusterPipeline pl;
    private String filePath;
    private String fileBackupPath;

    public BiIccidMonthCallableService(FileProperty fileProperty, IbatisSearchService ibatisSearchService,String filePath, String fileBackupPath) {	
        this.fileProperty = fileProperty;
        this.ibatisSearchService = ibatisSearchService;
        this.filePath = filePath;
        this.fileBackupPath = fileBackupPath;
       
        // The same Flusher instance is kept for the whole file and decides in saveRedisShot when
        // the pipeline is synced.
        flusher = new Flusher(30000L);
    }

    private BufferedReader br = null;
    private String rowStr = null;
    private String[] rowArray = null;
    Stopwatch sw = null;

    @Override
    public String call() throws Exception {

        logger.info("开始处理BI月全量ICCID信息文件：{}", fileProperty.getFileName());

        try {
        	
        	jedis = JedisClusterDataSource.getJedisClusterConnections();
        	
        	pl = JedisClusterPipeline.pipelined(jedis);
        	
        	//文件为压缩文件，使用UncompressInputStream解压
    		br = new BufferedReader(new InputStreamReader(new UncompressInputStream(new FileInputStream(fileProperty.getAbsolutePath())),"GBK"));
            // If the reader reports no data ready, the method returns before any processing. The
            // finally block still closes the streams, but the file is not moved to backup.
            if(br.ready()) {
            	
            }else {
            	return fileProperty.getFileName();
            }
            
            sw = Stopwatch.begin();

            // Rows are inserted 500 per batch through a batcher taken from the service.
            IbatisBatcher batcher = ibatisSearchService.getBatcher("insertTempIccidInfo", 500);
            long rowIndex = 1L;

            while ((rowStr = br.readLine()) != null) {

                 IccidAndImsiInfo temp = convertRowToTemp(rowStr);
                
                if (null != temp) {
                    batcher.update(temp);

                    saveRedisShot(temp);
                }

                rowIndex++;
            }

            // Sends the hsets still pending since the last periodic flush, before the final batch
            // submission.
            pl.sync();

            batcher.update(); 
            
            logger.info("[处理BI月全量ICCID信息文件] 保存到临时表 {} 耗时 {} ms",
                       fileProperty.getFileName(), Long.valueOf(sw.stop()));

        } catch (FileNotFoundException e) {         
            logger.error("BI月全量ICCID信息文件不存在："
                    + fileProperty.getAbsolutePath(), e);
        } catch (IOException e) {
            logger.error("分析BI月全量ICCID信息文件时发生错误："
                    + fileProperty.getAbsolutePath(), e);
        } catch (JedisException e) {
        	logger.error("分析BI月全量ICCID信息文件时发生错误，"+"保存redis快照出错："
        			+fileProperty.getAbsolutePath(), e);
        } catch (Exception e) {
            // All other failures are only logged, so the file is still moved to backup and its
            // name returned, exactly as on success.
            logger.error("分析NGBOSS卡套餐信息文件时发生错误："+ fileProperty.getAbsolutePath(), e);
        } finally {
            if (br != null){
                try {
                    br.close();
                } catch (IOException e) {
                    br = null;
                }
            }

            // pl may by now be a replacement pipeline created inside the flush callback; only the
            // current one is closed here.
            if (pl != null) {
                pl.close();
            }
        }

        //备份文件
        FileTools.moveFile(filePath, fileBackupPath,
        		fileProperty.getFileName(), true);

        return fileProperty.getFileName();
    }

    private void saveRedisShot(final IccidAndImsiInfo temp) {
        try {
            // convertRowToTemp already rejects blank values, so this check is a second guard
            // before writing to Redis.
            if (StringUtils.isBlank(temp.getIccid()) || StringUtils.isBlank(temp.getMsisdn())) {
                return;
            }

            // For MSISDN "13800000000" this sets field "iccid" on the hash whose key is
            // HKEYS_MSISDN_INFO followed by "13800000000".
            pl.hset(Constants.HKEYS_MSISDN_INFO+temp.getMsisdn(), "iccid", temp.getIccid());
            // When the Flusher decides a flush is due, the callback syncs the pipeline, logs how
            // long that took, and opens a new pipeline on the same cluster connection.
            flusher.flushIfNeed(new Flusher.FlushCallback() {
                public void doFlush() {
                	Stopwatch sw = Stopwatch.begin();
                    try {
						pl.sync();
					} catch (Exception e) {
						// Sync errors are only logged, and the pipeline is replaced either way.
						logger.error(e.toString());
					}
                    logger.info(new StringBuilder("ICCID_REDIS_SHOT [").append(Thread.currentThread())
                            .append("]redis pipelined sync in ").append(sw.stop()).append("ms")
                            .toString());
                    pl = JedisClusterPipeline.pipelined(jedis); 
                }
            });
        } catch (Exception e) {
            // Any failure while saving is logged without detail and does not stop the row from
            // being inserted into the database.
            logger.error("保存BI月全量ICCID信息快照出错！");
        }
    }

   
    /**
     * Returns null for blank lines, lines with fewer than two fields, or lines with a blank first
     * or second field. Otherwise "a|b|c" yields MSISDN "a" and ICCID "b", and the rest is ignored.
     */
    private IccidAndImsiInfo convertRowToTemp(String rowStr) {
        IccidAndImsiInfo returnValue = new IccidAndImsiInfo();

        if (StringUtils.isNotBlank(rowStr)) {
            /**
             * 行内容规则说明：
             * 字段之间用”|”分隔
             */

            try {
                rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
                if (rowArray.length < 2) {
                	logger.error("全量ICCID信息文件，列数必须为2,当前列数："+rowArray.length+",当前行："+rowStr);
                    return null;
                }
                if (!StringUtils.isBlank(rowArray[0].trim()) && !StringUtils.isBlank(rowArray[1].trim())) {
                	returnValue.setMsisdn(rowArray[0].trim());
                	returnValue.setIccid(rowArray[1].trim());                   
                }else {
                	return null;
                }
            } catch (Exception e) {
            	logger.error("全量ICCID信息:解析行信息出错："+rowStr);
                e.printStackTrace();
                return null;
            }

            return returnValue;
        }

        return null;
    }

}
