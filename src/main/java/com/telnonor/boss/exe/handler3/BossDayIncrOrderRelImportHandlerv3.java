/*
 * Runs the daily incremental order-relation import. It picks the source directory from the
 * daqConfig bundle by the "count" parameter and writes it into the shared static
 * Constants.COMMON_ORDER_REL_LOCAL_SRCPATH before any parsing starts. On a "first" run it first
 * moves each area's complete file set from the regular directory into the first-run directory. Six
 * parse steps then run in a fixed order, each emptying a temp table and calling a parse service.
 * After them, the day procedure runs with a computed startDate, and the statistics procedure runs
 * unless a "supply" parameter is given.
 */
package com.telnonor.boss.exe.handler3;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.DateTimeUtil;
import com.telnonor.base.utils.DateUtils;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.base.utils.Timer;
import com.telnonor.boss.service3.BossMemStatusInsertServicev3;
import com.telnonor.boss.service3.GroupInsertServicev3;
import com.telnonor.boss.service3.GroupMemInsertServicev3;
import com.telnonor.boss.service3.GroupMemberInsertServicev3;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 
 * @ClassName BossDayIncrOrderRelImportHandlerv3
 * @Description 日增量订购关系入库
 *
 */
@Component("bossDayOrderRelImportHandlerv3")
@Scope(value = "prototype")
public class BossDayIncrOrderRelImportHandlerv3 extends AbstractDispatchHandler {
	private static Logger logger = LoggerFactory.getLogger(BossDayIncrOrderRelImportHandlerv3.class);
	/**
	 * Set by setParams before process; process reads "count", "dateStr" and "supply" from it, so a
	 * null map fails on the first lookup.
	 */
	private Map<String, String> params;
	@Autowired
	private GroupInsertServicev3 groupInsertServicev3;
	
	@Autowired
	IbatisSearchService ibatisSearchService;
	@Autowired
	private GroupMemInsertServicev3 groupMemInsertServicev3;
	@Autowired
	private GroupMemberInsertServicev3 groupMemberInsertServicev3;
	@Autowired
	private BossMemStatusInsertServicev3 bossMemStatusInsertServicev3;
	private static final String PATH = "/example";
	
	@Override
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	@Override
	public void process() throws Exception {
		// getString throws MissingResourceException if daqConfig lacks the key for the chosen
		// branch, or either key on a "first" run.
		ResourceBundle bundel = ResourceBundle.getBundle("daqConfig");
		String count = params.get("count");
		// Any value other than "first", including a missing "count", selects the regular source
		// path.
		if("first".equals(count)){
			Constants.COMMON_ORDER_REL_LOCAL_SRCPATH =bundel.getString("order.rel.first.srcPath");
		}else{
			Constants.COMMON_ORDER_REL_LOCAL_SRCPATH =bundel.getString("order.rel.srcPath");
		}
			//根据全网集团侧各地市文件接口对应关系，判断是否文件齐全
			logger.info("订购关系数据入库地址为："+Constants.COMMON_ORDER_REL_LOCAL_SRCPATH);
			if("first".equals(count)){
				// Moves ready files from the regular path into the first-run path, which was set
				// as the parse source just above, so only areas with both file types are parsed.
				validateFilesByArea(bundel.getString("order.rel.srcPath"),bundel.getString("order.rel.first.srcPath"));
			}
		List<String> newEcCodeList = new ArrayList<String>();
		try {
			logger.info("开始解析集团信息文件!");
			Timer.start();
			// Each step empties its own temp table before parsing. Each step also logs its own
			// errors and rethrows them, so a failed step stops the later steps and the procedure
			// call.
			ibatisSearchService.deleteObject("truncateGroupIncrTemp",null);
			newEcCodeList.addAll(groupInsertServicev3.analyseNGBOSSEcInfoFiles());
			newEcCodeList.addAll(groupInsertServicev3.analysePNEcInfoIncrFiles());
			Timer.end("解析集团信息文件");
		} catch (Exception e) {
			logger.error("解析集团信息文件时发生错误!", e);
			throw e;
		}
		
		try {
			logger.info("开始解析集团成员套餐信息文件!");
			Timer.start();
			ibatisSearchService.deleteObject("truncateGroupMemIncrTemp",null);
			groupMemInsertServicev3.analyseGroupMemFiles();
			Timer.end("解析集团成员套餐信息文件");
		} catch (Exception e) {
			logger.error("解析集团成员套餐信息文件时发生错误!", e);
			throw e;
		}
		try {
			//解析9105文件入库
			logger.info("开始解析9105集团成员状态信息文件!");
			Timer.start();
			ibatisSearchService.deleteObject("truncateGroup9105MemberIncrTemp",null);
			groupMemberInsertServicev3.analyseGroupMemberFiles();
			Timer.end("解析9105集团成员状态信息文件");
		} catch (Exception e) {
			logger.error("解析9105集团成员状态信息文件时发生错误!", e);
			throw e;
		}
		try {
			logger.info("开始解析专网专号个人信息文件!");
			Timer.start();
			ibatisSearchService.deleteObject("truncatePNPersonMemberIncrTemp",null);
			groupMemberInsertServicev3.analysePNPersonIncrFiles();
			Timer.end("解析专网专号个人信息文件");
		} catch (Exception e) {
			logger.error("解析专网专号个人信息文件时发生错误!", e);
			throw e;
		}
		try {
			logger.info("开始解析物联卡用户状态日增量同步文件!");
			Timer.start();
			ibatisSearchService.deleteObject("truncateBossMemStatusIncrTemp",null);
			bossMemStatusInsertServicev3.analyseGroupMemStatusFiles();
			Timer.end("解析物联卡用户状态日增量同步文件");
		} catch (Exception e) {
			logger.error("解析物联卡用户状态日增量同步文件时发生错误!", e);
			throw e;
		}
		try {
			//解析专网专号集团订购套餐日增量同步文件
			logger.info("开始解析专网专号集团订购套餐日增量同步文件!");
			Timer.start();
			ibatisSearchService.deleteObject("deleteTempEcOrder",null);
			groupInsertServicev3.analysePNGroupPkgIncrFiles();
			Timer.end("解析专网专号集团订购套餐日增量同步文件");
		} catch (Exception e) {
			logger.error("专网专号集团订购套餐日增量同步文件!", e);
			throw e;
		}
		// 日增量订购关系入库
		Map<String, Object> dataParam=new HashMap<String, Object>();
		// Back-fill date: only an 8-character value is parsed with the yyyyMMdd pattern, so
		// "20170412" gives that day, while blank or other lengths fall back to now.
		String startDateStr = params.get("dateStr");	//用来实现补采
		if(StringUtils.isNotBlank(startDateStr)
				&&startDateStr.length()==8){
			dataParam.put("startDate", new Date(DateUtils.parseDate(startDateStr, "yyyyMMdd").getTime()));

		}else{
			// A java.sql.Date built from the current millisecond, so the procedure gets today's
			// date.
			dataParam.put("startDate", new Date(new java.util.Date().getTime()));

		}
		try {
			logger.info("日增量订购关系入库，调用存储过程：PROC_DAY_ORDER_REL_V3");
			Stopwatch sw = Stopwatch.begin();
			// The stored procedure is called through queryForObject; a failure is logged and
			// rethrown, so statistics are skipped too.
			ibatisSearchService.queryForObject("callProcDayOrderRelV3",dataParam);
			logger.info("调用存储过程:PROC_DAY_ORDER_REL_V3耗时 {} ms", sw.stop());
		} catch (Exception e) {
			logger.error("调用存储过程:PROC_DAY_ORDER_REL_V3出错！",e);
			throw e;
		}
		
			//如果补采标识为空，则执行统计
		  if(params.get("supply") == null){
			  logger.info("日增量订购关系入库-统计任务，调用统计存储过程：PROC_DAY_ORDER_REL_STAT");
			  Stopwatch sws = Stopwatch.begin();
			  ibatisSearchService.queryForObject("callProcDayOrderRelStat",dataParam);
			  logger.info("调用统计存储过程:PROC_DAY_ORDER_REL_STAT {} ms", sws.stop());
		  }
	}

