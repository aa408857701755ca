/*
 * Reads one pipe-delimited, GBK-encoded alarm file named by a task, turns each valid row into a
 * TjAlarm whose type comes from a column of status flags, and inserts the rows in batches through
 * insertCardTjAlarmInfo. prepare loads the task, keeps the file and takes the PN prefix, area code
 * and stamp from its name; process then parses and inserts. cleanup closes the reader, moves the
 * file to the backup path only when no error was passed in, and drops the list. Rows still need
 * six tokens, but only the first four columns are checked for blanks.
 */
package com.telnonor.alarm.exe.handler;

import com.telnonor.alarm.entity.TjAlarm;
import com.telnonor.base.utils.DateUtils;
import com.telnonor.base.utils.FileTools;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.exe.handler.AbstractDaqHandler;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.rel.mongodb.dao.CardTjAlarmInfoDao;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 卡监控-导入BOSS成员停机信息告警数据
 */
@Component("bossCardTjAlarmImportHandler")
@Scope("prototype")
public class BossCardTjAlarmImportHandler extends AbstractDaqHandler {

	private static Logger log = LoggerFactory.getLogger(BossCardTjAlarmImportHandler.class);
    
	@Autowired
	private TaskService taskService;
	@Autowired
	IbatisSearchService ibatisSearchService;
	@Autowired
	CardTjAlarmInfoDao cardTjAlarmInfoDao;
	
	BufferedReader br;
	/**
	 * Filled during process; cleanup sets it to null only when it holds rows, otherwise it stays
	 * an empty list.
	 */
	private List<TjAlarm> alarmList = null;

	String[] rowArray;
	String rowStr;
	File taskFile;
	/**
	 * Taken once from the file name in prepare and reused for every row.
	 */
	String isPN = null;
	String alarmTime = null ;
	String areaCode = null ;

	@Override
	public void prepare() throws Exception {
		super.prepare();
		alarmList = new ArrayList<TjAlarm>();
		AstTask task = this.taskService.getTask(this.taskId);
		String path = task.getTaskParams();
		taskFile = new File(path);
		
		// For a name shaped PREFIX_..._AREA.STAMP, isPN is the text before the first underscore,
		// alarmTime follows the first dot and areaCode sits between the last underscore and that
		// dot; a name without a dot makes the areaCode substring throw.
		isPN = taskFile.getName().split("_")[0] ;
		alarmTime = taskFile.getName().substring(taskFile.getName().indexOf(".")+1, taskFile.getName().length()) ;
		areaCode = taskFile.getName().substring(taskFile.getName().lastIndexOf("_")+1, taskFile.getName().indexOf(".")) ;
		
	}

	@Override
	public void process() throws Exception {
		super.process();
		// 解析数据文件内容列表，格式不正确的行记录日志后跳过
		splitDataContent();
		// 数据入库
		insertData(alarmList);
		
	}
	
	/**
	 * 逐行解析告警文件，生成告警列表
	 */
	private void splitDataContent() throws UnsupportedEncodingException, FileNotFoundException, Exception{
		
		// 按地区查询集团编码与URL
		Map<String,Object> dataParam = new HashMap<String,Object>();
		dataParam.put("areaId", areaCode);
		ibatisSearchService.queryForMap("queryEcCodeUrlInfoByArea", dataParam, "EC_CODE", "URL");
		
		br = new BufferedReader(new InputStreamReader(new FileInputStream(taskFile), "GBK"));
		
		String ecCode = null;
	    String productCode = null;
	    String msisdn =null;
	    String alarmType = null;
	    
		while((rowStr = br.readLine()) != null){
			if(StringUtils.isBlank(rowStr))continue;
			// Empty columns keep their positions after the split, so the index checks below line
			// up; rows with fewer than six tokens are skipped.
			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
			if(rowArray.length < 6){
				log.info("成员停机告警信息：列数必须为6 {}",rowStr);
				continue;
			}
	        /*-------------1.集团编码------------------*/
	        ecCode = rowArray[0].trim();
	        if(StringUtils.isBlank(ecCode)){
	        	log.info("成员停机告警信息：集团编码为空 {}",rowStr);
	        	continue;
	        }
	        
	        /*-------------2.产品编码----------------*/
	        productCode = rowArray[1].trim();
	        if(StringUtils.isBlank(productCode)){
	        	log.info("成员停机告警信息：产品编码为空 {}",rowStr);
	        	continue;
	        }
	        
	        /*-------------3.手机号码-----------------*/
	        msisdn = rowArray[2].trim();
	        if(StringUtils.isBlank(msisdn)){
	        	log.info("成员停机告警信息：手机号码为空 {}",rowStr);
	        	continue;
	        }
	        /*-------------4.告警类型-----------------*/
	        alarmType = rowArray[3].trim();
	        if(StringUtils.isBlank(alarmType)){
	        	log.info("成员停机告警信息：告警类型为空 {}",rowStr);
	        	continue;
	        }
	        
	        TjAlarm alarm = new TjAlarm();
			// Phone number plus file stamp, so repeats of one number within a file share an id.
			alarm.setId(msisdn+alarmTime);
			alarm.setEcCode(ecCode);
			alarm.setProductCode(productCode);
			alarm.setMsisdn(msisdn);
			// The fourth column decides the type through transAlarmType, while the content text is
			// the same fixed string for every row.
			alarm.setAlarmType(transAlarmType(alarmType));
			alarm.setAlarmContent("停机告警");
			// statDate becomes year-month from a yyyyMMddHHmmss stamp, and the collection name
			// takes the stamp's two month characters.
			alarm.setStatDate(alarmTime.substring(0, 4)+"-"+alarmTime.substring(4, 6));
			alarm.setAlarmTime(DateUtils.parseDate(alarmTime, "yyyyMMddHHmmss"));
			alarm.setCollectionName("TjAlarmInfo"+alarmTime.trim().substring(4, 6));
			if(isPN.equals("PN")){
				alarm.setIsPN(1);
			}else{
				alarm.setIsPN(0);
			}
			
			alarmList.add(alarm);
		}
	}

