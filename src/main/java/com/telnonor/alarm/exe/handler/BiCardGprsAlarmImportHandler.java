/*
 * Reads a pipe-delimited GBK text file named by a task, turns each valid row into a GPRS alarm
 * record, upserts it into a month-named MongoDB collection, posts it over HTTP to the URL
 * configured for its group code, and finally batch-inserts all collected records through iBATIS.
 * prepare must run first: it loads the task and takes the number-pool flag, alarm timestamp and
 * area code from the file name, and process uses these for every row. cleanup closes the reader
 * and moves the source file to the backup directory only when no error was passed in. The reader,
 * row buffers and record list are fields shared across these phases, and prototype scope makes
 * Spring create a new instance on each lookup.
 */
package com.telnonor.alarm.exe.handler;

import com.telnonor.alarm.entity.GprsAlarm;
import com.telnonor.alarm.util.HttpPostRequest;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 *【业务卡GPRS告警信息导入到mongodb】
 * @ClassName: BiCardGprsAlarmImportHandler 
 */
@Component("biCardGprsAlarmImportHandler")
@Scope("prototype")
public class BiCardGprsAlarmImportHandler extends AbstractDaqHandler {
	private static Logger log = LoggerFactory.getLogger(BiCardGprsAlarmImportHandler.class);
	@Autowired
	private TaskService taskService;
	@Autowired
	IbatisSearchService ibatisSearchService;//ibatis 搜索服务接口
	@Autowired
	CardGprsAlarmInfoDao cardGprsAlarmInfoDao;
	/**
	 * 行读取
	 */
	BufferedReader br;
	/**
	 * 信息列表
	 */
	private List<GprsAlarm> alarmList = null;
	/**
	 * 每行数据格式数组
	 */
	String[] rowArray;
	/**
	 * 每行数据内容
	 */
	String rowStr;
	
	/*源数据文件*/
	File taskFile;
	//是否PN
	String isPN = null;
	//告警时间
	String alarmTime = null;
	//集团编码对应的集团区域编码  由任务接口传入，限定任务文件必须是某一区域的号码如:PN_ITMMS_GPRSALARM_XX.20160418002706
	String areaCode = null;
		
	@Override
	public void prepare() throws Exception {
		super.prepare();
	    alarmList = new ArrayList<GprsAlarm>();
	    
		// The task's parameter string is used as the full path of the source file.
		AstTask task = taskService.getTask(this.taskId);
		String path = task.getTaskParams();
		// Everything else comes from the file name: for PN_ITMMS_GPRSALARM_XX.20160418002706, the
		// text before the first underscore gives isPN = PN. The text after the first dot gives
		// alarmTime = 20160418002706, and the text between the last underscore and the first dot
		// gives areaCode = XX.
		taskFile = new File(path);
		//获取号码池标识
		isPN = taskFile.getName().split("_")[0];
		//告警时间
		alarmTime = taskFile.getName().substring(taskFile.getName().indexOf(".")+1, taskFile.getName().length());
	    //集团编码所对应的集团区域编码  PN_ITMMS_TJALARM_XX.20160418002746
		areaCode =  taskFile.getName().substring(taskFile.getName().lastIndexOf("_")+1, taskFile.getName().indexOf("."));
	}

	@Override
	public void process() throws Exception {
		// Every row is upserted and pushed while it is parsed, and the batch insert runs only
		// after the whole file is read. An exception mid-file therefore skips the batch insert,
		// but rows already upserted or pushed stay done.
		super.process();
        //拆分具体的数据内容
		splitDataContent();
		//数据批量入库
		insertData(alarmList);
	}
	
