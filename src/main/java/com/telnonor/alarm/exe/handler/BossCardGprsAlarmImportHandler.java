/*
 * Reads one pipe-delimited, GBK-encoded alarm file named by a task, turns each valid row into a
 * GprsAlarm and writes the rows in batches through the insertCardGprsAlarmInfo statement. prepare
 * must run first: it loads the task, keeps the file and takes three values from its name that
 * every row reuses. process then parses rows into the instance list and inserts them. cleanup
 * closes the reader, moves the file to the backup path only when no error was passed in, and drops
 * the list. The reader, list and name parts are instance fields, so the prototype scope gives each
 * task its own copy.
 */
package com.telnonor.alarm.exe.handler;

import com.telnonor.alarm.entity.GprsAlarm;
import com.telnonor.base.utils.DateUtils;
import com.telnonor.base.utils.FileTools;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.exe.handler.AbstractDaqHandler;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.rel.mongodb.dao.CardGprsAlarmInfoDao;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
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
 * 卡监控导入 boss 推送 Gprs 告警数据.
 */
@Component("bossCardGprsAlarmImportHandler")
@Scope("prototype")
public class BossCardGprsAlarmImportHandler extends AbstractDaqHandler {

	private static Logger log = LoggerFactory.getLogger(BossCardGprsAlarmImportHandler.class);
    
	@Autowired
	private TaskService taskService;
	@Autowired
	IbatisSearchService ibatisSearchService;
	@Autowired
	CardGprsAlarmInfoDao cardGprsAlarmInfoDao;
	
	BufferedReader br;
	/**
	 * Filled during process and set to null by cleanup when it holds rows; a list that stayed
	 * empty is left as an empty, non-null list, so getAlarmList may return either after cleanup.
	 */
	private List<GprsAlarm> alarmList = null;

	String[] rowArray;
	String rowStr;
	File taskFile;
	/**
	 * Set once in prepare from the file name and shared by every row of that file.
	 */
	String isPN = null;
	String alarmTime = null ;
	String areaCode = null ;

	@Override
	public void prepare() throws Exception {
		super.prepare();
		alarmList = new ArrayList<GprsAlarm>();
		AstTask task = this.taskService.getTask(this.taskId);
		String path = task.getTaskParams();
		taskFile = new File(path);
		
		// For a name shaped PREFIX_..._AREA.STAMP, isPN is the text before the first underscore,
		// alarmTime is everything after the first dot, and areaCode is the text between the last
		// underscore and the first dot; a name with no dot, or with its last underscore after the
		// dot, makes the areaCode substring throw.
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
		
		// The reader is held in a field so that cleanup can close it even when parsing throws part
		// way through.
		br = new BufferedReader(new InputStreamReader(new FileInputStream(taskFile), "GBK"));
		
		String ecCode = null;
	    String productCode = null;
	    String msisdn =null;
	    String alarmType = null;
	    
		while((rowStr = br.readLine()) != null){
			if(StringUtils.isBlank(rowStr))continue;
			// splitPreserveAllTokens keeps empty columns in place, so "a||c" gives three tokens
			// with an empty middle one and each blank check below reads the right index; rows with
			// fewer than six tokens are logged and skipped, and extra columns are ignored.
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
	        /*-------------5.已用GPRS流量-----------------*/
	        String stream = rowArray[4].trim();
	        if(StringUtils.isBlank(stream)){
	        	log.info("成员停机告警信息：已用GPRS流量为空 {}",rowStr);
	        	continue;
	        }
	        /*-------------6.剩余GPRS流量-----------------*/
	        String overStream = rowArray[5].trim();
	        if(StringUtils.isBlank(overStream)){
	        	log.info("成员停机告警信息：剩余GPRS流量为空 {}",rowStr);
	        	continue;
	        }
	        // Remaining traffic must parse as an int because its sign picks the alarm type below,
	        // while used traffic is only checked for being non-blank; a number outside int range
	        // also fails here and its row is skipped.
	        try {
	        	Integer.parseInt(overStream);
	        } catch (NumberFormatException nfe) {
	        	log.info("成员停机告警信息：剩余GPRS流量格式错误 {}",rowStr);
	        	continue;
	        }
	        
	        GprsAlarm alarm = new GprsAlarm();
			// The id joins the phone number and the file's stamp, so two rows for one number in
			// the same file get the same id.
			alarm.setId(msisdn+alarmTime);
			alarm.setEcCode(ecCode);
			alarm.setProductCode(productCode);
			alarm.setMsisdn(msisdn);
			// Remaining traffic is divided by 1024 for the text: 2048 gives "2.00M", and 512 gives
			// ".50M" because "#.00" drops the leading zero. A value that is not a whole number
			// has already been logged and its row skipped above.
			float residueGprs_M = (float)Integer.parseInt(overStream)/1024;
			DecimalFormat   df   =new  DecimalFormat( "#.00" );
			// Positive remaining traffic gives PREINSTALL, zero gives DEPLETE and a negative value
			// gives OVER; the sign is kept in the text, so -1536 yields "套餐超出流量：-1.50M".
			if(Integer.parseInt(overStream)>0){
				alarm.setAlarmType("PREINSTALL");
				alarm.setAlarmContent("套餐剩余流量："+df.format(residueGprs_M)+"M");
			}else if(Integer.parseInt(overStream)==0){
				alarm.setAlarmType("DEPLETE");
				alarm.setAlarmContent("套餐剩余流量已用完");
			}else{
				alarm.setAlarmType("OVER");
				alarm.setAlarmContent("套餐超出流量："+df.format(residueGprs_M)+"M");
			}
			// With the stamp in yyyyMMddHHmmss form, statDate is its first four characters, a dash
			// and the next two, i.e. year-month; a stamp shorter than six characters makes
			// substring throw.
			alarm.setStatDate(alarmTime.substring(0, 4)+"-"+alarmTime.substring(4, 6));
			alarm.setAlarmTime(DateUtils.parseDate(alarmTime, "yyyyMMddHHmmss"));
			alarm.setStream(stream);
			alarm.setOverStream(overStream);
			
			// Only a name whose prefix is exactly PN is flagged 1; any other prefix gives 0.
			if(isPN.equals("PN")){
				alarm.setIsPN(1);
			}else{
				alarm.setIsPN(0);
			}
			// The collection name ends with the stamp's two month characters, so all rows from one
			// month share one GprsAlarmInfo name.
			alarm.setCollectionName("GprsAlarmInfo"+alarmTime.trim().substring(4, 6));
			
			alarmList.add(alarm);
		}
	}

	
	/**
	 * 批量入库
	 * 
	 * @param alarmList 批量入库的数据列表
	 * @throws Exception
	 */
	private void insertData(List<GprsAlarm> alarmList) throws Exception {
		// Each entity is handed to a batcher built on the insert statement with a size of 1000,
		// and the no-argument call comes after the last row is queued.
		IbatisBatcher batcher = new IbatisBatcher("insertCardGprsAlarmInfo", 1000);
		batcher.setService(ibatisSearchService);

		for (GprsAlarm entity : alarmList) {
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
		// The file is moved from the source alarm path to the backup path only when cleanup
		// receives no error, so a file whose task failed is not moved here.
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

	public List<GprsAlarm> getAlarmList() {
		return alarmList;
	}

	public void setAlarmList(List<GprsAlarm> alarmList) {
		this.alarmList = alarmList;
	}
	
	
}
