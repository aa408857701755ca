/*
 * Imports daily incremental and monthly full enterprise-group files from one local directory into
 * batch tables, then builds admin accounts for groups that were not yet known. Each of the four
 * analyse methods lists the directory and loads lookup maps for areas, companies and existing
 * groups from the database. It then reads every file whose name has its prefix, line by line,
 * splitting each line on '|' into a GroupIncrTemp that is queued on an iBATIS batcher. The two
 * 9105 methods also push product-to-APN-name pairs into a Redis cluster pipeline through
 * saveRedisShot, which shares the fields flusher, jedis, pl and syncError with its caller.
 * saveFileLog records each file's outcome, matching files are moved to the backup directory, and
 * codes missing from the existing-group map are returned. createNewUsers takes such a list and
 * creates a user, group record, role link and SMS notice for each code.
 */
package com.telnonor.boss.service.impl;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.AESUtil;
import com.telnonor.base.utils.DateTimeUtil;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.base.utils.Tools;
import com.telnonor.boss.entity.Areas;
import com.telnonor.boss.entity.Company;
import com.telnonor.boss.entity.EnterpriseCustomer;
import com.telnonor.boss.entity.GroupIncrTemp;
import com.telnonor.boss.entity.SmsNotify;
import com.telnonor.boss.service.GroupIncrService;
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
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import redis.clients.jedis.JedisCluster;

/**
 * < ngboss入库层服务>
 *
 */
@Service("groupIncrService")
@Transactional
public class GroupIncrServiceImpl implements GroupIncrService {
	private static final Logger logger = LoggerFactory.getLogger(GroupIncrServiceImpl.class);
	@Autowired
	IbatisSearchService ibatisSearchService;
	@Autowired
	private TaskService taskService;
	/**
	 * Created anew at the start of each 9105 run; saveRedisShot consults it on every row to decide
	 * when its flush callback runs.
	 */
	private Flusher flusher;
	private JedisCluster jedis;
	/**
	 * Current Redis pipeline; the flush callback replaces it with a new one after each sync, so
	 * code must always read this field rather than hold its own reference.
	 */
	private JedisClusterPipeline pl;
	/**
	 * Set by the flush callback when a sync fails; the 9105 methods reset it per file and rethrow
	 * it after the read loop, so that file is logged as an error.
	 */
	private Exception syncError;

	/**
	 * Reader for the file being parsed, shared by all four analyse methods and closed by
	 * closeBufferedReader in each file's finally block.
	 */
	private BufferedReader br = null;
	/**
	 * Current raw line and its split columns are fields, so the per-row catch blocks can log the
	 * line that failed.
	 */
	private String rowStr = null;
	private String[] rowArray = null;
	

