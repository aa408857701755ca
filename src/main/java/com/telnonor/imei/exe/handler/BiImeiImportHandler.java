/*
 * Imports one IMEI relation file per task. prepare takes the file path from the task's parameters
 * and opens a Redis cluster pipeline. process streams the file row by row into a batched
 * temp-table insert and into per-number Redis hashes, then may call the merge procedure. cleanup
 * closes the reader and pipeline and archives the file after a success. A failed periodic sync is
 * held in syncError and raised only once the whole file has been read, before the final batch
 * write and sync.
 */
package com.telnonor.imei.exe.handler;

import com.telnonor.base.utils.DateUtils;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.exe.handler.AbstractDaqHandler;
import com.telnonor.daq.utils.UncompressInputStream;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.imei.entity.ImeiInfo;
import com.telnonor.redis.Flusher;
import com.telnonor.redisCluster.cluster.JedisClusterDataSource;
import com.telnonor.redisCluster.cluster.JedisClusterPipeline;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.JedisCluster;

/**
 * @ClassName: BiImeiImportHandler
 * @Description:BI全量IMEI导入临时表处理及IMEI缓存通道
 */
@Component("biImeiImportHandler")
@Scope("prototype")
public class BiImeiImportHandler extends AbstractDaqHandler {

	private static Logger log = LoggerFactory.getLogger(BiImeiImportHandler.class);
	@Autowired
	private TaskService taskService;

	@Autowired
	IbatisSearchService ibatisSearchService;

	private Flusher flusher;
	private JedisCluster jedis;
	private JedisClusterPipeline pl;
	private BufferedReader br;
	private String[] rowArray;
	/**
	 * A field so that the per-row catch block can log the line that failed.
	 */
	private String rowStr;
	private File taskFile;
	/**
	 * Set by the flush callback when a periodic sync fails; importImeiInfo rethrows it after the
	 * read loop, so the task fails even though later rows were still processed.
	 */
	private Exception syncError;

	@Override
	public void prepare() throws Exception {
		super.prepare();
		AstTask task = taskService.getTask(taskId);
		String path = task.getTaskParams();

		jedis = JedisClusterDataSource.getJedisClusterConnections();

		pl = JedisClusterPipeline.pipelined(jedis);

		flusher = new Flusher(30000L);// 30s flush一次
		taskFile = new File(path);
	}

	@Override
	public void process() throws Exception {
		super.process();
		importImeiInfo();

		callDBProcedure("procImeiInfo", "PROC_IMEI_INFO");
	}