	/**
	 * Reads the type column as position flags: a blank value or one under eight characters gives
	 * UNKNOWN; otherwise the first match wins, testing position 0 for '1' or '2', then position 1,
	 * then 2, then any non-'0' at position 3 and last at 6. So "10000000" gives HALFARREARAGE,
	 * "02000000" FORCE, "00010000" APPLY, "00000010" OVERDUE and "00000000" UNKNOWN; positions 4,
	 * 5 and 7 are never read.
	 */
	private String transAlarmType(String alarmtype){
		if(StringUtils.isBlank(alarmtype) || alarmtype.length() <8){
			return "UNKNOWN";
		}
		if("1".equals(alarmtype.substring(0, 1))){
			return "HALFARREARAGE";
		}else if("2".equals(alarmtype.substring(0, 1))){
			return "ARREARAGE";
		}else if("1".equals(alarmtype.substring(1, 2))){
			return "HALFFORCE";
		}else if("2".equals(alarmtype.substring(1, 2))){
			return "FORCE";
		}else if("1".equals(alarmtype.substring(2, 3))){
			return "HALFHIGHCOSTS";
		}else if("2".equals(alarmtype.substring(2, 3))){
			return "HIGHCOSTS";
		}else if(!"0".equals(alarmtype.substring(3, 4))){
			return "APPLY";
		}else if(!"0".equals(alarmtype.substring(6, 7))){
			return "OVERDUE";
		}
		
		return "UNKNOWN";
	}
	/**
	 * 批量入库
	 * 
	 * @param alarmList 批量入库的数据列表
	 * @throws Exception
	 */
	private void insertData(List<TjAlarm> alarmList) throws Exception {
		// Each entity goes to a batcher built on the insert statement with a size of 1000, and the
		// no-argument call follows once the last row is queued.
		IbatisBatcher batcher = new IbatisBatcher("insertCardTjAlarmInfo", 1000);
		batcher.setService(ibatisSearchService);

		for (TjAlarm entity : alarmList) {
			batcher.update(entity);
		}
		batcher.update();
		
	}
	
	@Override
	public void cleanup(Throwable e) throws Exception {
		super.cleanup(e);

		IOUtils.closeQuietly(br);
		if (br != null) {
            try {
                br.close();
            } catch (IOException ioe) {
            	br = null;
            }
        }
		// Only with no error is the file moved from the source alarm path to the backup path; a
		// failed file is left in place.
		if(e==null){
			log.debug("备份文件{}" ,taskFile.getName());
			FileTools.moveAll(Constants.COMMON_ALARM_LOCAL_SRCPATH, Constants.COMMON_ALARM_LOCAL_BACKPATH , taskFile.getName() , true);
		}
		if(rowArray!=null)rowArray =null;
		if (CollectionUtils.isNotEmpty(alarmList)) {
			alarmList.clear();
			alarmList = null;
		}
	}

	public List<TjAlarm> getAlarmList() {
		return alarmList;
	}

	public void setAlarmList(List<TjAlarm> alarmList) {
		this.alarmList = alarmList;
	}
	
	
	/**
	 * Prints the prefix and stamp taken from a sample file name with the same calls prepare uses,
	 * then the year-month text built from a stamp, as a manual check of that parsing.
	 */
	public static void main(String[] args) throws Exception {
		
		String path = "C:\\opt\\Alarm\\data\\PN_ITMMS_GPRSALARM_FS.20160604002746";
		File taskFile = new File(path);
		System.out.println(taskFile.getName().split("_")[0]);
		System.out.println(taskFile.getName().substring(taskFile.getName().indexOf(".")+1, taskFile.getName().length()));
		
		String alarmTime = "20160604002746" ;
		System.out.println(alarmTime.substring(0, 4)+"-"+alarmTime.substring(4, 6));
		
		
	}
}
