/*
 * Processes one BI IMEI file as a task that returns the file name, writing each valid
 * pipe-delimited row both to a temporary table through a batcher of 1000 and to a Redis hash keyed
 * by the number. The constructor takes a Redis connection and opens a pipeline; call reads and
 * converts rows, syncs the pipeline, sends the last batch update, and in its finally block closes
 * the reader and the connection. The pipeline is synced and replaced whenever the Flusher decides,
 * so pl always holds the pipeline in use.
 */
package com.telnonor.imei.service;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.DateUtils;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.utils.UncompressInputStream;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.imei.entity.ImeiInfo;
import com.telnonor.redis.Flusher;
import com.telnonor.redis.JredisClient;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * 
 * <p>Description: 全量IMEI信息导入(BICARDIMEI)：以线程方式处理文件</p>
 * 
 */
public class BiCardImeiCallableService implements Callable<String> {
	private static final Logger logger = LoggerFactory.getLogger(BiCardImeiCallableService.class);
	private FileProperty fileProperty;						//IMEI文件对象
	private IbatisSearchService ibatisSearchService;
	private Jedis jedis;									//redis
	private Flusher flusher;
	private Pipeline pl;
	private String filePath;
	private String fileBackupPath;
	private BufferedReader br = null;       		//IMEI文件BufferedReader对象
	private String rowStr = null;					//IMEI文件行的字符串
	private String[] rowArray = null;				//IMEI文件行分割后的数组
	Stopwatch sw = null;
	
	public BiCardImeiCallableService(FileProperty fileProperty,
			IbatisSearchService ibatisSearchService,
			String filePath,
			String fileBackupPath) {
		this.fileProperty = fileProperty;
		this.ibatisSearchService = ibatisSearchService;
		this.filePath = filePath;
		this.fileBackupPath = fileBackupPath;
		// The connection is opened here but closed only in call's finally block.
		this.jedis = JredisClient.getConn();
		this.flusher = new Flusher(10000L);
		this.pl = jedis.pipelined();
	}
	
	@Override
	public String call() throws Exception {
		logger.info("开始处理BI每日IMEI信息文件：{}",fileProperty.getFileName());
		try {
			if(fileProperty.getFileName().indexOf(".Z")>-1){
				br = new BufferedReader(new InputStreamReader(new UncompressInputStream(new FileInputStream(fileProperty.getAbsolutePath())), "GBK"));
			}else{
				br = new BufferedReader(new InputStreamReader(new FileInputStream(fileProperty.getAbsolutePath()), "GBK"));
			}
			// 文件内容检查
			if(!br.ready()){
				return fileProperty.getFileName();
			}
			sw = Stopwatch.begin();
			IbatisBatcher batcher = ibatisSearchService.getBatcher("insertImeiInfoToTemp",1000);
			while((rowStr=br.readLine())!=null){
				ImeiInfo temp = convertRowToTemp(rowStr);
				if(temp!=null){
					batcher.update(temp);
					// 将号码与imei存入redis
					saveRedisShot(temp);
				}
			}
			// Pending hset commands are synced before the final batch update.
			this.pl.sync();
			batcher.update();
			logger.info("[处理BI每日IMEI信息文件] 保存到临时表 {} 耗时 {} ms", fileProperty.getFileName(), sw.stop());
		}catch (Exception e) {
			logger.error(new StringBuilder("分析NGBOSS卡套餐信息文件时发生错误：").append(fileProperty.getAbsolutePath()).toString(), e);
			throw e;
		}finally{
			if(br != null){
				try {
					br.close();
				} catch (IOException e) {
					br = null;
				}
			}
			// 关闭redis连接
			JredisClient.closeConn(jedis);
		}
		return fileProperty.getFileName();
	}
	
	private void saveRedisShot(ImeiInfo imeiInfo) {
		// A row with a blank IMEI or number adds no hset but still counts toward the flush check
		// below; the hash key is HKEYS_MSISDN_INFO followed by the number, with the field imei.
		if (StringUtils.isNotBlank(imeiInfo.getImei())
				&& StringUtils.isNotBlank(imeiInfo.getMsisdn())) {
			// msisdn + IMEI
			this.pl.hset(new StringBuilder(String.valueOf(Constants.HKEYS_MSISDN_INFO)).append(imeiInfo.getMsisdn()).toString(),
					"imei", imeiInfo.getImei());
		}
		// When flushIfNeed decides, using the threshold given at construction, doFlush syncs the
		// pipeline and opens a new one; a sync failure becomes a RuntimeException that leaves call
		// through its catch, which logs and rethrows it.
		this.flusher.flushIfNeed(new Flusher.FlushCallback() {
			@Override
			public void doFlush() {
				Stopwatch sw = Stopwatch.begin();
				try {
					pl.sync();
				} catch (Exception e) {
					logger.error(e.toString());
					throw new RuntimeException(e);
				}
				logger.info(new StringBuilder("ICCID_REDIS_SHOT [")
						.append(Thread.currentThread())
						.append("]redis pipelined sync in ").append(sw.stop())
						.append("ms").toString());
				pl = jedis.pipelined();
			}
		});
	}
	
	/**
	 * 
	 * @Title: convertRowToTemp
	 * @Description: 行数据转换到临时实体
	 * @param rowStr 行字符串
	 * @return ImeiInfo，行无效时为null
	 */
	private ImeiInfo convertRowToTemp(String rowStr){
		// The checks match the handler's row parsing except that a 14-digit IMEI is kept as it is;
		// a blank line, fewer than three fields, a blank number or IMEI, or a date that fails to
		// parse all give null, which call skips.
		ImeiInfo returnValue = new ImeiInfo();
		if(StringUtils.isBlank(rowStr)){
			return null;
		}
		try {
			rowArray=StringUtils.splitPreserveAllTokens(rowStr,"|");
			//列数验证
			if(rowArray.length<3){
				logger.info("BI-IMEI信息：列数必须为3：{}", rowStr);
				return null;
			}
			
			Date day = DateUtils.parseDate(rowArray[0].trim(), "yyyyMMdd");
			
			String msisdn=rowArray[1].trim();	//成员号码
			//手机号码验证
			if(StringUtils.isBlank(msisdn)){
				logger.info("BI-IMEI信息：成员号码为空：{}", rowStr);
				return null;
			}
			
			String imei = rowArray[2].trim();
			if(StringUtils.isBlank(imei)){
				logger.info("BI-IMEI信息：imei为空：{}", rowStr);
				return null;
			}
			
			returnValue.setImei(imei);
			returnValue.setStat_date(day);
			returnValue.setMsisdn(msisdn);
		}
		catch (Exception e) {
			logger.error(new StringBuilder("全量ICCID信息:解析行信息出错：").append(rowStr).toString());
			e.printStackTrace();
			return null;
		}
		return returnValue;
	}
	
}
