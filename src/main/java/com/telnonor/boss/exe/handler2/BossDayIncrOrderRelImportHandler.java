/*
 * Runs the daily incremental import of order-relation data. It first picks the source directory
 * from the daqConfig bundle by the "count" parameter, and on a "first" run moves complete per-area
 * file sets into that directory. Six parse stages then run in fixed order: each clears its temp
 * table through ibatisSearchService, then has one service parse files into it, and any failure is
 * logged and rethrown, which stops every later step. Last, it calls the daily stored procedure
 * while holding an ephemeral ZooKeeper node, then the statistics procedure. setParams must be
 * called before process.
 */
package com.telnonor.boss.exe.handler2;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.DateTimeUtil;
import com.telnonor.base.utils.DateUtils;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.base.utils.Timer;
import com.telnonor.boss.service2.BossMemStatusInsertService;
import com.telnonor.boss.service2.GroupInsertService;
import com.telnonor.boss.service2.GroupMemInsertService;
import com.telnonor.boss.service2.GroupMemberInsertService;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.service.IbatisSearchService;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Description:订购关系数据入库日增量数据Handler
 * </p>
 */
@Component("bossDayOrderRelImportHandler")
@Scope("prototype")
public class BossDayIncrOrderRelImportHandler extends AbstractDispatchHandler {
	private static Logger logger = LoggerFactory.getLogger(BossDayIncrOrderRelImportHandler.class);

	/**
	 * Read by process for "count", "dateStr" and "supply", so it must be set before process runs.
	 */
	private Map<String, String> params;

	@Autowired
	private GroupInsertService groupInsertService;

	@Autowired
	IbatisSearchService ibatisSearchService;
	
	@Autowired
	private GroupMemInsertService groupMemInsertService;
	
	@Autowired
	private GroupMemberInsertService groupMemberInsertService;
	
	@Autowired
	private BossMemStatusInsertService bossMemStatusInsertService;

	private static final String PATH = "/example";

