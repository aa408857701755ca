/*
 * Imports one downloaded BOSS ICCID/IMSI file, whose path comes from the task's params. In
 * prepare, the handler opens a Redis cluster pipeline and loads that path. In process, it clears
 * the temp table and reads the file line by line. Each valid row is batched into the temp table,
 * into the monthly table when that month's table has no rows yet for this file, and into
 * per-MSISDN Redis hashes. Finally it calls the stored procedure and checks its error code. On
 * success, cleanup moves the file to the backup directory; on failure, it closes the pipeline.
 */
package com.telnonor.iccidAndImsi.exe.handler;

import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.base.utils.Utils;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.exe.handler.AbstractDaqHandler;
import com.telnonor.daq.utils.UncompressInputStream;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.iccidAndImsi.entity.IccidAndImsiInfo;
import com.telnonor.redis.Flusher;
import com.telnonor.redisCluster.cluster.JedisClusterDataSource;
import com.telnonor.redisCluster.cluster.JedisClusterPipeline;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.JedisCluster;

@Component("bossIccidAndImsiImportHandler")
@Scope("prototype")
public class BossIccidAndImsiImportHandler extends AbstractDaqHandler{
	private static Logger log = LoggerFactory.getLogger(BossIccidAndImsiImportHandler.class);
	
	@Autowired
	private TaskService taskService;
	@Autowired
	IbatisSearchService ibatisSearchService;
	/**
	 * Decides, inside flushIfNeed, when the pipeline callback in flushData runs.
	 */
	private Flusher flusher;
	private JedisCluster jedis;
	/**
	 * Replaced with a new pipeline after each flush, so it always refers to the current batch of
	 * unsent Redis commands.
	 */
	private JedisClusterPipeline pl;
	private BufferedReader br;
	private String[] rowArray;
	private String rowStr;
	private File taskFile;
	
	@Override
	public void prepare() throws Exception {
		super.prepare();
		
		jedis = JedisClusterDataSource.getJedisClusterConnections();
		pl = JedisClusterPipeline.pipelined(jedis);
		flusher = new Flusher(30000L);
		
    	// The download handler stored the full local path of the file as this task's params.
    	AstTask task = taskService.getTask(taskId);
    	String path = task.getTaskParams();
    	taskFile = new File(path);
	}

	@Override
	public void process() throws Exception {
		super.process();
		//清空临时表
		ibatisSearchService.deleteObject("truncateIccidImsiTemp",null);
		//导入临时表
		importIccidAndImsiInfo();
		//调用存储过程PROC_ICCID_INFO
        callDBProcedure("updateIccidImsi", "PROC_ICCID_INFO");
	}
	