	private void importImeiInfo() throws UnsupportedEncodingException, FileNotFoundException, Exception {
		// Any name containing ".Z" is read through the decompressing stream; both branches decode
		// bytes as GBK.
		if (taskFile.getName().indexOf(".Z") > -1) {
			br = new BufferedReader(new InputStreamReader(new UncompressInputStream(new FileInputStream(taskFile)), "GBK"));
		} else {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(taskFile), "GBK"));
		}

		// 临时表批处理
		IbatisBatcher batcher2 = new IbatisBatcher("insertImeiInfoToTemp2", 1000);
		batcher2.setService(ibatisSearchService);
		String msisdn = null;
		String imei = null;
		// day lives outside the loop, so a row with a blank first column reuses the date of the
		// last row that had one, and stays null until such a row appears.
		Date day = null;

		while ((rowStr = br.readLine()) != null) {
			try {
				if (StringUtils.isBlank(rowStr)) {
					continue;
				}
				// Empty columns are kept, so "|1001|A1" gives three tokens with a blank date; rows
				// with fewer than three tokens are skipped and extra columns are ignored.
				rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
				if (rowArray.length < 3) {
					log.info("BI-IMEI信息：列数必须为3：{}", rowStr);
					continue;
				}
				if (StringUtils.isNotBlank(rowArray[0].trim())) {
					day = DateUtils.parseDate(rowArray[0].trim(), "yyyyMMdd");
				}

				msisdn = rowArray[1].trim();
				if (StringUtils.isBlank(msisdn)) {
					log.info("BI-IMEI信息：成员号码为空：{}", rowStr);
					continue;
				}
				imei = rowArray[2].trim();
				if (StringUtils.isBlank(imei)) {
					log.info("BI-IMEI信息：imei为空：{}", rowStr);
					continue;
				}
				// A non-numeric IMEI is still stored, as "-"; in the example above A1 becomes "-".
				if (!StringUtils.isNumeric(imei)) {
					imei = "-";
					log.info("BI-IMEI信息：imei非数字：{}", rowStr);
				}

				ImeiInfo imeiInfo = new ImeiInfo();
				imeiInfo.setImei(imei);
				imeiInfo.setStat_date(day);
				imeiInfo.setMsisdn(msisdn);

				// 保存到临时表
				batcher2.update(imeiInfo);
				// 发送到Redis
				saveRedisShot(imeiInfo);
			} catch (Exception e) {
				// A failure on one row is logged and the loop moves to the next line, so a bad row
				// does not stop the file.
				logger.error(new StringBuilder("BI-IMEI信息,解析行信息出错,当前行：").append(rowStr).toString());
				e.printStackTrace();
			}
		}
		if (syncError != null) {
			throw syncError;
		}
		// This final argument-less batcher call and the last pipeline sync run only when no
		// periodic sync failed.
		batcher2.update();
		logger.info("[号码IMEI快照] 补入管道剩余数据");
		pl.sync();
		pl.close();

	}

	private void saveRedisShot(ImeiInfo imeiInfo) {

		// Each number gets its own hash, keyed by the prefix constant plus the number, with the
		// IMEI under field "imei"; a repeated number overwrites the earlier value.
		pl.hset(Constants.HKEYS_MSISDN_INFO + imeiInfo.getMsisdn(), "imei", imeiInfo.getImei());
		flusher.flushIfNeed(new Flusher.FlushCallback() {

			public void doFlush() {
				Stopwatch sw = Stopwatch.begin();
				try {
					pl.sync();
				} catch (Exception e) {
					logger.error(e.toString());
					syncError = e;
				}
				logger.info("[号码IMEI快照] [" + Thread.currentThread() + "]redis pipelined sync in " + sw.stop() + "ms");
				// A fresh pipeline replaces the synced one whether or not the sync succeeded, so
				// later rows keep queuing.
				pl = JedisClusterPipeline.pipelined(jedis);
			}
		});
	}

	private void callDBProcedure(String sqlName, String procedureName) throws Exception {
		List<AstHistTask> histList = taskService.getHistTasks("imei",DateUtils.parseDate(DateUtils.getCurrDate(), "yyyyMMdd"));
		List<AstTask> taskList = taskService.getTodoTasks(100, "imei");
		// The procedure runs only when today's history holds exactly 20 entries and exactly one
		// pending "imei" task remains; a nonzero errCode fails the task.
		if(histList.size()==20&&taskList.size()==1){//全部地市文件都入到临时表，开始执行过程
			Map<String,Object> dataParam= new HashMap<String,Object>();
			dataParam.put("errCode", null);
			dataParam.put("errDes", null);
			log.info("BI_IMEI入库，开始调用存储过程："+procedureName);
			Stopwatch sw = Stopwatch.begin();
			Map<String,Object> resultMap = ibatisSearchService.queryForObject(sqlName, dataParam);
			log.info("调用存储过程"+procedureName+"耗时 {} ms", sw.stop());			
			Object errCode = resultMap.get("errCode");
			// A missing errCode is accepted here, and "0" with surrounding spaces also counts as
			// success.
			if (errCode != null && !"0".equals(String.valueOf(errCode).trim())) {
				throw new Exception("存储过程" + procedureName + "执行失败：" + errCode + " " + resultMap.get("errDes"));
			}
		}		
	}

	@Override
	public void cleanup(Throwable e) throws Exception {
		super.cleanup(e);

		if (br != null) {
			try {
				br.close();
			} catch (IOException ioe) {
				br = null;
			}
		}

		// Only a run that ended without error moves the file, by name, from the source to the
		// backup directory; after a failure it stays in the source directory.
		if (e == null) {
			log.debug("备份文件{}", taskFile.getName());
			FileTools.moveAll(Constants.COMMON_IMEI_LOCAL_SRCPATH,
					Constants.COMMON_IMEI_LOCAL_BACKPATH, taskFile.getName(),
					true);
		} else if (pl != null) {
			pl.close();
		}

		if (pl != null) {
			pl.close();
		}
		if (rowArray != null) {
			rowArray = null;
		}
	}

}