	/**
	 * For each area except GD, looks in filePath for a GRPSUBS file stamped with today's date and
	 * a GROUP file stamped with yesterday's date. When both kinds are found, all of that area's
	 * matching files are queued, and they are moved to toFilePath once every area has been
	 * checked. For example, area id 200 needs names starting "M2M_GRPSUBS_200_" plus today's
	 * yyyyMMdd and "M2MALL_GROUP_200_" plus yesterday's.
	 */
	private void validateFilesByArea(String filePath,String toFilePath) {
		List<FileProperty> fileList = FileTools.listFile(filePath, 0);
		Map<String, String> areaMap = com.telnonor.boss.util.NGBossConstants.AREA_MAPPING;
		String areaCodeTemp = null;
		List<FileProperty> needMovefileList = new ArrayList<FileProperty>();
		for(Map.Entry<String,String> entry : areaMap.entrySet()) {
			// AREA_MAPPING maps area id (e.g. 200) to area code (e.g. GZ).
			areaCodeTemp  = entry.getValue();
			if("GD".equals(areaCodeTemp)){
				//跳过全网单位
			    continue;
			}
			String areaId  = entry.getKey();
			// Both dates come from the system clock, not from the "dateStr" parameter.
			String today = DateTimeUtil.format(new java.util.Date(), "yyyyMMdd");
			String yesterday = DateTimeUtil.format(DateTimeUtil.addDays(new java.util.Date(),-1), "yyyyMMdd");
			List<FileProperty> areaFiles = new ArrayList<FileProperty>();
			// Keys record which file kinds were seen; several files of one kind still count once.
			Map<String, Integer> matchInterface = new HashMap<String, Integer>();
			for(FileProperty fileProperty : fileList) {
				String fileName = fileProperty.getFileName();
				if(fileName.startsWith("M2M_GRPSUBS_"+areaId+"_"+today)) {
			    	areaFiles.add(fileProperty);
			    	matchInterface.put("M2M_GRPSUBS_", 1);
			    }
				 if(fileName.startsWith("M2MALL_GROUP_"+areaId+"_"+yesterday)) {
			    	areaFiles.add(fileProperty);
			    	matchInterface.put("M2MALL_GROUP_", 1);
			    }
			}
			//如果规定接口的文件全到了移动到消费组入库文件中
			if(matchInterface.size()>=2) {
				logger.info("订购关系数据:地市："+areaCodeTemp+"("+areaId+") 文件齐全！");
				needMovefileList.addAll(areaFiles);
			}else {
				logger.info("订购关系数据:地市："+areaCodeTemp+"("+areaId+") 文件不齐！只有"+matchInterface.size()+"个接口的文件！");
			}
			
		}
		// Areas with an incomplete set keep their files in filePath.
		for(FileProperty fileProperty : needMovefileList) {
			FileTools.moveFile(filePath, toFilePath, fileProperty.getFileName(), true);
		}
	}
	

	/**
	 * Prints the java.sql.Date that the back-fill conversion gives for a sample yyyyMMdd string.
	 */
	public static void main(String[] args) {
		
		String startDateStr = "20170412";
		System.out.println(new Date(DateUtils.parseDate(startDateStr, "yyyyMMdd").getTime()));

	}
}