	/**
	 * 读取ICCID、IMSI文件，写入临时表temp_iccid_imsi_info、按月分表及redis
	 */
	private void importIccidAndImsiInfo() throws UnsupportedEncodingException, FileNotFoundException, Exception{
		// Both batchers write in groups of 1000 rows. The calls to update with no arguments after
		// the loop flush the remainder.
		IbatisBatcher batcher = new IbatisBatcher("insertIccidImsiInfo", 1000);
		batcher.setService(ibatisSearchService);
		
		IbatisBatcher batcher2 = new IbatisBatcher("insertIotBossM2mIccidImsi", 1000);
		batcher2.setService(ibatisSearchService);
		// A ".Z" anywhere in the name selects the decompressing stream, for example "...GD.txt.Z".
		// Every other name is read as plain UTF-8 text.
		if (taskFile.getName().indexOf(".Z")>-1) {
			br = new BufferedReader(new InputStreamReader(new UncompressInputStream(new FileInputStream(taskFile)),"UTF-8"));
		} else {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(taskFile),"UTF-8"));
		}
		String msisdn = null;
		String iccid = null;
		String imsi = null;
		String areaCode = null;
		// Takes the digits from the file name and removes the first '2' among them.
		String fileNameDate =  Utils.getNumFromStr(taskFile.getName()).replaceFirst("2","");
		boolean canInsert = true;
		String fileName1 = taskFile.getName();
		// The month of the file's date picks the table, e.g. "IOT_BOSS_M2M_ICCID_IMSI_20180925_GD.txt"
		// and "BOSS_M2M_ICCID_IMSI_20180925_GD.txt" give "09" and table FILE_ICCID_IMSI_09.
		String month = fileNameDate.substring(4, 6);

		String tableName = "FILE_ICCID_IMSI_"+month;
		// If the monthly table already holds rows tagged with this file name, a re-import skips
		// that table so its rows are not doubled. The temp table and Redis are still written.
		if(this.isExist(fileName1,tableName)){
			canInsert = false;
		}
		while((rowStr = br.readLine())!=null){
			if(StringUtils.isBlank(rowStr)){
				continue;
			}else{
				// Empty fields are kept, so "139||x" yields three columns with a blank ICCID.
				// Lines with fewer than three columns are skipped, and a fourth column, when
				// present, becomes the area code.
				rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
				if(rowArray.length < 3){
					log.info("BOSS-ICCID、IMSI信息：列数必须为3 {}", rowStr);
					continue;
				}else{
					msisdn = rowArray[0].trim();//成员号码
					if(StringUtils.isBlank(msisdn)){
						log.info("BOSS-ICCID、IMSI信息：成员号码为空 {}", rowStr);
						continue;
					}
					iccid = rowArray[1].trim();
					imsi = rowArray[2].trim();
					areaCode = rowArray.length > 3 ? rowArray[3].trim() : null;
					IccidAndImsiInfo iccidAndImsiInfo = new IccidAndImsiInfo();
					iccidAndImsiInfo.setImsi(imsi);
					iccidAndImsiInfo.setIccid(iccid);
					iccidAndImsiInfo.setMsisdn(msisdn);
					iccidAndImsiInfo.setFileNameDate(fileNameDate);
					iccidAndImsiInfo.setAreaCode(areaCode);
					batcher.update(iccidAndImsiInfo);
					if(canInsert){
						this.separateAddInfo(iccidAndImsiInfo,batcher2,tableName,fileName1);
					}
 					this.saveRedisShot(iccidAndImsiInfo);
				}
			}
		}
		//管道内最后的数据 
		logger.info("[号码ICCID快照] 补入管道内最后剩余数据");
		// Sends the commands left since the last flush. Without this, the last rows would never
		// reach Redis.
		pl.sync();
		pl.close();
		//循环批量新增后剩余的数据
		batcher.update();
		batcher2.update();
		log.info("ICCID、IMSI文件:录入redis和临时表temp_iccid_imsi_info成功!文件版本："+taskFile.getName());
	}
	
	/**
	 * 存入redis 
	 */
	private void saveRedisShot(IccidAndImsiInfo iccidAndImsiInfo) {
		// A blank ICCID or IMSI is skipped, which leaves any value already stored in the hash
		// unchanged.
		if (StringUtils.isNotBlank(iccidAndImsiInfo.getIccid()))
			pl.hset(Constants.HKEYS_MSISDN_INFO + iccidAndImsiInfo.getMsisdn(), "iccid", iccidAndImsiInfo.getIccid());

		if (StringUtils.isNotBlank(iccidAndImsiInfo.getImsi()))
			pl.hset(Constants.HKEYS_MSISDN_INFO + iccidAndImsiInfo.getMsisdn(), "imsi", iccidAndImsiInfo.getImsi());
		
		flushData();
			
	}
	
	private void flushData() {
		flusher.flushIfNeed(new Flusher.FlushCallback() {
            @Override
            public void doFlush(){
            	Stopwatch sw = Stopwatch.begin();
            	try {
            		// A failed sync is logged and rethrown, so the import fails.
            		pl.sync();
            	} catch (Exception e) {
            		logger.error(e.toString());
            		throw new RuntimeException(e);
            	}
                logger.info("[号码ICCID快照] "+"[" + Thread.currentThread() + "]redis pipelined sync in " + sw.stop() + "ms");
                // A synced pipeline is discarded and a new one opened, so later hset calls go into
                // a new batch.
                pl = JedisClusterPipeline.pipelined(jedis);
            }
        });
	}
	
	/**
	 * 调用存储过程
	 * 
	 * @throws Exception
	 * */
	private void callDBProcedure(String sqlName, String procedureName) throws Exception {
		// errCode and errDes are passed as null entries. Only the returned map is checked for
		// them.
		Map<String, Object> dataParam = new HashMap<String, Object>();
		dataParam.put("errCode", null);
		dataParam.put("errDes", null);
		log.info("iccidAndImsi入库，开始调用存储过程："+procedureName);
		Stopwatch sw = Stopwatch.begin();
		Map<String, Object> resultMap = ibatisSearchService.queryForObject(sqlName, dataParam);
		Object errCode = resultMap.get("errCode");
		// A nonzero code fails the task. So does a missing or non-numeric one, because parseInt
		// then throws.
		if (Integer.parseInt(String.valueOf(errCode)) != 0) {
			log.error("存储过程"+procedureName+"调用出错");
			throw new Exception("存储过程"+procedureName+"执行错误："+resultMap.get("errDes"));
		}
		log.info("调用存储过程"+procedureName+"耗时 {} ms", sw.stop());
	}

	@Override
	public void cleanup(Throwable e) throws Exception {
		super.cleanup(e);
		
		// Closing the reader is best-effort. An IOException only sets the field to null.
		if (br != null) {
			try {
				br.close();
			} catch (IOException ioe) {
				br = null;
			}
		}
		// A null Throwable means the run succeeded, so only then is the file moved from the source
		// to the backup directory. A failed file stays where it is.
		if (e == null) {
			log.debug("备份文件{}", taskFile.getName());
			FileTools.moveAll(Constants.COMMON_ICCID_IMSI_LOCAL_SRCPATH, Constants.COMMON_ICCID_IMSI_LOCAL_BACKPATH,
					taskFile.getName(), true);
		} else if (pl != null) {
			pl.close();
		}
		if (rowArray != null) {
			rowArray = null;
		}
	}
	
	/**
	 * True when isExistInTable returns any row for this file name and table.
	 */
	private Boolean isExist(String dataSource,String tableName){
		HashMap<String, Object> map = new HashMap<String,Object>();
		map.put("dataSource", dataSource);
		map.put("tableName", tableName);
		List<Object> list = ibatisSearchService.find("isExistInTable",map);
		if(list.size()>0){
			return true;
		}
		return false;
	}
	
	private void separateAddInfo(IccidAndImsiInfo iccidAndImsiInfo,IbatisBatcher batcher,String tableName,String fileName){
		Map<String,Object> map = new HashMap<String,Object>();
		// A random UUID with its hyphens removed, which gives a 32-character hexadecimal id.
		map.put("id",UUID.randomUUID().toString().replace("-", ""));
		map.put("msisdn", iccidAndImsiInfo.getMsisdn());
		map.put("iccid", iccidAndImsiInfo.getIccid());
		map.put("imsi", iccidAndImsiInfo.getImsi());
		map.put("area_code", iccidAndImsiInfo.getAreaCode());
		map.put("data_source", fileName);
		map.put("tableName", tableName);
		batcher.update(map);
	}
	
	
	/**
	 * For this 39-character sample, substring(28, 30) yields "09", the month digits of its date.
	 */
	public static void main(String[] args) throws IOException {
		String statMonth = "IOT_BOSS_M2M_ICCID_IMSI_20180925_GD.txt";
		System.out.println(statMonth.length());
		statMonth = statMonth.substring(28, 30);
		System.out.println(statMonth);
	}
}