	/**
	 * 拆分源数据文件中的数据内容
	 * @throws UnsupportedEncodingException
	 * @throws FileNotFoundException
	 * @throws Exception
	 */
	private void splitDataContent() throws UnsupportedEncodingException, FileNotFoundException, Exception{
		//查询集团编码区域及其对应的推送URL,以供告警信息推送之用
		Map<String, Object> dataParam = new HashMap<>();
		dataParam.put("areaId", areaCode);
		// The group-code-to-URL map for this area is fetched once per file, and each row later
		// looks up its push URL by group code in it.
		Map<String, Object> resultMap = ibatisSearchService.queryForMap("queryEcCodeUrlInfoByArea", dataParam, "EC_CODE", "URL");
		// The reader is held in a field so cleanup can close it even when parsing throws.
		br = new BufferedReader(new InputStreamReader(new FileInputStream(taskFile),
						"GBK"));
		//临时变量
		String ecCode = null,productCode = null,msisdn = null,alarmType = null,stream = null,overStream = null;
		GprsAlarm alarm = null;//GPRS告警信息模型
		
		while ((rowStr = br.readLine()) != null) {
			if(StringUtils.isBlank(rowStr)){continue;}
			// splitPreserveAllTokens keeps empty fields, so "A||B" yields three entries and column
			// positions stay fixed. Rows with fewer than six columns are skipped, and columns
			// beyond the sixth are ignored.
			rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
			if(rowArray.length<6){log.info("成员停机告警信息：列数必须为6：{}", rowStr);continue;}
			//获取源文件中的字段信息
			ecCode=rowArray[0].trim();//集团编号
			// Each of the six fields must be non-blank after trimming, and the row is logged and
			// skipped at the first blank one.
			if(StringUtils.isBlank(ecCode)){log.info("成员停机告警信息：集团编码为空：{}", rowStr);continue;}
			productCode=rowArray[1].trim();//产品编码
			if(StringUtils.isBlank(productCode)){log.info("成员停机告警信息：产品编码为空：{}", rowStr);continue;}
			msisdn=rowArray[2].trim();//手机号码
			if(StringUtils.isBlank(msisdn)){log.info("成员停机告警信息：手机号码为空：{}", rowStr);continue;}
			alarmType = rowArray[3].trim();//告警类型
			if(StringUtils.isBlank(alarmType)){log.info("成员停机告警信息：告警类型为空：{}", rowStr);continue;}
			stream= rowArray[4].trim();//已用GPRS流量
			if(StringUtils.isBlank(stream)){log.info("成员停机告警信息：已用GPRS流量为空：{}", rowStr);continue;}
			overStream=rowArray[5].trim();//剩余GPRS流量
			if(StringUtils.isBlank(overStream)){log.info("成员停机告警信息：剩余GPRS流量为空：{}", rowStr);continue;}
			
			/*业务卡GPRS告警信息入库*/
			alarm = new GprsAlarm();
			// Two rows with the same number in one file get the same id, because the timestamp
			// comes from the file name, not the row.
			alarm.setId(msisdn+alarmTime);//主键（号码+告警时间）
			alarm.setEcCode(ecCode);//集团编码
			alarm.setProductCode(productCode);//产品编码
			alarm.setMsisdn(msisdn);//手机号码
			alarm.setAlarmType(alarmType);//告警类型
			// Blank values were already rejected, so only the exact text "0" selects the used-up
			// message. For example, "0" gives 流量已用完, while "512" or "0.0" gives 剩余流量：512 or
			// 剩余流量：0.0.
			if(overStream.equals("") || overStream.equals("0")){
			    alarm.setAlarmContent("流量已用完");//告警内容
			}else{
				alarm.setAlarmContent("剩余流量："+overStream);//告警内容
			}
			// With alarmTime 20160418002706, statDate becomes 2016-04 and the timestamp is parsed
			// to 2016-04-18 00:27:06.
			alarm.setStatDate(alarmTime.substring(0, 4)+"-" +alarmTime.substring(4, 6));//统计月份
			alarm.setAlarmTime(DateUtils.parseDate(alarmTime, "yyyyMMddHHmmss"));
			alarm.setStream(stream);//已用GPRS流量
			alarm.setOverStream(overStream);//剩余GPRS流量
			// Only the exact prefix "PN" sets 1, and any other prefix sets 0.
			if(isPN.equals("PN")){
				alarm.setIsPN(1);//是否PN
			}else{
				alarm.setIsPN(0);//是否PN
			}
			// The collection name uses the month alone, e.g. GprsAlarmInfo04, so the same month in
			// different years goes to one collection.
			alarm.setCollectionName("GprsAlarmInfo"+alarmTime.trim().substring(4, 6));
			cardGprsAlarmInfoDao.upsert(alarm);//实时数据入mongodb
			//告警实时推送
			String url = resultMap.containsKey(ecCode)? resultMap.get(ecCode).toString().trim() : null;
			if (url != null && !url.equals("")) {
				// 设置请求的参数
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("msisdn",msisdn));
				params.add(new BasicNameValuePair("alarmType",alarmType));
				params.add(new BasicNameValuePair("alarmContent",alarm.getAlarmContent()));
				params.add(new BasicNameValuePair("alarmTime",alarmTime));
				boolean result = HttpPostRequest.httpPost(url, params);
				if(result){
					log.debug("集团编码{}告警推送成功",ecCode);
				}else{
					log.error("集团编码{}告警推送失败",ecCode);
				}
			} else {
				log.error("告警推送失败，未找到集团编码{}对应的URL",ecCode);
			}
			alarmList.add(alarm);
		}
	}
	
    /**
     * 数据批量入库
     * @param alarmList
     * @throws Exception
     */
	private void insertData(List<GprsAlarm> alarmList) throws Exception {
		// Each record is handed to the batcher for statement insertCardGprsAlarmInfo, followed by
		// one no-argument update call. An empty list still reaches that final call.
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
		// closeQuietly already closes the reader, and closing an already closed BufferedReader
		// again has no effect.
		IOUtils.closeQuietly(br);// 关闭读入流
	    if (br != null) {
	          try{br.close();}catch(IOException ioe){br = null;}
	    }
	    // A null throwable means the run finished without error. Only then is the file, found by
	    // name under the common source path, moved to the backup path; otherwise it is left where
	    // it is.
	    if(e == null){//执行成功才备份文件，执行失败不备份
	    	log.debug("备份文件{}",taskFile.getName());
			FileTools.moveAll(Constants.COMMON_ALARM_LOCAL_SRCPATH, Constants.COMMON_ALARM_LOCAL_BACKPATH,taskFile.getName(), true);
		}
	    if (rowArray != null) {rowArray = null;}
	    // The list is cleared and nulled only when it holds entries, so after a run with no valid
	    // rows it stays an empty list.
	    if (CollectionUtils.isNotEmpty(alarmList)) {alarmList.clear();alarmList = null;}
	}

	/**
	 * Returns the live list, which is null after cleanup of a run that collected records.
	 */
	public List<GprsAlarm> getAlarmList() {
		return alarmList;
	}

	public void setAlarmList(List<GprsAlarm> alarmList) {
		this.alarmList = alarmList;
	}
	
}