	@Override
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	@Override
	public void process() throws Exception {
		ResourceBundle bundel = ResourceBundle.getBundle("daqConfig");
		String count = params.get("count");
		if("first".equals(count)){
			// The chosen path goes into a static field of Constants, so it is shared by every
			// instance in the JVM rather than held per handler.
			Constants.COMMON_ORDER_REL_LOCAL_SRCPATH = bundel.getString("order.rel.first.srcPath");
		}else{
			Constants.COMMON_ORDER_REL_LOCAL_SRCPATH = bundel.getString("order.rel.srcPath");
		}
		logger.info("订购关系数据入库地址为：" + Constants.COMMON_ORDER_REL_LOCAL_SRCPATH);
		if("first".equals(count)){
			// On a first run, files are moved from the regular source path into the first-run path
			// before any parsing, so only areas whose file set is complete get imported.
			validateFilesByArea(bundel.getString("order.rel.srcPath"), bundel.getString("order.rel.first.srcPath"));
		}
		List<String> newEcCodeList = new ArrayList<String>();
		/*
		 * 集团信息数据
		 */
		try {
			logger.info("开始解析集团信息文件!");
			Timer.start();
			// Clearing comes before parsing so the temp table holds only this run's rows; the same
			// order holds in every stage below.
			ibatisSearchService.deleteObject("truncateGroupIncrTemp", null);//清空集团-产品信息增量临时表
			// 分别以不同文件名前缀处理集团付费关系入库
			newEcCodeList.addAll(groupInsertService.analyseNGBOSSEcInfoFiles());// 拆迁和一般集团
			newEcCodeList.addAll(groupInsertService.analysePNEcInfoIncrFiles());// 存量专网集团增量
			Timer.end("解析集团信息文件");
		} catch (Exception e) {
			logger.error("解析集团信息文件时发生错误!",e);
			throw e;
		}

		/*
		 * 读取集团-套餐信息文件
		 */
		try {
			logger.info("开始解析集团成员套餐信息文件!");
			Timer.start();
			ibatisSearchService.deleteObject("truncateGroupMemIncrTemp", null);//清空集团成员套餐增量临时表
			groupMemInsertService.analyseGroupMemFiles();	
			Timer.end("解析集团成员套餐信息文件");
		} catch (Exception e) {
			logger.error("解析集团成员套餐信息文件时发生错误!",e);
			throw e;
		}
		
		/*
		 * 读取9105集团成员信息文件
		 */
		try {
			logger.info("开始解析9105集团成员状态信息文件!");
			Timer.start();
			ibatisSearchService.deleteObject("truncateGroup9105MemberIncrTemp", null);//清空9105集团成员增量临时表
			groupMemberInsertService.analyseGroupMemberFiles();	
			Timer.end("解析9105集团成员状态信息文件");
		} catch (Exception e) {
			logger.error("解析9105集团成员状态信息文件时发生错误!",e);
			throw e;
		}
		
		/*
		 * 读取专网专号个人信息文件
		 */
		try {
			logger.info("开始解析专网专号个人信息文件!");
			Timer.start();
			ibatisSearchService.deleteObject("truncatePNPersonMemberIncrTemp", null);//清空专网专号个人用户信息增量临时表
			groupMemberInsertService.analysePNPersonIncrFiles();	
			Timer.end("解析专网专号个人信息文件");
		} catch (Exception e) {
			logger.error("解析专网专号个人信息文件时发生错误!",e);
			throw e;
		}
		
		/*
		 * 读取物联卡用户状态增量数据文件
		 */
		try {
			logger.info("开始解析物联卡用户状态日增量同步文件!");
			Timer.start();
			ibatisSearchService.deleteObject("truncateBossMemStatusIncrTemp", null);//清空Boss集团成员状态增量临时表
			bossMemStatusInsertService.analyseGroupMemStatusFiles();	
			Timer.end("解析物联卡用户状态日增量同步文件");
		} catch (Exception e) {
			logger.error("解析物联卡用户状态日增量同步文件时发生错误!",e);
			throw e;
		}
		
		/*
		 * 读取专网专号订购增量数据文件
		 */
		try {
			logger.info("开始解析专网专号集团订购套餐日增量同步文件!");
			Timer.start();
			ibatisSearchService.deleteObject("deleteTempEcOrder", null);//清空日增量集团订购套餐表
			groupInsertService.analysePNGroupPkgIncrFiles();// 专网专号成员日增量文件集团产品套餐信息
			Timer.end("解析专网专号集团订购套餐日增量同步文件");
		} catch (Exception e) {
			logger.error("专网专号集团订购套餐日增量同步文件!",e);
			throw e;
		}
		
		
		//统一调用日增订购关系入库存储过程
		Map<String, Object> dataParam = new HashMap<String, Object>();
		String startDateStr = params.get("dateStr");
		// Only an 8-character value is parsed as yyyyMMdd, giving midnight of that day; a blank
		// value or one of any other length, such as a 10-character yyyy-MM-dd string, falls back
		// to the current time.
		if(StringUtils.isNotBlank(startDateStr) && startDateStr.length() == 8){
			dataParam.put("startDate",new Date(DateUtils.parseDate(startDateStr, "yyyyMMdd").getTime()));
		}else{
			dataParam.put("startDate",new Date(new java.util.Date().getTime()));
		}
		// 入库期间在zookeeper中保持一个临时节点
		CuratorFramework client = getClient();
		try {
			// Under the "demo" namespace the full node path is /demo/example/test. Being
			// ephemeral, it vanishes when the session ends even if the process dies. If creation
			// fails, for example because the node already exists, the client is closed and the
			// exception propagates before the procedure is called.
			client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath("/example/test");
		} catch (Exception e) {
			client.close();
			throw e;
		}
		try {
			logger.info("日增量订购关系入库，调用存储过程：PROC_DAY_ORDER_REL_V2");
			Stopwatch sw = Stopwatch.begin();
			ibatisSearchService.queryForObject("callProcDayOrderRelV2", dataParam);
			logger.info("调用存储过程:PROC_DAY_ORDER_REL_V2耗时 {} ms", sw.stop());
		} catch (Exception e) {
			logger.error("调用存储过程:PROC_DAY_ORDER_REL_V2出错！",e);
			throw e;
		}finally{
			// The node is deleted and the client closed whether the procedure succeeds or fails;
			// the inner finally still closes the client if the delete throws.
			try {
				client.delete().forPath("/example/test");
			} finally {
				client.close();
			}
		}
		// Statistics run only after the procedure succeeded and when no "supply" parameter is given.
		// Errors here are not caught and propagate out of process.
		if(params.get("supply") == null){
			logger.info("日增量订购关系入库-统计任务，调用统计存储过程：PROC_DAY_ORDER_REL_STAT");
			Stopwatch sws = Stopwatch.begin();
			ibatisSearchService.queryForObject("callProcDayOrderRelStat", dataParam);
			logger.info("调用统计存储过程:PROC_DAY_ORDER_REL_STAT {} ms", sws.stop());
		}
	}
	