	/**
	 * Handles daily 9105 incremental files: prefix QUERY_GRPSUBS, GBK text, 17 columns. An empty
	 * directory returns an empty list, not null.
	 */
	@Override
	public List<String> analyseNGBOSSEcInfoFiles() {
		//获取集团信息路径
		String custFilePath = getNGBossFilePath();
		logger.info("获取集团文件路径：{}", custFilePath);
		//获取集团信息文件备份路径
		String custFileBackupPath = getNGBossBackupPath();
		logger.info("获取集团信息文件备份路径：{}", custFileBackupPath);
		
		//获取待处理文件清单
		List<FileProperty> custFileList = FileTools.listFile(custFilePath, 0);
		if (CollectionUtils.isEmpty(custFileList)) {
			logger.warn("没有需要处理的集团信息文件!");
			return new ArrayList<>();
		}
		
		//获取数据库中存在的分公司代码和ID
		Map<String, Long> companyCodAndIdMap = findCompanyCodeAndIds();
		
		//获取数据库中存在的区域信息
		Map<String, Areas> dbAreaMap = findAllAreas();
		
		//获取默认的分公司
		Company defaultCompany = getDefaultCompany();
		
		//获取已存在的老集团信息
		Map<String, EnterpriseCustomer> oldEcMap = findAllEcs();
		
		//新增的集团客户
		List<String> ecCodeList = new ArrayList<String>();
		// A single batcher serves every file of this run; its no-argument update is called after
		// each file's rows.
		IbatisBatcher batcher = ibatisSearchService.getBatcher("insertIncrEcInfo", 500);
		
		flusher = new Flusher(30000L);
		
		// Each file has its own try, so a failing file is logged as an error while the remaining
		// files still load.
		for (FileProperty fileProperty : custFileList) {
			boolean saveFlag = false;
			AstHistTask tasklog = new AstHistTask();
			tasklog.setExecuteDate(new Date());
			tasklog.setTaskHandler("bossDayOrderInfoImportHandler");
			try {
				// The pipeline and syncError are reset before the prefix check, so skipped names
				// also open a pipeline, which the finally block closes.
				Stopwatch sw = Stopwatch.begin();
				
				//初始化redis pipeline
		    	jedis = JedisClusterDataSource.getJedisClusterConnections();
		    	pl = JedisClusterPipeline.pipelined(jedis);
		    	syncError = null;
				
				//文件名不以QUERY_GRPSUBS开头则不处理
				if (!fileProperty.getFileName().startsWith("QUERY_GRPSUBS")) {
					continue;
				}
				
				logger.info("开始处理集团信息文件：{}", fileProperty.getFileName());
				// '.gz' anywhere in the name marks compression; an empty .gz file is not unpacked
				// and is opened under its original path.
				boolean isGZ = fileProperty.getFileName().indexOf(".gz") > -1;
				File file = new File(fileProperty.getAbsolutePath());
				//获取的是压缩文件，先解压，并生成解压后的文件路径
				if(isGZ&&file.length()>0) {
					// Unpacks the file, schedules the compressed file for deletion at JVM exit and
					// removes every '.gz' from the path, e.g. QUERY_GRPSUBS_ABC.txt.gz becomes
					// QUERY_GRPSUBS_ABC.txt; the file name is left as it was, so the later move
					// uses the original name.
					Tools.unGZ(fileProperty.getAbsolutePath());
					file.deleteOnExit();
					fileProperty.setAbsolutePath(fileProperty.getAbsolutePath().replace(".gz", ""));
				}
				// This kind is decoded as GBK; the other three kinds are read as UTF-8.
				br = new BufferedReader(new InputStreamReader(new FileInputStream(fileProperty.getAbsolutePath()), "GBK"));
				while ((rowStr = br.readLine()) != null) {
					// Per-row try: any parse, lookup or encryption failure logs the line and
					// continues with the next row.
					try {
						//空行不处理
						if (StringUtils.isBlank(rowStr)) {
							continue;
						}
						GroupIncrTemp gt = new GroupIncrTemp();
						// splitPreserveAllTokens keeps empty fields, so 'A||B' gives three tokens
						// and a trailing '|' adds an empty last token; column positions therefore
						// stay fixed for the count check.
						rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
						//列数必须保持一致
						if (rowArray.length != 17) {
							logger.error(new StringBuilder().append("9105日增量集团信息文件，列数必须为17,当前列数：")
									.append(rowArray.length).append(",当前行：").append(rowStr).toString());
							continue;
						}
						//操作类型，不做转换
						gt.setOprType(rowArray[0].trim());
						//集团客户编码
						gt.setEcCode(rowArray[1].trim());
						//根据集团客户编码判断是否为新增加的集团
						EnterpriseCustomer ec = oldEcMap.get(rowArray[1].trim());
						// The map is a snapshot taken before the loop, so an unknown code is added
						// once for every row it appears on, and the returned list can hold
						// duplicates.
						if(ec==null) {
							ecCodeList.add(rowArray[1].trim());
						}
						//集团名称
						gt.setEcName(AESUtil.Encrypt16(rowArray[2].trim(), Constants.AES_KEY));
						//集团级别
						gt.setEcLevel(rowArray[3].trim());
						//集团区域id
						String areaId = rowArray[4].trim();
						if(StringUtils.isBlank(areaId)) {
							logger.warn("集团信息：所属区域为空。行内容：{}", rowStr);
							// A blank area falls back to three characters of the file name after
							// the prefix and one separator: 'QUERY_GRPSUBS' has 13 characters, so
							// indices 14 to 16 are taken, e.g. 'ABC' from QUERY_GRPSUBS_ABC_1.txt.
							// A shorter name throws, and the row is skipped.
							int startIndex = ("QUERY_GRPSUBS".length()+1);
							areaId = fileProperty.getFileName().substring(startIndex, startIndex+3);
						}
						// The area id is mapped to an area code through AREA_MAPPING, then
						// resolved to the database area stored under that code. If either step
						// finds nothing, the row throws inside its try and is dropped.
						String areaCode = NGBossConstants.AREA_MAPPING.get(areaId);
						Areas areas = dbAreaMap.get(areaCode);
						gt.setAreaId(areas.getAreaId());
						//客户所属行业 
						gt.setTradeName(rowArray[5].trim());
						//产品编码 
						gt.setProductCode(rowArray[6].trim());
						//产品名称 
						gt.setProductName(rowArray[7].trim());
						//接入点编码
						gt.setApnId(rowArray[8].trim());
						//接入点名称
						gt.setApnName(rowArray[9].trim());
						//IP分配方式
						gt.setIpDstrb(rowArray[10].trim());
						//生效时间
						gt.setEffDate(Tools.stringToDate(rowArray[11].trim(),"yyyyMMddHHmmss"));
						//开始时间
						gt.setStartDate(Tools.stringToDate(rowArray[12].trim(),"yyyyMMddHHmmss"));
						//结束时间
						gt.setEndDate(Tools.stringToDate(rowArray[13].trim(),"yyyyMMddHHmmss"));
						
						//所属集团的分公司Id
						if(companyCodAndIdMap.containsKey(areaCode)) {
							gt.setCompanyId(companyCodAndIdMap.get(areaCode));
						} else {
							gt.setCompanyId(defaultCompany.getCompanyId());
						}
						
						gt.setDataSource(fileProperty.getFileName());

						//保存redis快照
						saveRedisShot(gt);
						
						//保存业务到数据库
						batcher.update(gt);
					} catch (Exception e) {
						logger.error("9105日增量集团信息文件，解析行信息出错，行内容：{}", rowStr, e);
						e.printStackTrace();
					}
				}
				
				logger.info("9105增量集团信息快照, 补充管道最后剩余数据");
				// A sync failure stored by the flush callback is rethrown here, so the file is
				// logged as an error. Otherwise the final sync pushes what the pipeline still
				// holds, and the batcher's no-argument update runs before the file is marked
				// successful.
				if (syncError != null) {
					throw syncError;
				}
				pl.sync();
				batcher.update();
				saveFlag = true;
				logger.info("[处理9105集团信息文件{}] 保存到临时表及redis快照 耗时 {} ms", fileProperty.getFileName(), sw.stop());
			} catch (Exception e) {
				logger.error(new StringBuilder().append("分析集团信息文件时发生错误：")
						.append(fileProperty.getAbsolutePath()).toString(), e);
				saveFileLog(fileProperty.getFileName(),"error",e.getMessage(),tasklog);
			} finally {
				// Runs for skipped, failed and successful files alike: the reader is closed and
				// the file's pipeline is closed.
				closeBufferedReader();

				if (pl != null) {
					pl.close();
				}
			}
			//只处理成功的文件
			if(saveFlag) {
				saveFileLog(fileProperty.getFileName(),"success","",tasklog);
			}

		}
		
		// Every prefixed file is moved to the backup directory after the loop, whether its import
		// succeeded or failed.
		for (FileProperty fileProperty : custFileList) {
			//文件名以QUERY_GRPSUBS开头则移动
			if (fileProperty.getFileName().startsWith("QUERY_GRPSUBS")) {
				FileTools.moveFile(custFilePath, custFileBackupPath, fileProperty.getFileName(), true);
			}
		}
		return ecCodeList;
	}
	/**
	 * 保存或者更新文件处理日志
	 * 
	 * @param taskParams
	 * @param state
	 * @param error
	 * @param taskLog
	 */
	private void saveFileLog(String taskParams,String state,String error,AstHistTask taskLog) {
		// Any exception is caught and logged here, so a task-log failure cannot interrupt the file
		// loop of the calling method.
		try {
			taskLog.setState(state);
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());
			taskLog.setTaskParams(taskParams);
			taskLog.setReason(error);
			taskLog.setTaskApplication(TaskConstants.ORDEREL_TASK);

			//1).保存处理完成日志
			logger.info(new StringBuilder().append("保存文件处理日志：").append(taskParams).toString());
			// The file name is passed both as the task params argument and inside the log object.
			this.taskService.saveOrUpdateByTaskParams(taskParams, taskLog);
		} catch (Exception e1) {
			logger.error(new StringBuilder().append("保存文件处理日志出错：").append(e1.getMessage()).toString());
			e1.printStackTrace();
		}
	}
	/**
	 * 每条记录写入redis pipeline，并按需同步
	 * <p>
	 *  分析9105增量、9105全量文件时，都顺便补全产品代码与接入点名称对应关系 
	 * @param gt
	 */
	private void saveRedisShot(GroupIncrTemp gt) {
		// Only rows with both a product code and an APN name write a field into the shared hash; a
		// later row with the same product code overwrites the earlier APN name.
		if(StringUtils.isNotBlank(gt.getProductCode())&&StringUtils.isNotBlank(gt.getApnName())) {
			// 存入redis ：产品代码-APN_NAME
			pl.hset(Constants.KEYS_PRODUCT_APN_REL, gt.getProductCode(), gt.getApnName());
		}
		
		// When flushIfNeed runs the callback, pending commands are synced and any failure is
		// stored in syncError instead of thrown, so the row loop goes on. A fresh pipeline then
		// replaces pl, which is why pl is a field and not a local.
		flusher.flushIfNeed(new Flusher.FlushCallback() {
			public void doFlush() {
				Stopwatch sw = Stopwatch.begin();
				try {
					pl.sync();
				} catch (Exception e) {
					logger.error(e.toString());
					syncError = e;
				}
				logger.info(new StringBuilder().append("BOSS_9105_EC_PROD_APN_SHOT [").append(Thread.currentThread())
						.append("]redis pipelined sync in ").append(sw.stop()).append("ms").toString());

				pl = JedisClusterPipeline.pipelined(jedis);

			}
		});
	}
	
	/**
	 * Handles daily private-network files: prefix M2M_GRPSUBS_, UTF-8, 12 columns. Rows are
	 * handled as in the 9105 incremental import but with no Redis, APN or IP columns, and an empty
	 * directory returns an empty list.
	 */
	@Override
	public List<String> analysePNEcInfoIncrFiles() {
		//获取集团信息路径
		String custFilePath = getNGBossFilePath();
		
		logger.info("获取专网专号集团文件路径：{}", custFilePath);
		//获取集团信息文件备份路径
		String custFileBackupPath = getNGBossBackupPath();
		
		logger.info("获取专网专号集团信息文件备份路径：{}", custFileBackupPath);
		
		//获取待处理文件清单
		List<FileProperty> custFileList = FileTools.listFile(custFilePath, 0);
		if (CollectionUtils.isEmpty(custFileList)) {
			logger.warn("没有需要处理的集团信息文件!");
			return new ArrayList<>();
		}
		
		//获取数据库中存在的分公司代码和ID
		Map<String, Long> companyCodAndIdMap = findCompanyCodeAndIds();
		
		//获取默认的分公司
		Company defaultCompanyCode = getDefaultCompany();
		
		//获取数据库中存在的区域信息
		Map<String, Areas> dbAreaMap = findAllAreas();
		
		//存放数据库已有的集团代码
		Map<String, EnterpriseCustomer> oldEcMap = findAllEcs();
		
		//新增的集团客户
		List<String> ecCodeList = new ArrayList<String>();
		IbatisBatcher batcher = ibatisSearchService.getBatcher("insertIncrEcInfo", 500);
		
		for (FileProperty fileProperty : custFileList) {
			//文件名不为与专网专号集团客户及产品信息文件名一致则不处理
			if (!fileProperty.getFileName().startsWith("M2M_GRPSUBS_")) {
				continue;
			}
			logger.info("开始处理集团信息文件：{}", fileProperty.getFileName());
			boolean saveFlag = false;
			AstHistTask tasklog = new AstHistTask();
			tasklog.setExecuteDate(new Date());
			try {
				Stopwatch sw = Stopwatch.begin();
				boolean isGZ = fileProperty.getFileName().indexOf(".gz") > -1;
				File file = new File(fileProperty.getAbsolutePath());
				//获取的是压缩文件，先解压，并生成解压后的文件路径
				if(isGZ&&file.length()>0) {
					Tools.unGZ(fileProperty.getAbsolutePath());
					file.deleteOnExit();
					fileProperty.setAbsolutePath(fileProperty.getAbsolutePath().replace(".gz", ""));
				}
				//文件名包含.Z则边读边解压
				if(fileProperty.getFileName().indexOf(".Z") > -1) {
					br = new BufferedReader(new InputStreamReader(new UncompressInputStream(new FileInputStream(fileProperty.getAbsolutePath())), "UTF-8"));
				} else {
					br = new BufferedReader(new InputStreamReader(new FileInputStream(fileProperty.getAbsolutePath()), "UTF-8"));
				}
				
				while ((rowStr = br.readLine()) != null) {
					try {
						//空行不处理
						if (StringUtils.isBlank(rowStr)) {
							continue;
						}
						GroupIncrTemp gt = new GroupIncrTemp();
						rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
						//列数必须保持一致
						if (rowArray.length != 12) {
							logger.error(new StringBuilder().append("专网专号日增量集团信息文件，列数必须为12,当前列数：")
									.append(rowArray.length).append(",当前行：").append(rowStr).toString());
							continue;
						}
						//操作类型，不做转换
						gt.setOprType(rowArray[0].trim());
						//集团客户编码
						gt.setEcCode(rowArray[1].trim());
						//根据集团客户编码判断是否为新增加的集团
						EnterpriseCustomer ec = oldEcMap.get(rowArray[1].trim());
						if(ec==null) {
							ecCodeList.add(rowArray[1].trim());
						}
						//集团名称
						gt.setEcName(AESUtil.Encrypt16(rowArray[2].trim(), Constants.AES_KEY));
						//集团级别
						gt.setEcLevel(rowArray[3].trim());
						//集团区域id
						String areaId = rowArray[4].trim();
						if(StringUtils.isBlank(areaId)) {
							logger.warn("集团信息：所属区域为空。行内容：{}", rowStr);
							// 'M2M_GRPSUBS_' has 12 characters and already ends with its
							// separator, so indices 12 to 14 become the area id, e.g. 'ABC' from
							// M2M_GRPSUBS_ABC.txt.
							int startIndex = ("M2M_GRPSUBS_".length());
							areaId = fileProperty.getFileName().substring(startIndex, startIndex+3);
						}
						String areaCode = NGBossConstants.AREA_MAPPING.get(areaId);
						Areas areas = dbAreaMap.get(areaCode);
						gt.setAreaId(areas.getAreaId());
						//客户所属行业 
						gt.setTradeName(rowArray[5].trim());
						//产品编码 
						gt.setProductCode(rowArray[6].trim());
						//产品名称 
						gt.setProductName(rowArray[7].trim());
						
						//生效时间
						gt.setEffDate(Tools.stringToDate(rowArray[8].trim(),"yyyyMMddHHmmss"));
						//开始时间
						gt.setStartDate(Tools.stringToDate(rowArray[9].trim(),"yyyyMMddHHmmss"));
						//结束时间
						gt.setEndDate(Tools.stringToDate(rowArray[10].trim(),"yyyyMMddHHmmss"));
						
						//所属集团的分公司Id
						if(companyCodAndIdMap.containsKey(areaCode)) {
							gt.setCompanyId(companyCodAndIdMap.get(areaCode));
						} else {
							gt.setCompanyId(defaultCompanyCode.getCompanyId());
						}
						gt.setDataSource(fileProperty.getFileName());
						//保存业务到数据库
						batcher.update(gt);
						// This log runs once per stored row, not once per file.
						logger.info("[处理专网专号集团信息文件{}] 保存到临时表及redis快照 耗时 {} ms", fileProperty.getFileName(), sw.stop());
					} catch (Exception e) {
						logger.error("专网专号日增量集团信息文件，解析行信息出错：{}", rowStr);
						e.printStackTrace();
					}
				}
				// No Redis step here, so only the batcher's no-argument update runs before the
				// file is marked successful.
				batcher.update();
				saveFlag = true;
			} catch (Exception e) {
				logger.error(new StringBuilder().append("分析专网专号：集团客户及产品信息文件时发生错误：")
						.append(fileProperty.getAbsolutePath()).toString(), e);
				saveFileLog(fileProperty.getFileName(),"error",e.getMessage(),tasklog);
			} finally {
				closeBufferedReader();
			}
			//只处理成功的文件
			if(saveFlag) {
				saveFileLog(fileProperty.getFileName(),"success","",tasklog);
			}
		}
		
		// Files with this prefix are moved whether or not their import succeeded.
		for (FileProperty fileProperty : custFileList) {
			//文件名为与专网专号集团客户及产品信息文件名一致则移动
			if (fileProperty.getFileName().startsWith("M2M_GRPSUBS_")) {
				FileTools.moveFile(custFilePath, custFileBackupPath, fileProperty.getFileName(), true);
			}
		}
		return ecCodeList;
	}
	
	/**
	 * Handles monthly 9105 full files: prefix 9105ALL_GRPSUBS_, UTF-8, 16 columns, queued through
	 * the insertFullEcInfo statement. Unlike the incremental methods, it returns null when the
	 * directory is empty, so callers must check for null.
	 */
	@Override
	public List<String> analyseNGBOSSEcInfoFullFiles() {
		//获取集团信息路径
		String custFilePath = getNGBossFilePath();
		logger.info("获取每月全量9105集团文件路径：{}", custFilePath);
		//获取集团信息文件备份路径
		String custFileBackupPath = this.getNGBossBackupPath();
		logger.info("获取每月全量9105集团信息文件备份路径：{}", custFileBackupPath);
		//获取待处理文件清单
		List<FileProperty> custFileList = FileTools.listFile(custFilePath, 0);
		if (CollectionUtils.isEmpty(custFileList)) {
			logger.warn("没有需要处理的集团信息文件!");
			return null;
		}
		
		//获取数据库中存在的分公司代码和ID
		Map<String, Long> companyCodAndIdMap = findCompanyCodeAndIds();
		
		//获取数据库中存在的区域信息
		Map<String, Areas> dbAreaMap = findAllAreas();
		
		//获取默认的分公司
		Company defaultCompany = getDefaultCompany();
		//获取已存在的老集团信息
		Map<String, EnterpriseCustomer> oldEcMap = findAllEcs();
		
		//新增的集团客户
		List<String> ecCodeList = new ArrayList<String>();
		IbatisBatcher batcher = ibatisSearchService.getBatcher("insertFullEcInfo", 500);
		flusher = new Flusher(30000L);
		
		for (FileProperty fileProperty : custFileList) {
			//文件名不以9105ALL_GRPSUBS_开头则不处理
			if (!fileProperty.getFileName().startsWith("9105ALL_GRPSUBS_")) {
				continue;
			}
			logger.info("开始处理9105全量集团信息文件：{}", fileProperty.getFileName());
			boolean saveFlag = false;
			AstHistTask tasklog = new AstHistTask();
			tasklog.setExecuteDate(new Date());
			tasklog.setTaskHandler("bossMonthOrderInfoImportHandler");
			try {
				//初始化redis pipeline
		    	jedis = JedisClusterDataSource.getJedisClusterConnections();
		    	pl = JedisClusterPipeline.pipelined(jedis);
		    	// Per-file reset of the pipeline and the stored sync error, as in the incremental
		    	// 9105 import.
		    	syncError = null;
				
				boolean isGZ = fileProperty.getFileName().indexOf(".gz") > -1;
				File file = new File(fileProperty.getAbsolutePath());
				//获取的是压缩文件，先解压，并生成解压后的文件路径
				if(isGZ&&file.length()>0) {
					Tools.unGZ(fileProperty.getAbsolutePath());
					file.deleteOnExit();
					fileProperty.setAbsolutePath(fileProperty.getAbsolutePath().replace(".gz", ""));
				}
				br = new BufferedReader(new InputStreamReader(new FileInputStream(fileProperty.getAbsolutePath()), "UTF-8"));
				
				while ((rowStr = br.readLine()) != null) {
					//空行不处理
					if (StringUtils.isBlank(rowStr)) {
						continue;
					}
					try {
						GroupIncrTemp gt = new GroupIncrTemp();
						rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
						//列数必须保持一致
						if (rowArray.length != 16) {
							logger.error(new StringBuilder().append("9105月全量集团信息文件，列数必须为16,当前列数：")
									.append(rowArray.length).append(",当前行：").append(rowStr).toString());
							continue;
						}
						//集团客户编码
						gt.setEcCode(rowArray[0].trim());
						//根据集团客户编码判断是否为新增加的集团
						EnterpriseCustomer ec = oldEcMap.get(rowArray[0].trim());
						if(ec==null) {
							ecCodeList.add(rowArray[0].trim());
						}
						//集团名称
						gt.setEcName(AESUtil.Encrypt16(rowArray[1].trim(), Constants.AES_KEY));
						//集团级别
						gt.setEcLevel(rowArray[2].trim());
						//集团区域id，为空的取文件名区域Id
						String areaId = rowArray[3].trim();
						if(StringUtils.isBlank(areaId)) {
							logger.warn("集团信息：所属区域为空。行内容：{}", rowStr);
							// '9105ALL_GRPSUBS_' has 16 characters, so indices 16 to 18 become the
							// area id.
							int startIndex = ("9105ALL_GRPSUBS_".length());
							areaId = fileProperty.getFileName().substring(startIndex, startIndex+3);
						}
						String areaCode = NGBossConstants.AREA_MAPPING.get(areaId);
						Areas areas = dbAreaMap.get(areaCode);
						gt.setAreaId(areas.getAreaId());
						//客户所属行业 
						gt.setTradeName(rowArray[4].trim());
						//产品编码 
						gt.setProductCode(rowArray[5].trim());
						//产品名称 
						gt.setProductName(rowArray[6].trim());
						//接入点编码
						gt.setApnId(rowArray[7].trim());
						//接入点名称
						gt.setApnName(rowArray[8].trim());
						//IP分配方式
						gt.setIpDstrb(rowArray[9].trim());
						//生效时间
						gt.setEffDate(Tools.stringToDate(rowArray[10].trim(),"yyyyMMddHHmmss"));
						//开始时间
						gt.setStartDate(Tools.stringToDate(rowArray[11].trim(),"yyyyMMddHHmmss"));
						//结束时间
						gt.setEndDate(Tools.stringToDate(rowArray[12].trim(),"yyyyMMddHHmmss"));
						
						//所属集团的分公司Id
						if(companyCodAndIdMap.containsKey(areas.getAreaCode())) {
							gt.setCompanyId(companyCodAndIdMap.get(areas.getAreaCode()));
						} else {
							gt.setCompanyId(defaultCompany.getCompanyId());
						}
						
						gt.setDataSource(fileProperty.getFileName());
						//保存业务到数据库
						batcher.update(gt);
						
						//保存redis快照
						saveRedisShot(gt);
						
					} catch (Exception e) {
						logger.error("9105全量集团信息：解析行信息出错，行内容：{}", rowStr);
						e.printStackTrace();
					}
				}
				logger.info("9105全量集团信息快照, 补充管道最后剩余数据");
				// A stored flush failure marks the file as an error; otherwise the last pipeline
				// contents and batch are pushed before success is set.
				if (syncError != null) {
					throw syncError;
				}
				pl.sync();
				batcher.update();
				saveFlag = true;
			} catch (Exception e) {
				logger.error(new StringBuilder().append("分析全量9105集团信息文件时发生错误：")
						.append(fileProperty.getAbsolutePath()).toString(), e);
				saveFileLog(fileProperty.getFileName(),"error",e.getMessage(),tasklog);
			} finally {
				closeBufferedReader();
				//关闭redis pipeline
				if (pl != null) {
					pl.sync();
					pl.close();
				}
			}
			//只处理成功的文件
			if(saveFlag) {
				saveFileLog(fileProperty.getFileName(),"success","",tasklog);
			}

		}
		
		for (FileProperty fileProperty : custFileList) {
			//文件名以9105ALL_GRPSUBS_开头则移动
			if (fileProperty.getFileName().startsWith("9105ALL_GRPSUBS_")) {
				FileTools.moveFile(custFilePath, custFileBackupPath, fileProperty.getFileName(), true);
			}
		}
		return ecCodeList;
	}
	
	
	/**
	 * Handles monthly private-network full files: prefix M2MALL_GRPSUBS_, 11 columns, optionally
	 * .gz or .Z. There is no Redis step, and null is returned for an empty directory.
	 */
	@Override
	public List<String> analysePNEcInfoFullFiles() {
		//获取集团信息路径
		String custFilePath = getNGBossFilePath();
		logger.info("获取每月专网专号全量集团文件路径：{}", custFilePath);
		//获取集团信息文件备份路径
		String custFileBackupPath = this.getNGBossBackupPath();
		logger.info("获取每月专网专号全量集团信息文件备份路径：{}", custFileBackupPath);
		//获取待处理文件清单
		List<FileProperty> custFileList = FileTools.listFile(custFilePath, 0);
		if (CollectionUtils.isEmpty(custFileList)) {
			logger.warn("没有需要处理的集团信息文件!");
			return null;
		}
		
		//获取数据库中存在的分公司代码和ID
		Map<String, Long> companyCodAndIdMap = findCompanyCodeAndIds();
		
		//获取数据库中存在的区域信息
		Map<String, Areas> dbAreaMap = findAllAreas();
		
		//获取默认的分公司
		Company defaultCompanyCode = getDefaultCompany();
		
		//获取已存在的老集团信息
		Map<String, EnterpriseCustomer> oldEcMap = findAllEcs();
		//新增的集团客户
		List<String> ecCodeList = new ArrayList<String>();
		IbatisBatcher batcher = ibatisSearchService.getBatcher("insertFullEcInfo", 500);
		
		for (FileProperty fileProperty : custFileList) {
			// The task log is built before the prefix check, but only matching files reach
			// saveFileLog.
			boolean saveFlag = false;
			AstHistTask tasklog = new AstHistTask();
			tasklog.setExecuteDate(new Date());
			tasklog.setTaskHandler("bossMonthOrderInfoImportHandler");
			//文件名不以M2MALL_GRPSUBS_开头则不处理
			if (!fileProperty.getFileName().startsWith("M2MALL_GRPSUBS_")) {
				continue;
			}
			logger.info("开始处理专网专号全量集团信息文件：{}", fileProperty.getFileName());
			try {
				boolean isGZ = fileProperty.getFileName().indexOf(".gz") > -1;
				File file = new File(fileProperty.getAbsolutePath());
				//获取的是压缩文件，先解压，并生成解压后的文件路径
				if(isGZ&&file.length()>0) {
					Tools.unGZ(fileProperty.getAbsolutePath());
					file.deleteOnExit();
					fileProperty.setAbsolutePath(fileProperty.getAbsolutePath().replace(".gz", ""));
				}
				
				//文件名包含.Z则边读边解压
				if(fileProperty.getFileName().indexOf(".Z") > -1) {
					br = new BufferedReader(new InputStreamReader(new UncompressInputStream(new FileInputStream(fileProperty.getAbsolutePath())), "UTF-8"));
				} else {
					br = new BufferedReader(new InputStreamReader(new FileInputStream(fileProperty.getAbsolutePath()), "UTF-8"));
				}
				while ((rowStr = br.readLine()) != null) {
					//空行不处理
					if (StringUtils.isBlank(rowStr)) {
						continue;
					}
					try {
						GroupIncrTemp gt = new GroupIncrTemp();
						rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
						//列数必须保持一致
						if (rowArray.length != 11) {
							logger.error(new StringBuilder().append("专网专号月全量集团信息文件，列数必须为11,当前列数：")
									.append(rowArray.length).append(",当前行：").append(rowStr).toString());
							continue;
						}
						//集团客户编码
						gt.setEcCode(rowArray[0].trim());
						//根据集团客户编码判断是否为新增加的集团
						EnterpriseCustomer ec = oldEcMap.get(rowArray[0].trim());
						if(ec==null) {
							ecCodeList.add(rowArray[0].trim());
						}
						//集团名称
						gt.setEcName(AESUtil.Encrypt16(rowArray[1].trim(), Constants.AES_KEY));
						
						//集团级别
						gt.setEcLevel(rowArray[2].trim());
						//集团区域id
						String areaId = rowArray[3].trim();
						if(StringUtils.isBlank(areaId)) {
							logger.warn("集团信息：所属区域为空。行内容：{}", rowStr);
							// 'M2MALL_GRPSUBS_' has 15 characters, so indices 15 to 17 give the
							// area id.
							int startIndex = ("M2MALL_GRPSUBS_".length());
							areaId = fileProperty.getFileName().substring(startIndex, startIndex+3);
						}
						String areaCode = NGBossConstants.AREA_MAPPING.get(areaId);
						Areas areas = dbAreaMap.get(areaCode);
						gt.setAreaId(areas.getAreaId());
						
						//客户所属行业 
						gt.setTradeName(rowArray[4].trim());
						//产品编码 
						gt.setProductCode(rowArray[5].trim());
						//产品名称 
						gt.setProductName(rowArray[6].trim());
						
						//生效时间
						gt.setEffDate(Tools.stringToDate(rowArray[7].trim(),"yyyyMMddHHmmss"));
						//开始时间
						gt.setStartDate(Tools.stringToDate(rowArray[8].trim(),"yyyyMMddHHmmss"));
						//结束时间
						gt.setEndDate(Tools.stringToDate(rowArray[9].trim(),"yyyyMMddHHmmss"));

						//所属集团的分公司Id
						if(companyCodAndIdMap.containsKey(areas.getAreaCode())) {
							gt.setCompanyId(companyCodAndIdMap.get(areas.getAreaCode()));
						} else {
							gt.setCompanyId(defaultCompanyCode.getCompanyId());
						}
						
						gt.setDataSource(fileProperty.getFileName());
						
						batcher.update(gt);
							
					} catch (Exception e) {
						logger.error("专网专号全量集团信息：解析行信息出错，行内容：{}", rowStr);
						e.printStackTrace();
					}
				}
				batcher.update();
				saveFlag = true;
			} catch (Exception e) {
				logger.error(new StringBuilder().append("分析专网专号：全量集团客户及产品信息文件时发生错误：")
						.append(fileProperty.getAbsolutePath()).toString(), e);
				saveFileLog(fileProperty.getFileName(),"error",e.getMessage(),tasklog);
			} finally {
				closeBufferedReader();
			}
			//只处理成功的文件
			if(saveFlag) {
				saveFileLog(fileProperty.getFileName(),"success","",tasklog);
			}
		}
		
		for (FileProperty fileProperty : custFileList) {
			//文件名以M2MALL_GRPSUBS_开头则移动
			if (fileProperty.getFileName().startsWith("M2MALL_GRPSUBS_")) {
				FileTools.moveFile(custFilePath, custFileBackupPath, fileProperty.getFileName(), true);
			}
		}
		
		return ecCodeList;
	}
	
	/**
	 * Each code is looked up again by code and skipped when the group is not in the database or
	 * findProUsersbyEc already returns users for it. Otherwise it inserts an enabled type-1 user
	 * whose login name is the group code, inserts the group record if findProEcInfo finds none,
	 * links role 4, and queues an SMS when a contact mobile is on file. Exceptions from these
	 * calls are not caught and reach the caller.
	 */
	@Override
	public void createNewUsers(List<String> newEcCodeList) throws Exception{
		for(String ecCode : newEcCodeList) {
			//根据集团编码判断数据库是否存在
			EnterpriseCustomer ec = this.findEcByEcCode(ecCode);
			if(ec==null) {
				continue;
			}
			List<?> userlist = ibatisSearchService.find("findProUsersbyEc", ec);
			if(userlist.size()>0) {
				continue;
			}
			
			//创建密码
			StringBuilder password = new StringBuilder();
			// Eight digits from SecureRandom, each 0 to 9, e.g. '40718265', give 10^8 possible
			// passwords; leading zeros are kept because the digits are appended as text.
			Random random = new SecureRandom();
			for(int i=0;i<8;i++) {
				password.append(random.nextInt(10));
			}
			
			//创建管理员账户，账户类型为1
			Map<String, Object> proUserMap = new HashMap<String, Object>();
			// A null department id is stored as 0.
			proUserMap.put("deptId", ec.getDeptsId()!=null?ec.getDeptsId().longValue():0L);
			proUserMap.put("ecId", ec.getEcId());
			proUserMap.put("loginName", ec.getEcCode());
			// Only the 32-character MD5 hex digest is stored; the plain digits stay in the builder
			// for the SMS text.
			proUserMap.put("password", DigestUtils.md5Hex(password.toString()));
			proUserMap.put("realName",AESUtil.Encrypt16(ec.getEcName(), Constants.AES_KEY));
			proUserMap.put("enabled", "1");
			proUserMap.put("type", "1");
			proUserMap.put("createDate", new Date());
			proUserMap.put("remark", "自动创建账户");
			
			this.ibatisSearchService.insertObject("insertProUsers", proUserMap);
			
			//创建集团
			Map<String, Object> proEcInfoMap = new HashMap<String, Object>();
			proEcInfoMap.put("ecId", ec.getEcId());
			proEcInfoMap.put("ecCode", ec.getEcCode());
			proEcInfoMap.put("ecName", AESUtil.Encrypt16(ec.getEcName(), Constants.AES_KEY));
			proEcInfoMap.put("CustomerName",AESUtil.Encrypt16(ec.getCustomerName(), Constants.AES_KEY));
			proEcInfoMap.put("theme", "default");
			proEcInfoMap.put("createDate", new Date());
			proEcInfoMap.put("roleId", 4L);//默认为物联云平台的系统管理员
			proEcInfoMap.put("roleEffDate", new Date());
			// Role validity runs from now to the fixed end date in the code, parsed with the
			// yyyyMMdd pattern.
			proEcInfoMap.put("roleExpDate", DateTimeUtil.getDate("20991231", "yyyyMMdd"));
			
			// The existence check uses the insert map itself as its parameter object.
			List<?> list = ibatisSearchService.find("findProEcInfo", proEcInfoMap);
          	if(list.size()<=0){
          		//集团信息不存在则新增
          		this.ibatisSearchService.insertObject("insertProEcInfo", proEcInfoMap);
            }
          	
          	//管理员关联集团信息
          	Map<String, Object> userRolesMap = new HashMap<String, Object>();
          	userRolesMap.put("ecId", ec.getEcId());
			userRolesMap.put("roleId", 4L);
          	this.ibatisSearchService.insertObject("insertProUsersRoles", userRolesMap);
          	
          	Map<String, Object> param = new HashMap<String, Object>();
          	param.put("ecCode", ec.getEcCode());
          	// The contact row comes back as a map keyed by upper-case column names; no row, or a
          	// blank MOBILE, means no SMS is queued.
          	Map<?, ?> resultMap = ibatisSearchService.queryForObject("findEcContacts",param);
			if(resultMap!=null) {
                 //发送短信
                if(resultMap.get("MOBILE")!=null && StringUtils.isNotBlank(resultMap.get("MOBILE").toString())) {
                	Date date = new Date();
    				String content = new StringBuilder()
    						.append("尊敬的")
    						.append(resultMap.get("NICK_NAME"))
    						.append(",您好：贵公司于物联云平台的管理员账户现已创建!")
    						.append("账户：").append(resultMap.get("EC_CODE"))
    						.append(",密码：").append(password)
    						.append("。").toString();
    				SmsNotify sms = new SmsNotify();
    				sms.setMsisdn(resultMap.get("MOBILE").toString());
    				sms.setContent(content);
    				sms.setCreateDate(date);
    				sms.setState("NO");
    				sms.setNotifyDate(date);
    				sms.setWay("SEND");
    				// The notice is stored with state NO and way SEND, and its send time is three
    				// seconds after its creation time.
    				Date date2 = DateTimeUtil.addSeconds(date, 3);
    				sms.setTosendDate(date2);
    				ibatisSearchService.insertObject("insertSmsNotify", sms);
                }
			}
		}
	}
	
	/**
	 * 根据集团code查找集团对象
	 * @param ecCode
	 * @return
	 */
	private EnterpriseCustomer findEcByEcCode(String ecCode) {
		// Returns the first row when several share the code, and null when none match.
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("ecCode", ecCode);
		List<?> list = this.ibatisSearchService.find("findEcByEcCode", param);
		if(CollectionUtils.isNotEmpty(list)) {
			return (EnterpriseCustomer) list.get(0);
		}
		return null;
	}
	
	/**************** private method ******************/
	/**
	 * 获取订单文件路径
	 * 
	 * @return
	 */
	private String getNGBossFilePath() {
		// Each import kind reads from the same source directory and picks its own files by name
		// prefix.
		return Constants.COMMON_ORDER_REL_LOCAL_SRCPATH;
	}
	/**
	 * 获取订单文件备份路径
	 * 
	 * @return
	 */
	private String getNGBossBackupPath() {
		return Constants.COMMON_ORDER_REL_LOCAL_BACKPATH;
	}
	/**
	 * Maps each available area by its area code; a later row with the same code replaces an
	 * earlier one, and an empty result gives an empty map.
	 */
	private Map<String, Areas> findAllAreas() {
		//区域编码为key的区域map
		Map<String, Areas> oldAreaMap = new HashMap<String, Areas>();
		
		//获取可用区域列表
		List<Object> oldAreaList = this.ibatisSearchService.find("findAllAvailableAreas",null);
		
		
		//遍历集合，构建区域编码为key的区域map
		if(CollectionUtils.isNotEmpty(oldAreaList)) {
			for(Object obj : oldAreaList) {
				Areas area = (Areas)obj;
				oldAreaMap.put(area.getAreaCode(), area);
			}
		} else {
			return oldAreaMap;
		}
		
		return oldAreaMap;
	}
	
	

	
	/**
	 * Maps company code to company id. The analyse methods look it up with an area code, so a
	 * company matches only when its code equals the area code.
	 */
	private Map<String, Long> findCompanyCodeAndIds() {
		Map<String, Long> codeAndIdMap = new HashMap<String, Long>();
		List<Object> codeAndIdList = this.ibatisSearchService.find("findAllCompanyCodeAndIds", null);
		if(CollectionUtils.isNotEmpty(codeAndIdList)) {
			for(Object obj : codeAndIdList) {
				Company company = (Company)obj;
				codeAndIdMap.put(company.getCompanyCode(), company.getCompanyId());
			}
		} else {
			return codeAndIdMap;
		}
		return codeAndIdMap;
	}
	
	/**
	 * Queries findCompanyByCompanyCode with the code '200' and returns the first row, or null when
	 * there is none.
	 */
	private Company getDefaultCompany() {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("defaultCompanyCode", "200");
		List<?> defaultCompanyList = this.ibatisSearchService.find("findCompanyByCompanyCode", paramMap);
		if(defaultCompanyList.size()>0) {
			return (Company) defaultCompanyList.get(0);
		} else {
			return null;
		}
	}
	
	/**
	 * Maps group code to existing group; it is loaded once per run and is the snapshot that
	 * decides which codes count as new.
	 */
	private Map<String, EnterpriseCustomer> findAllEcs() {
		//获取已存在的老集团信息
		Map<String, EnterpriseCustomer> oldEcMap = new HashMap<String, EnterpriseCustomer>();
		
		//获取老集团信息列表
		List<Object> oldEcList = this.ibatisSearchService.find("findAllEcs",null);
		
		//遍历集合，构建集团编码为key的老集团map
		if(CollectionUtils.isNotEmpty(oldEcList)) {
			for(Object obj : oldEcList) {
				EnterpriseCustomer ec = (EnterpriseCustomer)obj;
				oldEcMap.put(ec.getEcCode(), ec);
			}
		} else {
			return oldEcMap;
		}
		
		return oldEcMap;
	}
	
	/**
	 * 关闭BufferedReader
	 */
	private void closeBufferedReader() {
		// On an IOException the field is set to null; after a normal close it still points at the
		// closed reader until the next file replaces it.
		if (br != null) {
			try {
				br.close();
			} catch (IOException e) {
				br = null;
			}
		}
	}
	
	
	/**
	 * Prints the text after the first underscore: for 'DG_2001247772', indexOf returns 2, so
	 * substring(3) prints 2001247772. With no underscore, indexOf gives -1 and the whole string is
	 * printed.
	 */
	public static void main(String[] args) {
		String s = "DG_2001247772";
		System.out.println(s.substring(s.indexOf("_")+1));
	}

}