	/**
     * CuratorFramework 客户端
     */
    private CuratorFramework getClient() {
    	// The retry policy starts with a 1000 ms base sleep and allows up to 3 retries. The
    	// session times out after 6000 ms and the connection after 3000 ms. Every path is prefixed
    	// by the namespace, and the started client must be closed by the caller.
    	RetryPolicy retryPolicy = new ExponentialBackoffRetry(1000, 3);
        CuratorFramework client = CuratorFrameworkFactory.builder()
                                                         .connectString(ResourceBundle.getBundle("daqConfig").getString("zookeeper.connect"))
                                                         .retryPolicy(retryPolicy)
                                                         .sessionTimeoutMs(6000)
                                                         .connectionTimeoutMs(3000)
                                                         .namespace("demo")
                                                         .build(); 
        client.start(); 
        return client;
    }
	
	/**
	 * Treats each area in AREA_MAPPING (key is the area id, value the area code) as one unit.
	 * Areas with code "GD" are skipped. An area's files are moved from filePath to toFilePath only
	 * when all five interface prefixes are present, so a partial set stays behind.
	 */
	private void validateFilesByArea(String filePath,String toFilePath) {
		// 按文件日期前缀分类文件
		List<FileProperty> fileList = FileTools.listFile(filePath,0);
		Map<String,String> areaMap = com.telnonor.boss.util.NGBossConstants.AREA_MAPPING;
		List<FileProperty> needMovefileList = new ArrayList<FileProperty>();
		for (Map.Entry<String,String> entry : areaMap.entrySet()) {
		    String areaCode = entry.getValue();
		    if("GD".equals(areaCode)) continue;
		    String areaId = entry.getKey();
		    // Three prefixes need today's date after the area id; the other two use yesterday's
		    // date, and the user-status file puts that date before the area code.
		    String today = DateTimeUtil.format(new java.util.Date(),"yyyyMMdd");
		    String yesterday = DateTimeUtil.format(DateTimeUtil.addDays(new java.util.Date(),-1),"yyyyMMdd");
		    List<FileProperty> areaFiles = new ArrayList<FileProperty>();
		    // Keyed by prefix, so several files for the same interface still count once.
		    Map<String,Integer> matchInterface = new HashMap<String,Integer>();
		    for(FileProperty fileProperty : fileList){
		    	String fileName = fileProperty.getFileName();
		    	if(fileName.startsWith("M2M_GRPSUBS_"+ areaId + "_" + today)){
		    		areaFiles.add(fileProperty);
		    		matchInterface.put("M2M_GRPSUBS_", 1);
		    	}
		    	if(fileName.startsWith("M2M_GRPMEM_"+ areaId + "_" + today)){
		    		areaFiles.add(fileProperty);
		    		matchInterface.put("M2M_GRPMEM_", 1);
		    	}
		    	if(fileName.startsWith("M2M_PERSON_"+ areaId + "_" + today)){
		    		areaFiles.add(fileProperty);
		    		matchInterface.put("M2M_PERSON_", 1);
		    	}
		    	if(fileName.startsWith("BOSS_M2MUSERSTATUS_"+ yesterday + "_" + areaCode)){
		    		areaFiles.add(fileProperty);
		    		matchInterface.put("BOSS_M2MUSERSTATUS_", 1);
		    	}
		    	if(fileName.startsWith("M2MALL_GROUP_"+ areaId + "_" + yesterday)){
		    		areaFiles.add(fileProperty);
		    		matchInterface.put("M2MALL_GROUP_", 1);
		    	}
		    }
		    // There are only five distinct keys, so size 5 means every interface matched; with 4
		    // the area is logged as incomplete and none of its files move.
		    if(matchInterface.size()>= 5) {
	    		logger.info("订购关系数据:地市：" + areaCode +"("+areaId +") 文件齐全！");
	    		needMovefileList.addAll(areaFiles);
	    	}else{
	    		logger.info("订购关系数据:地市：" + areaCode +"("+ areaId +") 文件不齐！只有"+matchInterface.size()+"个接口的文件！");
	    	}
		}
		//执行文件移动
    	for (FileProperty fileProperty : needMovefileList) {
    		FileTools.moveFile(filePath, toFilePath, fileProperty.getFileName(), true);
    	}
	}

	/**
	 * Prints the java.sql.Date made from a fixed yyyyMMdd string, the same conversion process
	 * applies to "dateStr".
	 */
	public static void main(String[] args) {
		String startDateStr = "20170412";
		System.out.println(new Date(DateUtils.parseDate(startDateStr, "yyyyMMdd").getTime()));
	}
}
